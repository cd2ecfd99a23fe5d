<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="melvatro" uri="http://melvatro.com/taglib" %>
<melvatro:transform screenWidth="800" fileName="footer.pdf">
<melvatro:footer areaHeight="30" titleTemplate="Example footer" titleAlignment="left"
    pageNumberTemplate="page $[page] of $[total]" pageNumberAlignment="right"/>
<html><body><p>A page with a footer.</p></body></html>
</melvatro:transform>

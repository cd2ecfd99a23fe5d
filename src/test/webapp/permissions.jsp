<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="melvatro" uri="http://melvatro.com/taglib" %>
<melvatro:transform screenWidth="800" fileName="protected.pdf">
<melvatro:permissions password="secret" rights="4"/>
<html><body><p>A PDF that opens with the password "secret".</p></body></html>
</melvatro:transform>

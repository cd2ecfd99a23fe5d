<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="melvatro" uri="http://melvatro.com/taglib" %>
<melvatro:transform screenWidth="800" fileName="header.pdf">
<melvatro:header areaHeight="30" color="#336699" fontSize="10"><b>Example header</b>, page $[page] of $[total]</melvatro:header>
<html><body><p>A page with a header.</p></body></html>
</melvatro:transform>

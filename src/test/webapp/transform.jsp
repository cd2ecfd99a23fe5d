<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="melvatro" uri="http://melvatro.com/taglib" %>
<melvatro:transform pageFormat="A4" pageOrientation="portrait" pageInsets="20,10,20,10,mm" screenWidth="800"
    fileName="example.pdf" inline="true" outline="headings" generateHyperlinks="true" authorName="MELVATRO example">
<html><head><title>Example</title></head>
<body><h1>Hello from a JSP page</h1><p>This page body becomes a PDF.</p></body></html>
</melvatro:transform>

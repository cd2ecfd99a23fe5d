<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="melvatro" uri="http://melvatro.com/taglib" %>
<%@ taglib prefix="example" tagdir="/WEB-INF/tags" %>
<melvatro:transform screenWidth="800" fileName="parameters.pdf">
<melvatro:parameters><example:param name="customer" value="ACME Ltd."/><% if (request.getParameter("discount") != null) { %><example:param name="discount" value="${param.discount}"/><% } %></melvatro:parameters>
<html><body><p>Invoice for $[customer]. Discount: $[discount]</p></body></html>
</melvatro:transform>

<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="melvatro" uri="http://melvatro.com/taglib" %>
<melvatro:fix-base-path pattern="/images/" addSessionID="true"><img src="/images/logo.png"> <a href="/images/big.png?size=2">big</a> <img src="other.png"></melvatro:fix-base-path>

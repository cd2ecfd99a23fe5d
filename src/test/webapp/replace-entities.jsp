<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="melvatro" uri="http://melvatro.com/taglib" %>
<melvatro:replace-entities><p>&#77;&#x45;&#76; &#X41; &#zz; &#169 and &#</p></melvatro:replace-entities>

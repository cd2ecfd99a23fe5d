<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="melvatro" uri="http://melvatro.com/taglib" %>
<melvatro:clean-xhtml><p>one<br/>two<br />three</p><hr/><img src="logo.png" alt="logo"/></melvatro:clean-xhtml>

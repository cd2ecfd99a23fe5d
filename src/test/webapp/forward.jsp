<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="melvatro" uri="http://melvatro.com/taglib" %>
<melvatro:transform screenWidth="800" fileName="forwarded.pdf" forward="/pd4forwarder">
<html><body><p>Rendered by PD4ForwarderServlet from the request this page saved in the session.</p></body></html>
</melvatro:transform>

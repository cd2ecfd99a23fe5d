<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="melvatro" uri="http://melvatro.com/taglib" %>
<%-- The launcher maps /saved to a folder outside the source tree. --%>
<melvatro:transform screenWidth="800" fileName="saved.pdf">
<melvatro:save-file dir='<%= application.getRealPath("/saved") %>' uri="saved" redirect="pdf"/>
<html><body><p>This PDF was saved to a folder, and the browser was sent to it.</p></body></html>
</melvatro:transform>

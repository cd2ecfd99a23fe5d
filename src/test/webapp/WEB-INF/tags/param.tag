<%@ tag body-content="empty" %>
<%@ attribute name="name" required="true" %>
<%@ attribute name="value" required="true" %>
<%-- Puts one key and value into the enclosing melvatro:parameters tag. --%>
<% ((com.melvatro.taglib.PD4ParametersTag) findAncestorWithClass(this, com.melvatro.taglib.PD4ParametersTag.class)).put(name, value); %>

<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="melvatro" uri="http://melvatro.com/taglib" %>
<melvatro:transform screenWidth="800" fileName="fonts.pdf">
<melvatro:embed-ttf from="/usr/share/fonts/truetype/dejavu"/>
<html><body><p style="font-family: 'DejaVu Sans'">Text in an embedded TrueType font.</p></body></html>
</melvatro:transform>

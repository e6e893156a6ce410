<%@ page contentType="text/html; charset=UTF-8" import="org.json.JSONObject,org.json.JSONArray" %><%
JSONObject ciHistory = (JSONObject) request.getAttribute("ciHistory");
JSONArray entries = ciHistory.getJSONArray("history");
%><table class="ciHistory" data-last-operation-time="<%= ciHistory.get("last_operation_time") %>">
<tr><th>Operation</th><th>Description</th><th>Time</th></tr>
<% for (int i = 0; i < entries.length(); i++) { JSONObject e = entries.getJSONObject(i); %>
<tr><td><%= e.get("operation") %></td><td><%= String.valueOf(e.opt("description")).replace("&", "&amp;").replace("<", "&lt;") %></td><td><%= new java.util.Date(e.getLong("time")) %></td></tr>
<% } %>
</table>

<%@ page contentType="text/html; charset=UTF-8" import="org.json.JSONObject" %><!DOCTYPE html>
<% JSONObject status = new JSONObject(String.valueOf(request.getAttribute("status"))); %>
<html><head><title><%= request.getAttribute("tabName") %>: import CI relationships</title></head><body>
<h1>Import CI relationships: result</h1>
<p id="status" data-status='<%= status %>'>Rows: <%= status.get("total") %>, added: <%= status.get("successCount") %>, failed: <%= status.get("failureCount") %></p>
<% if (status.getInt("failureCount") > 0) { %><p><a href="ImportCIRelationships.do?operation=getErrorXLS">The failed rows</a></p><% } %>
</body></html>

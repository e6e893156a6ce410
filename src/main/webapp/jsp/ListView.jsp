<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,java.util.Map" %><!DOCTYPE html>
<% List<String> columns = (List<String>) request.getAttribute("columns"); List<Map<String, Object>> rows = (List<Map<String, Object>>) request.getAttribute("rows"); %>
<html><head><title><%= request.getAttribute("title") %></title></head><body>
<% if (request.getAttribute("failure_message") != null) { %><p class="failure"><%= String.valueOf(request.getAttribute("failure_message")).replace("&", "&amp;").replace("<", "&lt;") %></p><% } %>
<% if (request.getAttribute("ciTypeId") != null) { %><p class="ciType">CI type <%= String.valueOf(request.getAttribute("ciTypeId")).replace("&", "&amp;").replace("<", "&lt;") %></p><% } %>
<table class="listView">
<tr><% for (String c : columns) { %><th><%= c %></th><% } %></tr>
<% for (Map<String, Object> row : rows) { %><tr><% for (String c : columns) { %><td><%= String.valueOf(row.get(c)).replace("&", "&amp;").replace("<", "&lt;") %></td><% } %></tr>
<% } %></table>
</body></html>

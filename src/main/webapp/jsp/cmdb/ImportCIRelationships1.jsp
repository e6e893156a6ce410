<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html><head><title><%= request.getAttribute("tabName") %>: import CI relationships</title></head><body>
<h1>Import CI relationships: upload</h1>
<% for (String error : new String[] { "operation_failed_simple", "file_size_limit_exceeded" }) { if (request.getAttribute(error) != null) { %>
<p class="error"><%= request.getAttribute(error) %></p>
<% } } %>
<form method="post" enctype="multipart/form-data" action="ImportCIRelationships.do?operation=parseHeaders">
<input type="file" name="file" accept=".xls"> <button type="submit">Next</button>
</form>
<p><a href="ImportCIRelationships.do?operation=getSampleXLS">Sample sheet</a></p>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html><head><title><%= request.getAttribute("tabName") %>: import CI relationships</title></head><body>
<h1>Import CI relationships: map the columns</h1>
<p>The sheet's columns are read; map them to CI 1, relationship type and CI 2
(<a href="ImportCIRelationships.do?operation=getFieldHeaderMap">the columns and fields</a>), then
post <code>operation=addRelationship</code> with <code>fieldHeaderMap</code>.</p>
</body></html>

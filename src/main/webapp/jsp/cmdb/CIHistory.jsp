<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.persistence.DataObject" %><!DOCTYPE html>
<% DataObject ci = (DataObject) request.getAttribute("CIDetailsDO"); %>
<html><head><title><%= request.getAttribute("tabName") %>: history of <%= ci.getFirstValue("CI", "CINAME") %></title></head><body>
<h1>History of <%= String.valueOf(ci.getFirstValue("CI", "CINAME")).replace("&", "&amp;").replace("<", "&lt;") %></h1>
<jsp:include page="CIHistoryFragment.jsp"/>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" %><% response.setStatus(403); %><!DOCTYPE html>
<html><head><title>Not allowed</title></head><body><p>You are not allowed to do this.</p></body></html>

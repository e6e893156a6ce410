/*
 * Runs the ActionServlet in-process on dynamic-proxy request, response, session and upload
 * objects. What the servlet does is recorded into the returned PageCall: status, forward path,
 * redirect, request attributes, and the text or bytes written. Each proxy answers only the methods
 * named in its switch and returns null for every other method. A method with a primitive return
 * type then throws NullPointerException. The session map is static, so attributes set in one call
 * are seen by the next.
 */
package com.calvodex.servicedesk.mvc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

/** A call of a page's action (*.do) as HTTP makes it: the authtoken header, parameters, an uploaded file; what came back. */
public final class PageCall {

	/**
	 * This stays 200 unless the servlet calls setStatus, sendError or sendRedirect.
	 */
	public int status = 200;
	/**
	 * Set to the path given to getRequestDispatcher once any method of that dispatcher is called.
	 * The target is not run.
	 */
	public String forward;
	public String redirect;
	/**
	 * Backs the request's getAttribute and setAttribute, so callers can read what the action put
	 * on the request.
	 */
	public final Map<String, Object> attributes = new HashMap<>();
	/**
	 * Collects what the servlet writes through getWriter. bytes collects what it writes through
	 * getOutputStream.
	 */
	private final StringWriter text = new StringWriter();
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public String text() {
		return text.toString();
	}

	public byte[] bytes() {
		return bytes.toByteArray();
	}

	/**
	 * One map is shared by every call in the JVM, which keeps a login or other session value from
	 * one call to the next.
	 */
	private static final Map<String, Object> SESSION = new HashMap<>();

	/**
	 * The method is POST when params has any entry and GET when it is empty. A null upload makes a
	 * non-multipart request with no parts.
	 */
	public static PageCall call(String path, String authtoken, Map<String, String> params, File upload) throws Exception {
		PageCall call = new PageCall();
		List<Part> parts = new ArrayList<>();
		if (upload != null) {
			// The part answers only its file name and an input stream, and each getInputStream
			// opens a fresh stream on the file.
			parts.add((Part) Proxy.newProxyInstance(PageCall.class.getClassLoader(), new Class<?>[] { Part.class }, (p, m, args) -> {
				switch (m.getName()) {
				case "getSubmittedFileName":
					return upload.getName();
				case "getInputStream":
					return Files.newInputStream(upload.toPath());
				default:
					return null;
				}
			}));
		}
		HttpSession session = (HttpSession) Proxy.newProxyInstance(PageCall.class.getClassLoader(), new Class<?>[] { HttpSession.class }, (p, m, args) -> {
			if (m.getName().equals("getAttribute")) {
				return SESSION.get(args[0]);
			}
			if (m.getName().equals("setAttribute")) {
				SESSION.put((String) args[0], args[1]);
			}
			return null;
		});
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(PageCall.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(p, m, args) -> {
					switch (m.getName()) {
					case "getServletPath":
						return path;
					case "getHeader":
						// Only the "authtoken" header is answered. Every other header is null.
						return "authtoken".equals(args[0]) ? authtoken : null;
					case "getParameter":
						return params.get(args[0]);
					case "getParameterValues":
						// A comma-separated value gives several values: "a,b" becomes ["a", "b"].
						return params.containsKey(args[0]) ? params.get(args[0]).split(",") : null;
					case "getMethod":
						return params.isEmpty() ? "GET" : "POST";
					case "getParameterNames":
						return java.util.Collections.enumeration(params.keySet());
					case "getContentType":
						// The boundary is nominal, since the parts come from getParts rather than
						// from parsing a body.
						return upload == null ? null : "multipart/form-data; boundary=x";
					case "getParts":
						return parts;
					case "getAttribute":
						return call.attributes.get(args[0]);
					case "setAttribute":
						call.attributes.put((String) args[0], args[1]);
						return null;
					case "getSession":
						return session;
					case "getRemoteAddr":
						return "127.0.0.1";
					case "getRequestDispatcher":
						return (RequestDispatcher) Proxy.newProxyInstance(PageCall.class.getClassLoader(), new Class<?>[] { RequestDispatcher.class }, (d, dm, dargs) -> {
							// Both forward and include land here and only record the path passed
							// to getRequestDispatcher.
							call.forward = (String) args[0];
							return null;
						});
					default:
						return null;
					}
				});
		// The writer buffers into call.text. It is flushed after service so that text() sees
		// everything written.
		PrintWriter writer = new PrintWriter(call.text);
		ServletOutputStream out = new ServletOutputStream() {
			@Override
			public void write(int b) {
				// Each byte goes straight into call.bytes. isReady is always true and the write
				// listener is ignored.
				call.bytes.write(b);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener) {
			}
		};
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(PageCall.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(p, m, args) -> {
					switch (m.getName()) {
					case "getWriter":
						return writer;
					case "getOutputStream":
						return out;
					case "sendError":
					case "setStatus":
						// For both methods the first argument is the status code, so
						// sendError(404, "msg") records 404.
						call.status = (Integer) args[0];
						return null;
					case "sendRedirect":
						call.redirect = (String) args[0];
						// A redirect is recorded as 302 together with its target.
						call.status = 302;
						return null;
					case "isCommitted":
						// The response never reports itself committed, so the servlet may still
						// set a status or redirect after writing.
						return false;
					default:
						return null;
					}
				});
		// A new servlet is created and initialised for every call.
		ActionServlet servlet = new ActionServlet();
		servlet.init();
		servlet.service(req, resp);
		writer.flush();
		return call;
	}
}

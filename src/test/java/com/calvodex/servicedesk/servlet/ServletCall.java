/*
 * Runs a servlet's doPost in-process: the request and response are dynamic proxies, and both
 * getWriter and getOutputStream write into one byte buffer that is returned as UTF-8 text. The
 * request answers only getParameter (from the map) and getMethod ("POST").
 */
package com.calvodex.servicedesk.servlet;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A POST of parameters to a servlet as HTTP makes it; the text it answers. */
public final class ServletCall {

	private ServletCall() {
	}

	public static String post(HttpServlet servlet, Map<String, String> params) throws Exception {
		// Every other request method returns null. A servlet that calls a method with a primitive
		// return type, such as getContentLength, therefore gets a NullPointerException from the
		// proxy.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(ServletCall.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(p, m, args) -> "getParameter".equals(m.getName()) ? params.get(args[0]) : "getMethod".equals(m.getName()) ? "POST" : null);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Autoflush acts only on println, so text written with print stays buffered until the
		// flush after doPost.
		PrintWriter writer = new PrintWriter(body, true);
		ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) {
				body.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		};
		// Setters such as setContentType are ignored and return null, so headers and status codes
		// are not recorded.
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(ServletCall.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(p, m, args) -> "getWriter".equals(m.getName()) ? writer : "getOutputStream".equals(m.getName()) ? out : null);
		// getMethod finds only public methods, so the servlet must declare doPost public. An
		// exception thrown by doPost arrives wrapped in InvocationTargetException.
		servlet.getClass().getMethod("doPost", HttpServletRequest.class, HttpServletResponse.class).invoke(servlet, req, resp);
		writer.flush();
		return body.toString("UTF-8");
	}
}

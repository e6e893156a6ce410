/*
 * Calls the v3 API servlet in-process, using proxy request and response objects in place of a
 * container. The request proxy answers only the method, the path before any query, the query
 * parameters, the authtoken and X-Requested-With headers, and the input_data parameter; any other
 * call returns null. The response proxy records setStatus and hands out a writer over a string
 * buffer, whose text is parsed as JSON once the servlet returns.
 */
package com.calvodex.sdpod.v3api;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.servlet.APIServlet;

/** A call of the v3 API servlet as HTTP makes it: method, path under /api/v3, authtoken header, input_data. */
public final class ApiCall {

	/**
	 * The last status the servlet set, or 200 if it set none.
	 */
	public final int status;
	/**
	 * The response body parsed as JSON; a body that is not a JSON object makes the call throw.
	 */
	public final JSONObject json;

	private ApiCall(int status, JSONObject json) {
		this.status = status;
		this.json = json;
	}

	public static ApiCall call(String method, String path, String authtoken, String inputData) throws Exception {
		return call(method, path, authtoken, inputData, false);
	}

	/** The call, made by the web client where webClient is true (X-Requested-With: XMLHttpRequest). */
	public static ApiCall call(String method, String path, String authtoken, String inputData, boolean webClient) throws Exception {
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(ApiCall.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, args) -> {
					switch (m.getName()) {
					case "getMethod":
						return method;
					case "getPathInfo":
						// The query is cut off, so '/vendors/5?x=1' reaches the servlet as
						// '/vendors/5'.
						return path.split("\\?")[0];
					case "getParameterMap":
						return parameters(path);
					case "getHeader":
						// X-Requested-With is answered only for web-client calls; every other
						// header is null.
						return "authtoken".equals(args[0]) ? authtoken : webClient && "X-Requested-With".equals(args[0]) ? "XMLHttpRequest" : null;
					case "getParameter":
						return "input_data".equals(args[0]) ? inputData : null;
					default:
						return null;
					}
				});
		// A one-element array, because the lambda can only capture effectively final locals but
		// must still change the status.
		int[] status = { 200 };
		StringWriter body = new StringWriter();
		PrintWriter writer = new PrintWriter(body);
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(ApiCall.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, args) -> {
					if (m.getName().equals("setStatus")) {
						status[0] = (Integer) args[0];
					}
					return m.getName().equals("getWriter") ? writer : null;
				});
		// service is protected, so an anonymous subclass is used to reach it.
		new APIServlet() {
			void run() throws Exception {
				service(req, resp);
			}
		}.run();
		// Flushed so the whole body is in the buffer before it is parsed.
		writer.flush();
		return new ApiCall(status[0], new JSONObject(body.toString()));
	}

	/** The parameters of the query that the path ends with ("?name=value&..."). */
	private static java.util.Map<String, String[]> parameters(String path) {
		java.util.Map<String, String[]> params = new java.util.HashMap<>();
		// Each pair splits at its first '=', so 'q=a=b' gives q the value 'a=b'; values are taken
		// as written, not URL-decoded, and a pair with no '=' throws.
		for (String pair : path.contains("?") ? path.substring(path.indexOf('?') + 1).split("&") : new String[0]) {
			params.put(pair.split("=")[0], new String[] { pair.split("=", 2)[1] });
		}
		return params;
	}

	/** The same call by the seeded administrator. */
	public static ApiCall admin(String method, String path, String inputData) throws Exception {
		return call(method, path, "administrator-authtoken", inputData);
	}
}

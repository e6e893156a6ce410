/* Stand-in for the maker's input-security framework: what it tells of a request. */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

	/** The path of the request under the application. */
	public static String getRequestPath(HttpServletRequest request) {
		return request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
	}
}

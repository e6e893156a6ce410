package com.calvodex.sdpod.v3api;

import java.util.ArrayDeque;
import java.util.Deque;

import com.calvodex.mdh.MDHThreadLocal;

/**
 * The request that the thread runs now: the innermost of the requests it runs, one inside another.
 */
public class APIContext {

	private static final ThreadLocal<Deque<APIRequest>> REQUESTS = ThreadLocal.withInitial(ArrayDeque::new);

	public static APIRequest getAPIRequest() {
		return REQUESTS.get().peek();
	}

	public static Long getLoggedInUserId() {
		return MDHThreadLocal.getUserId();
	}

	public static void push(APIRequest request) {
		REQUESTS.get().push(request);
	}

	public static void pop() {
		REQUESTS.get().pop();
	}
}

/*
 * Stand-in for the maker's web client framework: the context of a list view that a request shows.
 * Its state parameters are kept, by view, in the user's session; its model takes the data that
 * the view's controller compiles.
 */
package com.adventnet.client.view.web;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {

	private final HttpServletRequest request;
	private final String viewName;
	private final ViewModel model = new ViewModel();

	public ViewContext(String viewName, HttpServletRequest request) {
		this.viewName = viewName;
		this.request = request;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> state() {
		String key = "VIEW_STATE_" + viewName;
		Object state = request.getSession(true).getAttribute(key);
		if (state == null) {
			state = new HashMap<String, Object>();
			request.getSession().setAttribute(key, state);
		}
		return (Map<String, Object>) state;
	}

	public Object getStateParameter(String name) {
		return state().get(name);
	}

	public void setStateParameter(String name, Object value) {
		state().put(name, value);
	}

	public ViewModel getModel() {
		return model;
	}

	/** The data of the view. */
	public static class ViewModel {

		private final Map<String, Object> compiledData = new HashMap<>();

		public void addCompiledData(String key, Object value) {
			compiledData.put(key, value);
		}

		public Object getCompiledData(String key) {
			return compiledData.get(key);
		}
	}
}

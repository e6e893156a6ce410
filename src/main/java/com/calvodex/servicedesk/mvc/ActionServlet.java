package com.calvodex.servicedesk.mvc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * The dispatcher of the web pages' actions (*.do). The action mappings (action-mappings.json) name,
 * by path, the action class and its method, the form class, the forwards, the roles of which the
 * user needs one (403 otherwise), and whether its parameters are given as request attributes. A request signs in as
 * the API does (the authtoken header, or parameter, names a key of APIKey; 401 otherwise). The form
 * is filled from the request's parameters; a multipart upload's files are the request attribute
 * MULTIPART_FORM_REQUEST (UploadedFileItems). The action runs, and the request goes on to the view
 * of its forward; an action that wrote the response itself returns none.
 */
public class ActionServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(ActionServlet.class.getName());
	private JSONObject mappings;

	@Override
	public void init() throws ServletException {
		try (InputStream in = ActionServlet.class.getResourceAsStream("/action-mappings.json")) {
			mappings = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ServletException("The action mappings could not be read", e);
		}
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = req.getServletPath().replaceFirst("\\.do$", "");
		JSONObject action = mappings.optJSONObject(path);
		if (action == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		java.util.List<UploadedFileItem> files = new ArrayList<>();
		try {
			String token = req.getHeader("authtoken") != null ? req.getHeader("authtoken") : req.getParameter("authtoken");
			Object user = com.calvodex.sdpod.v3api.servlet.APIServlet.signedInUser(token);
			if (user == null) {
				resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			MDHThreadLocal.setHelpdeskId(com.calvodex.mdh.MDHSettings.getInstance().getDefaultHelpdeskId());
			MDHThreadLocal.setUserId((Long) user);
			MDHThreadLocal.setAdditionalInfo("user_tab", req.getParameter("tab"));
			JSONArray roles = action.optJSONArray("roles");
			if (roles != null && !ServiceDeskUtil.getInstance().isUserContainsRole(roles.toList().toArray(new String[0]), (Long) user, false)) {
				resp.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			if (action.optBoolean("parameters_as_attributes")) {
				// a list view reads its inputs as the request's attributes
				for (java.util.Enumeration<String> names = req.getParameterNames(); names != null && names.hasMoreElements();) {
					String name = names.nextElement();
					req.setAttribute(name, req.getParameter(name));
				}
			}
			if (req.getContentType() != null && req.getContentType().startsWith("multipart/form-data")) {
				for (Part part : req.getParts()) {
					if (part.getSubmittedFileName() != null) {
						File tmp = File.createTempFile("upload", null);
						Files.copy(part.getInputStream(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
						files.add(new UploadedFileItem(new File(part.getSubmittedFileName()).getName(), tmp, part.getContentType()));
					}
				}
				req.setAttribute("MULTIPART_FORM_REQUEST", files);
			}
			ActionForm form = action.has("form") ? fill((ActionForm) Class.forName(action.getString("form")).getDeclaredConstructor().newInstance(), req) : null;
			Map<String, String> forwards = new HashMap<>();
			JSONObject given = action.optJSONObject("forwards", new JSONObject());
			given.keySet().forEach(k -> forwards.put(k, given.getString(k)));
			ActionMapping mapping = new ActionMapping(path, forwards);
			Object target = Class.forName(action.getString("class")).getDeclaredConstructor().newInstance();
			Method method = target.getClass().getMethod(action.optString("method", "execute"), ActionMapping.class, ActionForm.class, HttpServletRequest.class,
					HttpServletResponse.class);
			ActionForward forward = (ActionForward) method.invoke(target, mapping, form, req, resp);
			if (forward != null && !resp.isCommitted()) {
				req.getRequestDispatcher(forward.getPath()).forward(req, resp);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The action " + path + " failed", e);
			if (!resp.isCommitted()) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} finally {
			files.forEach(f -> f.getUploadedFile().delete());
			MDHThreadLocal.remove();
		}
	}

	/** Sets each property of the form whose setter takes text, a number or a boolean to the parameter of its name. */
	private static ActionForm fill(ActionForm form, HttpServletRequest req) throws ReflectiveOperationException {
		for (Method setter : form.getClass().getMethods()) {
			if (!setter.getName().startsWith("set") || setter.getParameterCount() != 1 || setter.getName().length() < 4) {
				continue;
			}
			String name = Character.toLowerCase(setter.getName().charAt(3)) + setter.getName().substring(4);
			String value = req.getParameter(name);
			Class<?> type = setter.getParameterTypes()[0];
			if (value == null) {
				continue;
			}
			if (type == String.class) {
				setter.invoke(form, value);
			} else if (type == boolean.class || type == Boolean.class) {
				setter.invoke(form, Boolean.valueOf(value));
			} else if ((type == long.class || type == Long.class) && value.matches("-?\\d+")) {
				setter.invoke(form, Long.valueOf(value));
			} else if ((type == int.class || type == Integer.class) && value.matches("-?\\d+")) {
				setter.invoke(form, Integer.valueOf(value));
			}
		}
		return form;
	}
}

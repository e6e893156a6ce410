package com.calvodex.sdpod.v3api.servlet;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.json.JSONException;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;

/**
 * The v3 REST API over HTTP: /api/v3/{entity plural}[/{id}[/{child plural}[/{id}]]][/{convenience
 * operation}], with POST to
 * add, PUT to update, DELETE to delete and GET to get or list, and the input_data parameter (JSON).
 * A multipart POST also hands on its files; a GET of one record of a file entity (one with a path)
 * gives the file.
 * The caller is signed in by the authtoken header (a stand-in for sign-in: the key of a user row);
 * a missing or unknown key gets 401.
 */
public class APIServlet extends HttpServlet {

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		InputData inputData = null;
		try {
			Long userId = signedInUser(req.getHeader("authtoken"));
			if (userId == null) {
				write(resp, HttpServletResponse.SC_UNAUTHORIZED, 4000, "Unauthorized: give a valid authtoken header");
				return;
			}
			String[] path = req.getPathInfo() == null ? new String[0] : req.getPathInfo().replaceFirst("^/", "").split("/");
			Entity entity = path.length == 0 ? null : Entity.getByPluralName(path[0]);
			if (entity == null) {
				write(resp, HttpServletResponse.SC_NOT_FOUND, 4000, "No such entity");
				return;
			}
			Long id = null;
			String convenience = null;
			NavigationInfo navigation = null;
			for (int i = 1; i < path.length; i++) {
				Entity child = Entity.getByPluralName(path[i], entity);
				if (id == null && convenience == null && path[i].matches("\\d+")) {
					id = Long.valueOf(path[i]);
				} else if (id != null && convenience == null && child != null && entity.getName().equals(child.getParentEntityName())) {
					navigation = new NavigationInfo(entity, id, EntityFields.getCollectionField(entity, child), navigation);
					entity = child;
					id = null;
				} else {
					convenience = path[i];
				}
			}
			EntityOperation operation = operation(req.getMethod());
			JSONObject input = new JSONObject(inputData(req));
			// a handler reads a list_info on a list, and the entity's object on a write given no input
			if (operation == EntityOperation.GET && id == null && convenience == null && !input.has("list_info")) {
				input.put("list_info", new JSONObject());
			} else if ((operation == EntityOperation.ADD || operation == EntityOperation.UPDATE) && input.isEmpty()) {
				input.put(entity.getName(), new JSONObject());
			}
			inputData = new InputData(input);
			inputData.setParams(req.getParameterMap());
			if (req.getContentType() != null && req.getContentType().startsWith("multipart/form-data")) {
				for (Part part : req.getParts()) {
					if (part.getSubmittedFileName() != null) {
						File tmp = File.createTempFile("upload", null);
						Files.copy(part.getInputStream(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
						inputData.getFileList().add(new UploadedFileItem(new File(part.getSubmittedFileName()).getName(), tmp, part.getContentType()));
					}
				}
			}
			MDHThreadLocal.setHelpdeskId(com.calvodex.mdh.MDHSettings.getInstance().getDefaultHelpdeskId());
			MDHThreadLocal.setUserId(userId);
			APIRequest request = new APIRequest(entity, id, operation, convenience, inputData, userId);
			if (navigation != null && operation == EntityOperation.DELETE && entity.getDeleteFlag() == null) {
				// a child record is deleted inside a request on its parent, which holds the parent's record; one only
				// marked deleted stays in its parent's collection, and its delete is a request of its own
				APIRequest parent = new APIRequest(navigation.getParentEntity(), navigation.getParentId(), EntityOperation.UPDATE, null, new InputData(null), userId);
				com.calvodex.sdpod.v3api.APIContext.push(parent);
				try {
					parent.inputData.setCurrentBeanObject(navigation.getParentEntity().getHandler().getPartialData(navigation.getParentId()) == null ? null
							: navigation.getParentEntity().getHandler().get(navigation.getParentId()));
				} finally {
					com.calvodex.sdpod.v3api.APIContext.pop();
				}
				request = new APIRequest.SubApiRequest(parent, entity, id, operation, inputData);
			}
			request.navigationInfo = navigation;
			request.requestPolicy.fromClient = true;
			// the web client's own calls say so; other clients are API users
			request.setTransientValue("fromWebClient", "XMLHttpRequest".equals(req.getHeader("X-Requested-With")));
			request.reqPath = req.getPathInfo();
			APIResult result = request.execute();
			int code = result.er.getFinalStatus() == MessageType.SUCCESS ? HttpServletResponse.SC_OK
					: result.er.getFailureCode() == 4002 ? HttpServletResponse.SC_FORBIDDEN
					: result.er.getFailureCode() == 4008 ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_BAD_REQUEST;
			if (code == HttpServletResponse.SC_OK && operation == EntityOperation.GET && id != null && convenience == null
					&& entity.getFieldByName("path") != null) {
				JSONObject record = (JSONObject) result.er.getData();
				resp.reset();
				resp.setContentType(record.optString("type", "application/octet-stream"));
				resp.setHeader("Content-Disposition", "attachment; filename=\"" + record.optString("name").replace("\"", "") + "\"");
				Files.copy(new File(AttachmentUtil.getInstance().getAbsolutePath(record.getString("path"))).toPath(), resp.getOutputStream());
				return;
			}
			resp.setStatus(code);
			resp.getWriter().write(result.getResultJSON(operation).toString());
		} catch (JSONException | IllegalArgumentException e) {
			write(resp, HttpServletResponse.SC_BAD_REQUEST, 4000, "Bad input_data: " + e.getMessage());
		} catch (javax.servlet.ServletException e) {
			write(resp, HttpServletResponse.SC_BAD_REQUEST, 4000, "Bad upload: " + e.getMessage());
		} catch (Exception e) {
			java.util.logging.Logger.getLogger(APIServlet.class.getName()).log(java.util.logging.Level.SEVERE, "The request " + req.getPathInfo() + " failed", e);
			write(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 4004, "Internal error");
		} finally {
			for (int i = 0; inputData != null && i < inputData.getFileList().size(); i++) {
				inputData.getFileList().get(i).getUploadedFile().delete();
			}
			MDHThreadLocal.remove();
		}
	}

	private static EntityOperation operation(String method) {
		switch (method) {
		case "POST":
			return EntityOperation.ADD;
		case "PUT":
			return EntityOperation.UPDATE;
		case "DELETE":
			return EntityOperation.DELETE;
		case "GET":
			return EntityOperation.GET;
		default:
			throw new IllegalArgumentException("method " + method);
		}
	}

	/** The input_data parameter, also from the form body of a PUT or DELETE, which the container leaves. */
	private static String inputData(HttpServletRequest req) throws IOException {
		String input = req.getParameter("input_data");
		if (input == null && req.getContentType() != null && req.getContentType().startsWith("application/x-www-form-urlencoded")) {
			for (String pair : new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				if (pair.startsWith("input_data=")) {
					input = URLDecoder.decode(pair.substring("input_data=".length()), StandardCharsets.UTF_8);
				}
			}
		}
		return input == null || input.isBlank() ? "{}" : input;
	}

	/** The user whose sign-in key (APIKey) the token is; null where it is none. */
	public static Long signedInUser(String authtoken) throws com.adventnet.persistence.DataAccessException {
		if (authtoken == null) {
			return null;
		}
		return (Long) DataAccessUtil.getInstance().get("APIKey", new Criteria(Column.getColumn("APIKey", "APIKEY"), authtoken, QueryConstants.EQUAL))
				.getFirstValue("APIKey", "USER_ID");
	}

	private static void write(HttpServletResponse resp, int httpStatus, int statusCode, String message) throws IOException {
		resp.setStatus(httpStatus);
		resp.getWriter().write(new JSONObject().put("response_status", new JSONObject().put("status_code", statusCode).put("status", "failed")
				.put("messages", new org.json.JSONArray().put(new JSONObject().put("type", "failed").put("message", message)))).toString());
	}
}

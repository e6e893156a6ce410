package com.calvodex.sdpod.v3api.utils;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Lookups of the v3 framework.
 */
public class APIFrameworkUtil {

	/** The id and partial data of a record (the fields its entity names as partial); null where there is none. */
	public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws Exception {
		return entity.getHandler().getPartialData(id);
	}

	/** The field that a dotted path (status.name) names, through the entities its references and children lead to; null where there is none. */
	public static com.calvodex.sdpod.v3api.entity.Field getFieldForXPath(Entity entity, String path) {
		com.calvodex.sdpod.v3api.entity.Field field = null;
		for (String name : path.split("\\.")) {
			if (entity == null) {
				return null;
			}
			field = entity.getFieldByName(name);
			if (field == null) {
				return null;
			}
			entity = field.getRefEntity() != null ? field.getRefEntity() : field.getChildEntity();
		}
		return field;
	}

	/**
	 * The navigation of a path (/{plural}/{id}/{child plural}...): the records named, each the
	 * parent of what follows; the record a path ends with is not a parent.
	 */
	public static com.calvodex.sdpod.v3api.handler.NavigationInfo getNavigationInfo(String path) {
		com.calvodex.sdpod.v3api.handler.NavigationInfo navigation = null;
		String[] parts = path.replaceFirst("^/", "").split("/");
		for (int i = 0; i + 1 < parts.length - (parts.length % 2 == 0 ? 2 : 0); i += 2) {
			Entity entity = Entity.getByPluralName(parts[i]);
			if (entity != null && parts[i + 1].matches("\\d+")) {
				navigation = new com.calvodex.sdpod.v3api.handler.NavigationInfo(entity, Long.valueOf(parts[i + 1]), entity.getIdentifierField(), navigation);
			}
		}
		return navigation;
	}

	/** What a convenience operation's authorization is asked about: the operation, no record yet. */
	public static com.calvodex.sdpod.v3api.AuthInfo getAuthInfoForCustomOperation(Entity entity, com.calvodex.sdpod.v3api.EntityOperation operation,
			com.calvodex.sdpod.v3api.handler.NavigationInfo navigation, String operationName, boolean b) {
		return new com.calvodex.sdpod.v3api.AuthInfo(operation);
	}
}

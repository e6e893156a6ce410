package com.calvodex.servicedesk.v3api.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.common.util.MediaCacheConfig;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.transformer.MediaTransformer;

/**
 * The images of records: the fields that hold them, the field that shows an inline image, their
 * cache config and URL, and the token by which a client fetches them.
 */
public class InlineImageUtil {

	private static final InlineImageUtil INSTANCE = new InlineImageUtil();

	public static InlineImageUtil getInstance() {
		return INSTANCE;
	}

	/** The entity's fields that hold images or videos: those whose records are shown as media. */
	public List<Field> getImageFields(Entity entity) {
		List<Field> fields = new ArrayList<>();
		for (Field field : entity.getFields()) {
			if (field.isCollection() && field.getChildEntity().getTransformer() instanceof MediaTransformer) {
				fields.add(field);
			}
		}
		return fields;
	}

	/** The field of the parent record whose inline images ("images": {field: [ids]}) hold the image; null where none does. */
	public Field getFieldFromImageId(Long imageId, Entity parent, Long parentId) throws Exception {
		JSONObject images = parent.getHandler().get(parentId).optJSONObject("images");
		for (String name : images == null ? new ArrayList<String>() : images.keySet()) {
			JSONArray ids = images.optJSONArray(name);
			for (int i = 0; ids != null && i < ids.length(); i++) {
				if (imageId.toString().equals(ids.get(i).toString())) {
					return parent.getFieldByName(name);
				}
			}
		}
		return null;
	}

	/** The cache-control config of an entity's field; null where its images are not cached. */
	public static Object getCacheControlConfig(String entityName, String fieldName) {
		Map<String, Object> config = MediaCacheConfig.MODULE_VS_CONFIG.get(entityName);
		return config == null ? null : config.get(fieldName);
	}

	/** The URL of a cached inline image of a record. */
	public String getCacheContentURL(String path, Long parentId, Long imageId) {
		return "/api/v3/" + path + "/" + parentId + "/images/" + imageId;
	}

	/** The token by which a client fetches the images of a record. */
	public String getImageToken(String parentEntityName, Long parentId, Long userId) {
		return Entity.getByName(parentEntityName).getHandler().generateImageToken(parentEntityName, parentId, null, false);
	}
}

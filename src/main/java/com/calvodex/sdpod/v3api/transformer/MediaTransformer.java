/*
 * Adds display and download data to image or video entities in API responses: a non-zero byte size
 * becomes a size object, and the entity gets a "content-url" under /api/v3. On updates and
 * allowed-values lookups, an image whose owning field has a cache-control config gets a cached
 * content URL instead, and processing stops there. Otherwise updates also get an "image_token".
 * The navigation info, whether passed in or rebuilt from the request, decides the parent path the
 * URL is built on.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.common.util.MediaCacheConfig;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONObject;

public class MediaTransformer extends EntityTransformer{

	public MediaTransformer(Entity e) {
		super(e);
	}
	
	public void transformEntityJSON(EntityBeanObject entity, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		Long size = entity.optLong("size");
		// A size of zero is left as it is rather than turned into a size object.
		if(size.longValue() != 0L){
			JSONObject sizeJSON = AttachmentUtil.getInstance().getAttachmentSizeJSON(size);
			entity.put("size", sizeJSON);
		}
		// When allowed values for fields are listed, no navigation info is passed in, so it is
		// rebuilt from the relationship field between the requested entity and this one. The later
		// lines read its parent entity and ref field.
		if (navInfo == null && "allowed_values_for_fields".equals(apiRequest.convenienceOperationName)){
			Field relField = EntityFields.getRelationshipField(apiRequest.entity, this.entity);
			navInfo = new NavigationInfo(apiRequest.entity, null, relField, null);
		}
		
		//media content download links for all resources
		String fieldName = "";
		String path = "";
		String contentUrl="";
		if(apiRequest.operation == EntityOperation.UPDATE || "allowed_values".equals(apiRequest.convenienceOperationName) || "allowed_values_for_fields".equals(apiRequest.convenienceOperationName)){

				Field field = null;
				
				if(MediaCacheConfig.MODULE_VS_CONFIG.containsKey(apiRequest.navigationInfo.getParentEntity().getName()))
						field = InlineImageUtil.getInstance().getFieldFromImageId(entity.getId(), navInfo.getParentEntity(),navInfo.getParentId());
				
				// The cached URL takes the place of the generic content URL, which is why the
				// method returns right after setting it.
				if(field!=null && InlineImageUtil.getCacheControlConfig(field.getEntity().getName(), field.getName())!=null){
					String url = InlineImageUtil.getInstance().getCacheContentURL(navInfo.getParentEntity().getPath(), navInfo.getParentId(), entity.getId());
					entity.put("content-url", url);	
					return;
				}else if(apiRequest.operation == EntityOperation.UPDATE){
					entity.put("image_token", InlineImageUtil.getInstance().getImageToken(navInfo.getParentEntity().getName(),navInfo.getParentId(),apiRequest.userId));
				}
		}
		
		//MediaTransformer is used for both images/videos. So we need to replace /images with /videos when route name is videos to make the content url right.
		if(navInfo.getRefField().getName().equals("videos")){
			// Under the videos route, an entity whose type contains "image" still uses the images
			// field. For example, type "image/png" gives "images" and "video/mp4" gives "videos".
			if(entity.getString("type").contains("image")){
				fieldName = "images";
			}
			else{
				fieldName = "videos";
			}
		}else{
			fieldName = "images";
		}
		
		// The parent id is kept only on update, so other operations build the path without it.
		navInfo = new NavigationInfo(navInfo.getParentEntity(), apiRequest.operation == EntityOperation.UPDATE ? navInfo.getParentId() : null, navInfo.getParentEntity().getFieldByName(fieldName), navInfo.getGrandParentInfo());
		path = SDPAPIUtil.constructPath(navInfo,entity, null, entity.getId().toString(), "", false);
		contentUrl = "/api/v3" + path;
		entity.put("content-url", contentUrl);
	}
}

/*
 * Marks which image in each image collection of a record is primary by setting primary to true on
 * that entry. On ADD or UPDATE, the choice comes from the request's primaryImages transient value;
 * otherwise it is read from the database, where each image field's table holds a PRIMARY flag per
 * row. The base transformation runs first, so the collections are already in the JSON when they
 * are scanned.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageTransformer extends DefaultEntityTransformer {
	
	public ImageTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON,
									ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo)
			throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		
		APIRequest apiRequest = APIContext.getAPIRequest();
		String primaryImage = (String) apiRequest.getTransientValue("primaryImages");
		
		// A missing or empty primaryImages value sends even ADD and UPDATE requests down the
		// database path.
		if((apiRequest.operation == EntityOperation.UPDATE || apiRequest.operation == EntityOperation.ADD) && primaryImage != null && !primaryImage.isEmpty()) {
			// entries have the form "<field>:<id>", separated by '|'
			String arr[] = primaryImage.split("\\|");
			
			for(String str : arr) {
				// Splits at the first colon; for example, "photos:42" gives the field photos and
				// the id 42.
				String field = str.substring(0, str.indexOf(":"));
				Long id = Long.parseLong(str.substring(str.indexOf(":") + 1));
				
				JSONArray obj = (JSONArray) entityJSON.get(field);
				
				if(obj != null && !obj.isEmpty() && id != null) {
					// Only the first entry with a matching id is marked; later entries with the
					// same id are left unmarked.
					for(Object jsonObj : obj) {
						if(((JSONObject) jsonObj).getLong("id") == id) {
							((JSONObject) jsonObj).put("primary", true);
							break;
						}
					}
				}
			}
		} else {
			List<Field> imageFields = InlineImageUtil.getInstance().getImageFields(apiRequest.entity);
			
			for (Field field : imageFields) {
				// The images field is excluded, as are fields that are not collections and
				// collections that are null or empty, so the query runs only where there is
				// something to mark.
				if (!field.getName().equals("images") && field.isCollection() && !entityJSON.isNull(field) && !((JSONArray) entityJSON.get(field)).isEmpty()) {
					SelectQuery sq = new SelectQueryImpl(new Table(field.getTableName()));
					sq.addSelectColumn(Column.getColumn(field.getTableName(), "*"));
					Criteria criteria = new Criteria(Column.getColumn(field.getTableName(), "PRIMARY"), true, QueryConstants.EQUAL);
					// Restricts the query to rows flagged primary that belong to this record,
					// matched on the entity's identifier column in the image table.
					criteria = criteria.and(new Criteria(Column.getColumn(field.getTableName(), entity.getIdentifierField().getColumnName()), entityJSON.getId(), QueryConstants.EQUAL));
					sq.setCriteria(criteria);
					DataObject dobj = DataAccessUtil.getInstance().get(sq);
					if(dobj != null && !dobj.isEmpty()) {
						// Only the first primary row is used; its id is read from the field's
						// column and compared with the id of each JSON entry.
						Row primaryRow = dobj.getFirstRow(field.getTableName());
						Long primaryId = primaryRow.getLong(field.getColumnName());
						JSONArray obj = (JSONArray) entityJSON.get(field);
						
						if(obj != null && !obj.isEmpty() && primaryId != null) {
							for(Object jsonObj : obj) {
								if(((JSONObject) jsonObj).getLong("id") == primaryId) {
									((JSONObject) jsonObj).put("primary", true);
									break;
								}
							}
						}
					}
				}
			}
		}
	}	
}

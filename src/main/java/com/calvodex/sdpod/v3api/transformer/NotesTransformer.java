/*
 * Finishes the default transform of a note in four steps. Attachments are never left null. User
 * mentions in the description are parsed and validated. Attachments are then transformed by a
 * helper chosen by the note's parent module.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;

public class NotesTransformer extends DefaultEntityTransformer {

	private static Logger logger = Logger.getLogger(NotesTransformer.class.getName());

	public NotesTransformer(Entity e) {
		super(e);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entity, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entity, listInfo, additionalInfo, navInfo);
		NotesBean noteBean = (NotesBean) entity;

		//Attachments
		if(noteBean.getAttachments() == null){
			noteBean.setAttachments(new JSONArray());
		}
		
		// The module selects the NotesAPIUtil instance used for both mention parsing and
		// attachment transformation.
		String module = getParentModuleForNoteEntity(this.entity.getName());
		
		//description
		Object value = noteBean.getDescription();
		// A null or empty description skips mention parsing, and a null result from parsing clears
		// the description.
		if(value!=null && value != "") {
			value = NotesAPIUtil.getInstance(module).parseAndValidateUserMentions((String) value);
			noteBean.setDescription(value!=null? value.toString(): null);
		}
		
		NotesAPIUtil.getInstance(module).transformAttachments(noteBean);
	}
	
	/**
	 * Maps "request_note" to "request" and "release_note" to "release"; any other entity name
	 * gives null.
	 */
	private String getParentModuleForNoteEntity(String entityName) throws Exception{
		 HashMap<String,String> map = new HashMap<String, String>();
		 map.put("request_note", "request"); 
         map.put("release_note", "release"); 
         
         return map.get(entityName);
	}

}

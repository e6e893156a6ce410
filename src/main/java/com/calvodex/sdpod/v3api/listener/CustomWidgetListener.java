/*
 * Handles custom widget writes. Before the write, it collects the field lists of the modules given
 * in the widget input, keyed by module name, and keeps them in the request's transient value
 * "layouts". After a successful add or update, it creates or updates those fields as UDF fields on
 * each module. It then builds a one-section technician layout from the results and publishes the
 * module with it. If the input carried a file, it unpacks the uploaded archive into the widget's
 * folder under its unique key. After a delete, it removes the widget's whole folder. Failures
 * while adding fields or layouts become failure messages on the request rather than exceptions.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.framework.utils.archive.SevenZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomWidgetListener implements EntityListener { 

	private static final Logger CUSTOM_WIDGETLOGGER = Logger.getLogger(CustomWidgetListener.class.getName());

	/**
	 * Each declared field is looked up as a dynamic field named by its type's API prefix, an
	 * underscore and its name. A missing field is added through the udf_field API, and an existing
	 * one is updated by its id with the name removed. Successful results become layout entries in
	 * input order. A failed field adds a failure message and stops all further modules.
	 */
	private void addModuleFields(JSONArray moduleBeans, JSONObject fieldsAndLayouts, APIRequest apiRequest) {
		int len = moduleBeans.length();

		for (int k = 0; k < len; k++) {
			JSONObject moduleBean = moduleBeans.getJSONObject(k);

			try {

				JSONArray fields = fieldsAndLayouts.getJSONObject(moduleBean.getString("name")).getJSONArray("fields");
				JSONArray layout = new JSONArray(
						"[{'name':'technician_layout','sections':[{'column_count':'1','is_common':false,'name':'-1','collapsed_state':'expanded','position':{'row':2,'col':1},'fields':[]}]}]");
				JSONArray udf_fields = new JSONArray();
				JSONArray fields_tosend = new JSONArray();
				int n = fields.length();
				// Row numbers follow the loop index, so the first field sits at row 1, the second
				// at row 2, and so on, all in column 1.
				for (int i = 0; fields != null && i < n; i++) {
					JSONObject field = fields.getJSONObject(i);
					long fieldid = -1;

					// When the input bean has no module id, it is filled in from the module name,
					// because the entity lookup for the field needs it.
					if(!moduleBean.has("id")){
						moduleBean.put("id",CustomModuleUtil.getEntityID(moduleBean.getString("name")));
					}

					String prefix = CustomModuleConstants.CustomFieldType.getFieldType(field.getString("field_type")).getNewAPIName();

					DynamicField f = (DynamicField) EntityFields.getFieldByName(
							Entity.getByName(CustomModuleUtil.getEntityName(moduleBean.getLong("id"))),
							prefix + "_" + field.getString("name"));
					if (f != null) {
						fieldid = f.getId();
					}
					field.put("module",
							new JSONObject().put("name", moduleBean.getString("name")).put("id", moduleBean.get("id")));
					APIRequest udf_request = null;
					if (fieldid == -1) {
						udf_request = SDPAPIUtil.invokeAddAPI("udf_field", null, field, apiRequest.userId,
								true, false, false,
								false, null, false, true);
					} else {

						// During an add, an already existing field is only logged, and the update
						// below still runs.
						if (apiRequest.operation.equals(EntityOperation.ADD)) {
							CUSTOM_WIDGETLOGGER.log(Level.SEVERE, "Error occurred when adding fields in custom module");
						}
						field.remove("name");
						udf_request = SDPAPIUtil.invokeUpdateAPI("udf_field", Long.valueOf(fieldid), null, field,
								apiRequest.userId, true, false,
								false, false, null, false,
								true);

					}

					if (udf_request.er.getFinalStatus().equals(MessageType.SUCCESS)) {
						field = (JSONObject) udf_request.er.getData();
						JSONObject partial_udf_field = new JSONObject("{'mandatory':false,'position':{'col':1}}");
						partial_udf_field.put("name", field.getString("name"));
						if (field.has("additional_attributes") && !field.isNull("additional_attributes")) {
							// With additional attributes present, mandatory and primary_field are
							// the negation of nullable, which defaults to false. An attribute
							// object without nullable therefore makes the field both mandatory and
							// primary.
							partial_udf_field.put("mandatory",!field.getJSONObject("additional_attributes").optBoolean("nullable", false));
							partial_udf_field.put("unique",
									field.getJSONObject("additional_attributes").optBoolean("unique",
											false));
							partial_udf_field.put("primary_field",
									!field.getJSONObject("additional_attributes").optBoolean("nullable",
											false));
						}
						partial_udf_field.getJSONObject("position").put("row", i + 1);
						if (field.getString("field_type").equals("Html")) {
							partial_udf_field.getJSONObject("position").put("col_size", 12);
						}
						udf_fields.put(partial_udf_field);
						fields_tosend.put(new JSONObject().put("name", partial_udf_field.getString("name")));
					} else if (udf_request.er.getFinalStatus().equals(MessageType.FAILED)) {
						CUSTOM_WIDGETLOGGER.log(Level.SEVERE,"Exception while adding layouts to the custom module via custom widget");
						
						EntityMessages messages = new EntityMessages();
						messages.addFailure(new SDPAPIException(4001,"udf_fields"));

						apiRequest.er.addMessages(messages);
						return;
					}

				}
				// The collected entries fill the template's only section. The module is then
				// updated with that layout, the field names and a published status.
				layout.getJSONObject(0).getJSONArray("sections").getJSONObject(0).put("fields", udf_fields);
				moduleBean.put("layouts", layout);
				moduleBean.put("fields", udf_fields);
				JSONObject to_send = new JSONObject().put("layouts", layout).put("fields", fields_tosend);

				to_send.put("status",(new JSONObject().put("name", "published")));
				APIRequest layoutUpdateRequest = SDPAPIUtil.invokeUpdateAPI("custom_module", Long.valueOf(moduleBean.getLong("id")), null,to_send, apiRequest.userId, false, false,false, false, null,false, true);

				if(layoutUpdateRequest.er.getFinalStatus().equals(MessageType.FAILED)){
					CUSTOM_WIDGETLOGGER.log(Level.SEVERE,"Exception while adding layouts to the custom module via custom widget");

					EntityMessages messages = new EntityMessages();
					messages.addFailure(new SDPAPIException(4001,"layouts"));
					apiRequest.er.addMessages(messages);
				}
				
			} catch (Exception e) {
				// Any exception for a module adds a field failure message and ends processing, so
				// later modules are left untouched.
				CUSTOM_WIDGETLOGGER.log(Level.SEVERE,"Exception while adding layouts to the custom module via custom widget");
				EntityMessages messages = new EntityMessages();
				messages.addFailure(new SDPAPIException(4001,"field"));
				apiRequest.er.addMessages(messages);
				e.printStackTrace();
				return;
			}
		}
	}

	private void handleModuleFields(APIRequest request) {
		JSONObject fieldsAndLayouts = (JSONObject) request.getTransientValue("layouts");
		// Fields are added only when the earlier step kept layouts and the widget write itself
		// succeeded.
		if (fieldsAndLayouts != null && SDPAPIUtil.isAPICallSuccessfull(request)) {
			JSONObject resultJSON = request.inputData.getCurrentBeanObject();
			if (resultJSON != null && resultJSON.has("modules")) {
				addModuleFields(resultJSON.getJSONArray("modules"), fieldsAndLayouts, request);
			}
		}

	}
	
	/**
	 * The archive is unpacked into root/custom/custom_widget/<widget id>/<unique key>, and a key
	 * that resolves outside the widget folder is rejected. On update, the old folder is removed
	 * first so no stale files remain. Any failure, including a rejected key, is rethrown as a
	 * RuntimeException, and the temporary upload is deleted in every case.
	 */
	private void fileHandling(File file, EntityOperation op,String unique_key, String widget_id) throws IOException {

    	String widget_folder_path =
    			SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "custom_widget" +
    			File.separator + widget_id;
    	String custom_folder_path = widget_folder_path + File.separator + unique_key;

    	try {
    		File directory = new File(custom_folder_path);
    		if (!isInsideFolder(new File(widget_folder_path), directory)) {
    			throw new IOException("Invalid unique key: " + unique_key);
    		}
    		EntityOperation eventType=op;
    		if(eventType.equals(EntityOperation.UPDATE)){
    			FileUtils.deleteDirectory(directory);
    		}
			SevenZipUtils.unZip(file,directory , null, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}finally {
			AttachmentAPIUtil.getInstance();
			AttachmentAPIUtil.deleteTmpFile(file);
		}
    }
	
	private static boolean isInsideFolder(File base, File target) throws IOException {
		// Comparing canonical paths with a trailing separator resolves links and ".." steps, and
		// keeps a sibling folder such as widget10 from matching the base widget1.
		String basePath = base.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

	public void handlefileupdate(APIRequest request)throws Exception {
		EntityBeanObject input =null;
		// Nothing happens unless the widget input includes a file. The file id, unique key and
		// widget id then come from the written bean.
		if(!(request.inputData.getInputJSON().getJSONObject("custom_widget").has("file"))) {
			return;
		} else {
			input=request.inputData.getCurrentBeanObject();
		} 

		EntityBeanObject file= input.getEntityBeanObject("file");

		String uniquekey=input.getString("unique_key");

		fileHandling(AttachmentAPIUtil.getInstance().getUploadedTmpFile(Long.valueOf(file.getLong("id")), request.userId),
				request.operation,uniquekey,input.getString("id"));	
	}

	/** The fields that the modules given with the widget declare are kept, by module name, for their layout after the write. */
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		JSONObject input = event.request.inputData == null ? null : event.request.inputData.getInputJSON().optJSONObject("custom_widget");
		JSONArray modules = input == null ? null : input.optJSONArray("modules");
		JSONObject layouts = new JSONObject();
		for (int i = 0; modules != null && i < modules.length(); i++) {
			JSONObject module = modules.getJSONObject(i);
			if (module.optJSONArray("fields") != null) {
				layouts.put(module.getString("name"), new JSONObject().put("fields", module.getJSONArray("fields")));
			}
		}
		if (!layouts.isEmpty()) {
			event.request.setTransientValue("layouts", layouts);
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		APIRequest request = event.request;
		if (request.operation.equals(EntityOperation.DELETE)) {
			EntityBeanObject beanObject = event.new_beanobj;
			if(beanObject == null) {
				beanObject = event.old_ro_beanobj;
			}
			// The folder is named by the widget id, taken from the new bean or, when that is null,
			// from the old one.
			String id = beanObject.getString("id");

			final String path =
					SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "custom_widget" +
							File.separator + id;

			File file = new File(path);
			FileUtils.deleteDirectory(file);
			return;
		}

		if(event.request.inputData==null){
			return;
		}

		handleModuleFields(event.request);
		handlefileupdate(request);
	
	}
}

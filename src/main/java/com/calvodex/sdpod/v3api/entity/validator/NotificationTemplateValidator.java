/*
 * Validates and normalizes notification template beans when a template is added, or when one whose
 * stored type starts with the custom-template prefix is updated. validateAndPreProcess runs the
 * base checks and requires a non-blank name. When the name is new or changed, it checks that the
 * name is not already used in the module through checkTemplateNameAvailability. It then maps
 * lowercase module keys to stored names and builds the notification type from the name and mode.
 * SMS templates cannot carry attachments. On add, it enforces the module's template limit using
 * getTemplateCount. Both helpers query the NotificationContent table.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.HashMap;
import java.util.Optional;

import org.json.JSONObject;

public class NotificationTemplateValidator extends DefaultEntityValidator {
		public static final String CUSTOM_TEMPLATE = "custom_template";
		public static final String EMAIL = WorkFlowConfig.NotificationModeType.E_MAIL.getAliasName();
		public static final String SMS = WorkFlowConfig.NotificationModeType.SMS.getAliasName();
		public static final String NAME = "name";
		public static final String MODULE = "module";
		/**
		 * Maps lowercase module keys to the capitalized names written back to the bean; a module
		 * not listed here keeps the value the caller sent.
		 */
		public static final HashMap<String,String> MODULENAMES = new HashMap();
		
		static {
			MODULENAMES.put("request","Request");
			MODULENAMES.put("release", "Release");
			MODULENAMES.put("problem", "Problem");
		}

		public NotificationTemplateValidator(Entity entity) {
			super(entity);
		}

		public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
			APIRequest apiRequest = APIContext.getAPIRequest();
			super.validateAndPreProcess(oldBean, newBean);
			NotificationTemplateBean notifBean = (NotificationTemplateBean) newBean;                    
			NotificationTemplateBean oldNotifBean = (NotificationTemplateBean) oldBean;
			// Stays null on add; on update, the stored type decides whether the custom-template
			// branch below runs at all.
			String notificationType = oldBean == null ? null : oldNotifBean.getNotificationType();
			
			// Updates of templates whose stored type lacks the custom-template prefix skip every
			// check and rewrite below.
			if (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && notificationType.startsWith(CUSTOM_TEMPLATE))) {
				String templateName = notifBean.getName();
				String oldTemplateName = oldNotifBean == null ? null : oldNotifBean.getName();

				if (templateName == null || templateName.trim().equals("")) {
					throw new SDPAPIException(4012, NAME);
				}
				
				// The uniqueness query runs only for a new or renamed template, so saving an
				// unchanged name never collides with itself.
				if (oldTemplateName == null || !oldTemplateName.equals(templateName)) {
					Boolean isNameAlreadyExists = checkTemplateNameAvailability(templateName, notifBean.getModuleName(),
							apiRequest.operation,oldNotifBean);
					if(isNameAlreadyExists){
						throw new SDPAPIException(4008, NAME);
					}
				}
				// For example, "REQUEST" and "request" both become "Request", so the workflow
				// lookup and the count query below see the mapped name.
				if(MODULENAMES.containsKey(notifBean.getModuleName().toLowerCase()))
				{
					String moduleName =MODULENAMES.get(notifBean.getModuleName().toLowerCase());
					notifBean.setModuleName(moduleName);
				}
				
				String mode = notifBean.getModeValue();
				// Any mode other than SMS, compared without regard to case, falls back to e-mail,
				// including a null mode.
				String modeValue = EMAIL;
				if (mode != null && SMS.equalsIgnoreCase(mode)) {
					modeValue = SMS;
				}
				
				// For example, the name "Escalation" with mode "sms" gives
				// "custom_template_Escalation_" followed by the SMS alias; the untrimmed name is
				// used here.
				String notifType = CUSTOM_TEMPLATE + "_" + notifBean.getName() + "_" + modeValue;
				notifBean.setDisplayName(notifBean.getName());
				notifBean.setNotificationType(notifType);
				
				// An SMS template may send the attachments key only as an empty array.
				if(SMS.equals(modeValue) && notifBean.has("attachments") && !notifBean.getJSONArray("attachments").isEmpty()) {
					throw new SDPAPIException(4001, "attachments");
				}

				Optional<WorkFlowConfig> workFlowConfig = WorkFlowConfig.getEntityDefaultConf(notifBean.getModuleName());
				// The limit applies only on add, and the +1 counts the template being added: with
				// a limit of 10, ten existing templates fail and nine pass.
				if(workFlowConfig.isPresent() && apiRequest.operation.equals(EntityOperation.ADD)){
					JSONObject apiValidationJSON = workFlowConfig.get().getAPIValidationJSON();
					if(apiValidationJSON != null && apiValidationJSON.has("max_notification_template_count")
							&& (getTemplateCount(notifBean.getModuleName())+1) > apiValidationJSON.optInt("max_notification_template_count")){
						throw new SDPAPIException("common.limit.message", apiValidationJSON.optInt("max_notification_template_count"),
								APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), entity.getName());
					}
				}
			}
		}

	/**
	 * Counts NOTIFICATIONCONTENTID rows for the module. The aggregate column is given the same
	 * column name and table alias so the count can be read back from the NotificationContent row.
	 * It returns 0 when no such table comes back.
	 */
	private int getTemplateCount(String moduleName) throws Exception {
			int templateCount = 0;
			SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationContent"));
			Column col = Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID").count();
			col.setColumnName("NOTIFICATIONCONTENTID");
			col.setTableAlias("NotificationContent");
			query.addSelectColumn(col);
			query.setCriteria(new Criteria(Column.getColumn("NotificationContent", "MODULE"), moduleName, QueryConstants.EQUAL));
			DataObject obj = DataAccessUtil.getInstance().get(query);
			if(obj.containsTable("NotificationContent")){
				templateCount = obj.getRow("NotificationContent").getInt("NOTIFICATIONCONTENTID");
			}
			return templateCount;
		}

		/*
		 * CHECK WHETHER NAME IS ALREADY USED IN THE MODULE
		 */
	private boolean checkTemplateNameAvailability(String templateName, String module, EntityOperation operation,EntityBeanObject oldNotiBean)
		throws Exception {
			// The trimmed name is matched, so " Alert " is checked as "Alert".
			templateName = templateName.trim();
			Criteria nameCriteria = new Criteria(Column.getColumn("NotificationContent", "NAME"), templateName,
					QueryConstants.EQUAL, false);
			// On update, the template's own row is excluded by id so it is not reported as its own
			// duplicate.
			if (oldNotiBean != null && operation == EntityOperation.UPDATE) {
				Criteria idCriteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"),
					oldNotiBean.getId(), QueryConstants.NOT_EQUAL);
				nameCriteria = nameCriteria.and(idCriteria);
			}
			nameCriteria = nameCriteria.and(new Criteria(Column.getColumn("NotificationContent", "MODULE"), module,
					QueryConstants.EQUAL, false));
			
			DataObject notifTemplateDO = DataAccessUtil.getInstance().get("NotificationContent", nameCriteria);
			// Any matching row means the name is taken; true means the name already exists.
			if (notifTemplateDO != null && notifTemplateDO.containsTable("NotificationContent")) {
				return true;
			}
			return false;
		}
}

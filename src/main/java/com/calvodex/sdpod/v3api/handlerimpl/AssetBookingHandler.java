/*
 * Serves the asset booking entity of the v3 API by overriding hooks of the default entity handler:
 * list filtering by booking status, record scoping and authorization by booking roles and sites,
 * action links, two custom operations (reschedule and an asset summary), and the recording and
 * display of history. Reschedule checks the requested times against the booking settings and then
 * runs the change inside a request transaction. The asset summary builds list-info JSON and calls
 * the list APIs as the system user, grouping loanable assets by product type. The history hooks
 * read state kept on the current API request: the transient values "COMMENTS" and
 * "booking_operation" and the current bean object.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.BookedAssetBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.bean.BookingSettingsBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.sdpod.v3api.utils.QueryUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetBookingHandler extends DefaultEntityHandler {

	/**
	 * Filter names compared in getFilterCriteria: ALL is matched case-sensitively, PENDING
	 * case-insensitively.
	 */
	public static final String ALL = "all";
	public static final String PENDING = "pending";

	public AssetBookingHandler(Entity entity) {
		super(entity);
		// Maps the "description" history key to the DESCRIPTION column, the same column that
		// fillHistoryRow fills.
		this.historyColumns.put("description", "DESCRIPTION");
	}

	/**
	 * Returns null, meaning no status filter, unless filter_by carries a name. "all" builds a
	 * criteria on the status NAME column with a null value. "pending" builds one on INTERNAL_NAME
	 * with Canceled and Loaned. Any other name uses INTERNAL_NAME with Canceled alone.
	 */
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo)
			throws SDPAPIException {
		Criteria c = null;
		JSONObject listInfoObj = input.getListInfo();

		if (!listInfoObj.isNull("filter_by") && !(listInfoObj.optJSONObject("filter_by").isNull("name"))) {
			JSONObject filterBy = listInfoObj.optJSONObject("filter_by");
			if (filterBy.optString("name").equals(ALL)) {
				c = QueryUtil.getCriteria("AssetBookingStatus", "NAME", null, 1);
			} else if (filterBy.optString("name").equalsIgnoreCase(PENDING)) {
				c = QueryUtil.getCriteria("AssetBookingStatus", "INTERNAL_NAME",
						new String[] { "Canceled", "Loaned" }, 9);
			} else {
				c = QueryUtil.getCriteria("AssetBookingStatus", "INTERNAL_NAME", new String[] { "Canceled" },
						9);
			}
		}
		return c;
	}

	@Override
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		SelectQuery query = super.getSelectQueryWithoutSelectColumns();
		// The status table is joined here because every criteria from getFilterCriteria refers to
		// AssetBookingStatus columns; without the join those columns would not be in the query.
		query.addJoin(QueryUtil.getJoin("AssetBooking", "AssetBookingStatus", "STATUSID", "STATUSID",
				1));
		return query;
	}

	/**
	 * For list views (eid null) the parent's links are returned unchanged. For a single booking
	 * the links are copied one by one so that the reschedule link can be dropped or relabelled,
	 * and a technician-only email_user link is appended.
	 */
	@Override
	protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView,
			List<String> includeList) throws Exception {
		JSONArray newLinks = new JSONArray();
		boolean isRetiredHelpdesk = MDHSettings.getInstance().isRetiredHelpdesk(MDHThreadLocal.getHelpdesk());
		JSONArray links = super.getLinks(eid, apiRequest, eob, forListView, includeList);

		if (eid != null) {
			Boolean isRescheduleAllowed = AssetBookingUtil.getInstance().canRescheduleBooking(eob);

			int len = links.length();
			for (int i = 0; i < len; i++) {
				JSONObject link = links.optJSONObject(i);

				// The reschedule link is dropped when canRescheduleBooking rejects this booking;
				// otherwise its key is set to the booking-specific label.
				if ("reschedule".equals(link.optString("name"))) {
					if (isRescheduleAllowed == false) {
						continue;
					}
					link.put("key", "booking.reschedule");
				}
				newLinks.put(link);
			}

			// The email link is added only for technicians, and only when the current helpdesk is
			// not retired.
			if (!isRetiredHelpdesk && ServiceDeskUtil.getInstance().getUserType().equals("Technician")) {
				newLinks.put(new JSONObject().put("method", "get").put("name", "email_user").put("key",
						"sdp.asset.loan.emailusers"));
			}
		} else {
			newLinks = links;
		}

		return newLinks;
	}

	/**
	 * A transient COMMENTS value on the request wins over the bean's comments. For example, bean
	 * comments "old" with transient "moved" give "moved".
	 */
	@Override
	protected String getHistoryDescription(String operation, EntityBeanObject entityJson) {
		String comments = entityJson.optString("comments");

		if (APIContext.getAPIRequest().getTransientValue("COMMENTS") != null) {
			comments = (String) APIContext.getAPIRequest().getTransientValue("COMMENTS");
		}
		return comments;
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id,
			Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins,
			APIRequest apiRequest) throws Exception {
		Criteria cri = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField,
				referEntData, currentValueInDB, joins, apiRequest);

		// When status choices are offered for a new booking, they are narrowed to the status whose
		// internal name is Open, so an ADD can only start a booking as Open.
		if (referEnt.getName().equals("asset_booking_status")) {
			EntityOperation operation = apiRequest.operation;
			if (operation == EntityOperation.ADD) {
				cri = cri.and(Column.getColumn("AssetBookingStatus", "INTERNAL_NAME"), "Open", 0);
			}
		}
		return cri;
	}

	/**
	 * Handles the "reschedule" UPDATE and the "get_asset_summary" GET here; every other operation
	 * falls through to the parent handler.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operationName = apiRequest.convenienceOperationName;
		EntityOperation operation = apiRequest.operation;
		BookingSettingsBean settings = AssetBookingUtil.getInstance().getBookingSettings();

		if (operation == EntityOperation.UPDATE && "reschedule".equals(operationName)) {
			// Checks run in a fixed order: the asset build is rejected with 4002, disabled booking
			// with 4007, and a missing start_time or end_time with 4001 naming that field.
			if (ServiceDeskUtil.getInstance().isAssetBuild()) {
				throw new SDPAPIException(4002);
			}
			if (!settings.isBookingEnabled()) {
				throw new SDPAPIException("booking.operations.restrict", 4007, operationName);
			}

			JSONObject inputJSON = apiRequest.inputData.getInputJSON();

			JSONObject startTimeJSON = inputJSON.optJSONObject("start_time");
			JSONObject endTimeJSON = inputJSON.optJSONObject("end_time");

			if (startTimeJSON == null) {
				throw new SDPAPIException("booking.reschedule.date.failure", 4001, "start_time");
			}
			if (endTimeJSON == null) {
				throw new SDPAPIException("booking.reschedule.date.failure", 4001, "end_time");
			}

			long startTime = startTimeJSON.optLong("value");
			long endTime = endTimeJSON.optLong("value");
			String dateFormat = ResourcesUtil.getInstance().getUserDateFormat(apiRequest.userId);

			// A numeric value takes precedence. Without one, display_value is parsed with the
			// user's date format and written back into the input JSON, so rescheduleBooking
			// receives a numeric value.
			if (!startTimeJSON.has("value")) {
				String display_value = startTimeJSON.optString("display_value");

				if (display_value != null) {
					startTime = DateTime.dateInLong(display_value, dateFormat);
					startTimeJSON.put("value", startTime);
				}
			}
			if (!endTimeJSON.has("value")) {
				String display_value = endTimeJSON.optString("display_value");

				if (display_value != null) {
					endTime = DateTime.dateInLong(display_value, dateFormat);
					endTimeJSON.put("value", endTime);
				}
			}

			// The user's time zone does not change the resulting epoch milliseconds, which are
			// compared directly with startTime and endTime.
			String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(apiRequest.userId);
			TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
			ZonedDateTime zdt = ZonedDateTime.now(stm.toZoneId());
			long now = zdt.toInstant().toEpochMilli();
			long booking_period = settings.getBookingAllowedHours();
			long min_time = settings.getPreBookingMinHours();
			long max_time = settings.getPreBookingMaxHours();

			// Validation order: start after end fails on end_time; a span above booking_period
			// fails with the allowed days; a future start must be at least min_time and at most
			// max_time ahead. Example: with now=10000, startTime=10500 and min_time=1000, difftime
			// is 500, so booking.starttime.min.less is thrown.
			if (startTime > endTime) {
				throw new SDPAPIException("sdp.contract.addNew.jsDateDiffErr", 4001, "end_time");
			}
			if ((endTime-startTime) > booking_period) {
				throw new SDPAPIException("booking.booking_period.exceed",
						Long.valueOf(settings.getBookingAllowedDays()), 4001, "end_time");
			}
			if ( startTime > now ) {
				long difftime = startTime - now;

				if ( difftime < min_time ) {
					throw new SDPAPIException("booking.starttime.min.less",
							Long.valueOf(settings.getPreBookingMinDays()), 4001, "start_time");
				}
				if ( difftime > max_time ) {
					throw new SDPAPIException("booking.starttime.max.exceed",
							Long.valueOf(settings.getPreBookingMaxDays()), 4001, "start_time");
				}

				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);

				// The reschedule runs between beginTxn and commitTxn, and endTxn runs in finally
				// on both paths. An SDPAPIException is rethrown as it is, keeping its message; any
				// other failure becomes a generic 4004.
				try {
					apiRequest.beginTxn();
					EntityMessages em = AssetBookingUtil.getInstance().rescheduleBooking(apiRequest.entityId, inputJSON);
					apiRequest.commitTxn();
					er.addMessages(em);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE,
							"Exception while invoking booking operation - reschedule: {0} ", apiRequest.entity);
					if (e instanceof SDPAPIException) {
						throw (SDPAPIException) e;
					}
					throw new SDPAPIException(4004);
				} finally {
					apiRequest.endTxn();
				}
				return new APIResult(er);
			} else {
				// A start time at or before now reuses the minimum-lead error, so past start times
				// are never rescheduled.
				throw new SDPAPIException("booking.starttime.min.less", Long.valueOf(settings.getPreBookingMinDays()), 4001, "start_time");
			}
		} else if (operation == EntityOperation.GET && "get_asset_summary".equals(operationName)) {
			if (ServiceDeskUtil.getInstance().isAssetBuild()) {
				throw new SDPAPIException(4002);
			}
			if (!settings.isBookingEnabled()) {
				throw new SDPAPIException("booking.operations.restrict", 4007, operationName);
			}

			APIResult result;
			Long siteId = ServiceDeskUtil.getInstance().getUserSite(apiRequest.userId);
			// A site id of -1 is turned into null. The criteria then filters on the "site" field
			// with a null value instead of on "site.id".
			if (siteId == -1) {
				siteId = null;
			}

			JSONObject searchJSON = new JSONObject()
					.put("field", "is_loanable")
					.put("value", true)
					.put("condition", "=");

			JSONArray children = new JSONArray();
			if (siteId == null) {
				children.put(new JSONObject()
						.put("field", "site")
						.put("value", siteId)
						.put("condition", "=")
						.put("logical_operator", "and"));
			} else {
				children.put(new JSONObject()
						.put("field", "site.id")
						.put("value", siteId)
						.put("condition", "=")
						.put("logical_operator", "and"));
			}
			searchJSON.put("children", children);

			// In the IT helpdesk, workstations are counted through the workstation list grouped by
			// is_server. The asset query below excludes the workstation and server product types,
			// so those two types appear only through the rows appended from these counts.
			if(MDHSettings.getInstance().isITHelpdesk()){
				Long wsID = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Workstation"));
				Long serverId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Server"));

				JSONObject new_list_info = new JSONObject();
				new_list_info.put("search_criteria", searchJSON);
				new_list_info.put("group_by", new JSONArray()
						.put("is_server")
				);
				// This call must run before assetChild is extended below, because new_list_info
				// holds the same searchJSON object that gets mutated.
				APIResult workstation = SDPAPIUtil.invokeListAPICall("workstation", new_list_info, null,
						MDHUsers.getInstance().getSystemUser(), true, false).result;

				JSONObject list_info = new JSONObject();
				list_info.put("group_by", new JSONArray()
						.put("product_type")
				);
				list_info.put("row_count", 100);
				// assetChild is the very array stored in searchJSON, so adding the product-type
				// exclusion changes searchJSON itself.
				JSONArray assetChild = searchJSON.optJSONArray("children");
				assetChild.put(new JSONObject()
						.put("field", "product_type.id")
						.put("value", new JSONArray().put(wsID).put(serverId))
						.put("condition", "!=")
						.put("logical_operator", "and"));
				list_info.put("search_criteria", searchJSON.put("children",assetChild));
				result = SDPAPIUtil.invokeListAPICall("asset", list_info, null,
						MDHUsers.getInstance().getSystemUser(), true, false).result;

				if (workstation != null) {
					long servercount=0,wscount=0;

					JSONObject returnJSON = workstation.getResultJSON(EntityOperation.GET);
					JSONArray wsArray  = returnJSON.optJSONArray("workstations");
					// Each grouped row carries its count under "id:count". A row with is_server
					// true sets servercount, any other row sets wscount, and a later row of the
					// same kind replaces an earlier value.
					for(int i=0,len=wsArray.length();i<len;i++){
						JSONObject productTypeJSON = wsArray.optJSONObject(i);
						if(productTypeJSON.optBoolean("is_server")){
							servercount = productTypeJSON.optLong("id:count");
						}else{
							wscount = productTypeJSON.optLong("id:count");
						}
					}

					JSONObject cType_list_info = new JSONObject();
					cType_list_info.put("fields_required", new JSONArray()
							.put("id")
							.put("name")
							.put("icon_name")
							.put("internal_name")
					);
					cType_list_info.put("row_count", 100);
					cType_list_info.put("search_criteria", new JSONObject()
							.put("field", "id")
							.put("value", new JSONArray().put(wsID).put(serverId))
							.put("condition", "=")
							.put("logical_operator", "and"));
					// Fetches the two component types so that their records can be used as the
					// product_type of the appended rows.
					JSONArray productTypeResult = SDPAPIUtil.getJSONArrayForEntity("product_type", cType_list_info, null, true, true);


					JSONObject outputJSON = result.getResultJSON(EntityOperation.GET);
					JSONArray assets = outputJSON.optJSONArray("assets");
					// One synthetic grouped row is appended per fetched type, and only when its
					// count is above zero. Any type whose id differs from wsID gets the server
					// count. Example: wscount 3 and servercount 0 append only the workstation row,
					// with id:count 3.
					for (int i=0,productTypeCount = productTypeResult.length(); i<productTypeCount; i++){
						JSONObject productType = productTypeResult.optJSONObject(i);
						if(wsID.equals(productType.optLong("id"))){
							if(wscount > 0){
								assets.put(new JSONObject()
										.put("product_type",productType)
										.put("id:count",wscount)
								);
							}
						}else{
							if(servercount > 0){
								assets.put(new JSONObject()
										.put("product_type",productType)
										.put("id:count",servercount)
								);
							}
						}
					}

					outputJSON.put("assets", assets);
					// Writes the merged asset rows back into the response of the asset list
					// result, which is what the caller receives.
					result.er.setData(outputJSON);
				}

			} else {
				JSONObject list_info = new JSONObject();
				list_info.put("group_by", new JSONArray()
						.put("product_type")
				);
				list_info.put("row_count", 100);
				list_info.put("search_criteria", searchJSON);
				result = SDPAPIUtil.invokeListAPICall("asset", list_info, null,
						MDHUsers.getInstance().getSystemUser(), true, false).result;
			}

			return result;
		}
		return super.handleOperation(apiRequest);
	}

	/**
	 * The booking id is taken first from entityIDMap "asset_booking" (stored as a String), then
	 * from an AssetBooking row, then from a BookingItem row. The first non-null value wins.
	 */
	protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject dob,
			EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo)throws Exception {
		Object bookingId = null;

		if(entityIDMap != null) {
			bookingId = entityIDMap.get("asset_booking") != null ? String.valueOf(entityIDMap.get("asset_booking")) : null;
		}

		if (bookingId == null && dob.containsTable("AssetBooking")) {
			bookingId = dob.getFirstValue("AssetBooking", "BOOKINGID");
		}
		if (bookingId == null && dob.containsTable("BookingItem")) {
			bookingId = dob.getFirstValue("BookingItem", "BOOKINGID");
		}

		r.set("OPERATION", operation);
		r.set("OPERATIONOWNERID", userId);
		r.set("OPERATIONTIME", Long.valueOf(getOperTimeForHistory()));
		r.set("BOOKINGID", bookingId);
		r.set("DESCRIPTION", desc);
	}

	/**
	 * Returns the value unchanged, so referenced entities get no name lookup in this handler.
	 */
	protected Object getNameForReferEntity(Object value, Field field) throws Exception {
		return value;
	}

	/**
	 * The system user in an API call gets no scoping. Requesters, and users holding neither
	 * booking role, see only bookings whose USERID is their own. Booking role holders with
	 * restricted access get the site criteria added.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		Criteria cri = query.getCriteria();

		if(ServiceDeskUtil.getInstance().isSystemUserInAPI()){
			return;
		}

		if ("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) || (!ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician")
				&& !ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin"))) {
			Criteria scopeCri = new Criteria(Column.getColumn("AssetBooking", "USERID"), apiRequest.userId, QueryConstants.EQUAL);
			cri = SDPAPIUtil.mergeCriteria(cri, scopeCri);
			query.setCriteria(cri);
		} else if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			ServiceDeskUtil.getInstance().addSiteCriteria(query, null, apiRequest.userId, "AssetBooking");
		}
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// A request policy that skips authorization returns true before any role, site or settings
		// check.
		if(apiRequest.requestPolicy.skipAuthorization){
			return true;
		}
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		EntityOperation oper = info.originalEntityOperation;

		if (isAuthorized) {
			// The asset build sets the flag to false, but the later checks still run; they can
			// only lower the flag, never raise it.
			if (ServiceDeskUtil.getInstance().isAssetBuild()) {
				isAuthorized = false;
			}

			// A record-level check applies to GET and to top-level UPDATE when a bean is present.
			// Other cases only check whether booking is enabled for ADD and for the summary.
			if((eob != null && (oper == EntityOperation.GET || (oper == EntityOperation.UPDATE && !apiRequest.isSubRequest())))){
				AssetBookingBean bean = (AssetBookingBean)eob;
				Long siteId = bean.getSiteID();
				Long bookedBy = bean.getBookingUser().optLong("id");

				if (!"Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && (ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician")
						|| ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin"))) {
					if (ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician") && ServiceDeskUtil.getInstance().isRestrictedAccess()) {
						Map<?, ?> siteDetails = ServiceDeskUtil.getInstance().getUserSites(apiRequest.userId);

						// Trace: a booking with no site is allowed only for users with the
						// "Resources not in any site" role, since then the first operand is false.
						// A booking with a site is allowed only when that site is a key of the
						// user's sites. Example: siteId 5 with the user's sites {5, 7} is allowed,
						// but siteId 9 is denied.
						if ((siteId != null || !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))
								&& (siteId == null || !siteDetails.containsKey(siteId))) {
							isAuthorized = false;
						}
					}
				} else {
					// Users outside the booking roles may reach only bookings whose booking user
					// id equals their own user id.
					Long userId = apiRequest.userId;

					if (!userId.equals(bookedBy)) {
						isAuthorized = false;
					}
				}
			} else {
				String convOperationName = apiRequest.convenienceOperationName;
				if (oper == EntityOperation.ADD || (oper == EntityOperation.GET && "get_asset_summary".equals(convOperationName))) {
					BookingSettingsBean settings = AssetBookingUtil.getInstance().getBookingSettings();
					if (!settings.isBookingEnabled()) {
						isAuthorized = false;
					}
				}
			}
		}

		return isAuthorized;
	}

	/**
	 * For an edit of asset_booking, the transient booking_operation "reschedule" yields
	 * "Rescheduled". Otherwise a tracked status change to internal name Canceled or Ready For
	 * Pickup renames the operation. Any other edit stays "edit". These names are the keys that
	 * getHistoryJSON translates.
	 */
	protected String getOperationNameForHistory(Entity entityObj , String operation , Map<String,Long> entityIDMap) {
		if (operation.equals("edit") && "asset_booking".equals(entityObj.getName())) {
			String internal_operation = (String) APIContext.getAPIRequest().getTransientValue("booking_operation");

			if("reschedule".equals(internal_operation)) {
				operation = "Rescheduled";
			}else {
				AssetBookingBean currBean = (AssetBookingBean) APIContext.getAPIRequest().inputData.getCurrentBeanObject();
				List tracked_keys = currBean.getTrackedJSONKeys();

				if (tracked_keys.contains("status")) {

					String status = currBean.getInternalStatusName();

					if ("Canceled".equals(status)) {
						operation = "Canceled";
					}

					if ("Ready For Pickup".equals(status)) {
						operation = "Ready For Pickup";
					}
				}
			}
		}
		return operation;
	}
	
	@Override
	protected List<FieldDiff> getDiff( DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> historyDiffValues = super.getDiff(olddo, newdo);
		EntityOperation operation = APIContext.getAPIRequest().operation;
		EntityBeanObject newBean = APIContext.getAPIRequest().inputData.getCurrentBeanObject();
		
		// On ADD, the creation fields are added as diffs with a null old value. The purpose id is
		// added only when a purpose object with an id is present.
		if (operation == EntityOperation.ADD) {
			AssetBookingBean bookingbean = (AssetBookingBean) newBean;
			historyDiffValues.add(new FieldDiff("USERID", null, bookingbean.getUserID()));
			historyDiffValues.add(new FieldDiff("DEPTID", null, bookingbean.getDeptID()));
			historyDiffValues.add(new FieldDiff("SITEID", null, bookingbean.getSiteID()));
			historyDiffValues.add(new FieldDiff("STARTTIME", null, bookingbean.getStartTime()));
			historyDiffValues.add(new FieldDiff("ENDTIME", null, bookingbean.getEndTime()));
			historyDiffValues.add(new FieldDiff("CREATEDON", null, bookingbean.getCreatedTime()));
			historyDiffValues.add(new FieldDiff("DISPLAYID", null, bookingbean.getDisplayId()));
			
			JSONObject purpose = bookingbean.optJSONObject("purpose");
			
			if(purpose != null && purpose.has("id")) {
				historyDiffValues.add(new FieldDiff("PURPOSEID", null,purpose.optLong("id")));
			}
		}
		// On UPDATE, a diff made of COMMENTS alone is kept as it is. Otherwise COMMENTS is
		// removed, and LASTUPDATEDBY is also removed when skip_cancel_booking_validation is
		// "true". Example: [COMMENTS, STATUSID] becomes [STATUSID].
		if(operation.equals(EntityOperation.UPDATE)) {			
			if(!historyDiffValues.isEmpty()) {				
				if (historyDiffValues.size() != 1 || !historyDiffValues.get(0).getFieldOrColName().equals("COMMENTS")) {
					List<FieldDiff> historyDiffValuesChild = new ArrayList<>();
					for (FieldDiff fieldDiff : historyDiffValues) {
						String fieldOrColName = fieldDiff.getFieldOrColName();
						if (!fieldOrColName.equals("COMMENTS")) {
							if (!(MDHThreadLocal.getAdditionalInfo("skip_cancel_booking_validation") != null && "true".equals(MDHThreadLocal.getAdditionalInfo("skip_cancel_booking_validation")) && fieldOrColName.equals("LASTUPDATEDBY"))) {
								historyDiffValuesChild.add(fieldDiff);
							}
						}
					}
					historyDiffValues = historyDiffValuesChild;
				}
			}
		}
		return historyDiffValues;
	}
	
	
	
	@Override
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj,
			DataObject childDO) throws JSONException, Exception {
		// The raw criteria is removed before the parent computes the diff. For an added item it is
		// recorded below as criteria_display_value and as the JSON returned by
		// getCriteriaWithName.
		if("booking_item".equals(entityObj.getName())) {
			partialObj.remove("criteria");
		}
		List<FieldDiff> historyDiffValues = super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);
		if("booking_item".equals(entityObj.getName())) {
			EntityOperation operation = APIContext.getAPIRequest().operation;
			EntityBeanObject newBean = APIContext.getAPIRequest().inputData.getCurrentBeanObject();
			if (operation == EntityOperation.ADD) {
				BookingItemBean bookedItem = (BookingItemBean) newBean;
				String productTypeName = "";
				Long productTypeId = bookedItem.getProductTypeId();
				if(productTypeId != null) {
					productTypeName = AssetUtil.getInstance().getComponentTypeByName(productTypeId);
					historyDiffValues.add(new FieldDiff("product_type_display_value",null, productTypeName));
				}
				// When the string form of the criteria is "-", no criteria entries are added.
				if (productTypeId != null && bookedItem.getCriteria() != null) {
					JSONObject criJSON = AssetBookingUtil.getInstance().getCriteriaWithName(productTypeId, bookedItem.getCriteria());
					String criteria = AssetBookingUtil.getInstance().convertCriteriaToString(productTypeId, bookedItem.getCriteria());
					if (!"-".equals(criteria)) {
						historyDiffValues.add(new FieldDiff("CRITERIA", null, criJSON));
						historyDiffValues.add(new FieldDiff("criteria_display_value", null, criteria));
					}
				}
				historyDiffValues.add(new FieldDiff("COUNT", null, bookedItem.getCount()));
				historyDiffValues.add(new FieldDiff("LOANEDCOUNT", null, bookedItem.getLoanedCount()));
				JSONArray booked_assets = bookedItem.getAssets();
				int len = booked_assets.length();
				// One ASSETID entry is added per booked asset, holding the asset's name, or an
				// empty string when the asset has no id.
				for(int i = 0;i < len;i++) {
					BookedAssetBean bookedAsset = (BookedAssetBean) booked_assets.optJSONObject(i);
					String assetName = "";
					Long assetId = bookedAsset.getAssetId();
					if(assetId != null) {
						assetName = AssetUtil.getInstance().getAssetName(assetId);					
					}
					historyDiffValues.add(new FieldDiff("ASSETID",null, assetName));
				}
			}
		}
		return historyDiffValues;
	}
	
	@Override
	protected void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc,
			List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		// Child updates whose operation name starts with booked_asset are not written to history
		// at all.
		if (operationName.startsWith("booked_asset")) {
			return;
		}
		super.addHistoryForChildUpdate(id, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject metaObj = super.getMetaInfoFor(apiRequest);
		// Marks product_type as searchable in the metadata returned for this entity.
		metaObj.optJSONObject("fields").optJSONObject("product_type").put("searchable", true);
		return metaObj;
	}

	@Override
	protected JSONArray getHistoryJSON(DataObject dob, String historyTable,
			String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
		JSONArray history = super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);

		// Only requests from the client get operation_display_value. Known operations are
		// translated through the resource bundle, and any other operation is shown as its raw
		// name. Example: "Rescheduled" is shown as the booking.rescheduled message.
		if (APIContext.getAPIRequest() != null && APIContext.getAPIRequest().requestPolicy.fromClient) {
			HashMap operationValues = new HashMap<>();
			operationValues.put("booking_item_add", "booking.item.add");
			operationValues.put("booking_item_edit", "booking.item.update");
			operationValues.put("booking_item_delete", "booking.item.update");
			operationValues.put("booked_asset_add","booked.asset.update");
			operationValues.put("booked_asset_edit","booked.asset.update");
			operationValues.put("add", "sdp.requests.history.created");
			operationValues.put("edit", "sdp.requests.history.updated");
			operationValues.put("Rescheduled", "booking.rescheduled");
			operationValues.put("Canceled", "sdp.purchase.status.canceled");
			operationValues.put("Ready For Pickup", "booking.readyforpickup");

			for (Object row : history) {
				JSONObject historyRow = (JSONObject) row;
				String operation = historyRow.optString("operation");
				if (operationValues.containsKey(operation)) {
					operation = SDResourceBundle.getI18nMsg((String) operationValues.get(operation));
				}
				historyRow.put("operation_display_value", operation);
			}
		}
		return history;
	}
}

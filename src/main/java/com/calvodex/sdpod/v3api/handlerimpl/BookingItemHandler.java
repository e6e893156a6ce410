/*
 * Serves API requests for booking items. It adds per-item action links and scopes list queries by
 * user type, roles, site and booking owner. It checks authorization, runs the cancel and
 * mark-as-ready update operations, narrows which product types may be chosen, and enriches history
 * entries. List queries join the parent booking and its status so that scope and filter criteria
 * can refer to those tables. Several methods read shared per-request state: the thread-local flag
 * "skip_cancel_booking_validation" and the request transient values "booking_operation",
 * "loan_details" and "COMMENTS".
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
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
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.bean.BookingSettingsBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.sdpod.v3api.utils.QueryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most overrides start from the parent handler's result and then adjust it. getNameForReferEntity
 * and getOperationNameForHistory do not call the parent.
 */
public class BookingItemHandler extends DefaultEntityHandler {
	
	/**
	 * Used both as a link name in getLinks and as a convenience operation name in handleOperation.
	 */
	public static final String MARK_AS_READY = "mark_as_ready";
	/**
	 * Used only as a link name; handleOperation has no branch for it.
	 */
	public static final String CREATE_LOAN = "create_loan";
	
	public BookingItemHandler(Entity entity) {
		super(entity);
		// Adds a description-to-DESCRIPTION entry to the inherited historyColumns map.
		historyColumns.put("description"	, "DESCRIPTION");
	}
	
	// create loan link is hidden for retired helpdesks
	@Override
	protected JSONArray getLinks(Long eid, APIRequest apiRequest,
			EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
		// A new array is built so that links can be dropped or relabelled, and so that create_loan
		// comes before all inherited links.
		JSONArray newLinks = new JSONArray();
		JSONArray links = super.getLinks(eid, apiRequest, eob, forListView, includeList); 
		// With no entity id, the parent's links are returned untouched through the else branch.
		if(eid != null) {
			Boolean isRetiredHelpdesk = MDHSettings.getInstance().isRetiredHelpdesk(MDHThreadLocal.getHelpdesk());
			// The bean is loaded only to read the internal status name, which drives every
			// restriction below.
			BookingItemBean bean = (BookingItemBean) get(eid);
			String status = bean.getInternalStatusName();
			// Items that are Loaned or Canceled get no create_loan, cancel or mark_as_ready link.
			boolean isRestrictedStatus = status != null && ("Loaned".equals(status) || "Canceled".equals(status));
			// create_loan needs all four conditions at once: a Technician user type, a helpdesk
			// that is not retired, a status that is not restricted, and the ModifyInventoryWS
			// role.
			if(ServiceDeskUtil.getInstance().getUserType().equals("Technician") && !isRetiredHelpdesk && !isRestrictedStatus && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS")) {
				newLinks.put(new JSONObject().put("name",CREATE_LOAN).put("key","booking.create.loan"));
			}
			int len = links.length();
			for(int i=0;i<len;i++) {
				JSONObject link = links.optJSONObject(i);
				// Only the cancel and mark_as_ready links are examined; every other inherited link
				// reaches newLinks unchanged.
				if("cancel".equals(link.optString("name")) || MARK_AS_READY.equals(link.optString("name"))) {
					// Example: on a retired helpdesk, or with status "Loaned", both links are
					// skipped. A user without ModifyInventoryWS loses only mark_as_ready; cancel
					// stays.
					if(isRetiredHelpdesk || (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS") && MARK_AS_READY.equals(link.optString("name"))) || (status != null && isRestrictedStatus)) {
						continue;
					}
					else if("cancel".equals(link.optString("name"))) {
						link.put("key", "booking.cancel");
					} 
					else if(MARK_AS_READY.equals(link.optString("name"))) {
						// An item already Ready For Pickup keeps its cancel link but loses
						// mark_as_ready.
						if("Ready For Pickup".equals(status))
						{
							continue;
						}
						else
						{
							link.put("key", "booking.ready.for.pickup");
						}
					}
				}
				newLinks.put(link);
			}
		}
		else {
			newLinks = links;
		}
		return newLinks;
	}
	
	/**
	 * Returns the raw value, so referred fields are not turned into names by this handler.
	 */
	protected Object getNameForReferEntity(Object value,Field field) throws Exception {
		return value;
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception {
		Criteria cri = query.getCriteria();
		// The system API user, or a thread flag set to exactly "true", gets the query with no
		// scoping added.
		if(ServiceDeskUtil.getInstance().isSystemUserInAPI()
				|| (MDHThreadLocal.getAdditionalInfo("skip_cancel_booking_validation") != null
						&& "true".equals(MDHThreadLocal.getAdditionalInfo("skip_cancel_booking_validation"))) ) {
			return;
		}
		// Non-requesters holding BookingTechnician or BookingAdmin see bookings of every user.
		// Their view is limited by site only when restricted access is on.
		if(!"Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && (ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician") || ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin"))) {
				if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
					ServiceDeskUtil.getInstance().addSiteCriteria(query,null,apiRequest.userId,"AssetBooking");
				}
			return;
		}
		// Everyone else sees only bookings whose USERID is the caller. This is merged into the
		// existing criteria rather than replacing them.
		Criteria scopeCri = new Criteria(Column.getColumn("AssetBooking","USERID"),apiRequest.userId,QueryConstants.EQUAL);
		cri = SDPAPIUtil.mergeCriteria(cri, scopeCri);					
		query.setCriteria(cri);
		
	}
	
	// canceled items are excluded unless the canceled filter is requested
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		JSONObject listInfoObj = input.getListInfo();
		Criteria c = null;
		// When items are listed under a parent booking, they are limited to that booking's id.
		if (navigationInfo != null && navigationInfo.getParentId() != null) {
			Long bookingId = navigationInfo.getParentId();
			c = QueryUtil.getCriteria("BookingItem", "BOOKINGID", bookingId, 0);
		}
		// With no filter_by, or a filter_by without a name, the default status criteria apply,
		// joined by AND to any parent-booking criterion.
		if (listInfoObj.isNull("filter_by") || listInfoObj.getJSONObject("filter_by").isNull("name")) {
			Criteria activeCri = QueryUtil.getCriteria("AssetBookingStatus", "INTERNAL_NAME", new String[] {
					"Canceled" }, 9);
			// The status criterion is ORed with a criterion on a null INTERNAL_NAME, so the
			// default view is the union of both conditions.
			activeCri = activeCri.or(QueryUtil.getCriteria("AssetBookingStatus", "INTERNAL_NAME",
						null, 0));
			if (c == null) {
				c = activeCri;
			} else {
				c = c.and(activeCri);
			}
		} else {
			// The only accepted filter name is "Canceled", in any case. For example, "canceled"
			// passes, while "Open" throws error 4001 naming filter_by.
			JSONObject filterBy = listInfoObj.optJSONObject("filter_by");
			if (filterBy.optString("name").equalsIgnoreCase("Canceled")) {
				if (c == null) {
					c = QueryUtil.getCriteria("AssetBookingStatus", "INTERNAL_NAME", new String[] {
							"Canceled" }, 8);
				} else {
					c = c.and(QueryUtil.getCriteria("AssetBookingStatus", "INTERNAL_NAME", new String[] {
							"Canceled" }, 8));
				}
			} else {
				throw new SDPAPIException(4001, "filter_by");
			}
		}
		return c;
	}
	
	@Override
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		// Both joins are needed because scoping filters on AssetBooking.USERID and the status
		// filters use AssetBookingStatus.INTERNAL_NAME.
		SelectQuery query = super.getSelectQueryWithoutSelectColumns();
		query.addJoin(QueryUtil.getJoin("BookingItem","AssetBooking", "BOOKINGID", "BOOKINGID", 1));
		query.addJoin(QueryUtil.getJoin("BookingItem","AssetBookingStatus", "STATUSID", "STATUSID", 1));
		return query;
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operationName = apiRequest.convenienceOperationName;
		EntityOperation operation = apiRequest.operation;
		// Only UPDATE requests named cancel or mark_as_ready are handled here. Other UPDATE names
		// and all other operations fall through to the parent.
		if(operation == EntityOperation.UPDATE) {
			// On an asset build, every UPDATE is refused with 4002 before the operation name is
			// checked.
			if(ServiceDeskUtil.getInstance().isAssetBuild()) {
				throw new SDPAPIException(4002);
			}
			else if("cancel".equals(operationName)) {
				// Bulk ids come from the input. A single-item request with no ids becomes a
				// one-element array holding apiRequest.entityId.
				Long entityIds[] = apiRequest.inputData.getEntityIDs();
				if (entityIds == null) {
					entityIds = new Long[] { apiRequest.entityId };
				}
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
				// optString gives an empty string when no comments are sent.
				String comments = apiRequest.inputData.getInputJSON().optString("comments");
				EntityMessages em = new EntityMessages();
                try {
                    // The commit runs only after cancelBookingItem returns, so a failure leaves
                    // the transaction uncommitted.
                    apiRequest.beginTxn();
	    	 		em = AssetBookingUtil.getInstance().cancelBookingItem(entityIds, comments);
	                apiRequest.commitTxn();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while invoking booking operation - cancel :"+entityIds,  e);
                    // SDPAPIExceptions are rethrown with their own code; any other exception
                    // becomes 4004.
                    if(e instanceof SDPAPIException) {
                    	throw e;
                    }
                    throw new SDPAPIException(4004);
                } finally {
                	// Messages are added even on failure. If the cancel call threw, em is still
                	// the empty EntityMessages created above. endTxn runs on every path.
                	er.addMessages(em);
                	apiRequest.endTxn();
                }
				return new APIResult(er);
			}
			else if(MARK_AS_READY.equals(operationName)) {
				// Same role rule that getLinks uses to offer the mark_as_ready link.
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS")) {
					throw new SDPAPIException(4002);
				}
				// This call sits outside the try, so its exceptions propagate as thrown and are
				// not wrapped as 4004.
				EntityMessages em = AssetBookingUtil.getInstance().markAsReadyForPickUp(apiRequest);
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
				try {
					er.addMessages(em);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while invoking booking operation - mark as ready: ",  e);
					if (e instanceof SDPAPIException) {
						throw e;
					}
					throw new SDPAPIException(4004);
				} finally {
					apiRequest.endTxn();
				}
				return new APIResult(er);
			}
		}
		return super.handleOperation(apiRequest);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		// The skip-authorization policy returns true before any check, the asset-build check
		// included.
		if(apiRequest.requestPolicy.skipAuthorization){
        		return true;
        }
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		EntityOperation oper = info.originalEntityOperation;
		if (isAuthorized){
			// Evaluation continues after this. For GET and top-level UPDATE, the
			// skip_cancel_booking_validation branch below sets the result back to true.
			if(ServiceDeskUtil.getInstance().isAssetBuild()) {
				isAuthorized = false;
			}
			// Per-item checks run only for GET, and for UPDATE that is not a sub-request, and only
			// when a bean is supplied.
			if (eob != null && (oper == EntityOperation.GET || (oper == EntityOperation.UPDATE && !apiRequest.isSubRequest())) ) {
				BookingItemBean bean = (BookingItemBean) eob;
				AssetBookingBean booking = bean.getBooking();
				Long siteId = booking.getSiteID();
				Long bookedBy = booking.getBookingUser().optLong("id");
				if(MDHThreadLocal.getAdditionalInfo("skip_cancel_booking_validation") != null
						&& "true".equals(MDHThreadLocal.getAdditionalInfo("skip_cancel_booking_validation"))) {
					isAuthorized = true;
				}
				else if(!"Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && (ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician") || ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin"))) {
					// Only BookingTechnician under restricted access is checked against sites; a
					// BookingAdmin-only user passes here.
					if(ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician") && ServiceDeskUtil.getInstance().isRestrictedAccess() ) {
						Map<?, ?> siteDetails = ServiceDeskUtil.getInstance().getUserSites(apiRequest.userId);
						// Example: a null siteId with the "Resources not in any site" role is
						// allowed, and without that role it is denied. A siteId of 5 is allowed
						// only if the user's sites map contains 5.
						if((siteId != null || !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) && (siteId == null || !siteDetails.containsKey(siteId))) {
							isAuthorized = false;
						}
					}
				} else {
					// Requesters and users without booking roles may act only on items of bookings
					// where they are the booking user.
					Long userId = apiRequest.userId; 
					if(!userId.equals(bookedBy)) {
						isAuthorized = false;
					}
				}
			} else if(oper == EntityOperation.ADD) {
				// Adding items is refused whenever booking is disabled in the booking settings.
				BookingSettingsBean settings = AssetBookingUtil.getInstance().getBookingSettings();
				if(!settings.isBookingEnabled()) {
					isAuthorized = false;	
				}	
			}
		}
		return isAuthorized;
	}
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception{
		// Only the product_type refer entity is narrowed; for all others the parent's criteria are
		// returned as they are.
		Criteria cri = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		if(referEnt.getName().equals("product_type")) {
			// The subquery yields component type ids of loanable resources, which then become an
			// IN list on ComponentType.
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Resources"));
			subQuery.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"));
			subQuery.addJoin(QueryUtil.getJoin("Resources","ComponentDefinition", "COMPONENTID", "COMPONENTID", 2));
			subQuery.addJoin(QueryUtil.getJoin("Resources","ResourceLocation", "RESOURCEID", "RESOURCEID", 1));
			Criteria subCri = QueryUtil.getCriteria("Resources", "ISLOANABLE", true, 0);
			boolean isAdminSettingsPage = false;
			// A BookingAdmin whose list filter_by name is "booking_settings" is on the admin
			// settings page, where the site restriction is skipped.
			if(ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin")){
				if(apiRequest.inputData!=null) {
					JSONObject listInfoObj = apiRequest.inputData.getListInfoJSON();
					if(listInfoObj!=null && !listInfoObj.isNull("filter_by") && !listInfoObj.optJSONObject("filter_by").isNull("name")) {
						JSONObject filterBy = listInfoObj.optJSONObject("filter_by");
						if(filterBy != null && "booking_settings".equals(filterBy.optString("name"))) {
							isAdminSettingsPage = true;
						}
					}
				}
			}
			// outside the admin settings page, only product types of loanable resources in the user's site are offered
			Long siteId = ServiceDeskUtil.getInstance().getUserSite(ServiceDeskUtil.getInstance().getUserId());
			// A site id of -1 is turned into null, so the SITEID criterion is built with a null
			// value.
			if(siteId == -1L) {
				siteId = null;
			}
			if(!isAdminSettingsPage)
			{
				subCri = subCri.and(QueryUtil.getCriteria("ResourceLocation", "SITEID", siteId, 0));
			}
			subQuery.setCriteria(subCri);
			Column derColumn = new DerivedColumn("COMPONENTTYPEID", subQuery);
			Criteria productTypeCri = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),derColumn,QueryConstants.IN);
			// On IT helpdesks, loanable server workstations are counted in the user's site, or
			// with no site when siteId is null. If the count is above zero, product types named
			// Server are added through OR.
			if(MDHSettings.getInstance().isITHelpdesk()) {
				JSONObject serverCri = new JSONObject().put("field", "is_loanable").put("condition", "=").put("value", "true").put("logical_operator", "AND");
				JSONArray children = new JSONArray();
				JSONObject child = new JSONObject().put("field", "is_server").put("condition", "=").put("value", "true").put("logical_operator", "AND");
				children.put(child);
				if(siteId == null) {
					child = new JSONObject().put("field", "site").put("condition", "is").put("logical_operator", "AND");
				}
				else {
					child = new JSONObject().put("field", "site.id").put("condition", "=").put("value", siteId).put("logical_operator", "AND");
				}
				children.put(child);
				serverCri.put("children", children);
				JSONObject new_list_info = new JSONObject();
				new_list_info.put("search_criteria", serverCri);
				JSONObject inputdataJSON = new JSONObject().put("list_info", new_list_info);
				APIResult loanResult = SDPAPIUtil.invokeConvenienceOperation("workstation", null, "/workstations/_total_count", EntityOperation.GET, inputdataJSON, null, "_total_count", null, true, true, true, true, null, false).result;
				// A null result leaves the product type criterion unwidened.
				if (loanResult != null) {
					int totalCount = loanResult.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").optInt("workstations");
					if(totalCount > 0) {
						Criteria proCri = new Criteria(Column.getColumn("InternalComponentType","COMPONENTTYPENAME"),"Server",QueryConstants.EQUAL);
						productTypeCri = productTypeCri.or(proCri);
					}
				}
			}
			cri = SDPAPIUtil.mergeCriteria(cri, productTypeCri);
		}
		return cri;
	}
	protected String getOperationNameForHistory(Entity entityObj,String operation,Map<String, Long> entityIDMap){
		
		// The transient booking_operation replaces the history operation name: "cancel" becomes
		// "Canceled" and "Ready For Pickup" stays as it is. Any other value, or none, keeps the
		// incoming operation.
		String internal_operation=(String) APIContext.getAPIRequest().getTransientValue("booking_operation");
		
		if(internal_operation!=null)
		{
			if("cancel".equals(internal_operation))
			{
				operation="Canceled";
			}
			
			
			if("Ready For Pickup".equals(internal_operation))
			{
				operation="Ready For Pickup";
			}
			
		}
		
		return operation;
	}
	
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
		List<FieldDiff> historyDiffValues = super.getDiff(olddo,newdo);
		// Context fields are appended only when the parent found at least one diff, so an
		// unchanged item still yields an empty list.
		if(newdo != null &&  historyDiffValues !=null && !historyDiffValues.isEmpty()){
			// These context entries carry a null old value and the current value from newdo.
			historyDiffValues.add(new FieldDiff("ITEMID",null,newdo.getFirstValue("BookingItem","ITEMID")));
			historyDiffValues.add(new FieldDiff("CRITERIA",null,newdo.getFirstValue("BookingItem","CRITERIA")));
			historyDiffValues.add(new FieldDiff("PRODUCTTYPEID",null,newdo.getFirstValue("BookingItem","PRODUCTTYPEID")));
			Long productTypeId = (Long)newdo.getFirstValue("BookingItem","PRODUCTTYPEID");
			if(productTypeId != null) {
				// Adds a readable product type name alongside the raw PRODUCTTYPEID.
				historyDiffValues.add(new FieldDiff("product_type_display_name",null,AssetApiUtil.getProductType(productTypeId)));
			}
			// When the request carries loan_details, the loan id and custom id are recorded as
			// well.
			JSONObject loanDetails = (JSONObject)APIContext.getAPIRequest().getTransientValue("loan_details");
			if(loanDetails != null) {
				historyDiffValues.add(new FieldDiff("LOANID",null,loanDetails.optLong("id")));
				historyDiffValues.add(new FieldDiff("LOANCUSTOMID",null,loanDetails.optString("custom_id")));
			}
		}
		return historyDiffValues;
	}
	
	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		histDiff = super.transformHistoryDiffJson(histDiff);
		JSONObject field = histDiff.optJSONObject("field");
		// ASSETID and LOANCUSTOMID take their display names from fields of the asset and
		// asset_booking entities.
		if("ASSETID".equals(field.optString("name"))) {
			field.put("display_name",EntityFields.getFieldByColumnName(Entity.getByName("asset"), "RESOURCENAME").getDisplayValue());
		}
		else if("LOANCUSTOMID".equals(field.optString("name"))) {
			field.put("display_name",EntityFields.getFieldByColumnName(Entity.getByName("asset_booking"), "LOANID").getDisplayValue());
		}
		else if("id".equals(field.optString("name")) && histDiff.optLong("current_value") > 0){
			Long val = histDiff.optLong("current_value");
			if(val != null) {
				JSONObject itemJSON = getPartialData(val);
				if(itemJSON != null) {
					histDiff.put("current_value",itemJSON);
				}
			}
		}
		return histDiff;
	}
	
	// uses the parent booking as navigation info when none is given
	@Override
	public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
		// Only top-level requests that have no navigation info are changed. The item's BOOKINGID
		// becomes asset_booking navigation, with the previous (null) info as its parent.
		if(!APIContext.getAPIRequest().isSubRequest() && info == null) {
			DataObject daOb = DataAccessUtil.getInstance().get("BookingItem",new Criteria(Column.getColumn("BookingItem", "ITEMID"),entityId,QueryConstants.EQUAL));
			if(!daOb.isEmpty()) {
				Row row = daOb.getRow("BookingItem");
				if(row != null) {
					Long bookingId = (Long)row.get("BOOKINGID");
					if(bookingId != null) {
						Entity ent  = Entity.getByName("asset_booking");
						info = new NavigationInfo(ent,bookingId,ent.getIdentifierField(),info);
					}
				}
			}
		}
		return info;
	}

	@Override
	protected String getHistoryDescription(String operation,
			EntityBeanObject entityJson) {
		// Precedence is loan_details comments, then the COMMENTS transient, then the parent's
		// description. loan_details without a comments key yields an empty string.
		String comments = super.getHistoryDescription(operation, entityJson);
		
		JSONObject loanDetails = (JSONObject)APIContext.getAPIRequest().getTransientValue("loan_details");
		if(loanDetails != null)
		{
			comments = loanDetails.optString("comments");
		}
		else if(APIContext.getAPIRequest().getTransientValue("COMMENTS") != null) {
			comments = (String)APIContext.getAPIRequest().getTransientValue("COMMENTS");
		}
		return comments;
	}

}

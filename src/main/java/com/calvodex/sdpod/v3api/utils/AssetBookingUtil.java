package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.AssetLoanBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.bean.BookingSettingsBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Asset bookings: the settings, the loanable assets free for a time, the criteria an item picks its
 * assets by, and the operations on bookings and their items (reschedule, cancel, ready for pickup).
 */
public class AssetBookingUtil {

	private static final AssetBookingUtil INSTANCE = new AssetBookingUtil();
	/** Asset fields that a booking itself fixes, so no criteria may name them. */
	private static final List<String> NOT_CRITERIA = List.of("product_type", "site", "is_loanable");

	public static AssetBookingUtil getInstance() {
		return INSTANCE;
	}

	public BookingSettingsBean getBookingSettings() throws Exception {
		Object id = DataAccessUtil.getInstance().get("AssetBookingSettings", null).getFirstValue("AssetBookingSettings", "SETTINGSID");
		return (BookingSettingsBean) Entity.getByName("booking_settings").getHandler().get((Long) id);
	}

	/** Whether the booking may move: booking is on and the booking is open or ready for pickup. */
	public Boolean canRescheduleBooking(EntityBeanObject eob) throws Exception {
		String status = ((AssetBookingBean) eob).getInternalStatusName();
		return getBookingSettings().isBookingEnabled() && ("Open".equals(status) || "Ready For Pickup".equals(status));
	}

	/**
	 * Moves the booking to the new start_time and end_time ({value}); refused where it can't move or
	 * where another booking holds one of its assets in the new time.
	 */
	public EntityMessages rescheduleBooking(Long bookingId, JSONObject input) throws Exception {
		AssetBookingBean booking = (AssetBookingBean) SDPAPIUtil.getEntityBeanObject("asset_booking", bookingId);
		if (!canRescheduleBooking(booking)) {
			throw new SDPAPIException("booking.reschedule.restricted", 4001, "status");
		}
		long start = input.getJSONObject("start_time").getLong("value");
		long end = input.getJSONObject("end_time").getLong("value");
		SelectQuery held = new SelectQueryImpl(Table.getTable("BookedAsset"));
		held.addJoin(QueryUtil.getJoin("BookedAsset", "BookingItem", "ITEMID", "ITEMID", 2));
		held.addJoin(QueryUtil.getJoin("BookingItem", "AssetBookingStatus", "STATUSID", "STATUSID", 1));
		held.addSelectColumn(Column.getColumn("BookedAsset", "*"));
		held.setCriteria(QueryUtil.getCriteria("BookingItem", "BOOKINGID", bookingId, 0).and(activeItem()));
		List<Long> assets = new ArrayList<>();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(held).getRows("BookedAsset"); it.hasNext();) {
			assets.add(it.next().getLong("RESOURCEID"));
		}
		SelectQuery clash = bookedAssets(start, end, bookingId);
		clash.setCriteria(clash.getCriteria().and(QueryUtil.getCriteria("BookedAsset", "RESOURCEID", assets, 8)));
		if (!assets.isEmpty() && !DataAccessUtil.getInstance().get(clash).isEmpty()) {
			throw new SDPAPIException("booking.reschedule.assets.unavailable", 4001, "start_time");
		}
		JSONObject booking_input = new JSONObject().put("start_time", input.get("start_time")).put("end_time", input.get("end_time"));
		APIRequest request = SDPAPIUtil.invokeUpdateAPI("asset_booking", bookingId, null, booking_input, null, false, false, false, false,
				Map.of("booking_operation", "reschedule"), false, false);
		return result(request, "booking.reschedule.success");
	}

	/** Cancels each open or ready item, as the signed-in user, with the comments in history. */
	public EntityMessages cancelBookingItem(Long[] ids, String comments) throws Exception {
		EntityMessages em = null;
		for (Long id : ids) {
			checkItemOpen(id);
			APIRequest request = new APIRequest(Entity.getByName("booking_item"), id, EntityOperation.UPDATE, null,
					new InputData(new JSONObject().put("booking_item", new JSONObject().put("status", new JSONObject().put("internal_name", "Canceled")))),
					MDHThreadLocal.getUserId());
			request.setTransientValue("booking_operation", "cancel");
			request.setTransientValue("COMMENTS", comments);
			request.execute();
			em = result(request, "booking.cancel.success");
		}
		return em;
	}

	/** Marks each open item (the request's ids, or its record) ready for pickup. */
	public EntityMessages markAsReadyForPickUp(APIRequest apiRequest) throws Exception {
		Long[] ids = apiRequest.inputData.getEntityIDs();
		EntityMessages em = null;
		for (Long id : ids != null ? ids : new Long[] { apiRequest.entityId }) {
			if (!"Open".equals(checkItemOpen(id))) {
				throw new SDPAPIException("booking.readyforpickup.restricted", 4001, "status");
			}
			JSONObject input = new JSONObject().put("status", new JSONObject().put("internal_name", "Ready For Pickup"));
			APIRequest request = SDPAPIUtil.invokeUpdateAPI("booking_item", id, null, input, apiRequest.userId, false, false, false, false,
					Map.of("booking_operation", "Ready For Pickup", "COMMENTS", apiRequest.inputData.getInputJSON().optString("comments")), false, false);
			em = result(request, "booking.readyforpickup.success");
		}
		return em;
	}

	/** The item's status; refused where it is canceled or loaned. */
	private String checkItemOpen(Long itemId) throws Exception {
		String status = ((BookingItemBean) SDPAPIUtil.getEntityBeanObject("booking_item", itemId)).getInternalStatusName();
		if ("Canceled".equals(status) || "Loaned".equals(status)) {
			throw new SDPAPIException("booking.item.operation.restricted", status, 4001, "status");
		}
		return status;
	}

	/** The request's success message; its failure where it failed. */
	private static EntityMessages result(APIRequest request, String successKey) throws SDPAPIException {
		if (request.er.getFinalStatus() == MessageType.FAILED) {
			JSONObject failure = request.er.getMessages().get(0).getMessages().get(0);
			throw new SDPAPIException(failure.getString("message"), failure.getInt("status_code"), failure.optString("field", null));
		}
		EntityMessages em = new EntityMessages();
		em.addLocalizedSuccessMessage(successKey);
		return em;
	}

	private static Criteria activeItem() {
		return QueryUtil.getCriteria("AssetBookingStatus", "INTERNAL_NAME", new String[] { "Canceled" }, 9)
				.or(QueryUtil.getCriteria("AssetBookingStatus", "INTERNAL_NAME", null, 0));
	}

	/**
	 * The booked assets of items not canceled, in bookings (other than the one left out) that overlap
	 * the time, widened by the settings' interval between bookings.
	 */
	private SelectQuery bookedAssets(long start, long end, Long leftOut) throws Exception {
		long interval = getBookingSettings().getBookingIntervalTime();
		SelectQuery query = new SelectQueryImpl(Table.getTable("BookedAsset"));
		query.addJoin(QueryUtil.getJoin("BookedAsset", "BookingItem", "ITEMID", "ITEMID", 2));
		query.addJoin(QueryUtil.getJoin("BookingItem", "AssetBooking", "BOOKINGID", "BOOKINGID", 2));
		query.addJoin(QueryUtil.getJoin("BookingItem", "AssetBookingStatus", "STATUSID", "STATUSID", 1));
		query.addSelectColumn(Column.getColumn("BookedAsset", "RESOURCEID"));
		Criteria criteria = QueryUtil.getCriteria("AssetBooking", "STARTTIME", end + interval, 7)
				.and(QueryUtil.getCriteria("AssetBooking", "ENDTIME", start - interval, 5)).and(activeItem());
		if (leftOut != null) {
			criteria = criteria.and(QueryUtil.getCriteria("AssetBooking", "BOOKINGID", leftOut, 1));
		}
		query.setCriteria(criteria);
		return query;
	}

	/**
	 * The ids of the loanable assets of the product type in the user's site (in no site where the
	 * user has none) that match the criteria and that no other booking holds in the time.
	 */
	public JSONArray getLoanableAssets(Long userId, long startTime, long endTime, Long productTypeId, JSONObject criteria, int count) throws Exception {
		Entity asset = Entity.getByName("asset");
		Long siteId = ServiceDeskUtil.getInstance().getUserSite(userId);
		SelectQuery query = asset.getHandler().getSelectQuery();
		query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		Criteria c = QueryUtil.getCriteria("Resources", "ISLOANABLE", true, 0).and(QueryUtil.getCriteria("ComponentDefinition", "COMPONENTTYPEID", productTypeId, 0))
				.and(QueryUtil.getCriteria("ResourceLocation", "SITEID", siteId == -1 ? null : siteId, 0))
				.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"), new DerivedColumn("RESOURCEID", bookedAssets(startTime, endTime, null)), 9));
		for (String key : criteria == null ? List.<String>of() : criteria.keySet()) {
			Field field = asset.getFieldByName(key);
			c = c.and(new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), asset.getTransformer().getValueToStore(field, criteria.get(key)), 0));
		}
		query.setCriteria(c);
		query.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCEID"), true));
		JSONArray ids = new JSONArray();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("Resources"); it.hasNext();) {
			ids.put(it.next().getLong("RESOURCEID"));
		}
		return ids;
	}

	/** Whether each criterion names an asset field a booking may pick by, with a value of it (a product of the type). */
	public Boolean isValidCriteria(JSONObject criteria, Long productTypeId) throws Exception {
		Entity asset = Entity.getByName("asset");
		for (String key : criteria == null ? List.<String>of() : criteria.keySet()) {
			Field field = asset.getFieldByName(key);
			if (field == null || field.getColumnName() == null || field.isIdentifier() || NOT_CRITERIA.contains(key)) {
				return false;
			}
			try {
				Object value = asset.getTransformer().getValueToStore(field, criteria.get(key));
				if (field.getRefEntity() != null) {
					JSONObject ref = APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), (Long) value);
					JSONObject type = ref == null ? null : ref.optJSONObject("product_type");
					if (ref == null || "product".equals(key) && (type == null || type.optLong("id") != productTypeId)) {
						return false;
					}
				}
			} catch (SDPAPIException | ClassCastException e) {
				return false;
			}
		}
		return true;
	}

	/** The criteria with each referred record's partial data (its name) in place of its id; null where there are none. */
	public JSONObject getCriteriaWithName(Long productTypeId, JSONObject criteria) throws Exception {
		if (criteria == null) {
			return null;
		}
		Entity asset = Entity.getByName("asset");
		JSONObject named = new JSONObject();
		for (String key : criteria.keySet()) {
			Field field = asset.getFieldByName(key);
			Object value = criteria.get(key);
			if (field != null && field.getRefEntity() != null) {
				JSONObject ref = APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), (Long) asset.getTransformer().getValueToStore(field, value));
				value = ref == null ? value : ref;
			}
			named.put(key, value);
		}
		return named;
	}

	/** The criteria as text ("Product: Laptop X, ..."); "-" where there are none. */
	public String convertCriteriaToString(Long productTypeId, JSONObject criteria) throws Exception {
		JSONObject named = getCriteriaWithName(productTypeId, criteria);
		List<String> parts = new ArrayList<>();
		for (String key : named == null ? List.<String>of() : named.keySet()) {
			Field field = Entity.getByName("asset").getFieldByName(key);
			Object value = named.get(key);
			parts.add(SDResourceBundle.getI18nMsg(field == null ? key : field.getDisplayValue()) + ": "
					+ (value instanceof JSONObject ? ((JSONObject) value).optString("name") : value));
		}
		return parts.isEmpty() ? "-" : String.join(", ", parts);
	}

	/**
	 * A loan from a booking: the booking must be open or ready for pickup, and each loaned asset one
	 * that the booking holds.
	 */
	public void handleBookingValidations(Long bookingId, AssetLoanBean loan) throws Exception {
		AssetBookingBean booking = (AssetBookingBean) SDPAPIUtil.getEntityBeanObject("asset_booking", bookingId);
		if (!"Open".equals(booking.getInternalStatusName()) && !"Ready For Pickup".equals(booking.getInternalStatusName())) {
			throw new SDPAPIException("sdp.asset.loan.booking.closed", 4001, "booking");
		}
		List<Long> held = new ArrayList<>();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get("BookedAsset", QueryUtil.getCriteria("BookedAsset", "BOOKINGID", bookingId, 0))
				.getRows("BookedAsset"); it.hasNext();) {
			held.add(it.next().getLong("RESOURCEID"));
		}
		JSONArray assets = loan.getLoanedAssets();
		for (int i = 0; assets != null && i < assets.length(); i++) {
			JSONObject asset = assets.getJSONObject(i).optJSONObject("asset");
			if (asset == null || !held.contains(asset.optLong("id"))) {
				throw new SDPAPIException("sdp.asset.loan.booking.asset.mismatch", 4001, "loaned_assets");
			}
		}
	}

	/** The field of the group (an entity) that a booking shows for the product type; null where there is none. */
	public Field getFieldDetailsToDisplay(Long productTypeId, String groupName, String fieldName) {
		Entity group = Entity.getByName(groupName);
		return group == null ? null : group.getFieldByName(fieldName);
	}
}

package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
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

	private static final Logger LOGGER = Logger.getLogger(AssetBookingUtil.class.getName());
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

	/**
	 * Sends the booking mail of the template as a task of its own, once the caller's transaction
	 * has committed: to the booking's user, with $User, $BookingId, $StartTime, $EndTime and $Items
	 * filled from the booking, or from the one item given (as it was). A new booking also tells the
	 * booking technicians in the application. Nothing is sent where the template or the user's mail
	 * address is missing.
	 */
	public void sendBookingNotification(String notificationName, EntityBeanObject bean) throws Exception {
		BookingItemBean item = bean instanceof BookingItemBean ? (BookingItemBean) bean : null;
		Long bookingId = item != null ? item.getBookingID() : bean.getId();
		AssetBookingBean booking = (AssetBookingBean) SDPAPIUtil.getEntityBeanObject("asset_booking", bookingId);
		JSONArray items = item != null ? new JSONArray().put(item) : booking.getBookingItems();
		Row template = NotificationFactory.getInstance().getNotificationDetails(notificationName).getFirstRow("NotificationContent");
		Object email = ServiceDeskUtil.getInstance().getUserEmail(booking.getUserID());
		if (template == null || email == null) {
			LOGGER.log(Level.INFO, "No {0} mail for booking {1}: no template or no mail address", new Object[] { notificationName, bookingId });
			return;
		}
		JSONArray assetIds = new JSONArray();
		StringBuilder itemText = new StringBuilder();
		for (int i = 0; i < items.length(); i++) {
			BookingItemBean bookingItem = (BookingItemBean) items.get(i);
			JSONArray assets = bookingItem.getAssets() == null ? new JSONArray() : bookingItem.getAssets();
			itemText.append(i > 0 ? "; " : "").append(bookingItem.optJSONObject("product_type", new JSONObject()).optString("name")).append(":");
			for (int j = 0; j < assets.length(); j++) {
				JSONObject asset = assets.getJSONObject(j).optJSONObject("asset", new JSONObject());
				assetIds.put(asset.optLong("id"));
				itemText.append(j > 0 ? ", " : " ").append(asset.optString("name"));
			}
		}
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(ResourcesUtil.getInstance().getUserDateFormat(booking.getUserID()));
		Map<String, String> values = Map.of("$User", String.valueOf(booking.getBookingUser().optString("name")), "$BookingId",
				String.valueOf(booking.getDisplayId() != null ? booking.getDisplayId() : bookingId), "$StartTime",
				format.format(new java.util.Date(booking.getStartTime())), "$EndTime", format.format(new java.util.Date(booking.getEndTime())), "$Items",
				itemText.toString());
		JSONObject job = new JSONObject().put("to", email).put("cc", "").put("notification_name", notificationName).put("booking_id", bookingId)
				.put("subject", fill(template.getString("SUBJECT"), values)).put("message", fill(template.getString("CONTENT"), values))
				.put("custom_id", booking.getDisplayId()).put("booking_items", assetIds)
				.put("PORTALID", MDHThreadLocal.getHelpdesk() != null ? MDHThreadLocal.getHelpdesk() : MDHSettings.getInstance().getDefaultHelpdeskId())
				.put("send_dynamic_notification", "New_Booking_Notification".equals(notificationName)).put("booking_technicians", usersWithRole("BookingTechnician"));
		String name = "AssetBookingNotification-" + bookingId + "-" + notificationName + "-" + System.nanoTime();
		Runnable schedule = () -> Scheduler.getInstance().schedule(name, "com.calvodex.servicedesk.asset.task.AssetBookingNotificationTask", 0, 0, job);
		ResourcesUtil.getInstance().runAfterCommit(schedule);
	}

	private static String fill(String text, Map<String, String> values) {
		for (Map.Entry<String, String> value : values.entrySet()) {
			text = text == null ? "" : text.replace(value.getKey(), value.getValue());
		}
		return text;
	}

	/** The ids of the users who hold the role. */
	private static JSONArray usersWithRole(String role) throws Exception {
		JSONArray users = new JSONArray();
		DataAccessUtil.getInstance().get("AaaUserRole", QueryUtil.getCriteria("AaaRole", "NAME", role, 0)).getRows("AaaUserRole")
				.forEachRemaining(row -> users.put(row.getLong("USER_ID")));
		return users;
	}

	/**
	 * Brings the item's status, then its booking's, in line with the item: an item not canceled
	 * whose assets are all loaned is Loaned; a booking whose items are all canceled is Canceled,
	 * whose other items are all loaned is Loaned, all ready for pickup or loaned is Ready For Pickup,
	 * else Open. Written straight to the tables.
	 */
	public void checkAndUpdateBookingItemStatus(BookingItemBean item) throws Exception {
		Map<Long, String> statuses = new java.util.HashMap<>();
		DataAccessUtil.getInstance().get("AssetBookingStatus", null).getRows("AssetBookingStatus")
				.forEachRemaining(row -> statuses.put(row.getLong("STATUSID"), row.getString("INTERNAL_NAME")));
		com.adventnet.persistence.DataObject dobj = DataAccessUtil.getInstance().get("BookingItem",
				QueryUtil.getCriteria("BookingItem", "BOOKINGID", item.getBookingID(), 0));
		java.util.Set<String> names = new java.util.HashSet<>();
		for (Iterator<Row> it = dobj.getRows("BookingItem"); it.hasNext();) {
			Row row = it.next();
			String status = statuses.get(row.getLong("STATUSID"));
			if (!"Canceled".equals(status) && !"Loaned".equals(status) && row.getLong("TOTALCOUNT") > 0
					&& row.getLong("LOANEDCOUNT") >= row.getLong("TOTALCOUNT")) {
				status = "Loaned";
				row.set("STATUSID", statusId(statuses, status));
				dobj.updateRow(row);
			}
			names.add(status == null ? "Open" : status);
		}
		names.remove("Canceled");
		String bookingStatus = names.isEmpty() ? "Canceled" : names.equals(java.util.Set.of("Loaned")) ? "Loaned"
				: names.contains("Open") ? "Open" : "Ready For Pickup";
		com.adventnet.persistence.DataObject booking = DataAccessUtil.getInstance().get("AssetBooking",
				QueryUtil.getCriteria("AssetBooking", "BOOKINGID", item.getBookingID(), 0));
		Row bookingRow = booking.getFirstRow("AssetBooking");
		if (bookingRow != null && !bookingStatus.equals(statuses.get(bookingRow.getLong("STATUSID")))) {
			bookingRow.set("STATUSID", statusId(statuses, bookingStatus));
			booking.updateRow(bookingRow);
			DataAccessUtil.getInstance().update(booking);
		}
		DataAccessUtil.getInstance().update(dobj);
	}

	private static Long statusId(Map<Long, String> statuses, String internalName) {
		return statuses.entrySet().stream().filter(e -> internalName.equals(e.getValue())).findFirst().get().getKey();
	}

	/** The bookings open or ready for pickup whose start has passed with none of their assets loaned: their items are canceled, as the system. */
	public void cancelInactiveBookings() throws Exception {
		for (Long bookingId : bookings(QueryUtil.getCriteria("AssetBooking", "STARTTIME", System.currentTimeMillis(), 7))) {
			boolean loaned = false;
			List<Long> items = new ArrayList<>();
			for (Iterator<Row> it = DataAccessUtil.getInstance().get("BookingItem", QueryUtil.getCriteria("BookingItem", "BOOKINGID", bookingId, 0))
					.getRows("BookingItem"); it.hasNext();) {
				Row row = it.next();
				loaned |= row.getLong("LOANEDCOUNT") > 0;
				items.add(row.getLong("ITEMID"));
			}
			for (int i = 0; !loaned && i < items.size(); i++) {
				JSONObject input = new JSONObject().put("status", new JSONObject().put("internal_name", "Canceled"));
				SDPAPIUtil.invokeUpdateAPI("booking_item", items.get(i), null, input, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false,
						false, Map.of("booking_operation", "cancel", "COMMENTS", "The booking was not picked up"), false, false);
			}
		}
	}

	/** Sends the reminder mail of the template for each booking, open or ready for pickup, that starts within a day. */
	public void sendBookingReminderNotification(String notificationName) throws Exception {
		long now = System.currentTimeMillis();
		for (Long bookingId : bookings(QueryUtil.getCriteria("AssetBooking", "STARTTIME", now, 4)
				.and(QueryUtil.getCriteria("AssetBooking", "STARTTIME", now + 24 * 60 * 60 * 1000L, 7)))) {
			sendBookingNotification(notificationName, SDPAPIUtil.getEntityBeanObject("asset_booking", bookingId));
		}
	}

	/** The ids of the bookings open or ready for pickup that match the criteria. */
	private static List<Long> bookings(Criteria criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AssetBooking"));
		query.addJoin(QueryUtil.getJoin("AssetBooking", "AssetBookingStatus", "STATUSID", "STATUSID", 1));
		query.addSelectColumn(Column.getColumn("AssetBooking", "BOOKINGID"));
		query.setCriteria(criteria.and(QueryUtil.getCriteria("AssetBookingStatus", "INTERNAL_NAME", new String[] { "Open", "Ready For Pickup" }, 8)));
		List<Long> ids = new ArrayList<>();
		DataAccessUtil.getInstance().get(query).getRows("AssetBooking").forEachRemaining(row -> ids.add(row.getLong("BOOKINGID")));
		return ids;
	}

	/** The field of the group (an entity) that a booking shows for the product type; null where there is none. */
	public Field getFieldDetailsToDisplay(Long productTypeId, String groupName, String fieldName) {
		Entity group = Entity.getByName(groupName);
		return group == null ? null : group.getFieldByName(fieldName);
	}
}

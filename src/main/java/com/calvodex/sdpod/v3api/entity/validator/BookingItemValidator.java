/*
 * Validates and prepares a booking item, a request for a number of loanable assets of one product
 * type that match a criteria object. A status given only by internal name is resolved to the
 * matching asset booking status before reference ids are filled. On add, preprocessing loads the
 * parent booking's period and user, picks that many free assets as booked assets, and stores the
 * criteria with names attached. On update the criteria is checked against the product type, and in
 * every unskipped validation it is hidden from the generic field checks.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.BookedAssetBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingItemValidator extends DefaultEntityValidator
{
    public BookingItemValidator(final Entity entity) {
        super(entity);
    }
    
    @Override
    public void checkAndFillRefEntityIDs(final EntityBeanObject oldBean, final EntityBeanObject newBean, final APIRequest apiRequest) throws Exception {
        final BookingItemBean bean = (BookingItemBean)newBean;
        // Only runs the status lookup when a name is given and no id was set, so an explicit id
        // always takes precedence.
        if (bean.getInternalStatusName() != null && bean.getStatusId() == null) {
            final String statusname = bean.getInternalStatusName();
            final JSONObject searchJSON = new JSONObject().put("field", "internal_name").put("value", statusname).put("condition", "=");
            final JSONObject list_info = new JSONObject();
            list_info.put("search_criteria", searchJSON);
            // Takes the first status whose internal_name matches exactly; if the search returns
            // nothing, optJSONObject(0) gives null and the status is set to null.
            final EntityBeanObject status = (EntityBeanObject)SDPAPIUtil.getJSONArrayForEntity("asset_booking_status", list_info, null, false, false).optJSONObject(0);
            bean.setStatus(status);
        }
        super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
    }
    
    @Override
    public boolean validate(final Map<String, FieldDiff> diff, final EntityBeanObject currentBean, final APIRequest req) throws Exception {
        boolean isValid = false;
        if (req.requestPolicy.skipBasicValidation) {
            isValid = true;
        }
        else {
            final BookingItemBean bean = (BookingItemBean)currentBean;
            final JSONObject criteria = bean.getCriteria();
            final Long productTypeId = bean.getProductTypeId();
            // Criteria is checked against the product type only on update; on add it is checked
            // through the asset search in preprocessing instead.
            if (!req.operation.equals(EntityOperation.ADD)) {
                final Boolean isValidCriteria = AssetBookingUtil.getInstance().isValidCriteria(criteria, productTypeId);
                if (!isValidCriteria) {
                    throw new SDPAPIException("booking.criteria.invalid", 4001, "criteria");
                }
            }
            // The criteria is removed while the generic validation runs and then restored, so the
            // generic field checks never inspect the free-form criteria object.
            bean.setCriteria(null);
            isValid = super.validate(diff, currentBean, req);
            bean.setCriteria(criteria);
        }
        return isValid;
    }
    
    @Override
    public void preProcess(final Map<String, FieldDiff> diff, final EntityBeanObject currentBean) throws Exception {
        BookingItemBean bean = (BookingItemBean)currentBean;
        final APIRequest req = APIContext.getAPIRequest();
        if (req.operation.equals(EntityOperation.ADD)) {
            AssetBookingBean bookingBean = bean.getBooking();
            // The booking on the item may carry only a reference, so its start, end, user and site
            // are read from the booking entity loaded by id.
            bookingBean = (AssetBookingBean)APIFrameworkUtil.getRefEntityPartialData(Entity.getByName(bookingBean.getEntityOrRelationName()), bookingBean.getId());
            final long start = bookingBean.getStartTime();
            final long end = bookingBean.getEndTime();
            final Long userId = bookingBean.getUserID();
            final Long siteId = bookingBean.getSiteID();
            bean = this.createBookedAsset(bean, userId, siteId, start, end);
            // Runs after asset allocation, which needs the criteria as submitted; only then is it
            // replaced by the version with names.
            final JSONObject criteria = AssetBookingUtil.getInstance().getCriteriaWithName(bean.getProductTypeId(), bean.getCriteria());
            bean.setCriteria(criteria);
        }
    }
    
    public BookingItemBean createBookedAsset(final BookingItemBean bean, final Long userId, final Long siteId, final Long startTime, final Long endTime) throws Exception {
        final Long productTypeId = bean.getProductTypeId();
        final JSONObject criteria = bean.getCriteria();
        // The requested count drives both the asset search and how many booked assets are created.
        final int requiredCount = bean.getCount();
        final JSONArray assetArray = AssetBookingUtil.getInstance().getLoanableAssets(userId, startTime, endTime, productTypeId, criteria, requiredCount);
        final int availableCount = assetArray.length();
        final JSONArray bookedAssets = new JSONArray();
        // All-or-nothing: asking for 3 when only 2 loanable assets match fails on total_count, and
        // no booked assets are created.
        if (availableCount < requiredCount) {
            throw new SDPAPIException("booking.count.failure", 4001, "total_count");
        }
        // Takes the first requiredCount ids in the order the search returned; with 5 available and
        // 3 required, the first 3 are booked and the rest are left.
        for (int i = 0; i < requiredCount; ++i) {
            final Long resourceId = assetArray.optLong(i);
            final AssetBean assetJSON = (AssetBean)EntityBeanObject.getNewBeanObject(Entity.getByName("asset"));
            assetJSON.setId(resourceId);
            final BookedAssetBean assetbean = (BookedAssetBean)EntityBeanObject.getNewBeanObject(Entity.getByName("booked_asset"));
            // Each booked asset links to the same booking and to an asset bean holding only the
            // id.
            assetbean.setAssetBooking(bean.getBooking());
            assetbean.setAsset(assetJSON);
            bookedAssets.put(assetbean);
        }
        bean.setBookedAssets(bookedAssets);
        return bean;
    }
}

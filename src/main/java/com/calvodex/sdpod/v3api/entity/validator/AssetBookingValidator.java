/*
 * Validates asset bookings before they are saved. checkAndFillRefEntityIDs turns a status given
 * only by internal name into a status bean, and a thread-local flag can make it skip the inherited
 * reference resolution. validate checks the booking window against the booking settings. On add,
 * it also checks each booked item's product type, criteria, counts and asset availability, then
 * defers to the default validation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.bean.BookingSettingsBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetBookingValidator extends DefaultEntityValidator {
    public AssetBookingValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest)
            throws Exception {
        AssetBookingBean bean = (AssetBookingBean) newBean;
        // Runs only when a status internal name is given without a status ID. The first result of
        // an asset_booking_status search on internal_name equal to that name is set as the bean's
        // status.
        if (bean.getInternalStatusName() != null && bean.getStatusId() == null) {
            String statusName = bean.getInternalStatusName();
            JSONObject searchJSON = new JSONObject().put("field", "internal_name").put("value", statusName).put("condition", "=");
            JSONObject list_info = new JSONObject();
            list_info.put("search_criteria", searchJSON);
            EntityBeanObject status = (EntityBeanObject) SDPAPIUtil.getJSONArrayForEntity("asset_booking_status", list_info,null,false,false).optJSONObject(0);
            bean.setStatus(status);
        }
        // When the skip_cancel_booking_validation thread-local value is the string true, the
        // status lookup above still applies but the inherited reference resolution does not run.
        if (MDHThreadLocal.getAdditionalInfo("skip_cancel_booking_validation") != null && "true".equals(MDHThreadLocal.getAdditionalInfo("skip_cancel_booking_validation"))) {
            return;
        }
        super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
        // Skipped basic validation bypasses every booking check and the parent validation too.
        if(req.requestPolicy.skipBasicValidation) return true;
        AssetBookingBean bookingBean = (AssetBookingBean) currentBean;
        long startTime =bookingBean.getStartTime();
        long endTime = bookingBean.getEndTime();
        BookingSettingsBean settings = AssetBookingUtil.getInstance().getBookingSettings();
        String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(req.userId);
        TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
        // The current time as epoch milliseconds, compared directly with the bean's start and end
        // times.
        ZonedDateTime zdt = ZonedDateTime.now(stm.toZoneId());
        long now = zdt.toInstant().toEpochMilli();
        long booking_period = settings.getBookingAllowedHours();
        long min_time = settings.getPreBookingMinHours();
        long max_time = settings.getPreBookingMaxHours();
        // Department and site are set on the bean before any check, so they are filled even when a
        // check then fails.
        bookingBean.setDepartmentAndSite();
        // The booking span may equal the allowed period but not exceed it; the error message
        // reports the setting in days.
        if(endTime-startTime > booking_period ) throw new SDPAPIException("booking.booking_period.exceed", settings.getBookingAllowedDays(), 4001, "end_time");
        // A start time not later than now is rejected below with the minimum lead-time error. For
        // a future start, the lead time must lie between the pre-booking minimum and maximum, both
        // inclusive.
        if(startTime > now ) {
            long difftime = startTime-now;
            if(difftime < min_time) throw new SDPAPIException("booking.starttime.min.less",settings.getPreBookingMinDays(), 4001, "start_time");
            else if(difftime > max_time) throw new SDPAPIException("booking.starttime.max.exceed",settings.getPreBookingMaxDays(), 4001, "start_time");

            // Item checks run only on add; an update with a valid future window goes straight to
            // the parent validation.
            if(req.operation.equals(EntityOperation.ADD)) {
                JSONArray items = bookingBean.getBookingItems();
                int len = items.length();
                BookingItemBean [] itemsArr = new BookingItemBean[len];
                // Places each item into itemsArr at the computed slot; a slot already taken keeps
                // its first item.
                for (int i = 0; i < len; i++) {
                    BookingItemBean itemBean = (BookingItemBean) items.optJSONObject(i);
                    int order = itemBean.optInt("order");
                    if ((order > 0 || order < items.length()))
                        order = i;
                    if (itemsArr[order] == null)
                        itemsArr[order] = itemBean;
                }
            int totalCount = 0;
            // Items are numbered 1 to len in array order. Each must have a product type and
            // criteria that AssetBookingUtil accepts for that type.
            for(int i = 0; i<len; i++){
                BookingItemBean itemBean = itemsArr[i];
                Long productTypeId = itemBean.getProductTypeId();
                itemBean.setOrderNo(i+1);
                if(productTypeId == null)
                    throw new SDPAPIException("sdp.admin.producttype.editproducttype.failure.nodata", 4001, "product_type");
                Boolean isValidCriteria = AssetBookingUtil.getInstance().isValidCriteria(itemBean.getCriteria(), productTypeId);
                if(!isValidCriteria)
                    throw new SDPAPIException("booking.criteria.invalid", 4001, "criteria");
                int itemCount = itemBean.getCount();
                // Each item may book at most 100 assets and the running total at most 400. For
                // example, four items of 100 pass, but a fifth item of 1 fails at 401.
                if(itemCount > 100) throw  new SDPAPIException("booking.item.count.failure", 100, 4001, "booking_item");
                totalCount += itemCount;
                if (totalCount > 400) throw new SDPAPIException("booking.total.count.failure", 400, 4001, "booking_item");
                // Enough loanable assets must be available to the user in the booking window;
                // fewer than the item's count rejects the booking.
                JSONArray assetArray = AssetBookingUtil.getInstance().getLoanableAssets(bookingBean.getUserID(), startTime, endTime, productTypeId, itemBean.getCriteria(), itemCount);
                if (assetArray.length() < itemBean.getCount())
                    throw new SDPAPIException("booking.count.failure", 4001, "booking_item");
            }
            }
        }
        else{
            throw new SDPAPIException("booking.starttime.min.less",settings.getPreBookingMinDays(), 4001, "start_time");
        }

        return super.validate(diff,currentBean,req);
    }
}

/*
 * Validates asset loans and copies loan-level values onto each loaned asset before the default
 * validation runs. Date fields are normalized first, then status and extension rules apply. On
 * add, a loan tied to a booking requires a booking role and booking checks, and each asset with an
 * ID must be a plain asset, share one site and be loanable. On update, the loan's start time,
 * extended end time and comments are pushed to loaned assets that have not been returned.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.AssetLoanBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetLoanBeanValidator extends DefaultEntityValidator {

    public AssetLoanBeanValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
        AssetLoanBean bean = (AssetLoanBean) currentBean;
        // Date normalization runs before the skip check, so it applies even when basic validation
        // is skipped.
        JSONArray dateColumns = new JSONArray().put("extended_to").put("start_time").put("end_time").put("created_on");
        AssetLoanUtil.getInstance().updateDateTime(bean,dateColumns);
        if(req.requestPolicy.skipBasicValidation) return true;
        EntityOperation operation = req.operation;
        JSONObject start_time = bean.getLoanStart();
        JSONObject end_time = bean.getLoanEnd();
        JSONObject extendedTo = bean.getExtendedTo();
        // Without an extension date, extended_to takes the loan end, which the update branch then
        // reads as the effective end.
        if(extendedTo == null){
            bean.setExtendedTo(bean.getLoanEnd());
        }
        String comments = bean.getComments();
        String status = bean.getStatus();
        // Any status containing Expired is stored back as On Loan.
        if(status.contains("Expired")){
          status = "On Loan";
          bean.setStatus(status);
        }
        // Changing extended_to on a Closed loan is refused.
        if(operation == EntityOperation.UPDATE &&  diff.containsKey("extended_to") && bean.getStatus().equals("Closed")) throw new SDPAPIException("sdp.asset.loan.extend.closedloan.failure", 4001, "extended_to");
        Boolean isAssetLoanable  = false;
        // An ignore_validation transient value whose string form is true turns off the per-asset
        // loanability check below.
        if(req.getTransientValue("ignore_validation") != null) {
            isAssetLoanable = "true".equals(String.valueOf(req.getTransientValue("ignore_validation")));
        }
        Long bookingId=null;
        // Applies only on add and only with a booking ID. The user needs the BookingTechnician or
        // BookingAdmin role, the request is flagged from_booking, and booking-specific checks run
        // against the bean.
        if(bean.has("booking") && operation == EntityOperation.ADD){
           bookingId = bean.getBookingId();
            if(bookingId != null) {
                if(!ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician") && !ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin"))
                    throw new SDPAPIException("sdp.api.unauthorized", 4001, "booking");
                req.setTransientValue("from_booking", true);
                AssetBookingUtil.getInstance().handleBookingValidations(bookingId,bean);
            }

        }
        Long site = null;
        boolean siteSet = false;
        JSONArray loaned_assets = bean.getLoanedAssets();

        if(operation == EntityOperation.ADD){
            int len = loaned_assets.length();
            // Each non-null loaned asset gets the loan's start time, end time and comments. The
            // asset checks apply only when it has a nonzero asset ID.
            for(int i=0;i<len;i++){
                JSONObject loaned_asset = loaned_assets.optJSONObject(i);
                if(loaned_asset != null){
                    loaned_asset.put("start_time",start_time);
                    JSONObject loan_res_JSON = loaned_asset.optJSONObject("asset");
                    if(loan_res_JSON != null){
                        Long resourceId = loan_res_JSON.optLong("id");
                        if (resourceId != 0) {
                            AssetBean assetJSON = (AssetBean) loan_res_JSON;
                            // Assets whose type is present with a name other than Asset are
                            // refused; an asset without a type passes.
                            if (assetJSON.has("type") && ! "Asset".equals(assetJSON.optJSONObject("type").optString("name")))
                                throw new SDPAPIException("sdp.asset.loan.add.component.failure", 4001, "asset");
                            Long assetSite = assetJSON.getSiteID();
                            Boolean ignore_site_validation = false;
                            if (req.getTransientValue("ignore_site_validation") != null) {
                                ignore_site_validation = "true".equals(String.valueOf(req.getTransientValue("ignore_site_validation")));
                            }
                            // With ignore_site_validation true, the loan's own site is used.
                            // Otherwise all assets must share one site, with null counting as a
                            // value. For example, sites 5 and 5 pass, 5 then none fails, and none
                            // then none passes.
                            if (ignore_site_validation) {
                                site = bean.getSiteID();
                            } else {
                                if (siteSet && (site == null && assetSite != null ||
                                        site != null && assetSite == null ||
                                        site != null && assetSite != null && !site.equals(assetSite))) {

                                    throw new SDPAPIException("sdp.asset.loan.add.site.failure", 4001, "site");
                                }
                                site = assetSite;
                                siteSet = true;
                            }
                            if (!isAssetLoanable && !AssetLoanUtil.getInstance().isAssetLoanable(assetJSON))
                                throw new SDPAPIException("sdp.asset.loan.add.failure", 4001, "loaned_assets");
                        }
                        // Runs for every entry that has an asset object, so an entry with ID 0
                        // re-applies the site found so far.
                        bean.setSite(site);
                    }
                    loaned_asset.put("end_time",end_time);
                    loaned_asset.put("comments",comments);
                }
            }
        }
        else if(operation == EntityOperation.UPDATE){

            // A true skipChildUpdate transient value (default false) stops every child change
            // except the start time.
            Boolean skipChildUpdate = req.getTransientValue("skipChildUpdate") != null ? (Boolean)req.getTransientValue("skipChildUpdate") : false;
            for(int i = 0; i< loaned_assets.length(); i++) {
            JSONObject loaned_asset = loaned_assets.optJSONObject(i);
                if(loaned_asset != null ) {
                    loaned_asset.put("start_time",start_time);
                    if(!skipChildUpdate){
                        // Marks loaned_assets as a tracked key on the current bean before its
                        // entries are changed.
                        currentBean.insertTrackedKey("loaned_assets");
                        // The child end time comes from extended_to, which was set to the loan end
                        // above when absent.
                        end_time = bean.getExtendedTo();
                            Boolean is_returned = loaned_asset.optBoolean("is_returned");
                            // Returned assets keep their end time and comments. Unreturned ones
                            // take the new end time only when extended_to is in the diff, and the
                            // new comments only when comments is.
                            if(!is_returned){
                                if( diff.containsKey("extended_to"))
                                    loaned_asset.put("end_time",end_time);
                                if(diff.containsKey("comments"))
                                    loaned_asset.put("comments",comments);
                            }

                    }

                }
            }
        }

        // The default entity validation runs last and decides the result.
        return super.validate(diff,currentBean,req);
    }
}

/*
 * Adjusts default validation for an asset booked under an asset booking. On add, generic checks
 * are skipped; the asset is kept out of reference-id filling and related data is filled from the
 * request's navigation info. On update the default pipeline runs, except that the combined unique
 * check is skipped when the asset was removed.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.BookedAssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.Map;

public class BookedAssetValidator extends DefaultEntityValidator
{
    public BookedAssetValidator(final Entity entity) {
        super(entity);
    }
    
    @Override
    protected boolean doCombinedUniqueCheck(final Map<String, FieldDiff> diff, final EntityBeanObject currentBean) throws Exception {
        // Clearing the asset makes the combined unique check pass outright instead of running it
        // with a null asset.
        if (diff != null && diff.containsKey("asset")) {
            final BookedAssetBean bean = (BookedAssetBean)currentBean;
            if (bean.getAsset() == null) {
                return true;
            }
        }
        return super.doCombinedUniqueCheck(diff, currentBean);
    }
    
    @Override
    public void checkAndFillRefEntityIDs(final EntityBeanObject oldBean, final EntityBeanObject newBean, final APIRequest apiRequest) throws Exception {
        final BookedAssetBean bean = (BookedAssetBean)newBean;
        final AssetBean assetJSON = (AssetBean)bean.getAsset();
        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            // The asset is hidden from the default reference filling only on add, then put back,
            // so the asset object the caller supplied stays on the bean.
            bean.setAsset(null);
        }
        super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
        bean.setAsset(assetJSON);
    }
    
    @Override
    public boolean validate(final Map<String, FieldDiff> diff, final EntityBeanObject currentBean, final APIRequest apiRequest) throws Exception {
        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            // On add no generic field validation runs; the booking flow that builds these beans
            // supplies the data.
            return true;
        }
        return super.validate(diff, currentBean, apiRequest);
    }
    
    @Override
    public void validateAndPreProcess(final EntityBeanObject oldBean, final EntityBeanObject newBean) throws Exception {
        final APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            // Add replaces the whole default pipeline with navigation-based filling, so none of
            // the superclass validation or preprocessing runs.
            EntityBeanUtil.fillRefEntityDataFromNavigationInfo(this.entity, newBean, apiRequest.navigationInfo);
        }
        else {
            super.validateAndPreProcess(oldBean, newBean);
        }
    }
}

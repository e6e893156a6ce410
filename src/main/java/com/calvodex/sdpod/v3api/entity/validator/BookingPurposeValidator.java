/*
 * Validates a booking purpose: the name must have at least two characters once trimmed, and a
 * failed per-field unique check is reported as a duplicate-name error on that field.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Map;

public class BookingPurposeValidator extends DefaultEntityValidator
{
    public BookingPurposeValidator(final Entity entity) {
        super(entity);
    }
    
    @Override
    public boolean validate(final Map<String, FieldDiff> diff, final EntityBeanObject currentBean, final APIRequest req) throws Exception {
        if (req.requestPolicy.skipBasicValidation) {
            return true;
        }
        final String name = currentBean.optString("name");
        // Leading and trailing spaces do not count, so " a " trims to "a" (length 1) and is
        // refused.
        if (name.trim().length() < 2) {
            throw new SDPAPIException("sdp.api.error.constraint.min_length", Integer.valueOf(2), 4001, "name");
        }
        return super.validate(diff, currentBean, req);
    }
    
    @Override
    protected boolean doIndividualUniqueCheck(final Field field, final EntityOperation oper, final Map<String, FieldDiff> diff, final EntityBeanObject currentBean) throws Exception {
        try {
            // Any exception from the default unique check, whatever its cause, is replaced by a
            // 4008 duplicate error naming the field.
            return super.doIndividualUniqueCheck(field, oper, diff, currentBean);
        }
        catch (Exception e) {
            throw new SDPAPIException("booking.purpose.name.duplicate", 4008, field.getName());
        }
    }
}

/*
 * Validates a backup approver configuration before it is saved, rejecting bad or conflicting data
 * with an SDPAPIException. On update it locks records whose period has ended, freezes the from
 * date and both users once the period has started, and lets only internal calls cancel, and only
 * while the period is running. On add it fills a missing backup user from the user's reporting-to
 * user. Both paths then reject a to date before the from date, then either look up a clashing
 * record or reject a user who is their own backup.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Adds backup-approver rules on top of the default entity validation.
 */
public class BackupApproverValidator extends DefaultEntityValidator
{
    private static final Logger LOGGER = Logger.getLogger(BackupApproverValidator.class.getName());
    protected Entity entity;
    
    public BackupApproverValidator(Entity entity) {
        super(entity);
    }
    
    @Override
    public void preProcess(final Map<String, FieldDiff> diff, final EntityBeanObject currentBean) throws Exception {
        // The user reference is read without a null check, so the bean must already carry a user
        // with an id; from and to are the values about to be saved, not the stored ones.
        final Long userId = currentBean.getEntityBeanObject("user").getId();
        Long backupApproverId = null;
        final Long fromDate = currentBean.getDateTimeValue("from");
        final Long toDate = currentBean.getDateTimeValue("to");
        final APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest.operation == EntityOperation.UPDATE) {
            DateTime.getFromToTimes("today");
            boolean fromDateModified = false;
            // When the from date is not in the diff it is unchanged, so the saved value doubles as
            // the old value.
            Long oldFromDate = fromDate;
            if (diff.containsKey("from")) {
                final FieldDiff fd = diff.get("from");
                final JSONObject fromDateObj = (JSONObject)fd.getOldValue();
                // The diff's old value is a JSON object whose "value" key holds the epoch
                // milliseconds.
                oldFromDate = fromDateObj.getLong("value");
                fromDateModified = true;
            }
            boolean toDateModified = false;
            Long oldToDate = toDate;
            if (diff.containsKey("to")) {
                final FieldDiff fd = diff.get("to");
                final JSONObject toDateObj = (JSONObject)fd.getOldValue();
                oldToDate = toDateObj.getLong("value");
                toDateModified = true;
            }
            final Long currentTime = System.currentTimeMillis();
            // Uses the old to date, so an expired record cannot be revived by moving its end
            // forward: with a stored period of 1000 to 2000 and the clock at 2500, any update
            // fails with 4009.
            if (currentTime > oldToDate) {
                BackupApproverValidator.LOGGER.log(Level.SEVERE, "Not allowed to update an expired backup approver config (ID: {0}) ", currentBean.getId());
                throw new SDPAPIException(4009);
            }
            // A started period is one whose old from date is not after now; with a period of 1000
            // to 5000 and the clock at 2500, changing from, user or backup_user fails, while
            // changing only the to date passes.
            if (oldFromDate <= currentTime && diff != null && (fromDateModified || diff.containsKey("user") || diff.containsKey("backup_user"))) {
                BackupApproverValidator.LOGGER.log(Level.SEVERE, "Not allowed to update any of these fields: from date, user, backup user in a currently running backup approver config (ID: {0})", currentBean.getId());
                final ArrayList fieldList = new ArrayList();
                fieldList.add("from");
                fieldList.add("user");
                fieldList.add("backup_user");
                throw new SDPAPIException(4009, fieldList);
            }
            if (diff.containsKey("is_cancelled")) {
                // Only internal calls may touch is_cancelled; an external edit fails with 4002
                // before the new value is looked at.
                if (!apiRequest.isInternalCall()) {
                    throw new SDPAPIException("sdp.api.exception.unauthorized.for.edit", 4002);
                }
                final FieldDiff cancelObj = diff.get("is_cancelled");
                // Cancellation is one-way: any new value other than Boolean TRUE, including false
                // or null, is refused.
                if (!Boolean.TRUE.equals(cancelObj.getNewValue())) {
                    BackupApproverValidator.LOGGER.log(Level.SEVERE, "Cancelled backup approver config records cannot be accepted again: {0}", currentBean.getId());
                    throw new SDPAPIException(4009);
                }
                // Both bounds are strict, so a record can be cancelled only while running; one
                // whose from date equals now counts as not yet started and is refused.
                if (fromDate < currentTime && currentTime < toDate) {
                    BackupApproverValidator.LOGGER.log(Level.INFO, "Cancelling backup approver config of id: {0}", currentBean.getId());
                }
                else {
                    BackupApproverValidator.LOGGER.log(Level.SEVERE, "Not permitted to cancel future records: {0}", currentBean.getId());
                    throw new SDPAPIException(4002);
                }
            }
            // On update the backup user is taken from the merged bean, so it is set even when the
            // request did not change it.
            backupApproverId = currentBean.getEntityBeanObject("backup_user").getId();
        }
        else if (apiRequest.operation == EntityOperation.ADD) {
            // An explicit backup user id wins; otherwise the user's reporting-to id is used and
            // written back into the bean so the saved record carries it.
            if (currentBean.has("backup_user") && currentBean.getEntityBeanObject("backup_user").getId() != null) {
                backupApproverId = currentBean.getEntityBeanObject("backup_user").getId();
            }
            else {
                backupApproverId = UserAdminUtil.getInstance().getReportingTo(userId);
                currentBean.put("backup_user", new JSONObject().put("id", backupApproverId));
            }
            // Fails with 4012 when neither an explicit backup user nor a reporting-to user exists.
            if (backupApproverId == null) {
                throw new SDPAPIException(4012, "backup_user");
            }
            // A new record may not start out cancelled.
            if (Boolean.TRUE.equals(currentBean.get("is_cancelled"))) {
                BackupApproverValidator.LOGGER.log(Level.SEVERE, "Newly added backup approver config record cannot be a cancelled record");
                throw new SDPAPIException(4009);
            }
        }
        // Runs for add and update alike; equal from and to dates pass, only a to date strictly
        // earlier fails.
        if (toDate < fromDate) {
            BackupApproverValidator.LOGGER.log(Level.SEVERE, "Backup approver config's To Date must greater than From Date");
            final ArrayList fieldList = new ArrayList();
            fieldList.add("from");
            fieldList.add("to");
            throw new SDPAPIException(4001, fieldList);
        }
        // Writes the two dates back into the bean in the date-time form the setter produces.
        currentBean.setDateTimeValue("from", fromDate);
        currentBean.setDateTimeValue("to", toDate);
        // On update without user changes the same-user check is skipped
        if ((apiRequest.operation != EntityOperation.ADD && (diff == null || (!diff.containsKey("user") && !diff.containsKey("backup_user")))) || !userId.equals(backupApproverId)) {
            // On add the bean has no id yet, so null is passed and nothing is excluded from the
            // lookup; on update the record's own id goes to the lookup.
            Long id = null;
            if (currentBean.has("id")) {
                id = currentBean.getLong("id");
            }
            Boolean is_cancelled = false;
            // Asks for an existing, not-cancelled record for the same dates, user and backup user;
            // any BackupApproverDetails row in the result means a clash.
            final DataObject dob = BackupApproverUtil.getInstance().getBackupApproverDO(fromDate, toDate, userId, backupApproverId, id, is_cancelled);
            if (dob.containsTable("BackupApproverDetails")) {
                final Row row = dob.getFirstRow("BackupApproverDetails");
                final ArrayList fieldList = new ArrayList();
                final Long approverId = (Long)row.get("USER_ID");
                // Flags the fields to match the clash: the stored row's user equals this user
                // gives "user", equals this backup user gives "backup_user", and a row whose
                // backup approver is this user gives both; any other match throws 4008 with an
                // empty field list.
                if (userId.equals(approverId)) {
                    fieldList.add("user");
                }
                else if (backupApproverId.equals(approverId)) {
                    fieldList.add("backup_user");
                }
                else {
                    final Long backupAppr = (Long)row.get("BACKUP_APPROVERID");
                    if (userId.equals(backupAppr)) {
                        fieldList.add("user");
                        fieldList.add("backup_user");
                    }
                }
                BackupApproverValidator.LOGGER.log(Level.SEVERE, "Duplicate Entry for given data. Existing Backup config id :: {0}", (Long)row.get("BACKUP_CONFIG_ID"));
                throw new SDPAPIException(4008, fieldList);
            }
        }
        else {
            // Reached only when user and backup user are the same id and the user fields are being
            // set, either on add or in an update diff.
            BackupApproverValidator.LOGGER.log(Level.SEVERE, "Both user and backup user cannot be same: {0} ", userId);
            final ArrayList fieldList = new ArrayList();
            fieldList.add("backup_user");
            fieldList.add("user");
            throw new SDPAPIException(4001, fieldList);
        }
    }
}

/*
 * Scheduled task that runs an incremental Active Directory user import. If the predefined import
 * password passes validation, it flags the delta schedule as in progress and checks whether the
 * full sync schedule is running. If that schedule is running it skips the sync; otherwise it
 * starts a sync of "user" and "user_fromgroup" objects and waits for it to end. The progress flag
 * is cleared in a finally block. On failed validation it writes a system error log and raises a
 * "pwd-policy-mismatch" user-op notification. Exceptions are logged and never rethrown to the task
 * engine.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.ads.fw.adsync.ADSyncUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADDeltaUserSyncTask implements Task {
    Logger logger = Logger.getLogger(ADDeltaUserSyncTask.class.getName());

    @Override
    public void executeTask(TaskContext context) {
        logger.log(Level.INFO, "Delta Sync::: ADDeltaUserSyncSchedule start..");
        try {
            if(ADUtil.getInstance().validPredefinedPassword()) {
                try {
                    ADUtil.updateProgressToCurrentADImportList("ADDeltaUserSyncSchedule", true);
                    // Starts as true, so if the status check throws, the full sync counts as
                    // running and the delta sync is skipped.
                    boolean isScheduleRunning = true;
                    try {
                        isScheduleRunning = ADUtil.getInstance().isScheduleRunning("ADFullUserSyncSchedule", "ADFullUserSyncTemplate");
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Error in checking Full User Sync status", e);
                    }
                    if (!isScheduleRunning) {
                        logger.log(Level.INFO, "Delta Sync::: Full sync schedule not running, hence continuing with delta sync.");
                        // Passes false where the full sync task passes true, for the same two
                        // object types.
                        ADSyncUtil.synchronizeDomains(false, new String[]{"user", "user_fromgroup"});
                        // Blocking here keeps the in-progress flag set until the sync has actually
                        // finished.
                        ADSyncUtil.waitForDeltaSyncCompletion();
                    } else {
                        logger.log(Level.INFO, "Delta Sync::: Full sync schedule is running, hence delta sync is skipped");
                    }
                } finally {
                    // Runs after a skipped, completed or failed sync, so the flag never stays set.
                    ADUtil.updateProgressToCurrentADImportList("ADDeltaUserSyncSchedule", false);
                }
            } else {
                Long errorLogId = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Active Directory", "Delta AD Sync not initiated as the Predefined Password configured for user import mismatches Password Policy Configuration under Security Settings. ", "", 1, 4);
                ADUtil.getInstance().updateUserOpNotify(errorLogId,0L, "pwd-policy-mismatch",0);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in AD Delta User Sync",e);
        }
        logger.log(Level.INFO, "Delta Sync::: ADDeltaUserSyncSchedule end..");
    }

    /**
     * No-op, so a sync already under way is not interrupted.
     */
    @Override
    public void stopTask() {

    }
}

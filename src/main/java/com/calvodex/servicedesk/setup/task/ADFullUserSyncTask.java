/*
 * Scheduled task that runs a full Active Directory user import. If the predefined password is
 * valid, it flags the task as in progress and first syncs the OUs of all domains. It then starts a
 * full sync of "user" and "user_fromgroup" objects and waits for it. Failures in the OU step are
 * logged and the user sync still runs, and the flag is cleared in finally. Unlike the delta task,
 * it does not check whether another schedule is running. A password mismatch is reported the same
 * way as in the delta task.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.ads.fw.adsync.ADSyncUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADFullUserSyncTask implements Task {
    Logger logger = Logger.getLogger(ADFullUserSyncTask.class.getName());

    @Override
    public void executeTask(TaskContext context) {
        logger.log(Level.INFO, "Full Sync::: ADFullUserSyncTask start..");
        try {
            if(ADUtil.getInstance().validPredefinedPassword()) {
                try {
                    ADUtil.updateProgressToCurrentADImportList("ADFullUserSyncTask", true);
                    try {
                        // Caught on its own so that an OU failure does not block the user sync.
                        ADUtil.getInstance().syncOUsOfAllDomains();
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while syncing ous", e);
                    }
                    ADSyncUtil.synchronizeDomains(true, new String[]{"user", "user_fromgroup"});
                    ADSyncUtil.waitForFullSyncCompletion();
                } finally {
                    // Clears the flag whether the sync completed or threw.
                    ADUtil.updateProgressToCurrentADImportList("ADFullUserSyncTask", false);
                }
            } else {
                Long errorLogId = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Active Directory", "Full AD Sync not initiated as the Predefined Password configured for user import mismatches Password Policy Configuration under Security Settings. ", "", 1, 4);
                ADUtil.getInstance().updateUserOpNotify(errorLogId,0L, "pwd-policy-mismatch",0);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in AD Full User Sync",e);
        }
        logger.log(Level.INFO, "Full Sync::: ADFullUserSyncTask end..");
    }

    /**
     * No-op, so stopping does not cancel a running sync.
     */
    @Override
    public void stopTask() {

    }
}

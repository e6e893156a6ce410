/*
 * Scheduled task that runs BackupApproverUtil.movePendingApprovals under a helpdesk context, using
 * the default helpdesk when the thread has none.
 */
package com.calvodex.servicedesk.helpdesk.util.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupApproverScheduleTask implements Task {
    private Logger logger = Logger.getLogger(BackupApproverScheduleTask.class.getName());

    public void executeTask(TaskContext tc) {
        logger.log(Level.INFO, "BackupApproverScheduleTask.executeTask() called ... ");
        // Saved first so the finally block restores the caller's helpdesk id, restoring null when
        // the thread started without one.
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        try {

            if (MDHThreadLocal.getHelpdesk() == null) {
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            }
            BackupApproverUtil.getInstance().movePendingApprovals();
        } catch (Exception txEx) {
            logger.log(Level.INFO, " Exception while performing the BackupApproverScheduleTask operations ", txEx);
            return;
        } finally {
            MDHThreadLocal.setHelpdeskId(helpdeskId);
        }
    }

    public void stopTask() {
        logger.log(Level.INFO, "BackupApproverScheduleTask ---> stopTask() called ... ");
    }
}

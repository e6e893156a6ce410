/*
 * Scheduled task that, when the AD config value SYNC_DELETED_USER is "true", runs
 * checkDeletedUsersInSDUser for every DomainInfo row, passing the domain ID, the domain name, the
 * MDH flag and the config map. It sets the thread-local "isSchedule" flag for the whole run and
 * loads the default helpdesk if none is present. In finally it reloads the helpdesk captured at
 * the start and removes the flag. Exceptions are logged and end the run.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeleteSyncADUserTask implements Task {
    Logger logger = Logger.getLogger(DeleteSyncADUserTask.class.getName());

    @Override
    public void executeTask(TaskContext context) {
        logger.log(Level.INFO, "Delete Sync::: DeleteSyncADUserTask start..");
        // Captured before anything changes, so finally can reload it afterwards.
        Long presentHelpdesk =  MDHThreadLocal.getHelpdesk();
        // Set before the try, so the finally that removes it always pairs with it.
        MDHThreadLocal.setAdditionalInfo("isSchedule", "true"); // No I18N
        try {
            HashMap adconfighm = ADUtil.getInstance().getADConfigDetails();
            // Comparing against the literal avoids a null dereference when the key is absent; any
            // value other than "true" skips the run.
            if("true".equals(adconfighm.get("SYNC_DELETED_USER"))){
                // No helpdesk loaded on this thread; fall back to the default one
                if(presentHelpdesk == null){
                    MDHThreadLocal.loadHelpdeskDetails(MDHSettings.getInstance().getDefaultHelpdeskId());
                }
                Boolean isMDHSetup = MDHSettings.getInstance().isMDHSetup();
                DataObject dObject = ADUtil.getInstance().getADDomainDetails();
                Iterator it = dObject.getRows("DomainInfo");
                while(it.hasNext())
                {
                    Row row = (Row)it.next();
                    // Parsing the value's string form gives a Long whatever numeric type the
                    // column returns.
                    Long domainId = Long.parseLong(row.get("DOMAINID").toString());
                    String domainName = (String)row.get("DOMAINNAME");
                    // A failure for one domain throws out of the loop, so the remaining domains
                    // are not checked.
                    ADUtil.getInstance().checkDeletedUsersInSDUser(domainId, domainName, isMDHSetup, adconfighm);
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred during delete sync schedule", e);
        } finally {
            // Undoes the default-helpdesk load above, returning the thread to the helpdesk it had
            // on entry.
            MDHThreadLocal.loadHelpdeskDetails(presentHelpdesk);
            MDHThreadLocal.removeAdditionalInfo("isSchedule"); // No I18N
        }
        logger.log(Level.INFO, "Delete Sync::: DeleteSyncADUserTask end..");
    }

    @Override
    public void stopTask() {
    }
}

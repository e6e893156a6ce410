/*
 * Imports Active Directory users named in a comma-separated list, looking up each one by LDAP
 * search and passing the found attributes to ADUtil, then resolving manager links in one batch
 * after the loop. An inner updater receives per-user outcomes and bumps counters held on the outer
 * instance. updateCount turns each change into a JavaScript call string, and updateImportStatus
 * appends it to the session attribute ADI_PROGRESS. Failed names are collected and, at the end,
 * logged as one system error whose id goes into the session. updateImportStatus works through the
 * session field, which importSelectedUsers assigns only for non-login imports.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;

public class ADImporter {

    private static Logger logger = Logger.getLogger(ADImporter.class.getName());
    /**
     * Running totals for the current import. The inner updater writes them, and updateCount reads
     * them to build progress strings for codes 1 to 4.
     */
    private int totalRequestersCount = 0;
    private int addedRequestersCount = 0;
    private int updatedRequestersCount = 0;
    private int failedRequestersCount = 0;

    /**
     * Counts for the delete-sync progress codes 6, 7 and 8. The updater's no-arg constructor
     * zeroes them.
     */
    private int checkUsersCount = 0;
    private int delReqCount = 0;
    private int delTechCount = 0;

    /**
     * Error log id reported to the client as progress code 9.
     */
    private long errorId = 0L;

    private HttpSession session = null;
    private StringBuffer progress_operations = null;

    /**
     * loginName holds one or more names separated by commas, so "jdoe,asmith" gives two lookups.
     * The result is loginName unchanged, unless isFromLogin is true and a lookup succeeds; then it
     * is the first sAMAccountName value read from AD.
     */
    public String importSelectedUsers(String domainName, String domainId, String loginName, HttpSession session, boolean isFromLogin) {
        String returnLoginName = loginName;
        // Its no-arg constructor resets the delete-sync counters and errorId, but not the added,
        // updated or failed counts, and it creates the list of failed names.
        RequestersImportUpdater rcUpdater = new RequestersImportUpdater();
        try {
            // Resolved from cache by domain name when not given; it is parsed as a long for each
            // user.
            if (domainId == null) {
                domainId = String.valueOf(ADUtil.getInstance().getDomainIDFromCache(domainName));
            }

            SDADMappingUtil mapUtil = SDADMappingUtil.getInstance();
            Properties selectedProps = mapUtil.getSDADMapping(domainName);
            String[] ADList = null;

            if (loginName != null) {
                ADList = loginName.split(",");
            }
            // For a manual import, the old progress string is cleared and code 1 with the number
            // of names is sent before any per-user entries.
            if (isFromLogin == false) {
                this.session = session;
                this.session.removeAttribute("ADI_PROGRESS");
                if (rcUpdater != null) {
                    rcUpdater.setTotalRequestersCount(ADList.length);
                }
            }

            ArrayList<String> attributes = ADUtil.getInstance().getAttributeListForDomain(domainName, null);
            String searchString = "(&(objectClass=user)(objectCategory=person)(samAccountName=";
            String modifiedUserName;
            HashMap result = null;

            LinkedHashMap<String, JSONArray> managerAssociations = new LinkedHashMap<String, JSONArray>();
            Long userid;
            String manager_dn;
            Boolean escapeAllCharacters = false;

            for (int i = 0; i < ADList.length; i++) {
                if (ADList[i].toLowerCase().contains("@" + domainName.toLowerCase())) {
                    escapeAllCharacters = true;
                    searchString = "(&(objectClass=user)(objectCategory=person)(userPrincipalName=";
                } else {
                    searchString = "(&(objectClass=user)(objectCategory=person)(samAccountName=";
                }
                modifiedUserName = ADList[i];
                try {
                    modifiedUserName = ADUtil.getInstance().escapeLDAPCharacters(ADList[i], escapeAllCharacters, null);
                    result = new HashMap();
                    // The trailing "))" closes both the attribute term and the enclosing & group
                    // of the filter.
                    Properties userProps = ADSyncUtil.getObjectUsingSearchString(domainName, searchString + modifiedUserName + "))", attributes);
                    if (userProps != null) {
                        // An ERROR_MESSAGE entry signals a failure reported by the AD lookup. Its
                        // message key is translated in the current user's locale and sent as
                        // progress code 5. This path does not add the name to the failed list.
                        if (userProps.get("ERROR_MESSAGE") != null) {
                            Long userId = ServiceDeskUtil.getInstance().getUserId();
                            ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
                            this.updateCount(5, "", bnd.getString(ADUtil.getInstance().getErrorMessageKey((String) userProps.get("ERROR_MESSAGE"))));
                            logger.log(Level.SEVERE, "Error in importing user - {0}. Cause: {1}", new Object[]{SecurityUtil.getInstance().getMaskedContent(ADList[i]), userProps.get("ERROR_MESSAGE")});
                        } else {
                            if (isFromLogin) {
                                // Login mode passes no updater, so processUserData records no
                                // progress for this user.
                                result = ADUtil.getInstance().processUserData(userProps, Long.parseLong(domainId), domainName, selectedProps, null);
                                returnLoginName = (String) ((List) userProps.get("sAMAccountName")).get(0);
                            } else {
                                result = ADUtil.getInstance().processUserData(userProps, Long.parseLong(domainId), domainName, selectedProps, rcUpdater);
                            }

                            manager_dn = (String) result.get("manager_dn");
                            userid = (Long) result.get("userid");
                            // Only users not marked "failed" that have both a manager DN and an id
                            // are queued for the manager pass after the loop.
                            if (!("failed").equals(result.get("userStatus")) && manager_dn != null && userid != null) {
                                ADUtil.getInstance().setManagerAssociations(managerAssociations, manager_dn, userid);
                            }
                        }
                    } else {
                        // A missing result counts as a failure and is added to the failed list,
                        // but no code 5 message is sent.
                        Long userId = ServiceDeskUtil.getInstance().getUserId();
                        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
                        if (rcUpdater != null) {
                            rcUpdater.upDateFailedRequestersCount(ADList[i]);
                        }
                        logger.log(Level.SEVERE, "Error in importing user - {0}. Cause: user properties returned from AD is null", SecurityUtil.getInstance().getMaskedContent(ADList[i]));
                    }
                } catch (Exception e) {
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
                    this.updateCount(5, "", bnd.getString("sdp.api.errormessage.unknownerror"));
                    if (rcUpdater != null) {
                        rcUpdater.upDateFailedRequestersCount(ADList[i]);
                    }
                    logger.log(Level.SEVERE, "Error in importing user - " + SecurityUtil.getInstance().getMaskedContent(ADList[i]), e);
                }
            }
            if (!managerAssociations.isEmpty()) {
                logger.log(Level.INFO, "AD: Manager Processing:");
                ADUtil.getInstance().managerFieldUpdate(managerAssociations, attributes, domainName, Long.parseLong(domainId), selectedProps);
            }

            // The failed names are written as a CSV attached to one system log entry. Its id is
            // stored in the session under failedErrId, using the session parameter rather than the
            // field.
            if (!rcUpdater.getFailedUsersList().isEmpty()) {
                HashMap<String, List<String>> failedUsersMap = new HashMap<String, List<String>>();
                failedUsersMap.put(domainName, rcUpdater.getFailedUsersList());
                Long errorid = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Active Directory", "DomainName:" + domainName + "\n" + rcUpdater.getFailedUsersList().size() + " users got failed during AD import.\nManual Import", "", 2, 4);
                ADUtil.getInstance().addFailedUsersAsCSV(failedUsersMap, errorid);
                session.setAttribute("failedErrId", errorid);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in importing users by login name", e);
        }
        return returnLoginName;
    }

    /**
     * A non-static inner class: each update changes the enclosing importer's counters and then
     * emits the matching progress code.
     */
    class RequestersImportUpdater implements RequestersCountUpdater {

        /**
         * Only the one-argument constructor sets this, and that constructor does not create
         * failedUsersList.
         */
        public Boolean moveAssets = true;
        private List<String> failedUsersList;

        public RequestersImportUpdater(Boolean moveAssets) {
            this.moveAssets = moveAssets;
        }

        public RequestersImportUpdater() {
            checkUsersCount = 0;
            delReqCount = 0;
            delTechCount = 0;
            errorId = 0;
            failedUsersList = new ArrayList<String>();
        }

        public List<String> getFailedUsersList() {
            return failedUsersList;
        }

        public Boolean getMoveAssetsAlso() {
            return moveAssets;
        }

        public void setTotalRequestersCount(int requesters) {
            totalRequestersCount = requesters;
            updateCount(1, "", "");
        }

        @Override
        public void upDateAddedRequestersCount(String requester) {
            addedRequestersCount++;
            updateCount(2, requester, "");
        }

        @Override
        public void upDateOverWrittenRequestersCount(String requester) {
            updatedRequestersCount++;
            updateCount(3, requester, "");
        }

        @Override
        public void upDateFailedRequestersCount(String requester) {
            failedRequestersCount++;
            updateCount(4, requester, "");
            // The name is kept so it can go into the CSV of failed users at the end of the import.
            failedUsersList.add(requester);
        }

        public void setTotalUsersToDeleteSync(int usersCount) {
            checkUsersCount = usersCount;
            updateCount(6, "", "");
        }

        public void setRequestersDeleted(int reqCount) {
            delReqCount = reqCount;
            updateCount(7, "", "");
        }

        public void setTechniciansDeleted(int techCount) {
            delTechCount = techCount;
            updateCount(8, "", "");
        }

        public void setRequesterCountURL(long errorid) {
            errorId = errorid;
            updateCount(9, "", "");
        }
    }

    /**
     * Maps a progress code from 0 to 9 to a JavaScript call of the form
     * updateCount(code,value,entity,message). For example, a third addition for "jdoe" appends "
     * updateCount(2,3,'jdoe','dummy'); ". Unused slots are filled with 'dummy', and codes outside
     * 0 to 9 append nothing.
     */
    private void updateCount(int counter, String entity, String errMsg) {

        switch (counter) {
            case 0:
                updateImportStatus(" updateCount(0, 0,'" + entity + "','dummy'); ");
                break;
            case 1:
                updateImportStatus(" updateCount(1," + totalRequestersCount + ",'dummy','dummy'); ");
                break;
            case 2:
                // The entity is JS-encoded before it is quoted. If encoding throws, the exception
                // is swallowed and that progress entry is dropped.
                try {
                    updateImportStatus(" updateCount(2," + addedRequestersCount + ",'" + XSSEncoder.getInstance().encodeJS(entity) + "','dummy'); ");
                } catch (Exception e) {
                }
                break;
            case 3:
                try {
                    updateImportStatus(" updateCount(3," + updatedRequestersCount + ",'" + XSSEncoder.getInstance().encodeJS(entity) + "','dummy'); ");
                } catch (Exception e) {
                }
                break;
            case 4:
                try {
                    updateImportStatus(" updateCount(4," + failedRequestersCount + ",'" + XSSEncoder.getInstance().encodeJS(entity) + "','dummy'); ");
                } catch (Exception e) {
                }
                break;
            case 5:
                try {
                    // Code 5 carries a message instead of an entity, so its count slot is always
                    // 0.
                    updateImportStatus(" updateCount(5, 0,'dummy', '" + XSSEncoder.getInstance().encodeJS(errMsg) + "'); ");
                } catch (Exception e) {
                }
                break;
            case 6:
                updateImportStatus(" updateCount(6," + checkUsersCount + ",'dummy','dummy'); ");
                break;
            case 7:
                updateImportStatus(" updateCount(7," + delReqCount + ",'dummy','dummy'); ");
                break;
            case 8:
                updateImportStatus(" updateCount(8," + delTechCount + ",'dummy','dummy'); ");
                break;
            case 9:
                updateImportStatus(" updateCount(9," + errorId + ",'dummy','dummy'); ");
                break;
            default:
                break;
        }
    }

    /**
     * Returns a fresh buffer holding the stored progress string, or an empty buffer when the
     * attribute is absent or empty.
     */
    private StringBuffer getOperations() {
        String progress = "";
        progress = (String) session.getAttribute("ADI_PROGRESS");
        if (progress != null && !progress.equals("")) {
            return new StringBuffer(progress);
        }
        return new StringBuffer();
    }

    private void setOperations(StringBuffer sb) {
        session.setAttribute("ADI_PROGRESS", sb.toString());
    }

    /**
     * Each call reads the whole stored string, appends to it and writes it back, so the attribute
     * grows with every entry. Synchronizing on this instance keeps two updates through it from
     * interleaving and losing an append.
     */
    public synchronized void updateImportStatus(String str) {
        StringBuffer sb = getOperations();
        sb.append(str);
        setOperations(sb);
    }
}

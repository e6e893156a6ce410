/*
 * Turns the software metering report an agent sends for one workstation into rows of the
 * SWMeteringData table, and also answers read-only lookups about the metering schedule, suite
 * component usage and metering configurations. For a report, the agent's software names are
 * collected first and mapped to their reconciled database names. That map drives one query, which
 * loads the workstation's installations, user accounts and existing metering rows. Each reported
 * user entry is then merged into that same DataObject as an added or updated row, and a single
 * update writes it back. Each lookup method runs its own query through DataAccessUtil, and
 * getInstance hands out a lazily created shared instance.
 */
package com.calvodex.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SoftwareMeteringUtil {
    private static final Logger LOGGER = Logger.getLogger(SoftwareMeteringUtil.class.getName());
    /**
     * Filled on the first getInstance call and reused after that; the metering methods keep no
     * state in the instance itself.
     */
    private static SoftwareMeteringUtil instance = null;

    public static SoftwareMeteringUtil getInstance() {
        if (instance == null) {
            LOGGER.log(Level.INFO, "SoftwareMeteringUtil class initiated");
            instance = new SoftwareMeteringUtil();
        }
        return instance;
    }

    /**
     * This method is used to get all the software info datas of a particular workstation from DB
     * @param workstationId Workstation id
     * @param swNameMap map with key as software name in agent and value as software name in db
     * @return SoftwareInfo DO
     * @throws Exception
     */
    private DataObject getSoftwareInfoDO(Long workstationId, HashMap<String, String> swNameMap) throws Exception {

        // The query starts from SystemInfo and uses only left joins, so tables with no matching
        // rows may be missing from the result; callers check containsTable before reading them.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SystemInfo"));

        String[] workstationIdCol = {"WORKSTATIONID"};
        String[] swInfoIdCol = {"SOFTWAREINFOID"};
        String[] softwareIdCol = {"SOFTWAREID"};

        sq.addJoin(new Join("SystemInfo", "SoftwareInfo", workstationIdCol, workstationIdCol, Join.LEFT_JOIN));
        sq.addJoin(new Join("SoftwareInfo", "SWMeteringData", swInfoIdCol, swInfoIdCol, Join.LEFT_JOIN));
        sq.addJoin(new Join("SoftwareInfo", "SoftwareList", softwareIdCol, softwareIdCol, Join.LEFT_JOIN));
        // UsersAccountInfo is joined on the workstation rather than on the software, so every
        // account of the workstation comes back; the later SID lookups depend on that.
        sq.addJoin(new Join("SystemInfo", "UsersAccountInfo", workstationIdCol, workstationIdCol, Join.LEFT_JOIN));

        // The IN list holds the database-side names (the map's values), so reconciled software is
        // found under its stored name rather than the agent's name.
        sq.setCriteria((new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), swNameMap.values().toArray(), QueryConstants.IN)));
        sq.addSelectColumns(Arrays.asList(new Column[]{Column.getColumn("SystemInfo", "WORKSTATIONID"), Column.getColumn("SystemInfo", "WORKSTATIONNAME"),
                Column.getColumn("SoftwareList", "SOFTWAREID"), Column.getColumn("SoftwareList", "SOFTWARENAME"),
                Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), Column.getColumn("SoftwareInfo", "WORKSTATIONID"), Column.getColumn("SoftwareInfo", "SOFTWAREID"),
                Column.getColumn("UsersAccountInfo", "USERID"), Column.getColumn("UsersAccountInfo", "WORKSTATIONID"), Column.getColumn("UsersAccountInfo", "SID"),
                Column.getColumn("SWMeteringData", "*")}));

        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * This method is used to get all the unique software name that has been received from agent
     * @param meterSoftwareNode Node received from agent which contains Software Infos and Metering Data
     * @return ArrayList<String>
     */
    private ArrayList<String> getSwNameArray(Node meterSoftwareNode) {

        // Only direct children are scanned; nested elements are not visited.
        NodeList nodeList = meterSoftwareNode.getChildNodes();
        ArrayList<String> swList = new ArrayList<>();

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node currNode = nodeList.item(i);

            // The name test uses contains, so any child whose tag includes MeterSoftware counts,
            // and text nodes between elements are skipped.
            if (currNode.getNodeName().contains("MeterSoftware") && currNode.hasAttributes()) {
                NamedNodeMap attributes = currNode.getAttributes();
                // Per the DOM standard, getNamedItem returns null when there is no Name attribute,
                // so such an element throws here.
                String swName = attributes.getNamedItem("Name").getNodeValue();
                // The contains check is linear, so de-duplication keeps the first-seen order at
                // quadratic cost in the number of entries.
                if (!swList.contains(swName)) {
                    swList.add(swName);
                }
            }
        }

        return swList;
    }

    /**
     * This method is used to update the reconciled software name in hashmap if any
     * @param meterSoftwareNode  Node received from agent which contains Software Infos and Metering Data
     * @return hashmap of software name, key will be as received from agent and value as actual value present in db
     * @throws Exception
     */
    private HashMap<String, String> UpdateReconciledSw(Node meterSoftwareNode) throws Exception {

        ArrayList<String> swList = getSwNameArray(meterSoftwareNode);
        // When the reconciled map is null it is replaced by an empty one, so the loop below always
        // has a map to fill.
        HashMap<String, String> reconciledSwMap = SoftwareUtil.getInstance().getReconciledSoftwareMap(swList);

        if (reconciledSwMap == null) {
            reconciledSwMap = new HashMap<>();
        }

        for (int j = 0; j < swList.size(); j++) {
            // Every agent name ends up as a key; putIfAbsent keeps any reconciled entry already
            // present. For example, agent names A and B with reconciled entry A to X give {A: X,
            // B: B}.
            reconciledSwMap.putIfAbsent(swList.get(j), swList.get(j));
        }

        return reconciledSwMap;
    }

    /**
     * This method is used to get all the metering related data received from agent
     * @param meteredSWNode Node received from agent which contains Software Infos and Metering Data
     * @param swNameMap hashmap of software name, key will be as received from agent and value as actual value present in db
     * @param softwareInfoDataObject SoftwareInfo DO of the particular workstation
     * @throws Exception
     * @return DataObject for SWMeteringData table
     */
    private DataObject getMeteredSoftwareDetails(Node meteredSWNode, HashMap<String, String> swNameMap, DataObject softwareInfoDataObject) throws Exception {
        ArrayList<String> swList = getSwNameArray(meteredSWNode);
        NodeList nodeList = meteredSWNode.getChildNodes();

        for (int i = 0; i < nodeList.getLength(); i++) {
            Node currNode = nodeList.item(i);

            if (currNode.getNodeName().contains("MeterSoftware") && currNode.hasAttributes()) {
                NamedNodeMap swMeterAttributes = currNode.getAttributes();
                String softwareNameFromNode = swMeterAttributes.getNamedItem("Name").getNodeValue();
                String swNameInDBFromHashmap = swNameMap.get(softwareNameFromNode);

                // An entry is processed when its name maps to itself, or when its database name
                // was not also sent by the agent. For example, with A mapped to X: if the agent
                // also sent X, the A entry is skipped and X's own entry is used; if it did not,
                // A's data is stored under X.
                if ((softwareNameFromNode.equals(swNameInDBFromHashmap)) || (!swList.contains(swNameInDBFromHashmap))) {
                    Long swInfoIdFromDO = null;
                    Long userIdFromDO;
                    if (softwareInfoDataObject.containsTable("SoftwareInfo")) {
                        // The SoftwareList row is found by the database name; the related
                        // SoftwareInfo row from the join is this workstation's installation of it.
                        Row swListRow = softwareInfoDataObject.getRow("SoftwareList",new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), swNameInDBFromHashmap, QueryConstants.EQUAL));
                        if(swListRow != null){
                            Row swInfoRow = softwareInfoDataObject.getRow("SoftwareInfo", swListRow);
                            swInfoIdFromDO = swInfoRow.getLong("SOFTWAREINFOID");
                        }
                    }

                    // When the database has no installation of this software on the workstation,
                    // all of its user entries are ignored.
                    if (swInfoIdFromDO != null) {
                        NodeList swUsers = currNode.getChildNodes();

                        for (int j = 0; j < swUsers.getLength(); j++) {
                            Node currUserNode = swUsers.item(j);
                            Row swMeteringDataRow;

                            // Only children whose tag contains MeterUser are treated as user
                            // entries; text nodes and other elements fall through.
                            if (currUserNode.getNodeName().contains("MeterUser")) {
                                NamedNodeMap swMeterUserAttributes = currUserNode.getAttributes();
                                // A user entry without an SID attribute throws here, which aborts
                                // the whole report.
                                String sidFromNode = swMeterUserAttributes.getNamedItem("SID").getNodeValue();

                                // Reset for each user, so a previous user's row is never reused.
                                swMeteringDataRow = null;
                                if (softwareInfoDataObject.containsTable("UsersAccountInfo")) {
                                    Row userAccountRow = softwareInfoDataObject.getRow("UsersAccountInfo", new Criteria(Column.getColumn("UsersAccountInfo", "SID"), sidFromNode, QueryConstants.EQUAL));
                                    // A SID with no account on this workstation is skipped,
                                    // because a metering row cannot be tied to a user.
                                    if(userAccountRow == null) {
                                        continue;
                                    }
                                    userIdFromDO = userAccountRow.getLong("USERID");
                                    if (softwareInfoDataObject.containsTable("SWMeteringData")) {
                                        // An existing row is matched on both installation and
                                        // user, so there is at most one metering row per user per
                                        // installation that gets updated.
                                        swMeteringDataRow = softwareInfoDataObject.getRow("SWMeteringData", new Criteria(Column.getColumn("SWMeteringData", "SOFTWAREINFOID"), swInfoIdFromDO, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("SWMeteringData", "USERID"), userIdFromDO, QueryConstants.EQUAL)));
                                    }
                                }

                                Boolean isAddOperation = false;
                                // If the DataObject has no UsersAccountInfo rows at all, the
                                // lookup block is skipped and the entry is treated as a new user.
                                if (swMeteringDataRow == null) { // Add a new Row if it is a new User
                                    swMeteringDataRow = new Row("SWMeteringData");
                                    if (swInfoIdFromDO != null) {
                                        swMeteringDataRow.set("SOFTWAREINFOID", swInfoIdFromDO);
                                    }

                                    isAddOperation = true; // if false then update
                                }

                                // Every attribute of the user entry is copied by name, and unknown
                                // names are ignored; a non-numeric value makes Long.valueOf throw
                                // NumberFormatException, which ends processing of the report.
                                for (int k = 0; k < swMeterUserAttributes.getLength(); k++) {

                                    Node attribute = swMeterUserAttributes.item(k);
                                    String attributeName = attribute.getNodeName();

                                    if ("StartTime".equals(attributeName)) {
                                        swMeteringDataRow.set("STARTUSEDTIME", Long.valueOf(attribute.getNodeValue()));
                                    } else if ("LastUsed".equals(attributeName)) {
                                        swMeteringDataRow.set("LASTUSED", Long.valueOf(attribute.getNodeValue()));
                                    } else if ("RunCount".equals(attributeName)) {
                                        swMeteringDataRow.set("RUNCOUNT", Long.valueOf(attribute.getNodeValue()));
                                    } else if ("RunTime".equals(attributeName)) {
                                        swMeteringDataRow.set("RUNTIME", Long.valueOf(attribute.getNodeValue()));
                                    } else if ("SID".equals(attributeName)) {
                                        String sid = attribute.getNodeValue();
                                        // This lookup uses the trimmed SID; if no account matches,
                                        // USERID is simply left unset on the row.
                                        Long userId = (Long) softwareInfoDataObject.getValue("UsersAccountInfo", "USERID", new Criteria(Column.getColumn("UsersAccountInfo", "SID"), sid.trim(), QueryConstants.EQUAL));
                                        if (userId != null) {
                                            swMeteringDataRow.set("USERID", userId);
                                        }
                                    }
                                }

                                // Adds and updates are only staged in the DataObject; nothing
                                // reaches the database until handleSoftwareMeteringData calls
                                // update.
                                if (isAddOperation) {
                                    softwareInfoDataObject.addRow(swMeteringDataRow);
                                } else {
                                    softwareInfoDataObject.updateRow(swMeteringDataRow);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The DataObject passed in is changed in place and returned, now carrying the staged
        // metering rows.
        return softwareInfoDataObject;
    }

    /**
     * This method is used to extract the metering data and update it in the DB
     * @param xmlDoc Document received from agent which contains Software Infos and Metering Data
     * @param workstationId Workstation Id
     */
    public void handleSoftwareMeteringData(Document xmlDoc, Long workstationId) {
        try {
            // Only the first MeterSoftware element in the whole document is used; its children are
            // then filtered again by tag name.
            Node meterSoftwareNode = xmlDoc.getElementsByTagName("MeterSoftware").item(0);

            if (meterSoftwareNode != null) {
                // The name map must be built first, because both the database query and the
                // per-entry matching read it.
                HashMap<String, String> swNameMap = UpdateReconciledSw(meterSoftwareNode);
                DataObject swMeteringDataObject = getMeteredSoftwareDetails(meterSoftwareNode, swNameMap, getSoftwareInfoDO(workstationId, swNameMap));
                // An empty DataObject means nothing was loaded or staged, so no write is
                // attempted.
                if (swMeteringDataObject != null && !swMeteringDataObject.isEmpty()) {
                    DataAccessUtil.getInstance().update(swMeteringDataObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.INFO, "Exception occured while populating SWMeteringData");
        }
    }

    public JSONObject getNextScheduleForSwMetering() throws Exception {
        JSONObject responseJSON = new JSONObject();
        SelectQuery swMeteringScheduleSq = new SelectQueryImpl(Table.getTable("Schedule"));

        String[] scheduleIdCol = {"SCHEDULE_ID"};
        swMeteringScheduleSq.addJoin(new Join("Schedule", "Task_Input", scheduleIdCol, scheduleIdCol, Join.LEFT_JOIN));
        // The schedule is found by its fixed name; Task_Input is left-joined to read its pending
        // run time.
        swMeteringScheduleSq.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "SoftwareMeteringCalculatorSchedule", QueryConstants.EQUAL));

        swMeteringScheduleSq.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
        swMeteringScheduleSq.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
        swMeteringScheduleSq.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
        swMeteringScheduleSq.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME"));

        DataObject swMeteringScheduleDO = DataAccessUtil.getInstance().get(swMeteringScheduleSq);

        // The first Task_Input row supplies the next run time, converted to epoch milliseconds.
        Long nextScheduleTime = swMeteringScheduleDO.getFirstRow("Task_Input").getTimestamp("SCHEDULE_TIME").getTime();
        SimpleDateFormat userDateFormat = new SimpleDateFormat(ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId()));
        // DateFormat.format(Object) accepts a Number as epoch milliseconds, so the Long is
        // formatted in the current user's date pattern.
        String nextSchedule = userDateFormat.format(nextScheduleTime);

        responseJSON.put("next_schedule_time", nextSchedule);
        return responseJSON;
    }

    public JSONArray getUsageDetailsForSuiteInstallationTab(Long swInfoId, Long wsId) throws Exception {
        JSONArray responseJSON = new JSONArray();
        SelectQuery suiteSq = new SelectQueryImpl(Table.getTable("SoftwareInfo"));

        String[] softwareId = {"SOFTWAREID"};
        String[] suiteSoftwareId = {"SUITESOFTWAREID"};

        String Suite_Software = "Suite_Software";
        String Software_Installation = "Software_Installation";


        // The join chain runs from the given installation to its SoftwareList entry, then to
        // SuiteSoftwares rows whose SUITESOFTWAREID is that software, then to each component.
        suiteSq.addJoin(new Join("SoftwareInfo", "SoftwareList", softwareId, softwareId, Join.LEFT_JOIN));
        suiteSq.addJoin(new Join("SoftwareList", "SuiteSoftwares", softwareId, suiteSoftwareId, Join.LEFT_JOIN));

        // The second SoftwareList reference must be aliased, so that component names stay separate
        // from the suite's own row.
        suiteSq.addJoin(new Join("SuiteSoftwares", "SoftwareList", softwareId, softwareId, "SuiteSoftwares", Suite_Software, Join.LEFT_JOIN)); //Suite_Software is a alias to reference to softwareList table
        // The aliased SoftwareInfo holds the installations of each component, which are kept apart
        // from the suite installation used in the criteria.
        suiteSq.addJoin(new Join("SoftwareList", "SoftwareInfo", softwareId, softwareId, Suite_Software, Software_Installation, Join.LEFT_JOIN)); //Software_Installation is a alias to reference to softwareInfo table

        String[] softwareInfoId = {"SOFTWAREINFOID"};

        suiteSq.addJoin(new Join("SoftwareInfo", "SWUsageInfo", softwareInfoId, softwareInfoId, Software_Installation, "SWUsageInfo", Join.LEFT_JOIN));   // UsageInfo table is reference through aliased softwareInfo table (Software_Installation)

        // The workstation filter applies to the component installations, so components not
        // installed on wsId drop out even though the joins are left joins.
        suiteSq.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), swInfoId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(Software_Installation, "WORKSTATIONID"), wsId, QueryConstants.EQUAL)));

        suiteSq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
        suiteSq.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));

        suiteSq.addSelectColumn(Column.getColumn(Suite_Software, "SOFTWAREID"));
        suiteSq.addSelectColumn(Column.getColumn(Suite_Software, "SOFTWARENAME"));

        suiteSq.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        suiteSq.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
        suiteSq.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));

        suiteSq.addSelectColumn(Column.getColumn(Software_Installation, "SOFTWAREINFOID"));
        suiteSq.addSelectColumn(Column.getColumn(Software_Installation, "SOFTWAREID"));
        suiteSq.addSelectColumn(Column.getColumn(Software_Installation, "WORKSTATIONID"));

        suiteSq.addSelectColumn(Column.getColumn("SWUsageInfo", "SOFTWAREINFOID"));
        suiteSq.addSelectColumn(Column.getColumn("SWUsageInfo", "OVERALLRUNCOUNT"));
        suiteSq.addSelectColumn(Column.getColumn("SWUsageInfo", "OVERALLRUNTIME"));


        DataObject suiteDO = DataAccessUtil.getInstance().get(suiteSq);

        if (suiteDO.containsTable("SWUsageInfo")) {
            // One JSON object is produced for each usage row, so components without usage data do
            // not appear.
            Iterator swUsageInfoItr = suiteDO.getRows("SWUsageInfo");

            while (swUsageInfoItr.hasNext()) {
                JSONObject usageObj = new JSONObject();
                Row swUsageRow = (Row)swUsageInfoItr.next();

                // Each usage row is walked back to its component installation and then to the
                // component's name through the aliased tables.
                Row compSwInfoRow = suiteDO.getRow(Software_Installation, swUsageRow);
                Row swRow = suiteDO.getRow(Suite_Software, compSwInfoRow);
                String compSwName = swRow.getString("SOFTWARENAME");

                usageObj.put("component_sw", compSwName);
                usageObj.put("run_count", swUsageRow.getLong("OVERALLRUNCOUNT"));
                // The run time is emitted as a string, while the run count is emitted as a number.
                usageObj.put("run_time", swUsageRow.getString("OVERALLRUNTIME"));

                responseJSON.put(usageObj);
            }
        }

        return responseJSON;
    }

    public Long getConfigIdForSoftware(Long swId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("MeteringConfigToSWMapping"));

        sq.addSelectColumn(Column.getColumn("MeteringConfigToSWMapping", "CONFIGID"));
        sq.addSelectColumn(Column.getColumn("MeteringConfigToSWMapping", "SOFTWAREID"));

        sq.setCriteria(new Criteria(Column.getColumn("MeteringConfigToSWMapping", "SOFTWAREID"), swId, QueryConstants.EQUAL));

        DataObject dObj = DataAccessUtil.getInstance().get(sq);

        if (dObj.containsTable("MeteringConfigToSWMapping")) {
            // If several mappings exist, only the first row's CONFIGID is returned; if none exist,
            // the result is null.
            return dObj.getFirstRow("MeteringConfigToSWMapping").getLong("CONFIGID");
        }

        return null;
    }

    public Long getCountOfSoftwaresInConfig(Long configId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("MeteringConfigToSWMapping"));

        // A COUNT over SOFTWAREID gives the number of softwares mapped to the configuration.
        Column countColumn = Column.getColumn("MeteringConfigToSWMapping", "SOFTWAREID").count();

        // The aliases let the aggregate be read back below as
        // MeteringConfigToSWMapping.SOFTWAREID.
        countColumn.setColumnAlias("SOFTWAREID");
        countColumn.setTableAlias("MeteringConfigToSWMapping");
        countColumn.setColumnName("SOFTWAREID");

        sq.addSelectColumn(countColumn);

        sq.setCriteria(new Criteria(Column.getColumn("MeteringConfigToSWMapping", "CONFIGID"), configId, QueryConstants.EQUAL));

        DataObject dObj = DataAccessUtil.getInstance().get(sq);


        if (!dObj.isEmpty() && dObj.containsTable("MeteringConfigToSWMapping")) {
            // The count is read through Number, so any numeric type returned for the aggregate
            // converts to long.
            return ((Number) dObj.getFirstValue("MeteringConfigToSWMapping", "SOFTWAREID")).longValue();
        }

        return null;
    }

    public String getConfigNameFromConfigId(Long configId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SWMeteringConfiguration"));

        sq.addSelectColumn(Column.getColumn("SWMeteringConfiguration", "CONFIGID"));
        sq.addSelectColumn(Column.getColumn("SWMeteringConfiguration", "CONFIGNAME"));

        sq.setCriteria(new Criteria(Column.getColumn("SWMeteringConfiguration", "CONFIGID"), configId, QueryConstants.EQUAL));

        DataObject dObj = DataAccessUtil.getInstance().get(sq);

        if (dObj.containsTable("SWMeteringConfiguration")) {
            // Returns the configuration's name, or null when the id matches no row.
            return dObj.getFirstRow("SWMeteringConfiguration").getString("CONFIGNAME");
        }

        return null;
    }

}

/*
 * Classifies software usage as rarely, occasionally or frequently from run counts and run times.
 * It also translates between usage type ids and names, which are loaded from the SWUsageTypes
 * table into a two-way map. The map is filled in the private constructor, so the first getInstance
 * call reads the table and later calls reuse the cached instance and map.
 */
package com.calvodex.servicedesk.software.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.bidimap.DualHashBidiMap;

public class SoftwareUsageTypesUtil {
    private static final Logger LOGGER = Logger.getLogger(SoftwareUsageTypesUtil.class.getName());

    public static final String RARELY = "Rarely";
    public static final String OCCASIONALLY = "Occasionally";
    public static final String FREQUENTLY = "Frequently";

    /**
     * Maps TYPEID to TYPENAME; being bidirectional, it answers lookups in both directions from one
     * structure.
     */
    private DualHashBidiMap softwareUsageTypeMap = new DualHashBidiMap();

    private static SoftwareUsageTypesUtil instance = null;

    private SoftwareUsageTypesUtil() {
        initSWUsageTypeMap();
    }

    private void initSWUsageTypeMap() {
        try {
            DataObject dataObject = DataAccessUtil.getInstance().get("SWUsageTypes", (Criteria) null);
            Iterator itr = dataObject.getRows("SWUsageTypes");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                softwareUsageTypeMap.put((Long) row.get("TYPEID"), (String) row.get("TYPENAME"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while initializing softwareUsageTypeMap");
            e.printStackTrace();
            // A failed load fails the first use, so the next one loads the map again.
            throw new IllegalStateException("The software usage types could not be loaded", e);
        }
    }

    public static SoftwareUsageTypesUtil getInstance() {
        if (instance == null) {
            LOGGER.log(Level.INFO, "SoftwareUsageTypesUtil class initiated");
            instance = new SoftwareUsageTypesUtil();
        }

        return instance;
    }

    public Long getSoftwareUsageTypeId(String typeName) {
        // Looks up the id through the inverse view; an unknown name gives null.
        return (Long) softwareUsageTypeMap.inverseBidiMap().get(typeName);
    }

    public String getSoftwareUsageTypeName(Long typeId) {
        return (String) softwareUsageTypeMap.get(typeId);
    }

    public String softwareUsageClassifier(Long runCount, Long minRunCount, Long maxRunCount, Long runTime, Long minRunTime, Long maxRunTime, String operator) {
        // Both run-time thresholds are multiplied by 3600 before comparing, so minRunTime 1
        // becomes 3600; runTime must already be in that scaled unit, and a null argument fails on
        // unboxing.
        minRunTime = minRunTime * 60 * 60;
        maxRunTime = maxRunTime * 60 * 60;

        // In AND mode, Frequently needs both measures above the maximum. With limits 5 to 20 runs
        // and 3600 to 14400, runTime 20000 with runCount 25 gives Frequently, and 10000 with 10
        // gives Occasionally.
        if("AND".equals(operator)) {
            if (runTime > maxRunTime && runCount > maxRunCount) {
                return FREQUENTLY;
            } else if ((runTime > maxRunTime && runCount > minRunCount && runCount < maxRunCount) ||
                    (runTime > minRunTime && runTime < maxRunTime && runCount > maxRunCount) ||
                    (runTime > minRunTime && runTime < maxRunTime && runCount > minRunCount && runCount < maxRunCount)) {
                return OCCASIONALLY;
            } else {
                return RARELY;
            }
        } else if("OR".equals(operator)) {
            if (runTime <= minRunTime && runCount <= minRunCount) {
                return RARELY;
            } else if ((runTime < minRunTime && runCount > minRunCount && runCount < maxRunCount) ||
                    (runTime > minRunTime && runTime < maxRunTime && runCount < minRunCount) ||
                    (runTime > minRunTime && runTime < maxRunTime && runCount > minRunCount && runCount < maxRunCount)) {
                return OCCASIONALLY;
            } else {
                return FREQUENTLY;
            }
        }

        // An operator other than AND or OR yields null.
        return null;
    }
}

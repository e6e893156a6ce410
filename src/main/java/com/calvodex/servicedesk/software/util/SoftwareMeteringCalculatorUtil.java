/*
 * Classifies how heavily each installed software is used and stores the result per install in
 * SWUsageInfo. calculateSoftwareMetering reads SWMeteringData in pages of 100 software ids and
 * prunes metering rows of inactive workstations and rows last used 90 or more days ago. It scales
 * each remaining row to a 90-day figure, averages the rows and passes the averages with the
 * software's metering configuration, or the cached default, to SoftwareUsageTypesUtil's
 * classifier. It then runs calcSwMeteringForSuite, which does the same for suites in pages of 10,
 * averaging per component and writing to the suite's own install row. The static
 * isFullUsageCalcNeeded and previousScheduleTime, shared by all callers, make the first run cover
 * every workstation; later runs cover just the workstations audited since the previous run
 * started, where any exist, and each page is committed before the next is read.
 */
package com.calvodex.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftwareMeteringCalculatorUtil
{
    private static final Logger LOGGER = Logger.getLogger(SoftwareMeteringCalculatorUtil.class.getName());

    /**
     * Equals 86,400,000 ms, so the ninety-day value below is 7,776,000,000 ms; that value is both
     * the age cutoff for metering rows and the numerator of the 90-day scaling factor.
     */
    private static final Long ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;
    private static final Long NINETY_DAYS_IN_MILLIS = SoftwareMeteringCalculatorUtil.ONE_DAY_IN_MILLIS * 90L;

    /**
     * Created on the first getInstance call on a non-remote server and returned on every later
     * call there.
     */
    private static SoftwareMeteringCalculatorUtil instance = null;
	/**
	 * Shared by every caller; it is true until the first calculateSoftwareMetering run clears it,
	 * so that run reads all workstations.
	 */
	public static Boolean isFullUsageCalcNeeded = true;
	/**
	 * Holds the start time of the last run, set at the beginning of each run; the next run uses it
	 * to pick workstations audited since then.
	 */
	public static Long previousScheduleTime = null;
    
    /**
     * Throws ServiceDeskException whenever AssetUtil.isRemote is set, so no instance is ever
     * handed out on a remote server.
     */
    public static SoftwareMeteringCalculatorUtil getInstance() throws Exception
    {
        if (!AssetUtil.isRemote)
        {
            if (instance == null)
            {
                instance = new SoftwareMeteringCalculatorUtil();
            }
        }
        else
        {
            throw new ServiceDeskException("Getting SoftwareMeteringCalculatorUtil Instance in an Remote Server is restricted");
        }
        return instance;
    }

    /**
     * Returns the SWMeteringConfiguration row flagged ISDEFAULT, which applies to software with no
     * mapping. The row is read from the cache when it is present; otherwise it is queried and
     * stored under the same cache key together with the table name list.
     */
    private Row getDefaultConfigurationRow() throws Exception
    {
        List tableNames = new ArrayList();
        tableNames.add("SWMeteringConfiguration");
        Row defaultRowFromCache = (Row) CacheManager.getCacheRepository().getFromCache("SWMETERINGCONFIGURATION", tableNames, true);

        if (defaultRowFromCache == null)
        {
            defaultRowFromCache = new Row("SWMeteringConfiguration");
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SWMeteringConfiguration"));
            sq.addSelectColumn(Column.getColumn("SWMeteringConfiguration", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("SWMeteringConfiguration", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL));
            // getFirstRow replaces the empty row created above, so the result is the first default
            // row the query yields.
            defaultRowFromCache = DataAccessUtil.getInstance().get(sq).getFirstRow("SWMeteringConfiguration");
            CacheManager.getCacheRepository().addToCache("SWMETERINGCONFIGURATION", defaultRowFromCache, tableNames);
        }
        return defaultRowFromCache;
    }

	/**
	 * Builds the metering query without running it. The inner joins keep only installs that have
	 * metering rows and a SoftwareList entry. The left join to SWUsageInfo brings any existing
	 * usage row so it can be updated in place. The left joins to the mapping and the configuration
	 * leave those empty for software with no custom configuration.
	 */
	private SelectQuery getSWMeteringDataObject(ArrayList<Long> recentLastScannedWsIds) throws Exception
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SWMeteringData"));
        String[] softwareId = {"SOFTWAREID"};
        String[] softwareInfoId = {"SOFTWAREINFOID"};
        String[] configId = {"CONFIGID"};
		Join join = new Join("SWMeteringData", "SoftwareInfo", softwareInfoId, softwareInfoId, Join.INNER_JOIN);
        selectQuery.addJoin(join);
        join = new Join("SoftwareInfo", "SWUsageInfo", softwareInfoId, softwareInfoId, Join.LEFT_JOIN);
        selectQuery.addJoin(join);
        join = new Join("SoftwareInfo", "SoftwareList", softwareId, softwareId, Join.INNER_JOIN);
        selectQuery.addJoin(join);
		join = new Join("SoftwareList", "MeteringConfigToSWMapping", softwareId, softwareId, Join.LEFT_JOIN);
        selectQuery.addJoin(join);
        join = new Join("MeteringConfigToSWMapping", "SWMeteringConfiguration", configId, configId, Join.LEFT_JOIN);
        selectQuery.addJoin(join);
		// A null or empty list adds no workstation filter, so the data of every workstation is
		// read.
		if (recentLastScannedWsIds != null && !recentLastScannedWsIds.isEmpty())
		{
			selectQuery.setCriteria(new Criteria(Column.getColumn("SoftwareInfo","WORKSTATIONID"),recentLastScannedWsIds.toArray(),QueryConstants.IN));
		}
		selectQuery.addSortColumn(new SortColumn(new Column("SWMeteringData", "SOFTWAREINFOID"), true));
		selectQuery.addSelectColumns(Arrays.asList(Column.getColumn("SWMeteringData", "*"), 
			Column.getColumn("SWUsageInfo", "*"), Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"),
			Column.getColumn("SoftwareInfo", "WORKSTATIONID"), Column.getColumn("SoftwareInfo", "SOFTWAREID"),
			Column.getColumn("SoftwareList", "SOFTWAREID"), Column.getColumn("SoftwareList", "SOFTWARENAME"),
			Column.getColumn("MeteringConfigToSWMapping", "*"), 
			Column.getColumn("SWMeteringConfiguration", "*")));
		return selectQuery;
	}

	/**
	 * Removes the SWMeteringData rows of installs on workstations that AssetUtil reports as
	 * inactive. The removal happens only in the fetched DataObject and reaches the database when
	 * the caller commits the page. Those installs are then left with no metering rows, so the
	 * caller drops their SWUsageInfo rows as well.
	 */
	private void deleteSwMeteringDataForInActiveWorkstations(DataObject dataObject) throws Exception
	{
		if(dataObject.containsTable("SoftwareInfo"))
		{
			Long[] inActiveWsIds = AssetUtil.getInstance().getInActiveWorkstationIds();
			if (inActiveWsIds != null)
			{
				ArrayList<Long> swInfoIds = new ArrayList<Long>();
				Iterator itr = dataObject.getRows("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo","WORKSTATIONID"), inActiveWsIds, QueryConstants.IN));
				while(itr.hasNext())
				{
					Row row = (Row) itr.next();
					swInfoIds.add(row.getLong("SOFTWAREINFOID"));
				}
				// Skipped when no install matched, so no IN criterion is built from an empty
				// array.
				if (!swInfoIds.isEmpty())
				{
					dataObject.deleteRows("SWMeteringData", new Criteria(Column.getColumn("SWMeteringData","SOFTWAREINFOID"), swInfoIds.toArray(), QueryConstants.IN));
				}
				
			}
		}
	}

	/**
	 * Returns null when no previous run time is known. Otherwise it returns the ids of
	 * workstations whose last successful audit, reached through LAST_SUCCESS_AUDITID, has an
	 * AUDITTIME after that time; that list may be empty.
	 */
	private ArrayList<Long> getRecentLastScannedAssets(Long previousScheduleTime) throws Exception
	{
		if (previousScheduleTime != null)
		{
			ArrayList<Long> recentLastScannedWsIds = new ArrayList<Long>();
			String[] workstationIdCol = {"WORKSTATIONID"};
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SystemInfo"));
			sql.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONID"));
			sql.addSelectColumn(Column.getColumn("LastAuditInfo","WORKSTATIONID"));
			sql.addSelectColumn(Column.getColumn("LastAuditInfo","LAST_SUCCESS_AUDITID"));
			sql.addSelectColumn(Column.getColumn("AuditHistory","AUDITID"));
			sql.addSelectColumn(Column.getColumn("AuditHistory","WORKSTATIONID"));
			sql.addSelectColumn(Column.getColumn("AuditHistory","AUDITTIME"));
			sql.addJoin(new Join("SystemInfo", "LastAuditInfo", workstationIdCol, workstationIdCol, Join.LEFT_JOIN));
			String[] lastSuccessAuditId = {"LAST_SUCCESS_AUDITID"};
			String[] auditId = {"AUDITID"};
			sql.addJoin(new Join("LastAuditInfo", "AuditHistory", lastSuccessAuditId, auditId, Join.LEFT_JOIN));
			// The filter is on the left-joined AuditHistory, so a workstation with no successful
			// audit has a null AUDITTIME and is not returned.
			sql.setCriteria(new Criteria(Column.getColumn("AuditHistory", "AUDITTIME"), previousScheduleTime, QueryConstants.GREATER_THAN));
			
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			if(dataObject.containsTable("SystemInfo"))
			{
				Iterator recentLastScannedWsIdsItr = dataObject.getRows("SystemInfo");
				while(recentLastScannedWsIdsItr.hasNext())
				{
					recentLastScannedWsIds.add(((Row)recentLastScannedWsIdsItr.next()).getLong("WORKSTATIONID"));
				}
			}

			return recentLastScannedWsIds;
		}
		return null;
	}
    
    /**
     * Each pass of the main loop handles one page of software, commits it, and re-runs the same
     * query with the next page's range until a page comes back empty. After that, suites are
     * processed with the same workstation filter.
     */
    public void calculateSoftwareMetering() throws Exception
    {
		ArrayList<Long> recentLastScannedWsIds = null;
		// On the first run, or when no previous time is recorded, the calculation covers
		// everything and the flag is cleared so that later runs are incremental.
		if(!isFullUsageCalcNeeded && (previousScheduleTime != null))
		{
			recentLastScannedWsIds = getRecentLastScannedAssets(previousScheduleTime);
		}
		else
		{
			isFullUsageCalcNeeded = false;	
		}
		// Recorded before the work starts, so audits that finish during this run are picked up by
		// the next run.
		previousScheduleTime = System.currentTimeMillis();

		//for ranged queries we cant directly use list join. instead we use the below generated query as derived column in the criteria.
		SelectQueryImpl swListSq = new SelectQueryImpl(Table.getTable("SoftwareList"));
		// Uses distinct with the alias and names set so that the derived column yields a single
		// column called SOFTWAREID, which the IN criterion below compares against.
		Column swListCol = Column.getColumn("SoftwareList", "SOFTWAREID").distinct();
		swListCol.setColumnAlias("SOFTWAREID");
		swListCol.setTableAlias("SoftwareList");
		swListCol.setColumnName("SOFTWAREID");
		swListSq.addSelectColumn(swListCol);
		swListSq.addJoin(new Join("SoftwareList", "SoftwareInfo", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, Join.INNER_JOIN));
		swListSq.addJoin(new Join("SoftwareInfo", "SWMeteringData", new String[]{"SOFTWAREINFOID"}, new String[]{"SOFTWAREINFOID"}, Join.INNER_JOIN));
		// The pages hold only software of the workstations the rows are read for, in a fixed
		// order.
		if (recentLastScannedWsIds != null && !recentLastScannedWsIds.isEmpty())
		{
			swListSq.setCriteria(new Criteria(Column.getColumn("SoftwareInfo","WORKSTATIONID"),recentLastScannedWsIds.toArray(),QueryConstants.IN));
		}
		swListSq.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWAREID"), true));
		int startIndex = 0;
		int noOfRows = 100;
		// Range(0, 100) limits the subquery to the first 100 distinct software ids in ascending
		// order; the main query then reads every row belonging to those software.
		Range range = new Range(startIndex, noOfRows);
		swListSq.setRange(range);
		Column dc = new DerivedColumn("SOFTWAREID", swListSq);
		Criteria swListRangeCrit = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"), dc, QueryConstants.IN);

		// Any workstation criterion from the builder is kept in swMeterCrit and ANDed with the
		// page criterion, so each later page can rebuild its criteria from it.
		SelectQuery selectQuery = getSWMeteringDataObject(recentLastScannedWsIds);
		Criteria swMeterCrit = selectQuery.getCriteria(); 
		if(swMeterCrit != null)
		{
			selectQuery.setCriteria(swMeterCrit.and(swListRangeCrit));
		}
		else
		{
			selectQuery.setCriteria(swListRangeCrit);
		}
		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		// Ends when a page returns no rows; containsTable also stops the loop on a result that has
		// no SoftwareList rows.
		while(!dataObject.isEmpty() && dataObject.containsTable("SoftwareList"))
		{
			deleteSwMeteringDataForInActiveWorkstations(dataObject);
			// Drops metering rows last used at or before now minus 90 days. Like the
			// inactive-workstation pruning above, this runs before the sums, so neither kind of
			// row is counted, and installs left with no rows lose their usage row below.
			dataObject.deleteRows("SWMeteringData", new Criteria(Column.getColumn("SWMeteringData", "LASTUSED"), System.currentTimeMillis() - SoftwareMeteringCalculatorUtil.NINETY_DAYS_IN_MILLIS, QueryConstants.LESS_EQUAL));
			ArrayList<Long> swInfoIdsToBeDeleted = new ArrayList<Long>(); 
			Iterator swListItr = dataObject.getRows("SoftwareList");
			// Software left with no rows drops out of the pages once this one is committed.
			int emptied = 0;

			while (swListItr.hasNext())
			{
				Row swListRow = (Row)swListItr.next();
				Row swMeteringConfigRow = null;
				// A mapping row selects the software's own configuration; without one, the cached
				// default applies.
				Row mappingRow = dataObject.getRow("MeteringConfigToSWMapping",swListRow);
				if(mappingRow != null)
				{
					swMeteringConfigRow = dataObject.getRow("SWMeteringConfiguration",mappingRow);
				}
				else
				{
					swMeteringConfigRow = getDefaultConfigurationRow();
				}

				Iterator swInfoItr = dataObject.getRows("SoftwareInfo",swListRow);
				boolean kept = false;

				while (swInfoItr.hasNext())
				{
					Row swInfoRow = (Row) swInfoItr.next();
					Long swInfoId = swInfoRow.getLong("SOFTWAREINFOID");
					Iterator swMtDataItr = dataObject.getRows("SWMeteringData",swInfoRow);
					// An install whose metering rows were all pruned has its SWUsageInfo row
					// removed after the loop instead of updated.
					if(!swMtDataItr.hasNext())
					{
						swInfoIdsToBeDeleted.add(swInfoId);
						continue;
					}
					kept = true;
					Long overallRunTimeInMillis = 0L; // overall running time 
					String overallRunTime = "";
					Long overallRunCount = 0L; // overall running count
					Long count = 0L;

					RunCount_RunTimeContainer totalData = new RunCount_RunTimeContainer();
					// Two sets of totals are kept: the raw RUNTIME and RUNCOUNT sums for the
					// stored overall values, and the 90-day scaled values in totalData for
					// classification.
					while(swMtDataItr.hasNext())
					{
						Row swMtDataRow = (Row)swMtDataItr.next();
						// converting all data to 90 days data and taking up their average
						totalData.convertTo90DaysData(swMtDataRow);
						overallRunTimeInMillis += swMtDataRow.getLong("RUNTIME");
						overallRunCount += swMtDataRow.getLong("RUNCOUNT");
						count++;
					}
					// Divides the scaled sums by the number of metering rows. count is at least 1
					// here because an install with no rows continued above. Example: two rows
					// scaled to runCount 30 and 10 give 20.
					totalData.getAverage(count);
					String operator = swMeteringConfigRow.getString("OPERATOR");
					// The averaged 90-day run count and run time are checked against the
					// configuration's minimum and maximum bounds using its OPERATOR; a null result
					// means the configuration values could not be classified.
					String usageType = SoftwareUsageTypesUtil.getInstance().softwareUsageClassifier
					(
						totalData.runCount, swMeteringConfigRow.getLong("MINRUNCOUNT"),  // runcount 
						swMeteringConfigRow.getLong("MAXRUNCOUNT"), totalData.runTime,  //runtime
						swMeteringConfigRow.getLong("MINRUNTIME"), swMeteringConfigRow.getLong("MAXRUNTIME"), 
						operator
					);

					if(usageType == null)
					{
						// Throwing here drops the current page's uncommitted changes, while pages
						// already passed to update stay written.
						throw new Exception("Data is not proper in SWMETERINGCONFIGURATION table for config name "+swMeteringConfigRow.getString("CONFIGNAME"));
					}
					String softwareName = dataObject.getRow("SoftwareList", swInfoRow).getString("SOFTWARENAME");
					LOGGER.log(Level.FINE, "SoftwareMetering calculation - Updating usageType as "+usageType+" for softwareinfoid "+swInfoId+", softwareName is "+softwareName);

					// Splits the raw RUNTIME total into text. Example: 90000 gives days 1, hours
					// 25 % 24 = 1 and minutes 1500 % 60 = 0, so the text is "1 days 1 hours ". A
					// total of 0 leaves the text empty.
					Long minutes = (overallRunTimeInMillis/(60)) % 60;
					Long hours = (overallRunTimeInMillis/(60*60)) % 24;
					Long days = overallRunTimeInMillis/(60*60*24);
					if(days != 0L)
					{
						overallRunTime +=  days + " days ";
					}
					if(hours != 0L)
					{
						overallRunTime +=  hours + " hours ";
					}
					if(minutes != 0L)
					{
						overallRunTime +=  minutes  + " minutes";
					}

					// The usage row comes from the left join in the fetched data. A new row is
					// added when none exists and the existing row is updated otherwise; both
					// changes reach the database at the page commit.
					Row row = dataObject.getRow("SWUsageInfo", new Criteria(Column.getColumn("SWUsageInfo", "SOFTWAREINFOID"), swInfoId, QueryConstants.EQUAL));
					if(row == null)
					{
						row = new Row("SWUsageInfo");
						row.set("SOFTWAREINFOID", swInfoId);
						row.set("SOFTWAREUSAGETYPEID", SoftwareUsageTypesUtil.getInstance().getSoftwareUsageTypeId(usageType));
						row.set("OVERALLRUNCOUNT", overallRunCount);
						row.set("OVERALLRUNTIME", overallRunTime);
						dataObject.addRow(row);
					}
					else
					{
						row.set("SOFTWAREUSAGETYPEID", SoftwareUsageTypesUtil.getInstance().getSoftwareUsageTypeId(usageType));
						row.set("OVERALLRUNCOUNT", overallRunCount);
						row.set("OVERALLRUNTIME", overallRunTime);
						dataObject.updateRow(row);
					}
				}
				if (!kept)
				{
					emptied++;
				}
			}
			// Removes the usage rows of installs in this page whose metering data was all pruned.
			dataObject.deleteRows("SWUsageInfo",new Criteria(Column.getColumn("SWUsageInfo","SOFTWAREINFOID"), swInfoIdsToBeDeleted.toArray(),QueryConstants.IN));
			// Commits every deletion, insert and update of this page in one call.
			DataAccessUtil.getInstance().update(dataObject);
			// Example: with 100 software per page and 3 emptied, the next page starts at 97
			// instead of 100, because the ids after the emptied ones each move up by three places
			// once the commit is done.
			startIndex+=noOfRows - emptied;
			swListSq.setRange(new Range(startIndex, noOfRows));
			// Rebuilds the derived column and criterion from the re-ranged subquery and recombines
			// them with swMeterCrit, the same way as the setup before the loop.
			dc = new DerivedColumn("SOFTWAREID", swListSq);
			swListRangeCrit = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"), dc, QueryConstants.IN);
			if(swMeterCrit != null)
			{
				selectQuery.setCriteria(swMeterCrit.and(swListRangeCrit));
			}
			else
			{
				selectQuery.setCriteria(swListRangeCrit);
			}
			dataObject = DataAccessUtil.getInstance().get(selectQuery);
		}
		// Runs after all pages are committed, so suites see the metering data already pruned
		// above.
		calcSwMeteringForSuite(recentLastScannedWsIds); 
    }

	/**
	 * Builds the suite query. SuiteSoftwares links a suite id to its component software ids;
	 * SoftwareInfo holds the component installs, and the alias named by softwareInfo_Suite holds
	 * installs of the suite itself. Metering data is joined to the component installs, while the
	 * usage row and the mapping are joined to the suite install, so results are stored against the
	 * suite.
	 */
	private SelectQuery getSWMeteringDataObjectForSuite(String softwareInfo_Suite, ArrayList<Long> recentLastScannedWsIds) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
		String[] softwareIdCol = {"SOFTWAREID"};
		sq.addJoin(new Join("SuiteSoftwares", "SoftwareInfo", softwareIdCol, softwareIdCol, Join.LEFT_JOIN));
		sq.addJoin(new Join("SuiteSoftwares", "SoftwareInfo", new String[]{"SUITESOFTWAREID"}, softwareIdCol, "SuiteSoftwares", softwareInfo_Suite, Join.LEFT_JOIN));
		String[] softwareInfoIdCol = {"SOFTWAREINFOID"};
		sq.addJoin(new Join("SoftwareInfo", "SWMeteringData", softwareInfoIdCol, softwareInfoIdCol, Join.LEFT_JOIN));
		sq.addJoin(new Join("SoftwareInfo", "SWUsageInfo", softwareInfoIdCol, softwareInfoIdCol, softwareInfo_Suite, "SWUsageInfo", Join.LEFT_JOIN));
        sq.addJoin(new Join("SoftwareInfo", "MeteringConfigToSWMapping", softwareIdCol, softwareIdCol, softwareInfo_Suite, "MeteringConfigToSWMapping", Join.LEFT_JOIN));
		String[] configIdCol = {"CONFIGID"};
		// As in the query for individual software, the workstation filter applies to component
		// installs and is skipped when the list is null or empty.
		if (recentLastScannedWsIds != null && !recentLastScannedWsIds.isEmpty())
		{
			sq.setCriteria(new Criteria(Column.getColumn("SoftwareInfo","WORKSTATIONID"),recentLastScannedWsIds.toArray(),QueryConstants.IN));
		}
		sq.addJoin(new Join("MeteringConfigToSWMapping", "SWMeteringConfiguration", configIdCol, configIdCol, Join.LEFT_JOIN));
		sq.addSelectColumns(Arrays.asList(Column.getColumn("SuiteSoftwares", "*"),
		Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"),
		Column.getColumn("SoftwareInfo", "SOFTWAREID"),
		Column.getColumn("SoftwareInfo", "WORKSTATIONID"),
		Column.getColumn(softwareInfo_Suite, "SOFTWAREINFOID"),
		Column.getColumn(softwareInfo_Suite, "SOFTWAREID"),
		Column.getColumn(softwareInfo_Suite, "WORKSTATIONID"),
		Column.getColumn("SWMeteringData", "*"),
		Column.getColumn("SWUsageInfo","*"),
		Column.getColumn("MeteringConfigToSWMapping", "*"),
		Column.getColumn("SWMeteringConfiguration", "*")
		));
		return sq;
	}

	/**
	 * Groups SuiteSoftwares rows by SUITESOFTWAREID into lists of component SOFTWAREIDs. Example:
	 * rows (suite 5, sw 7) and (5, 9) give {5=[7, 9]}. Returns null when the table is absent,
	 * which the caller's loop condition already rules out.
	 */
	private HashMap<Long,List<Long>> getSuiteSwIdVsSwIdMap(DataObject dataObject) throws DataAccessException
	{
		if(!dataObject.containsTable("SuiteSoftwares"))
		{
			return null;
		}
		Iterator itr = dataObject.getRows("SuiteSoftwares");
		HashMap<Long,List<Long>> map = new HashMap<Long,List<Long>>();
		while(itr.hasNext())
		{
			Row row = (Row)itr.next();
			Long suiteSwId = (Long) row.get("SUITESOFTWAREID");
			Long swId = (Long)row.get("SOFTWAREID");
			if(map.containsKey(suiteSwId))
			{
				List<Long> swIds = map.get(suiteSwId);
				swIds.add(swId);
				map.put(suiteSwId, swIds);
			}
			else
			{
				List<Long> swIds = new ArrayList<Long>();
				swIds.add(swId);
				map.put(suiteSwId, swIds);
			}

		}
		return map;
	}
    
	/**
	 * Pages through suites ten ids at a time. For each suite install, it takes that workstation's
	 * installs of the suite's components and averages each component's metering rows. It then
	 * averages those per-component results, classifies the outcome and writes it to the suite
	 * install's usage row.
	 */
	private void calcSwMeteringForSuite(ArrayList<Long> recentLastScannedWsIds) throws Exception
	{
		String softwareInfo_Suite = "SoftwareInfo_Suite";
		try
		{
			SelectQuery suiteSq = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
			Column suiteCol = Column.getColumn("SuiteSoftwares","SUITESOFTWAREID").distinct();
			suiteCol.setColumnAlias("SUITESOFTWAREID");
			suiteCol.setTableAlias("SuiteSoftwares");
			suiteCol.setColumnName("SUITESOFTWAREID");
			suiteSq.addSelectColumn(suiteCol);
			String[] softwareIdCol = {"SOFTWAREID"};
			suiteSq.addJoin(new Join("SuiteSoftwares", "SoftwareInfo", softwareIdCol, softwareIdCol, Join.INNER_JOIN));
			// Inner joins keep only suites that have a suite install and also a component install
			// with metering data.
			suiteSq.addJoin(new Join("SuiteSoftwares", "SoftwareInfo", new String[]{"SUITESOFTWAREID"}, softwareIdCol, "SuiteSoftwares", softwareInfo_Suite, Join.INNER_JOIN));
			String[] softwareInfoIdCol = {"SOFTWAREINFOID"};
			suiteSq.addJoin(new Join("SoftwareInfo", "SWMeteringData", softwareInfoIdCol, softwareInfoIdCol, Join.INNER_JOIN));
			if (recentLastScannedWsIds != null && !recentLastScannedWsIds.isEmpty())
			{
				suiteSq.setCriteria(new Criteria(Column.getColumn("SoftwareInfo","WORKSTATIONID"),recentLastScannedWsIds.toArray(),QueryConstants.IN));
			}
			int startIndex = 0;
			int noOfRows = 10;
			Range range = new Range(startIndex, noOfRows);
			suiteSq.setRange(range);
			Column dc = new DerivedColumn("SUITESOFTWAREID", suiteSq);
			Criteria swSuiteRangeCrit = new Criteria(Column.getColumn("SuiteSoftwares","SUITESOFTWAREID"), dc, QueryConstants.IN);

			SelectQuery sq = getSWMeteringDataObjectForSuite(softwareInfo_Suite, recentLastScannedWsIds);
			Criteria swMeterCritForSuite = sq.getCriteria();
			if(swMeterCritForSuite != null)
			{
				sq.setCriteria(swMeterCritForSuite.and(swSuiteRangeCrit));
			}
			else
			{
				sq.setCriteria(swSuiteRangeCrit);
			}
				
			DataObject dataObject = DataAccessUtil.getInstance().get(sq);
			
			// Ends when a page of suites returns no rows.
			while(!dataObject.isEmpty() && dataObject.containsTable("SuiteSoftwares"))
			{
				HashMap<Long,List<Long>> map = getSuiteSwIdVsSwIdMap(dataObject);
				Iterator<Map.Entry<Long,List<Long>>> suiteSwItr = map.entrySet().iterator();
				while(suiteSwItr.hasNext())
				{
					Map.Entry<Long,List<Long>> swSuiteEntry = suiteSwItr.next();
					Long suiteSwId = swSuiteEntry.getKey();
					List<Long> temp = swSuiteEntry.getValue();
					Long[] swIds = temp.toArray(new Long[temp.size()]);
					// Iterates the suite's own installs from the alias, keyed by the suite id.
					Iterator swInfoItr = dataObject.getRows(softwareInfo_Suite, new Criteria(Column.getColumn(softwareInfo_Suite, "SOFTWAREID"), (Object)suiteSwId, QueryConstants.EQUAL));
					while(swInfoItr.hasNext())
					{
						Long overallRunTimeInMillis = 0L; // overall running time 
						Long overallRunCount = 0L; // overall running count
						String overallRunTime = "";
						Long count = 0L;
						Row swInfoRow = (Row) swInfoItr.next();
						Long wsId = (Long)swInfoRow.get("WORKSTATIONID");
						// Restricts the component installs to the same workstation and to this
						// suite's component ids.
						Criteria crit = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), wsId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), (Object)swIds, QueryConstants.IN));
						Iterator innerSwInfoItr = dataObject.getRows("SoftwareInfo",crit);
						RunCount_RunTimeContainer totalData = new RunCount_RunTimeContainer();
						while(innerSwInfoItr.hasNext())
						{
							RunCount_RunTimeContainer userSwSpecificData = new RunCount_RunTimeContainer();
							Long userCount = 0L;
							Row innerSwInfoRow = (Row)innerSwInfoItr.next();
							Iterator userItr = dataObject.getRows("SWMeteringData",innerSwInfoRow); 
							// A component with no metering rows does not add to count, so it does
							// not lower the average.
							if(userItr.hasNext())
							{
								Long userRunTimeInMillis = 0L;
								Long userRunCount = 0L;
								count++;
								while(userItr.hasNext())
								{
									Row swMtDataRow = (Row)userItr.next();
									userRunTimeInMillis += swMtDataRow.getLong("RUNTIME");
									userRunCount += swMtDataRow.getLong("RUNCOUNT");
									userCount++;
									userSwSpecificData.convertTo90DaysData(swMtDataRow);
								}
								// userCount is at least 1 here, so this division never divides by
								// zero.
								userSwSpecificData.getAverage(userCount);
								totalData.add(userSwSpecificData);
								// Sums the per-component averages of the raw values. Example: a
								// component with rows of RUNCOUNT 4 and 6 adds 5, and a component
								// with one row of 3 adds 3, for an overall 8.
								overallRunTimeInMillis += (userRunTimeInMillis / userCount);
								overallRunCount += (userRunCount / userCount);
							}
						}
						// When no component on this workstation had metering data, the suite
						// install's usage row is left untouched.
						if(count != 0L)
						{
							// Averages across components. Example: scaled run counts of 50 and 30
							// from two components give a totalData.runCount of 40.
							totalData.getAverage(count);
							// The mapping is the one reached from the suite's own install, so the
							// suite's configuration, not a component's, decides the class.
							Row mappingRow = dataObject.getRow("MeteringConfigToSWMapping",swInfoRow);
							Row swMeteringConfigRow = null;
							if(mappingRow != null)
							{
								swMeteringConfigRow = dataObject.getRow("SWMeteringConfiguration",mappingRow);
							}
							else
							{
								swMeteringConfigRow = getDefaultConfigurationRow();
							}

							String operator = swMeteringConfigRow.getString("OPERATOR");
							String usageType = SoftwareUsageTypesUtil.getInstance().softwareUsageClassifier
							(
								totalData.runCount, swMeteringConfigRow.getLong("MINRUNCOUNT"),  // runcount 
								swMeteringConfigRow.getLong("MAXRUNCOUNT"), totalData.runTime,  //runtime
								swMeteringConfigRow.getLong("MINRUNTIME"), swMeteringConfigRow.getLong("MAXRUNTIME"), 
								operator
							);
							if(usageType == null)
							{
								throw new Exception("Data is not proper in SWMETERINGCONFIGURATION table for config name "+swMeteringConfigRow.getString("CONFIGNAME"));
							}

							// Looks up the suite install id on this workstation; that id is the
							// key of the usage row written below.
							Long swInfoId = (Long) dataObject.getValue(softwareInfo_Suite, "SOFTWAREINFOID", new Criteria(Column.getColumn(softwareInfo_Suite,"WORKSTATIONID"),wsId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn(softwareInfo_Suite,"SOFTWAREID"),suiteSwId,QueryConstants.EQUAL)));
							Long minutes = (overallRunTimeInMillis/(60)) % 60;
							Long hours = (overallRunTimeInMillis/(60*60)) % 24;
							Long days = overallRunTimeInMillis/(60*60*24);
							if(days != 0L)
							{
								overallRunTime +=  days + " days ";
							}
							if(hours != 0L)
							{
								overallRunTime +=  hours + " hours ";
							}
							if(minutes != 0L)
							{
								overallRunTime +=  minutes  + " minutes";
							}
							Row row = dataObject.getRow("SWUsageInfo", new Criteria(Column.getColumn("SWUsageInfo", "SOFTWAREINFOID"), swInfoId, QueryConstants.EQUAL));
							if(row == null)
							{
								row = new Row("SWUsageInfo");
								row.set("SOFTWAREINFOID", swInfoId);
								row.set("SOFTWAREUSAGETYPEID", SoftwareUsageTypesUtil.getInstance().getSoftwareUsageTypeId(usageType));
								row.set("OVERALLRUNCOUNT", overallRunCount);
								row.set("OVERALLRUNTIME", overallRunTime);
								dataObject.addRow(row);
							}
							else
							{
								row.set("SOFTWAREUSAGETYPEID", SoftwareUsageTypesUtil.getInstance().getSoftwareUsageTypeId(usageType));
								row.set("OVERALLRUNCOUNT", overallRunCount);
								row.set("OVERALLRUNTIME", overallRunTime);
								dataObject.updateRow(row);
							}
						}
					}
				}
					// Commits one page of suites. Unlike the loop for individual software, the
					// start index always advances by the full page size.
					DataAccessUtil.getInstance().update(dataObject);
					startIndex+=noOfRows;
					suiteSq.setRange(new Range(startIndex, noOfRows));
					dc = new DerivedColumn("SUITESOFTWAREID", suiteSq);
					swSuiteRangeCrit = new Criteria(Column.getColumn("SuiteSoftwares","SUITESOFTWAREID"), dc, QueryConstants.IN);
					if(swMeterCritForSuite != null)
					{
						sq.setCriteria(swMeterCritForSuite.and(swSuiteRangeCrit));
					}
					else
					{
						sq.setCriteria(swSuiteRangeCrit);
					}
					dataObject = DataAccessUtil.getInstance().get(sq);
			}
		}
		catch (Exception e)
		{
			// Logs without the exception details and then rethrows, so the caller still receives
			// the failure.
			LOGGER.log(Level.INFO, "Exception occured during calculation of SWMetering for suite softwares");
			throw e;
		}
	}
	// Used to store and calculate data
    private class RunCount_RunTimeContainer
    {
        /**
         * Running totals of the 90-day scaled run count and run time; both start at zero so that
         * add and convertTo90DaysData can accumulate into them.
         */
        public Long runCount = null;
        public Long runTime = null;
        public RunCount_RunTimeContainer()
        {
            this.runCount = 0L;
            this.runTime = 0L;
        }
        public void add(Long runCount, Long runTime)
        {
            this.runCount += runCount;
            this.runTime += runTime;
        }
        public void add(RunCount_RunTimeContainer object)
        {
            add(object.runCount, object.runTime);
        }
        // Converting the given data to 90 days data by multiplying using a factor
        public void convertTo90DaysData(Row swMeteringDataRow)
        {
			// Scales one metering row to a 90-day period by the ratio of 90 days to the time
			// elapsed since STARTUSEDTIME. Example: a row started 30 days ago gets a factor of 3,
			// so RUNCOUNT 10 adds 30; a row started 180 days ago gets 0.5.
			Long startTime = (Long)swMeteringDataRow.get("STARTUSEDTIME");
			Long currentTime = System.currentTimeMillis();
			// A start time at or after now would give a zero or negative divisor, so such a row
			// adds nothing here; callers still count it in the divisor they pass to getAverage.
			if(currentTime > startTime)
			{
				// Computed in float, and each scaled value is truncated to long when it is added.
				Float multiplier = (SoftwareMeteringCalculatorUtil.NINETY_DAYS_IN_MILLIS) / (currentTime - (float)startTime); // factor
				this.runCount += (long) (multiplier * (Long)swMeteringDataRow.get("RUNCOUNT"));
				this.runTime += (long) (multiplier * (Long)swMeteringDataRow.get("RUNTIME"));
			}
			else
			{
				LOGGER.log(Level.INFO, "Start time is beyond Current time for row "+ swMeteringDataRow);
			}
        }
        /**
         * Uses integer division on both totals, so fractions are dropped; every caller passes a
         * count of at least 1.
         */
        public void getAverage(Long count)
        {
            this.runCount /= count;
            this.runTime /= count;
        }
    }
}

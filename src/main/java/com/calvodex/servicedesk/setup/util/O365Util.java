/*
 * Synchronises O365 tenant data into the service desk. A native connector is run with stored
 * credentials, and its JSON comes back either as the returned string or in a result file that is
 * read and then deleted. Domains, license SKUs, services and users are then written through the v3
 * API layer and direct queries. syncNow checks the account status and starts a background
 * discovery thread, while syncNowOperation marks the account "In Progress", tests the connection,
 * fetches full discovery data and stores it. A Windows prerequisite check runs registry and
 * PowerShell commands under a three-second kill timer and records the outcomes in GlobalConfig.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used as a single shared instance through getInstance. The protected hook
 * modifyUserSelectQueryForMSP lets a subclass narrow the user lookups done during a user sync.
 */
public class O365Util{
	/**
	 * Shared by every method, including the anonymous timer tasks that log a process timeout.
	 */
	private static Logger logger = Logger.getLogger(O365Util.class.getName());
	private static O365Util util = null;
	/**
	 * Resolved once when the class loads and passed to every native connector call as its
	 * directory argument.
	 */
	private static String prodDirectory = SDDataManager.getInstance().getLogDir();
	/**
	 * Operation name that syncNowOperation sends to the native connector for the full fetch.
	 * updateAccountUser declares a local variable with the same name that hides this field inside
	 * that method.
	 */
	private static String operation = "O365FullDiscovery";
	/**
	 * Delay in milliseconds after which each prerequisite child process is destroyed if it is
	 * still alive. Destroying it ends the output stream, so the read loop that is blocked on it
	 * can finish.
	 */
	private static final int TIMEOUTMILLIS = 3000;
	
	/**
	 * Synchronized so that concurrent first calls create only one instance. The instance
	 * registered under "O365_UTIL" is tried first. If that lookup throws or returns null, the
	 * failure is logged at INFO and a plain O365Util is created, so this method does not return
	 * null.
	 */
	public static synchronized O365Util getInstance() throws Exception{
		if(util == null){
			try {
				util = (O365Util)ServiceDeskUtil.getUtilClassInstance("O365_UTIL",null);
      	  	} catch (Exception ex) {
					logger.log(Level.INFO,"Exception in O365Util's getInstance: ", ex);
      	  	}
      	  	if(util == null){
      	  		util = new O365Util(); 
      	  	}
		}
		return util;
	}

	/**
	 * With a null id no criteria is set, so every O365Account row is returned with all its
	 * columns.
	 */
	public DataObject getO365Account(Long o365AccountId) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("O365Account"));            
		sql.addSelectColumn(new Column("O365Account", "*"));
		if(o365AccountId != null){
           	Criteria criteria = new Criteria(Column.getColumn("O365Account", "ACCOUNTID"),o365AccountId,QueryConstants.EQUAL);
        	sql.setCriteria(criteria);
        }
		return DataAccessUtil.getInstance().get(sql);
	}
	
	/**
	 * Reads the account through a v3 API GET. Callers expect the result to hold an "o365_account"
	 * object carrying username, password and status.name.
	 */
	public JSONObject getO365AccountCredential(Long o365AccountId)throws Exception{
		JSONObject object = new JSONObject();
		APIRequest apiRequest=SDPAPIUtil.invokeAPICall( "o365_account", o365AccountId, EntityOperation.GET, null, null, true,null);
		object=apiRequest.result.getResultJSON(EntityOperation.GET);
		return object;
	}

	/**
	 * Lists o365_license_sku records whose sku_name equals skuName. Returns null when the list
	 * call yields no data, and otherwise the matching records, of which callers use the first.
	 */
	private JSONObject[] getO365License(String skuName)throws Exception{		
		JSONObject searchRule = new JSONObject();
		searchRule.put("field", "sku_name");
		searchRule.put("values", skuName);
		searchRule.put("condition", "eq"); 				
		APIRequest apireq = SDPAPIUtil.invokeListAPICall("o365_license_sku", new JSONObject().put("search_criteria", searchRule), null, null, true, false);
		return  apireq.er.getData() != null ? (JSONObject[]) apireq.er.getData() : null;
	}
	
	/**
	 * Builds a nested search: the root rule matches the SKU name and one child rule, joined with
	 * "and", matches the account id. For example, account 5 and SKU name "X" find only the license
	 * detail records of account 5 for SKU "X". Callers read element 0 as the detail id.
	 */
	private JSONObject[] getO365AccountLicense(Long accountId,String skuName)throws Exception{		
		JSONObject searchRule = new JSONObject();
		searchRule.put("field", "o365_license_sku.sku_name");
		searchRule.put("values", skuName);
		searchRule.put("condition", "eq"); 	
		
		JSONObject searchRuleChild = new JSONObject();
		searchRuleChild.put("field", "o365_account.id");
		searchRuleChild.put("values", accountId);
		searchRuleChild.put("condition", "eq"); 
		searchRuleChild.put("logical_operator", "and"); 
		
		JSONArray searchChildren = new JSONArray();		
		searchChildren.put(searchRuleChild);
		searchRule.put("children", searchChildren);
		
		APIRequest apireq = SDPAPIUtil.invokeListAPICall("o365_account_license_detail", new JSONObject().put("search_criteria", searchRule), null, null, true, false);
		return  apireq.er.getData() != null ? (JSONObject[]) apireq.er.getData() : null;
	}

	/**
	 * Looks up o365_service records by exact name. Returns null when the list call produced no
	 * data.
	 */
	private JSONObject[] getO365Service(String serviceName)throws Exception{		
		JSONObject searchRule = new JSONObject();
		searchRule.put("field", "name");
		searchRule.put("values", serviceName);
		searchRule.put("condition", "eq"); 				
		APIRequest apireq = SDPAPIUtil.invokeListAPICall("o365_service", new JSONObject().put("search_criteria", searchRule), null, null, true, false);
		return  apireq.er.getData() != null ? (JSONObject[]) apireq.er.getData() : null;
	}
	/**
	 * Single write path for every O365 entity. The acting user is the request user, or the
	 * thread-local user when the request user is null, as in background threads. Only "ADD"
	 * creates a record; any other operation string updates the record with the given id. The saved
	 * record's JSON is returned, or null when the API returned no data.
	 */
	public JSONObject saveO365Details(String entityName, JSONObject jsonDetail, String operation, Long id) throws Exception {
		APIRequest apireq=null;
		Long loggedInId=ServiceDeskUtil.getInstance().getUserId();
		if(loggedInId==null) {
			loggedInId=MDHThreadLocal.getUserId();
		}
		if("ADD".equals(operation))
		{
			apireq = SDPAPIUtil.invokeAddAPI(entityName, null, jsonDetail, loggedInId , true , true , false , false ,null ,false ,false );  
		}else {
			apireq = SDPAPIUtil.invokeUpdateAPI(entityName,id, null, jsonDetail, loggedInId , true , true , false , false ,null ,false ,false );  
		}
		return apireq.er.getData() != null ? (JSONObject) apireq.er.getData() : null;
	  }
		
	/**
	 * Returns the account's domains sorted by name ascending. The left join keeps link rows that
	 * have no matching DomainInfo row, whose name columns then come back empty.
	 */
	public DataObject getO365AccountDomains(Long o365AccountId) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("O365AccountDomain"));            
		String[] domainId = {"DOMAINID"};
		Join join_domainInfo = new Join("O365AccountDomain","DomainInfo",domainId,domainId,Join.LEFT_JOIN);
		sql.addJoin(join_domainInfo);
		sql.addSelectColumn(new Column("DomainInfo","DOMAINID"));
		sql.addSelectColumn(new Column("DomainInfo","DOMAINNAME"));
		sql.addSortColumn(new SortColumn(Column.getColumn("DomainInfo","DOMAINNAME"),true));
		Criteria criteria = new Criteria(Column.getColumn("O365AccountDomain", "ACCOUNTID"),o365AccountId,QueryConstants.EQUAL);    
		sql.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(sql);
	}
	
	/**
	 * True as soon as any O365AccountDomain row references the domain, whatever the account.
	 */
	public Boolean isDomainAssociatedWithO365(Long domainId) throws Exception{
		Boolean toReturn = false;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("O365AccountDomain"));

		sql.addSelectColumn(Column.getColumn("O365AccountDomain","*"));
		Criteria cri = new Criteria(Column.getColumn("O365AccountDomain","DOMAINID"),domainId,QueryConstants.EQUAL);
		sql.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj != null && dObj.containsTable("O365AccountDomain")){
			toReturn = true;
		}
		return toReturn;
	}
	/**
	 * The cache entry "PROTOCOLSDO" is registered against the Protocols table. On a miss the whole
	 * table is loaded and cached, so later calls read it from memory.
	 */
	public DataObject getCachedProtocolsData() throws Exception
    {
        List<String> tableNames = new ArrayList<>(2);
        tableNames.add("Protocols");
        DataObject protocolsDO = (DataObject)CacheManager.getCacheRepository().getFromCache("PROTOCOLSDO" , tableNames , true );
        if( protocolsDO == null )
        {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Protocols"));
            sq.addSelectColumn(Column.getColumn("Protocols","*"));
            protocolsDO = DataAccessUtil.getInstance().get(sq);
            CacheManager.getCacheRepository().addToCache("PROTOCOLSDO", protocolsDO, tableNames);
        }
        return protocolsDO;
    }
	/**
	 * Looks the name up in the cached Protocols data. Returns null only when the cached data holds
	 * no Protocols table.
	 */
	public String getProtocolName(long protocolId) throws Exception{
		String protocolName = null;
		DataObject protocolDO = getCachedProtocolsData();
		if(protocolDO.containsTable("Protocols")){
			Criteria cri =new Criteria(Column.getColumn("Protocols","PROTOCOLID"), protocolId, QueryConstants.EQUAL);
			Row row = protocolDO.getRow("Protocols",cri);
			protocolName = (String)row.get("PROTOCOLNAME");
		}
		return protocolName;
	}
	
	/**
	 * Reverse lookup on the same cached data, matching the protocol name exactly.
	 */
	public Long getProtocolId(String protocolName) throws Exception{
		Long protocolId = null;
		DataObject protocolDO = getCachedProtocolsData();
		if(protocolDO.containsTable("Protocols")){
			Criteria cri =new Criteria(Column.getColumn("Protocols","PROTOCOLNAME"), protocolName, QueryConstants.EQUAL);
			Row row = protocolDO.getRow("Protocols",cri);
			protocolId = (Long)row.get("PROTOCOLID");
		}
		return protocolId;
	}
	
	/**
	 * "In Progress" changes only the status. Any other status also stamps lastsynctime, and a null
	 * actionTime defaults to the current time, so a finished scan always records a sync time.
	 */
	public void updateO365AccountStatus(Long accountId, String statusName,Long actionTime) throws Exception{
		Long loggedInId=ServiceDeskUtil.getInstance().getUserId();
		if(loggedInId==null) {
			loggedInId=MDHThreadLocal.getUserId();
		}
		if("In Progress".equals(statusName)) {
			SDPAPIUtil.invokeUpdateAPI("o365_account", accountId, null, new JSONObject("{\"status\" : {\"name\" : \""+ statusName +"\"}}"), loggedInId, true, true, false, false, null, false, false);
		}else {
			if(actionTime == null) {
				actionTime = System.currentTimeMillis();
			}
			SDPAPIUtil.invokeUpdateAPI("o365_account", accountId, null, new JSONObject("{\"lastsynctime\" : \""+ actionTime +"\",\"status\" : {\"name\" : \""+ statusName +"\"}}"), loggedInId, true, true, false, false, null, false, false);
		}
	}
	
	/**
	 * Matches accountName against TENANTNAME, not against the account's user name, and selects
	 * only the id.
	 */
	public Boolean isAccountExist(String accountName) throws Exception{
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("O365Account"));
		sqImpl.addSelectColumn(Column.getColumn("O365Account","ACCOUNTID"));
		Criteria criteria =	new Criteria(Column.getColumn("O365Account","TENANTNAME"), accountName, QueryConstants.EQUAL);
		sqImpl.setCriteria(criteria);
		DataObject dObj = DataAccessUtil.getInstance().get(sqImpl);
		if(dObj.containsTable("O365Account")){
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Runs the native connector in "TestConnection" mode. A return of "Success" means the payload
	 * was written to the result file; any other string is parsed as the JSON itself. Any
	 * exception, including a null return or a parse failure, yields {"Result": raw string}, whose
	 * value is absent when the connector itself threw.
	 */
	public JSONObject testO365Connection(String accountName, String password) throws Exception {
		String jsonString = null;
		try {
			jsonString = O365NativeClass.getInstance().connectAndGetO365Data(accountName, password,"TestConnection",prodDirectory);
			if (jsonString.equalsIgnoreCase("Success")) {
				// Fixed result path under the server home. getO365AccountDetails and
				// syncNowOperation read and delete the same file.
				String filePath = ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+"integration"+File.separator+"o365"+File.separator+"o365result.json";
				try {
					File file = new File(filePath);
					if(file.exists()) {
						if(file.length() > 0) {
							logger.log(Level.INFO, "Data sent as Large File");
							// Returning from here still runs the finally block, so the file is
							// deleted after it is read.
							return CommonUtil.getInstance().readJSONFile(filePath);
						} else {
							logger.log(Level.INFO, "Empty file in TestO365Connection from the native code");
						}
					} else {
						logger.log(Level.INFO, "File not found in TestO365Connection");
					}
				}catch(Exception e) {
					// Wrapped and rethrown; the outer catch below turns it into a Result object.
					throw new Exception(e);
				}finally {
					// Runs on every path, so a later call cannot pick up an earlier run's data.
					Files.deleteIfExists(Paths.get(filePath));
				}
			} else {
				logger.log(Level.INFO, "Data sent as JSONString");
				return new JSONObject(jsonString);
			}
		}catch(Exception e) {
			logger.log(Level.INFO, "TestO365Connection exception output from the native code");
			e.printStackTrace();
			return new JSONObject().put("Result",jsonString);
		}
		// Reached only when the connector reported "Success" but the result file was missing or
		// empty.
		return null;
	}
	
	/**
	 * Same flow as testO365Connection, but in "SaveO365Account" mode. The prerequisite data is
	 * refreshed first, on 64-bit Windows builds only.
	 */
	public JSONObject getO365AccountDetails(String accountName, String password) throws Exception 
	{
		try {
			// A failure in the prerequisite refresh is printed and ignored so that fetching the
			// account details still goes ahead.
			JSONObject o365PrimaryCheckJSON = O365Util.getInstance().getPrimaryPrerequisiteCheck();
			if((o365PrimaryCheckJSON.getBoolean("isWindowsOS")) && ("64".equals(o365PrimaryCheckJSON.getString("buildArchitecture")))){
				O365Util.getInstance().updateO365PrerequisiteData();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		String jsonString = null;
		try {
			jsonString = O365NativeClass.getInstance().connectAndGetO365Data(accountName, password,"SaveO365Account",prodDirectory);
			if (jsonString.equalsIgnoreCase("Success")) {
				String filePath = ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+"integration"+File.separator+"o365"+File.separator+"o365result.json";
				try {
					File file = new File(filePath);
					if(file.exists()) {
						if(file.length() > 0) {
							logger.log(Level.INFO, "Data sent as Large File");
							return CommonUtil.getInstance().readJSONFile(filePath);
						} else {
							logger.log(Level.INFO, "Empty file in SaveO365Account from the native code");
						}
					} else {
						logger.log(Level.INFO, "File not found in SaveO365Account");
					}
				}catch(Exception e) {
					throw new Exception(e);
				}finally {
					Files.deleteIfExists(Paths.get(filePath));
				}
			} else {
				logger.log(Level.INFO, "Data sent as JSON String");
				return new JSONObject(jsonString);
			}
		}catch(Exception e) {
			logger.log(Level.INFO, "O365AccountDetails exception output from the native code");
			e.printStackTrace();
			return new JSONObject().put("Result",jsonString);
		}
		return null;
	}
	
	/**
	 * Order matters. Users are stored last because they look up the domain link by domain name and
	 * the account license detail by SKU, both written by the first two steps. A missing "Domain",
	 * "Subscription" or "User" key makes getJSONArray throw and stops the update partway through.
	 */
	public void updateO365DiscoveryData(Long accountId, JSONObject jsonObject) throws Exception {
		logger.log(Level.INFO, "######:: Got the data from native function and data population started. ::######");
		logger.log(Level.INFO, "######:: Going to update the O365 Account Domain data. ::######");
		this.updateAccountDomain(accountId,jsonObject.getJSONArray("Domain"));
		logger.log(Level.INFO, "######:: O365 Account Domain data update successfully!!! ::######");
		logger.log(Level.INFO, "######:: Going to update the O365 Account Licenses data. ::######");
		this.updateAccountLicenses(accountId,jsonObject.getJSONArray("Subscription"));
		logger.log(Level.INFO, "######:: O365 Account Licenses data update successfully!!! ::######");
		logger.log(Level.INFO, "######:: Going to update the O365 Account User data. ::######");
		this.updateAccountUser(accountId,jsonObject.getJSONArray("User"));
		logger.log(Level.INFO, "######:: O365 Account User data update successfully!!! ::######");
		logger.log(Level.INFO, "######:: O365 data population successfully done!!! ::######");
	}
	
	/**
	 * The frequency is given in days and stored as an hourly schedule. For example, "7" becomes 7
	 * × 24 = 168, so the schedule repeats every 168 hours from the start date. A value that is not
	 * numeric throws NumberFormatException before any schedule is added.
	 */
	public DataObject addO365ScanSchedule(String o365TenantId, String o365ScheduleStartDate, String o365ScheduleFrequency) throws Exception{
		CalendarScheduler scheduler = new CalendarScheduler();
		String scheduleName = "O365_Tenant_"+o365TenantId;
		Properties prop = new Properties();
        prop.setProperty("scheduleName", scheduleName);
        prop.setProperty("workflowName", "O365ScheduleTemplate");
        // Long.parseLong accepts only a whole number of days, with no spaces or decimals.
        long repeatHrs = Long.parseLong(o365ScheduleFrequency);
        repeatHrs *= 24;
        prop.setProperty("scheduleType","Hourly");
		prop.setProperty("startDate",o365ScheduleStartDate);
		prop.setProperty("timePeriod",String.valueOf(repeatHrs));
		DataObject scheduleDO = scheduler.addSchedule(prop);
		return scheduleDO;
	}
	
	/**
	 * Deletes every calendar schedule registered under the given name, such as the "O365_Tenant_"
	 * name built in addO365ScanSchedule.
	 */
	public void deleteO365ScanSchedule(String scheduleName) throws Exception{
		new CalendarScheduler().deleteExistingCalendarSchedules(scheduleName);
	}
	
	/**
	 * Returns 0 when no account uses the schedule or when the query fails. Errors are printed and
	 * not rethrown, despite the throws clause.
	 */
	public long getO365ConfigId(Long schedule_Id) throws Exception{
        long accountId=0L;
        try{            
            SelectQuery sql = new SelectQueryImpl(Table.getTable("O365Account"));
            sql.addSelectColumn(Column.getColumn("O365Account","ACCOUNTID"));
            Criteria c = new Criteria(Column.getColumn("O365Account", "SCHEDULE_ID"), schedule_Id,QueryConstants.EQUAL );
            sql.setCriteria(c);
            DataObject o365DO = DataAccessUtil.getInstance().get(sql);
            if(o365DO!=null && !o365DO.isEmpty() && o365DO.containsTable("O365Account")){
            	accountId=(Long)o365DO.getFirstValue("O365Account", "ACCOUNTID");                
            }            
        } 
        catch(Exception e){
            e.printStackTrace();
        }
        return accountId;
    }
	
	/**
	 * Fetches the account together with its Schedule, Task_Input and Periodic rows, all joined on
	 * SCHEDULE_ID. Left joins keep the account row when schedule data is absent.
	 */
	public DataObject getO365ScheduleFullData(Long schedule_id) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("O365Account"));
		String[] scheduleId = { "SCHEDULE_ID" };
		Join scheduleJoin = new Join("O365Account", "Schedule", scheduleId, scheduleId, Join.LEFT_JOIN);
		sql.addJoin(scheduleJoin);
		Join task_inputJoin = new Join("Schedule", "Task_Input", scheduleId, scheduleId, Join.LEFT_JOIN);
		sql.addJoin(task_inputJoin);
		Join periodicJoin = new Join("Schedule", "Periodic", scheduleId, scheduleId, Join.LEFT_JOIN);
		sql.addJoin(periodicJoin);
		
		sql.addSelectColumn(Column.getColumn("O365Account", "ACCOUNTID"));
		sql.addSelectColumn(Column.getColumn("O365Account", "SCHEDULE_ID"));
		sql.addSelectColumn(Column.getColumn("Schedule", "*"));
		sql.addSelectColumn(Column.getColumn("Task_Input", "*"));
		sql.addSelectColumn(Column.getColumn("Periodic", "*"));

		Criteria cri = new Criteria(Column.getColumn("O365Account", "SCHEDULE_ID"), schedule_id,
				QueryConstants.EQUAL);
		sql.setCriteria(cri);

		return DataAccessUtil.getInstance().get(sql);
	}
	
	/**
	 * Delete-then-reinsert: every existing domain link of the account is removed first. An empty
	 * scan therefore leaves the account with no domains. Each scanned name reuses an existing
	 * domain record or creates one, and a new link record is then added.
	 */
	private void updateAccountDomain(Long accountId, JSONArray scannedDomainArray) throws Exception{
		deleteO365Domains(accountId);
		if(scannedDomainArray.length()>0){
			long domainInfoId = 0L;
			String domainName = null;
			int scannedDomainArrayLength = scannedDomainArray.length();
			for (int i=0;i<scannedDomainArrayLength;i++){
				domainName = ((JSONObject)scannedDomainArray.get(i)).getString("name");				
				JSONObject[] domainInfoJson = getDomainDetails(domainName);
				// When several domain records share the name, the first returned one is used.
				if(domainInfoJson != null && domainInfoJson.length>0){
					domainInfoId = domainInfoJson[0].optLong("id");	
				}else{
					JSONObject jsonResult = saveO365Details("domain", new JSONObject().put("name", domainName), "ADD",null);
					domainInfoId = jsonResult.optLong("id");
				}
				JSONObject domainJson = new JSONObject();
				domainJson.put("o365_account", new JSONObject().put("id", accountId));
				domainJson.put("domain", new JSONObject().put("id", domainInfoId));
				saveO365Details("o365_account_domain",domainJson, "ADD", null);								
			}	
		}
	}
	
	private JSONObject[] getDomainDetails(String domainName)throws Exception{		
		JSONObject searchRule = new JSONObject();
		searchRule.put("field", "name");
		searchRule.put("values", domainName);
		searchRule.put("condition", "eq"); 		
				
		APIRequest apireq = SDPAPIUtil.invokeListAPICall("domain", new JSONObject().put("search_criteria", searchRule), null, null, true, false);
		return  apireq.er.getData() != null ? (JSONObject[]) apireq.er.getData() : null;
	}
	
	/**
	 * A null accountId skips the delete, so no criteria without an account filter is ever run.
	 */
	private void deleteO365Domains(Long accountId) throws Exception{
		if(accountId != null){
			Criteria cri = new Criteria(Column.getColumn("O365AccountDomain","ACCOUNTID"),accountId,QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(cri);
		}
	}
	
	/**
	 * All of the account's license detail records are deleted first, then each scanned
	 * subscription is added again. The three JSON objects are created once and reused, with every
	 * key rewritten each pass. display_name is set only when a SKU is created and stays in the
	 * shared SKU object on later passes.
	 */
	private void updateAccountLicenses(Long accountId, JSONArray scannedArray) throws Exception{
		deleteO365AccountSubscription(accountId);
		if(scannedArray.length()>0){
			JSONObject json = new JSONObject();
			JSONObject o365_license_sku = new JSONObject();
			JSONObject o365AccountlicenseSku = new JSONObject();
			JSONObject result = null;
			JSONArray servicePlanArray = null;
			String[] licenseName = null;
			int scannedArrayLength = scannedArray.length();
			for (int i=0;i<scannedArrayLength;i++){
				json = (JSONObject)scannedArray.get(i);
				// AccountSkuId has the form "prefix:SKU" and only the part after the first colon
				// is kept, so "t:X" gives "X". A value with no colon makes index 1 throw
				// ArrayIndexOutOfBoundsException.
				licenseName		=	json.getString("AccountSkuId").split(":");
				o365_license_sku.put("sku_name",licenseName[1]);
				o365AccountlicenseSku.put("o365_license_sku",o365_license_sku);
				o365AccountlicenseSku.put("o365_account", new JSONObject().put("id",accountId));
				o365AccountlicenseSku.put("active_units",json.getLong("ActiveUnits"));
				o365AccountlicenseSku.put("consumed_units",json.getLong("ConsumedUnits"));
				// Available units are active minus consumed: 25 active and 20 consumed give 5.
				// When active is 0 the result is 0, whatever the consumed count.
				o365AccountlicenseSku.put("available_units",json.getLong("ActiveUnits") == 0L ? 0L : (json.getLong("ActiveUnits")-json.getLong("ConsumedUnits")));
				o365AccountlicenseSku.put("suspended_units",json.getString("SuspendedUnits"));
				o365AccountlicenseSku.put("warning_units",json.getString("WarningUnits"));
				o365AccountlicenseSku.put("lockedout_units",json.getString("LockedOutUnits"));
				
				// A detail record is added directly when the SKU already exists. Otherwise the SKU
				// is created with its name as display name, and the detail is added only if that
				// creation returned data.
				JSONObject[] resultLicense = getO365License(licenseName[1]);
				
				if(resultLicense != null && resultLicense.length != 0){
					result =  saveO365Details("o365_account_license_detail", o365AccountlicenseSku,"ADD",null);
				} else {
					o365_license_sku.put("display_name",licenseName[1]);
					result =  saveO365Details("o365_license_sku", o365_license_sku,"ADD",null);
					if(result != null){
						result =  saveO365Details("o365_account_license_detail", o365AccountlicenseSku,"ADD",null);
					}
				}
				
				// json is reassigned to each service plan from here on; the subscription object is
				// not read again in this pass.
				servicePlanArray = json.getJSONArray("ServicePlans");
				String serviceName = null;
				JSONObject o365Service = new JSONObject();
				JSONObject o365AccountLicenseService = null;
				JSONObject resultService = null;
				int servicePlanArrayLength = servicePlanArray.length();
				// Each service plan becomes a link between this pass's license detail and the
				// service, and the service record is created first when no service of that name
				// exists.
				for (int j=0;j <servicePlanArrayLength; j++){
					json = (JSONObject)servicePlanArray.get(j);
					serviceName = json.getString("ServiceName");
					o365Service.put("name", serviceName);
					o365Service.put("service_type",json.getString("ServiceType"));
					o365Service.put("service_plan",json.getString("ServicePlanId"));
					o365Service.put("description",json.getString("ServiceName"));
					
					o365AccountLicenseService = new JSONObject();
					// Points at the account license detail saved earlier in the same pass.
					o365AccountLicenseService.put("o365_account_license_detail",new JSONObject().put("id", result.get("id")));
					o365AccountLicenseService.put("o365_service",o365Service);
					o365AccountLicenseService.put("provisioning_status",json.getString("ProvisioningStatus"));
					
					JSONObject[] serviceResult = getO365Service(serviceName);
					
					if(serviceResult != null && serviceResult.length>0){
						saveO365Details("o365_account_license_service", o365AccountLicenseService,"ADD",null);
					}else{
						resultService = saveO365Details("o365_service", o365Service,"ADD",null);
						if(resultService != null){
							saveO365Details("o365_account_license_service", o365AccountLicenseService,"ADD",null);
						}
					}					
				}
			}	
		}
	}
	/**
	 * Removes every O365AccountLicenseDetail row of the account, clearing the way for the re-add
	 * in updateAccountLicenses. A null id skips the delete.
	 */
	private void deleteO365AccountSubscription(Long accountId) throws Exception{
		if(accountId != null){
			Criteria cr = new Criteria(Column.getColumn("O365AccountLicenseDetail", "ACCOUNTID"),accountId,QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(cr);
		}
	}	
	/**
	 * The GUID is upper-cased and wrapped in braces before it is compared, so "ab-12" is matched
	 * as "{AB-12}". The subclass hook is applied before the query runs.
	 */
	private Long getUserIdForObjectGuid(String objectGuId) throws Exception {
		Long userId = null;
		objectGuId = "{"+objectGuId.toUpperCase()+"}";
		SelectQueryImpl sql = new SelectQueryImpl(new Table("SDUser"));
		Join join_aduserprop = new Join("SDUser", "ADUserProps", new String[] { "USERID" }, new String[] { "USERID" }, Join.LEFT_JOIN);
		sql.addJoin(join_aduserprop);			
		sql.setCriteria(new Criteria(Column.getColumn("ADUserProps", "OBJECTGUID"), objectGuId, QueryConstants.EQUAL));
		sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		sql.addSelectColumn(Column.getColumn("ADUserProps", "USERID"));
		this.modifyUserSelectQueryForMSP(sql);
		DataObject userDO = DataAccessUtil.getInstance().get(sql);
		if (userDO.containsTable("SDUser")) {
			userId = (Long) userDO.getFirstRow("SDUser").get("USERID");
		}
		return userId;
	}
	
	// Hook for subclasses to further scope user lookup queries.
	protected void modifyUserSelectQueryForMSP(SelectQuery sql) {
	}
	
	/**
	 * Finds the service desk user already linked to this O365 object id. If several rows match,
	 * the first row's USERID is taken.
	 */
	private Long getUserIdForO365ObjectId(String objectId) throws Exception {
		Long userId = null;		
		SelectQueryImpl sql = new SelectQueryImpl(new Table("O365Users"));	
		sql.setCriteria(new Criteria(Column.getColumn("O365Users", "OBJECTID"), objectId, QueryConstants.EQUAL));
		sql.addSelectColumn(Column.getColumn("O365Users", "ID"));
		sql.addSelectColumn(Column.getColumn("O365Users", "USERID"));
		DataObject userDO = DataAccessUtil.getInstance().get(sql);
		if (userDO.containsTable("O365Users")) {
			userId = (Long) userDO.getFirstRow("O365Users").get("USERID");
		}
		return userId;
	}
	
	/**
	 * Follows SDUser to AaaUser, then to AaaUserContactInfo and AaaContactInfo, to match an exact
	 * email id. The first matching user's id is returned, or null when none matches.
	 */
	private Long getUserIdForEmailId(String emailId) throws Exception {
		Long portalUserId =	null;
        SelectQueryImpl sql = new SelectQueryImpl(new Table("SDUser"));
		Join join_aaauser = new Join("SDUser","AaaUser",new String[] { "USERID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN);
		sql.addJoin(join_aaauser);
		Join join_aaausercontactinfo = new Join("AaaUser","AaaUserContactInfo",new String[] {"USER_ID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN);
		sql.addJoin(join_aaausercontactinfo);
		Join join_aaacontactinfo = new Join("AaaUserContactInfo","AaaContactInfo",new String[] {"CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" }, Join.LEFT_JOIN);
		sql.addJoin(join_aaacontactinfo);
        Criteria cri = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailId,QueryConstants.EQUAL);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        this.modifyUserSelectQueryForMSP(sql);
        DataObject userDO = DataAccessUtil.getInstance().get(sql);

        if ( userDO.containsTable( "SDUser" ) ) {
            portalUserId = (Long) userDO.getFirstRow("SDUser").get("USERID");
        } 
	    return portalUserId;
	}
	
	/**
	 * Looks up the account-domain link whose account id and domain name both match, and returns
	 * the first id found or null.
	 */
	private Long getO365AccountDomainId(Long accountId,String domainName) throws Exception{
		
		Long accountDomainId = null;
		
		JSONObject searchRule = new JSONObject();
		searchRule.put("field", "o365_account.id");
		searchRule.put("values", accountId);
		searchRule.put("condition", "eq");	
		
		JSONArray searchChildren = new JSONArray();

		JSONObject searchRuleChild = new JSONObject();
		searchRuleChild.put("field", "domain.name");
		searchRuleChild.put("values", domainName);
		searchRuleChild.put("condition", "eq");
		searchRuleChild.put("logical_operator", "and");
		searchChildren.put(searchRuleChild);

		searchRule.put("children", searchChildren);

		APIRequest apireq = SDPAPIUtil.invokeListAPICall("o365_account_domain", new JSONObject().put("search_criteria", searchRule), null, null, true, false);
		JSONObject[] result = apireq.er.getData() != null ? (JSONObject[]) apireq.er.getData() : null;
				
		if(result != null && result.length>0){
			accountDomainId = result[0].getLong("id");
		}
		return accountDomainId;
	}
	
	/**
	 * Each scanned user is matched to a service desk user by O365 object id, then object GUID,
	 * then alternate emails, then proxy addresses, stopping at the first hit. Users with no match
	 * are skipped. Matched users are added or updated, and O365Users rows of the account whose
	 * user was not matched are then deleted.
	 */
	private void updateAccountUser(Long accountId, JSONArray scannedUserArray) throws Exception{
		ArrayList<Long> userList = new ArrayList<Long>();
		int scannedUserArrayLength = scannedUserArray.length();
		if (scannedUserArrayLength > 0) {
			String operation = null;
			Long o365UserId = null;
			Long userId = null;
			String licenseName = null;
			JSONObject json = new JSONObject();
			String userLicenses = null;
			String licenseDisplayName = null;
			int userServicesCount = 0;
			JSONObject userJson = null;
			for (int i=0;i<scannedUserArrayLength;i++){
				// Reset on every pass so that an unmatched user never inherits the previous user's
				// id, licenses or counts.
				operation = "ADD";
				o365UserId = null;
				userId = null;
				userLicenses = null;
				licenseDisplayName = null;
				userServicesCount = 0;
				userJson = new JSONObject();
				json = (JSONObject)scannedUserArray.get(i);
				// optString returns "" for a missing key, so only the empty-string test can fail
				// here.
				if((json.optString("ObjectId") != null) && (!"".equals(json.optString("ObjectId")))) {
					userId = getUserIdForO365ObjectId(json.optString("ObjectId"));
				}
				if(userId == null && ((json.optString("ObjectGuId") != null) && (!"".equals(json.optString("ObjectGuId"))))) {
					userId = getUserIdForObjectGuid(json.optString("ObjectGuId"));
				}
				// Alternate emails are tried in order and the loop stops at the first one that
				// matches a user.
				if(userId == null && (json.has("AlternateEmailAddresses") && !json.isNull("AlternateEmailAddresses") && json.optJSONArray("AlternateEmailAddresses") != null)) {
					int altMailLength = json.optJSONArray("AlternateEmailAddresses").length();
					if(altMailLength>0){
						for(int j=0;j< altMailLength;j++){
							userId = getUserIdForEmailId((String)json.optJSONArray("AlternateEmailAddresses").get(j));
							if(userId != null){
								break;
							}
						}
					}
				}
				if(userId == null && (json.has("proxyaddresses") && !json.isNull("proxyaddresses") && json.optJSONArray("proxyaddresses") != null)) {
					int proxyAddLength = json.optJSONArray("proxyaddresses").length();
					if(proxyAddLength>0){
						for(int j=0;j< proxyAddLength;j++){
							String[] proxyAddressArray = ((String)json.optJSONArray("proxyaddresses").get(j)).split(":");
							userId = getUserIdForEmailId(proxyAddressArray[1].trim());
							if(userId != null){
								break;
							}
						}
					}					
				}	
				// Only matched users get here; their ids make up the keep-list used by the
				// deletion after the loop.
				if(userId!=null) {	
					userList.add(userId);
					userJson.put("user",new JSONObject().put("id",userId));
					// Searches for an existing o365_user for this user and account. If one is
					// found, the save becomes an UPDATE of its id instead of an ADD, so repeated
					// syncs do not duplicate users.
					JSONObject searchRule = new JSONObject();
					searchRule.put("field", "user.id");
					searchRule.put("values", userId);
					searchRule.put("condition", "eq");	

					JSONArray searchChildren = new JSONArray();
					JSONObject searchRuleChild = new JSONObject();
					searchRuleChild.put("field", "o365_account.id");
					searchRuleChild.put("values", accountId);
					searchRuleChild.put("condition", "eq");
					searchRuleChild.put("logical_operator", "and");
					searchChildren.put(searchRuleChild);
					searchRule.put("children", searchChildren);				
					APIRequest apireq = SDPAPIUtil.invokeListAPICall("o365_user", new JSONObject().put("search_criteria", searchRule), null, null, true, false);
					JSONObject[] dataArray = apireq.er.getData() != null ?  (JSONObject[]) apireq.er.getData() : null;					
					if(dataArray!= null && dataArray.length>0) {
						operation = "UPDATE";
						o365UserId = dataArray[0].getLong("id");
					}	
					Long accountDomainId = this.getO365AccountDomainId(accountId, json.optString("UserPrincipalName").split("@")[1]);
					if(accountDomainId != null){
						userJson.put("o365_account_domain", new JSONObject().put("id", accountDomainId));
					}
					
					userJson.put("o365_account", new JSONObject().put("id", accountId));
					userJson.put("block_credential",json.optBoolean("BlockCredential"));
					userJson.put("immutable_id",json.optString("ImmutableId"));
					userJson.put("is_licensed",json.optBoolean("IsLicensed"));
					userJson.put("object_id",json.optString("ObjectId"));
					userJson.put("office",json.optString("Office"));
					userJson.put("overall_provisioning_status",json.optString("OverallProvisioningStatus"));
					userJson.put("preffered_data_location",json.optString("PreferredDataLocation"));
					userJson.put("preffered_language",json.optString("PreferredLanguage"));
					userJson.put("proxy_address",json.optJSONArray("proxyaddresses"));
					userJson.put("sign_in_name",json.optString("SignInName"));
					userJson.put("usage_location",json.optString("UsageLocation"));					
					userJson.put("user_principal_name",json.optString("UserPrincipalName"));
					userJson.put("user_type",json.optString("UserType"));					
					userJson.put("street",json.optString("StreetAddress"));
					userJson.put("city",json.optString("City"));
					userJson.put("postal_code",json.optString("PostalCode"));
					userJson.put("state",json.optString("State"));
					userJson.put("country",json.optString("Country"));
					
					// userJson is replaced by the saved record, and its id becomes the owner of
					// the license rows below. optLong gives 0 if the save returned no id.
					userJson = saveO365Details("o365_user",userJson,operation,o365UserId);
					o365UserId = userJson.optLong("id");
					JSONArray licenseArray = json.optJSONArray("Licenses");
					if(licenseArray != null && licenseArray.length()>0) {	
						int licenseArrayLength = licenseArray.length(); 
						for(int j = 0;j<licenseArrayLength;j++){	
							// Every license row is added as new, because this loop never looks for
							// an existing one.
							operation = "ADD";	
							JSONObject licenseObject = (JSONObject)licenseArray.get(j);	
							licenseName = licenseObject.optString("LicenseName");
							if(licenseName != null && (!"".equals(licenseName))){
								// Same "prefix:SKU" form as AccountSkuId, and only the SKU part is
								// kept.
								licenseName = licenseName.split(":")[1];
								JSONObject[] result1 = getO365License(licenseName);	
								if(result1 != null && result1.length>0) {
									// Display name of an existing SKU, or of a SKU created here
									// with its name as display name when none exists.
									licenseDisplayName=result1[0].getString("display_name");
								}else {
									JSONObject o365_license_sku = new JSONObject();
									o365_license_sku.put("sku_name",licenseName);
									o365_license_sku.put("display_name",licenseName);																		
									JSONObject skuResult =  saveO365Details("o365_license_sku", o365_license_sku,"ADD",null);
									licenseDisplayName=skuResult.getString("display_name");
								}	
								// Display names are joined with ", ", so licenses A and B give "A,
								// B". The value stays null when the user has no usable license.
								if (userLicenses == null) {
									userLicenses = licenseDisplayName;
								}else {
									userLicenses += (", " + licenseDisplayName);
								}
								JSONObject o365_user_license = new JSONObject();	
								o365_user_license.put("o365_user",new JSONObject().put("id",o365UserId));	
								// Relies on updateAccountLicenses having already stored this SKU
								// for the account, and takes the first matching detail.
								JSONObject[] accountLicenseArray = getO365AccountLicense(accountId,licenseName);			
								o365_user_license.put("o365_account_license_detail",new JSONObject().put("id",accountLicenseArray[0].getLong("id")));	
								JSONArray userServiceArray =new JSONArray();			
								JSONArray serviceArray = licenseObject.optJSONArray("ServicePlanList");
								if(serviceArray != null && serviceArray.length()>0) {
									int serviceArrayLength = serviceArray.length();
									for(int k = 0; k<serviceArrayLength;k++){
										// Services are referenced only by name; no service record
										// is created from this list.
										userServiceArray.put(new JSONObject().put("o365_service",new JSONObject().put("name",((JSONObject)serviceArray.get(k)).getString("ServiceName"))));									
									}			
								}		
								o365_user_license.put("o365_user_services",userServiceArray);			
								saveO365Details("o365_user_license", o365_user_license,operation,null);
								// Counts service plans across all of the user's licenses: two
								// licenses with 3 and 4 plans give 7.
								userServicesCount+=(serviceArray != null ? serviceArray.length() : 0);
							}					
						}
					}	
					// A fresh object, so the second update sends only the two summary fields
					// worked out from the license loop.
					userJson = new JSONObject();
					userJson.put("user_licenses",userLicenses);
					userJson.put("user_services_count",userServicesCount);
					this.saveO365Details("o365_user",userJson,"UPDATE",o365UserId);
				}
			}
			// When users were scanned but none matched, the list is empty and nothing is deleted,
			// because the all-rows delete happens only for an empty scan.
			if(!userList.isEmpty()){
				deleteO365AccountUser(accountId,userList);
			}	
		}else{
			logger.log(Level.INFO,"Scanned user data is empty so removing user data of the O365 account.");
			// The list is empty here, so every O365Users row of the account is removed.
			deleteO365AccountUser(accountId,userList);
		}		
	}	
	
	/**
	 * With a non-empty keep-list, only rows whose USERID is not in the list are deleted. With an
	 * empty list, all of the account's rows are deleted.
	 */
	private void deleteO365AccountUser(Long accountId, ArrayList<Long> userList) throws Exception{		
		if(accountId != null){
			Criteria cri = new Criteria(Column.getColumn("O365Users","ACCOUNTID"),accountId,QueryConstants.EQUAL);
			if(!userList.isEmpty()){
				cri = cri.and(new Criteria(Column.getColumn("O365Users","USERID"), (Object)userList.toArray(),QueryConstants.NOT_IN));
			}
			ResourcesUtil.getInstance().delete(cri);
		}
	}	
	
	/**
	 * Returns at once; the discovery runs on its own thread. The helpdesk and user ids are read on
	 * the calling thread and handed to that thread. When a scan is already "In Progress", no
	 * thread starts and a localized failure message is returned.
	 */
	public APIResult syncNow(Long accountId,String operationName) {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);

		try{
			JSONObject accountObject = O365Util.getInstance().getO365AccountCredential(accountId);
			// Read through chained optJSONObject calls on the GET result from
			// getO365AccountCredential.
			String accountStatus = accountObject.optJSONObject("o365_account").optJSONObject("status").optString("name");
			if (!"In Progress".equals(accountStatus)){
				Long helpDeskId = MDHThreadLocal.getHelpdesk(); 
				Long userId = ServiceDeskUtil.getInstance().getUserId();
				O365DiscoveryThread o365dt = new O365DiscoveryThread(accountId, operationName,helpDeskId,userId);
				o365dt.setName("O365FullDiscoveryThread");
				o365dt.start();
			}else{
				em.addLocalizedMesasge(MessageType.FAILED, "sdp.scanstatus.scanalreadyinititated.displayname");
			}
		}catch (Exception ex) {
			em.addLocalizedMesasge(MessageType.FAILED, ex.getMessage());
			logger.log(Level.INFO, ex.getMessage(), ex);
			ex.printStackTrace();
		}finally {
			// Messages are attached in every case, so the result carries either an empty message
			// set or the failure that was recorded.
			er.addMessages(em);
		}
		return new APIResult(er);	
	}
	
	/**
	 * Runs one full scan. The status is set to "In Progress", the connection is tested, then full
	 * data is fetched and stored. The returned JSON carries the final status, comments and, on
	 * success, last_sync_time. This method does not write that final status back to the account
	 * itself.
	 */
	public JSONObject syncNowOperation(Long accountId) throws Exception {		
		try {
			JSONObject o365PrimaryCheckJSON = O365Util.getInstance().getPrimaryPrerequisiteCheck();
			if((o365PrimaryCheckJSON.getBoolean("isWindowsOS")) && ("64".equals(o365PrimaryCheckJSON.getString("buildArchitecture")))){
				O365Util.getInstance().updateO365PrerequisiteData();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}		
		String status;
		String jsonString = null;
		String comments;
		JSONObject resultJson = new JSONObject();
		JSONObject object = this.getO365AccountCredential(accountId);
		String accountName = object.getJSONObject("o365_account").getString("username");
		String password = object.getJSONObject("o365_account").getString("password");
		// Marked before the connection test, so syncNow rejects a second sync while this one runs.
		this.updateO365AccountStatus(accountId,"In Progress", null);
		JSONObject jsonObj = this.testO365Connection(accountName,password);
		// A connection whose Result is anything other than "Success", including a thrown error, is
		// reported as a failure with that Result text in the comments.
		if ("Success".equals(jsonObj.get("Result"))) {
			JSONObject discoveryJsonObject = null;
			jsonString = O365NativeClass.getInstance().connectAndGetO365Data(accountName, password,operation,prodDirectory);
			if (jsonString.equalsIgnoreCase("Success")) {
				String filePath = ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+"integration"+File.separator+"o365"+File.separator+"o365result.json";
				try {
					File file = new File(filePath);
					if(file.exists()) {
						if(file.length() > 0) {
							logger.log(Level.INFO, "Data sent as Large File");
							discoveryJsonObject = CommonUtil.getInstance().readJSONFile(filePath);
						} else {
							logger.log(Level.INFO, "Empty file in SaveO365Account from the native code");
						}
					} else {
						logger.log(Level.INFO, "File not found in SaveO365Account");
					}
				}catch(Exception e) {
					throw new Exception(e);
				}finally {
					Files.deleteIfExists(Paths.get(filePath));
				}
			} else {
				// If the returned string does not parse, "]}" is appended and parsing is retried
				// once, which closes one open array and one open object. A second failure
				// propagates to the caller.
				try {
					discoveryJsonObject = new JSONObject(jsonString);
				} catch (Exception e) {
					logger.log(Level.INFO,"Trying correcting the json string...");
					jsonString = jsonString + "]}";
					discoveryJsonObject = new JSONObject(jsonString);
				}
				logger.log(Level.INFO, "Data sent as JSONString");
			}
			status = "Success";
			// Domains, licenses and users are replaced here, so an exception thrown inside leaves
			// the account partly updated and ends this method without a status result.
			updateO365DiscoveryData(accountId ,discoveryJsonObject);
			comments = "Successfully Scanned.";
			resultJson.put("last_sync_time",System.currentTimeMillis());
		}
		else {
			status = "Failed";
			comments = "Connection failed : "+jsonObj.get("Result");
		}
		resultJson.put("status",new JSONObject().put("name",status));
		resultJson.put("scan_comments",comments);
		return resultJson;
	}
	
	/**
	 * For each account license row, lists up to 100 of its services sorted by service name. Their
	 * descriptions are joined with "," and no space, and the count of services returned is stored.
	 * For example, services "A" and "B" give "A,B" and a count of 2.
	 */
	public JSONArray addServicesDataForAccountLicense(JSONArray jsonArray) throws Exception{
		int jsonArrayLength = jsonArray.length();
		for(int i=0;i<jsonArrayLength;i++){
			long licenseId = ((JSONObject)jsonArray.get(i)).optLong("id");
			JSONObject listInfo = new JSONObject();
			listInfo.put("row_count",100);
			listInfo.put("start_index",0);
			listInfo.put("sort_field","o365_service.name");
			listInfo.put("sort_order","asc");
			// The total count is requested, but the stored count is the length of the returned
			// page, so it is at most 100.
			listInfo.put("get_total_count", true);

			JSONObject searchRule = new JSONObject();
			searchRule.put("field","o365_account_license_detail.id");
			searchRule.put("values",licenseId);
			searchRule.put("condition","eq");
			listInfo.put("search_criteria",searchRule);
			APIRequest apireq = SDPAPIUtil.invokeListAPICall("o365_account_license_service",listInfo,null,null,true,false);
			JSONObject[] jsonObject = apireq.er.getData() != null ? (JSONObject[]) apireq.er.getData() : null;
			String licenseServices = null;
			for(JSONObject jsonObj :jsonObject){
				// optString never returns null, so every returned service adds a segment, which is
				// empty when it has no description.
				if(jsonObj.optJSONObject("o365_service").optString("description") != null){
					if(licenseServices != null){
						licenseServices += ","+jsonObj.optJSONObject("o365_service").optString("description");
					}else{
						licenseServices = jsonObj.optJSONObject("o365_service").optString("description");
					}
				}		
			}
			((JSONObject)jsonArray.get(i)).put("license_services",licenseServices);
			((JSONObject)jsonArray.get(i)).put("license_services_count",jsonObject.length);
		}
		return jsonArray;
	}
	
	/**
	 * Wraps the chart data in an API result. An error is recorded as a failure message and logged;
	 * it is not thrown.
	 */
	public APIResult fetchGraphData(Long accountId,String operationName) {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);

		try{			
			er.setData(getGraphJSONData(accountId));
			er.addMessages(em);
		} catch (Exception ex) {
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			ex.printStackTrace();
		}
		return new APIResult(er);
	}
	
	/**
	 * For each service name, counts the distinct O365 users of the account holding that service,
	 * sorted by count ascending. The query groups by SERVICENAME, so every other selected column
	 * is wrapped in MAX to stay valid in the grouped query.
	 */
	private JSONObject[] getGraphJSONData(Long accountId) throws Exception{
		JSONArray graphArray = new JSONArray();
		JSONObject graphJSON = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("O365UserServices"));
		String[] serviceId = { "SERVICEID" };
		Join serviceJoin = new Join("O365UserServices", "O365Services", serviceId, serviceId, Join.LEFT_JOIN);
		sql.addJoin(serviceJoin);
		
		String[] userLicenseId = { "O365USERLICENSEID" };
		Join userLicenseJoin = new Join("O365UserServices", "O365UserLicenses", userLicenseId, userLicenseId, Join.LEFT_JOIN);
		sql.addJoin(userLicenseJoin);
		
		Join userJoin = new Join("O365UserLicenses", "O365Users", new String[] { "O365USERID" }, new String[] { "ID" }, Join.LEFT_JOIN);
		sql.addJoin(userJoin);
		
		Column O365UserServices = Column.getColumn("O365UserServices", "O365USERSERVICEID").maximum();
		 O365UserServices.setColumnAlias("O365USERSERVICEID");
		 sql.addSelectColumn(O365UserServices);
		 
		Column O365Services = Column.getColumn("O365Services", "SERVICEID").maximum();
		O365Services.setColumnAlias("SERVICEID");
		sql.addSelectColumn(O365Services);
		Column o365ServiceName = Column.getColumn("O365Services", "SERVICENAME").maximum();
		 o365ServiceName.setColumnAlias("SERVICENAME");
		 sql.addSelectColumn(o365ServiceName);
		 Column O365UserLicenses = Column.getColumn("O365UserLicenses", "O365USERLICENSEID").maximum();
		 O365UserLicenses.setColumnAlias("O365USERLICENSEID");
		 sql.addSelectColumn(O365UserLicenses);
		 
		 Column o365User = Column.getColumn("O365Users", "ID");
		 o365User = o365User.distinct();
		 o365User = o365User.count();
		 o365User.setColumnAlias("Count");
		 sql.addSelectColumn(o365User);
		 sql.addSortColumn(new SortColumn(o365User,true));
		
		Criteria cri = new Criteria(Column.getColumn("O365Users", "ACCOUNTID"), accountId,QueryConstants.EQUAL);
		
		sql.setCriteria(cri);
	     
		List<Column> list = new ArrayList<Column>(1);
	    list.add(Column.getColumn("O365Services", "SERVICENAME"));
	    GroupByClause gbc = new GroupByClause(list);
	    sql.setGroupByClause(gbc);
		 
		Range range = new Range(1, 0);
		sql.setRange(range);
		
		// The result rows of the table model are maps keyed by the Column objects built above,
		// which is why the same objects are used to read values back.
		CVTableModel cvModel = AssetSelectQueryUtil.getInstance().getCVModel(sql);
		int rowCount = cvModel.getRowCount();
		HashMap row = null;
		for(int i=0;i<rowCount;i++){
			graphJSON = new JSONObject();
			row = (HashMap) cvModel.getRow(i);
			graphJSON.put("service_name",(String)row.get(o365ServiceName));
			graphJSON.put("count",(Integer)row.get(o365User));
			graphArray.put(graphJSON);
		}
		// Copied into a JSONObject array, the data type that EntityOrRelationshipResponse carries
		// in this class.
		int len = graphArray.length();
		JSONObject[] graphJsonArray = new JSONObject[len];
		for (int i = 0; i < len; i++) {
			graphJsonArray[i] = graphArray.getJSONObject(i);
		}
		return graphJsonArray;
	}

	/**
	 * Loads the user with each license row, its account license detail and the SKU display name,
	 * all in one DataObject so that later lookups happen in memory.
	 */
	private DataObject getO365UserLicenseInfo(Long o365UserId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(new Table("O365Users"));
		query.addJoin(new Join("O365Users", "O365UserLicenses", new String[] { "ID" }, new String[] { "O365USERID" },
				Join.LEFT_JOIN));
		query.addJoin(new Join("O365UserLicenses", "O365AccountLicenseDetail",
				new String[] { "O365ACCOUNTLICENSEDETAILID" }, new String[] { "ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("O365AccountLicenseDetail", "O365LicenseSKU", new String[] { "SKUID" },
				new String[] { "SKUID" }, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("O365Users", "ID"));
		query.addSelectColumn(Column.getColumn("O365UserLicenses", "O365USERLICENSEID"));
		query.addSelectColumn(Column.getColumn("O365UserLicenses", "O365ACCOUNTLICENSEDETAILID"));
		query.addSelectColumn(Column.getColumn("O365AccountLicenseDetail", "ID"));
		query.addSelectColumn(Column.getColumn("O365AccountLicenseDetail", "SKUID"));
		query.addSelectColumn(Column.getColumn("O365LicenseSKU", "SKUID"));
		query.addSelectColumn(Column.getColumn("O365LicenseSKU", "DISPLAYNAME"));
		Criteria criteria = new Criteria(Column.getColumn("O365Users", "ID"), o365UserId, QueryConstants.EQUAL);
		query.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * Loads one user license with its service links and service names.
	 */
	private DataObject getO365UserServicesInfo(Long userLicenseId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(new Table("O365UserLicenses"));
		query.addJoin(new Join("O365UserLicenses", "O365UserServices", new String[] { "O365USERLICENSEID" },
				new String[] { "O365USERLICENSEID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("O365UserServices", "O365Services", new String[] { "SERVICEID" },
				new String[] { "SERVICEID" }, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("O365UserLicenses", "O365USERLICENSEID"));
		query.addSelectColumn(Column.getColumn("O365UserServices", "O365USERSERVICEID"));
		query.addSelectColumn(Column.getColumn("O365UserServices", "SERVICEID"));
		query.addSelectColumn(Column.getColumn("O365Services", "SERVICEID"));
		query.addSelectColumn(Column.getColumn("O365Services", "SERVICENAME"));
		Criteria criteria = new Criteria(Column.getColumn("O365UserLicenses", "O365USERLICENSEID"), userLicenseId,
				QueryConstants.EQUAL);
		query.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * Wraps getUserLicensesServicesDetails in an API result; errors become failure messages.
	 */
	public APIResult fetchUserLicensesServicesDetails(Long o365UserId, String operationName) {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
		try {
			JSONObject licenseJSON = getUserLicensesServicesDetails(o365UserId);
			er.setData(licenseJSON);
			er.addMessages(em);
		} catch (Exception ex) {
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			ex.printStackTrace();
		}
		return new APIResult(er);
	}

	/**
	 * Builds a map from license display name to that license's service names, for example {"Plan
	 * A": ["s1", "s2"]}. Each license row resolves its SKU name in memory and then runs one
	 * services query. Two licenses with the same display name leave only the later one's list. A
	 * user with no license rows gives an empty object.
	 */
	private JSONObject getUserLicensesServicesDetails(Long o365UserId) throws Exception {
		JSONObject licenseServicesJSON = new JSONObject();
		DataObject userLicenseDo = this.getO365UserLicenseInfo(o365UserId);
		if (userLicenseDo.containsTable("O365UserLicenses")) {
			JSONArray serviceArray = new JSONArray();
			String licenseName = null;
			String serviceName = null;
			Iterator rows = userLicenseDo.getRows("O365UserLicenses");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				serviceArray = new JSONArray();
				// Finds the detail row for this license inside the same DataObject, then its SKU
				// id.
				long skuId = ((Long) userLicenseDo.getValue("O365AccountLicenseDetail", "SKUID",
						new Criteria(Column.getColumn("O365AccountLicenseDetail", "ID"), row.get("O365ACCOUNTLICENSEDETAILID"), QueryConstants.EQUAL))).longValue();
				licenseName = (String) userLicenseDo.getValue("O365LicenseSKU", "DISPLAYNAME",
						new Criteria(Column.getColumn("O365LicenseSKU", "SKUID"), skuId, QueryConstants.EQUAL));
				DataObject userServicesDo = this.getO365UserServicesInfo((Long) row.get("O365USERLICENSEID"));
				if (userServicesDo.containsTable("O365UserServices")) {
					Iterator serviceRows = userServicesDo.getRows("O365UserServices");
					while (serviceRows.hasNext()) {
						Row serviceRow = (Row) serviceRows.next();
						serviceName = (String) userServicesDo.getValue("O365Services", "SERVICENAME", new Criteria(
								Column.getColumn("O365Services", "SERVICEID"), serviceRow.get("SERVICEID"), QueryConstants.EQUAL));
						serviceArray.put(serviceName);
					}
				}
				licenseServicesJSON.put(licenseName, serviceArray);
			}
		}
		return licenseServicesJSON;
	}

	public long getO365AccountStatusId(String statusName) throws Exception {
		return ServiceDeskUtil.getInstance().getO365AccountStatusId(statusName);
	}
	
	/**
	 * Restricts a credentials query to the "Office 365" protocol by joining Protocols on
	 * PROTOCOLID, so the query must include the Credentials table. Any existing criteria is kept
	 * and ANDed with the new condition.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query) throws Exception{
		query.addJoin(new Join("Credentials","Protocols", new String[] { "PROTOCOLID" }, new String[] { "PROTOCOLID" }, Join.LEFT_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("Protocols","PROTOCOLNAME"),"Office 365",QueryConstants.EQUAL);
		Criteria cri = query.getCriteria();
		if(cri != null) {
			query.setCriteria(cri.and(criteria));
		}else {
			query.setCriteria(criteria);
		}
	}
	
	/**
	 * Declares the two computed fields that addServicesDataForAccountLicense adds, a string and an
	 * int, in the entity's field metadata so the API layer accepts them.
	 */
	public void modifyLicenseDetailsMetaInfo(APIRequest apiRequest,JSONObject metaInfo,Entity entity) throws Exception{
		JSONObject temp = metaInfo.getJSONObject("fields");
		JSONObject jObject = new JSONObject();
		
		jObject.put("type", "string");
		jObject.put("partial_field", false);
		temp.put("license_services", jObject);  
		jObject = new JSONObject();
		
		jObject.put("type", "int");
		jObject.put("partial_field", false);
		temp.put("license_services_count", jObject);
		metaInfo.put("fields", temp);
	}
	
	/**
	 * Deletes O365Users rows for the given service desk user ids; a null or empty array does
	 * nothing.
	 */
	public void deleteO365User(Long[] userIds)throws Exception{
		if(userIds != null && userIds.length>0) {
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("O365Users", "USERID"),userIds, QueryConstants.IN));
		}	
	}

	/**
	 * isWindowsOS is true when os.name contains "windows" in any case. The architecture string is
	 * passed through as is, and callers compare it with "64".
	 */
	public JSONObject getPrimaryPrerequisiteCheck() throws Exception
	{
		JSONObject preRequisiteJson = new JSONObject();
		Boolean isWindowsOS = false;
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			isWindowsOS = true;
		}
		preRequisiteJson.put("isWindowsOS", isWindowsOS);
		String buildArchitecture = SDDataManager.getInstance().getBuildArchitecture();
		preRequisiteJson.put("buildArchitecture", buildArchitecture);
		return preRequisiteJson;
	}
	
	/**
	 * Returns one entry per GlobalConfig row in the "O365PrerequisiteCheck" category, mapping
	 * PARAMETER, PARAMVALUE and DESCRIPTION to software, status and description. It is empty when
	 * no such rows exist.
	 */
	public JSONArray getO365PrerequisiteCheckData() throws Exception
	{
		JSONArray o365PrerequisiteCheckJSONArray = new JSONArray();
		SelectQueryImpl query = new SelectQueryImpl(new Table("GlobalConfig"));
		query.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"O365PrerequisiteCheck",QueryConstants.EQUAL);
		query.setCriteria(criteria);

		DataObject dObj = DataAccessUtil.getInstance().get(query);
		if(!dObj.isEmpty() && dObj.containsTable("GlobalConfig"))
		{
			JSONObject o365PrerequisiteCheckJSON = null;
			String paramValue = null;
			String softwareName = null;
			Iterator rows = dObj.getRows("GlobalConfig");
			while(rows.hasNext())
			{
				Row row = (Row) rows.next();
				o365PrerequisiteCheckJSON = new JSONObject();
				o365PrerequisiteCheckJSON.put("software",(String)row.get("PARAMETER"));
				o365PrerequisiteCheckJSON.put("status",(String)row.get("PARAMVALUE"));
				o365PrerequisiteCheckJSON.put("description",(String)row.get("DESCRIPTION"));
				o365PrerequisiteCheckJSONArray.put(o365PrerequisiteCheckJSON);
			}
		}
		return o365PrerequisiteCheckJSONArray;
	}

	/**
	 * Runs all five checks, then writes each outcome as "true" or "false" into PARAMVALUE of the
	 * matching PARAMETER row. Updates change only existing rows, so a parameter with no row is not
	 * stored.
	 */
	public JSONObject updateO365PrerequisiteData() throws Exception
	{
		logger.log(Level.INFO,"Inside O365Util: Started checking the prerequisite for execution of Office 365 feature.");
		JSONObject preRequisiteJson = getPrerequisiteData();
		Criteria categoryCri = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "O365PrerequisiteCheck",QueryConstants.EQUAL);
		UpdateQuery usql = new UpdateQueryImpl("GlobalConfig");
		Criteria dotnetCri = categoryCri.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "DotNet Version", QueryConstants.EQUAL));
		usql.setUpdateColumn("PARAMVALUE",preRequisiteJson.get("dotNetVersion"));
		usql.setCriteria(dotnetCri);
		ResourcesUtil.getInstance().update(usql);
		usql = new UpdateQueryImpl("GlobalConfig");
		Criteria powerShellVersionCri = categoryCri.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "PowerShell Version", QueryConstants.EQUAL));
		usql.setUpdateColumn("PARAMVALUE",preRequisiteJson.get("powerShellVersion"));
		usql.setCriteria(powerShellVersionCri);
		ResourcesUtil.getInstance().update(usql);
		usql = new UpdateQueryImpl("GlobalConfig");
		Criteria isPowerShell64BitCri = categoryCri.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "PowerShell 64-bit Architecture", QueryConstants.EQUAL));
		usql.setUpdateColumn("PARAMVALUE",preRequisiteJson.get("isPowerShell64Bit"));
		usql.setCriteria(isPowerShell64BitCri);
		ResourcesUtil.getInstance().update(usql);
		usql = new UpdateQueryImpl("GlobalConfig");
		Criteria isMSASIAInstalledCri = categoryCri.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "Microsoft Online Services Sign-in Assistant", QueryConstants.EQUAL));
		usql.setUpdateColumn("PARAMVALUE",preRequisiteJson.get("isMSASIAInstalled"));
		usql.setCriteria(isMSASIAInstalledCri);
		ResourcesUtil.getInstance().update(usql);
		usql = new UpdateQueryImpl("GlobalConfig");
		Criteria isAADMInstalledCri = categoryCri.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"Azure Active Directory Module for Windows PowerShell", QueryConstants.EQUAL));
		usql.setUpdateColumn("PARAMVALUE",preRequisiteJson.get("isAADMInstalled"));
		usql.setCriteria(isAADMInstalledCri);
		ResourcesUtil.getInstance().update(usql);
		logger.log(Level.INFO,"Inside O365Util: O365 feature prerequisite check completed");
		return preRequisiteJson;
	}

	/**
	 * Each check gives a Boolean, stored here as its string form so that GlobalConfig receives
	 * text values.
	 */
	private JSONObject getPrerequisiteData() throws Exception
	{
		JSONObject preRequisiteJson = new JSONObject();
		Boolean dotNetVersion = getInstalledDotNetVersion();
		preRequisiteJson.put("dotNetVersion", dotNetVersion.toString());
		Boolean powerShellVersion = getInstalledPowerShellVersion();
		preRequisiteJson.put("powerShellVersion", powerShellVersion.toString());
		Boolean isPowerShell64Bit = isPowerShell64Bit();
		preRequisiteJson.put("isPowerShell64Bit", isPowerShell64Bit.toString());
		Boolean isMSASIAInstalled = isMSASIAInstalled();
		preRequisiteJson.put("isMSASIAInstalled", isMSASIAInstalled.toString());
		Boolean isAADMInstalled = isAADMInstalled();
		preRequisiteJson.put("isAADMInstalled", isAADMInstalled.toString());
		return preRequisiteJson;
	}

	/**
	 * Runs a registry query through cmd.exe. For a line such as "version REG_SZ 4.8.1", spaces are
	 * removed, the line is split on "REG_SZ" and the first character, '4', is read as the major
	 * version. Versions 4 and up count as present.
	 */
	private Boolean getInstalledDotNetVersion() throws Exception
	{
		Boolean dotNetVersion = false;
		Process process = null;
		BufferedReader reader = null;
		// A daemon timer, so a pending kill task never keeps the JVM alive; it is cancelled in
		// finally.
		Timer timer = new Timer(true);
		try
		{
			String commandString = "REG QUERY \"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\full\" /v version";
			ProcessBuilder processBuilder = new ProcessBuilder();
			processBuilder.command("cmd.exe","/c", commandString);
			process = processBuilder.start();
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			// A non-digit default, so output with no REG_SZ line yields false.
			char ch1 = '-';
			final Process finalProcess = process;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Kills the command if it is still running after TIMEOUTMILLIS, which ends the
					// blocked read loop with end of stream.
					if(finalProcess.isAlive())
					{
						finalProcess.destroy();
						logger.log(Level.INFO,"Process terminated due to timeout.");
					}
				}
			},TIMEOUTMILLIS);
			while ((line = reader.readLine()) != null)
			{
				if (!"".equals(line) && line.indexOf("REG_SZ") > 0)
				{
					line = line.replaceAll(" ", "");
					String[] arrOfStr = line.split("REG_SZ");
					// When several lines contain REG_SZ, the last one decides.
					ch1 = arrOfStr[1].charAt(0);
				}
			}

			if (Character.isDigit(ch1))
			{
				int versionNo = Character.getNumericValue(ch1);
				if (versionNo >= 4)
				{
					dotNetVersion = true;
				}
			}
		} catch (Exception e){
			logger.log(Level.INFO,"Something went wrong, not able to find out the installed dot net version.");
			e.printStackTrace();
		} finally
		{
			// The timer is cancelled and the process destroyed on every path, so neither outlives
			// this call.
			if(timer != null)
			{
				timer.cancel();
			}
			if(process != null)
			{
				process.destroy();
			}
			if(reader != null){
				reader.close();
			}
		}
		return dotNetVersion;
	}

	/**
	 * Prints the PowerShell version table. Blank lines and lines with '-', such as the dashed
	 * separator, are dropped, leaving the header in values[0] and the number row in values[1]. For
	 * "5 1 …" the row becomes "51…" and '5' passes the check for version 5 or higher.
	 */
	private Boolean getInstalledPowerShellVersion() throws Exception
	{
		Boolean powerShellVersion = false;
		Process process = null;
		BufferedReader stdout = null;
		Timer timer = new Timer(true);
		try
		{
			String command = "$PSVersionTable.PSVersion";
			ProcessBuilder processBuilder = new ProcessBuilder();
			processBuilder.command("powershell.exe","/c", command);
			process = processBuilder.start();
			stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			// Room for only two kept lines; a third makes the assignment throw, which is caught
			// and leaves the result false.
			String[] values = new String[2];
			int i = 0;
			char ch1 = '-';
			final Process finalProcess = process;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(finalProcess.isAlive())
					{
						finalProcess.destroy();
						logger.log(Level.INFO,"Process terminated due to timeout.");
					}
				}
			},TIMEOUTMILLIS);
			while ((line = stdout.readLine()) != null)
			{
				if (!"".equals(line) && line.indexOf("-") == -1)
				{
					line = line.replaceAll(" ", "");
					values[i] = line;
					i++;
				}
			}
			if (values[1] != null) {
				ch1 = values[1].charAt(0);
				if (Character.isDigit(ch1)) {
					int versionNo = Character.getNumericValue(ch1);
					if (versionNo >= 5) {
						powerShellVersion = true;
					}
				}
			}
		} catch (Exception e){
			logger.log(Level.INFO,"Something went wrong, not able to find out the installed PowerShell version.");
			e.printStackTrace();
		} finally {
			if(timer != null)
			{
				timer.cancel();
			}
			if(process != null)
			{
				process.destroy();
			}
			if(stdout != null){
				stdout.close();
			}
		}
		return powerShellVersion;
	}

	/**
	 * The PowerShell expression prints True when pointer size is 8 bytes. The last non-blank line
	 * is trimmed and passed to Boolean.valueOf, which ignores case, so "True" gives true and any
	 * other text gives false.
	 */
	private Boolean isPowerShell64Bit() throws Exception{
		Boolean is64Bit = false;
		Process process = null;
		BufferedReader stdout = null;
		Timer timer = new Timer(true);
		try
		{
			String command = "[IntPtr]::size -eq 8";
			ProcessBuilder processBuilder = new ProcessBuilder();
			processBuilder.command("powershell.exe","/c", command);
			process = processBuilder.start();
			stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			String cmdResult = null;
			final Process finalProcess = process;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(finalProcess.isAlive())
					{
						finalProcess.destroy();
						logger.log(Level.INFO,"Process terminated due to timeout.");
					}
				}
			},TIMEOUTMILLIS);
			while ((line = stdout.readLine()) != null)
			{
				if (!"".equals(line))
				{
					cmdResult = line.trim();
				}
			}
			if(cmdResult != null)
			{
				is64Bit = Boolean.valueOf(cmdResult);
			}
		} catch(Exception e){
			logger.log(Level.INFO,"Something went wrong, not able to find out the PowerShell process bit info.");
			e.printStackTrace();
		}finally {
			if(timer != null)
			{
				timer.cancel();
			}
			if(process != null)
			{
				process.destroy();
			}
			if(stdout != null){
				stdout.close();
			}
		}
		return is64Bit;
	}

	/**
	 * Queries the service with get-service. values[2], the third non-blank line, is expected to be
	 * the service row, and it must contain the sign-in assistant display name. More than five
	 * non-blank lines throw and leave the result false.
	 */
	private Boolean isMSASIAInstalled() throws Exception
	{
		Boolean isMSASIAInstalled = false;
		Process process = null;
		BufferedReader stdout = null;
		Timer timer = new Timer(true);
		try
		{
			String command = "get-service msoidsvc";
			ProcessBuilder processBuilder = new ProcessBuilder();
			processBuilder.command("powershell.exe","/c", command);
			process = processBuilder.start();
			stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			String[] values = new String[5];
			int i = 0;
			final Process finalProcess = process;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(finalProcess.isAlive())
					{
						finalProcess.destroy();
						logger.log(Level.INFO,"Process terminated due to timeout.");
					}
				}
			},TIMEOUTMILLIS);
			while ((line = stdout.readLine()) != null)
			{
				if (!"".equals(line))
				{
					values[i] = line;
					i++;
				}
			}
			if (values[2] != null && values[2].indexOf("Microsoft Online Services Sign-in") != -1)
			{
				isMSASIAInstalled = true;
			}
		} catch (Exception e){
			logger.log(Level.INFO,"Something went wrong, not able to find out the Microsoft Online Services Sign-in Assistant installation info.");
			e.printStackTrace();
		} finally
		{
			if(timer != null)
			{
				timer.cancel();
			}
			if(process != null)
			{
				process.destroy();
			}
			if(stdout != null)
			{
				stdout.close();
			}
		}
		return isMSASIAInstalled;
	}

	/**
	 * Runs two commands in one shell. The first non-blank stdout line must contain
	 * "ExportedCommands" after its first character, as the header of Get-Module output does. So
	 * true requires Get-MsolDomain to print nothing to stdout and the module to be listed.
	 */
	private Boolean isAADMInstalled() throws Exception
	{
		Boolean isAADMInstalled = false;
		Process process = null;
		BufferedReader reader = null;
		BufferedReader stderr = null;
		Timer timer = new Timer(true);
		try
		{
			String command = "Get-MsolDomain; Get-Module -Name MSOnline";
			ProcessBuilder processBuilder = new ProcessBuilder();
			processBuilder.command("powershell.exe","/c", command);
			process = processBuilder.start();
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			String[] values = new String[5];
			int i = 0;
			final Process finalProcess = process;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(finalProcess.isAlive())
					{
						finalProcess.destroy();
						logger.log(Level.INFO,"Process terminated due to timeout.");
					}
				}
			},TIMEOUTMILLIS);
			while ((line = reader.readLine()) != null)
			{
				if (!"".equals(line))
				{
					values[i] = line;
					i++;
				}
			}

			if (values[0] != null && values[0].indexOf("ExportedCommands") > 0)
			{
				isAADMInstalled = true;
			}

			// Error output is read only after stdout ends, and each line is logged at INFO.
			stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			String line1;
			while ((line1 = stderr.readLine()) != null)
			{
				logger.log(Level.INFO, line1);
			}
		} catch (Exception e){
			logger.log(Level.INFO,"Somthing went wrong, not able to find out the installation of Azure Active Directory Module for Windows PowerShell.");
			e.printStackTrace();
		} finally
		{
			if(timer != null)
			{
				timer.cancel();
			}
			if(process != null)
			{
				process.destroy();
			}
			if(reader != null)
			{
				reader.close();
			}
			if(stderr != null)
			{
				stderr.close();
			}
		}
		return isAADMInstalled;
	}
}

package com.adventnet.servicedesk.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;

/**
 * The signed-in user of the request: its roles, type, department and sites, and the edition of the
 * install.
 */
public class ServiceDeskUtil {

	private static final Logger LOGGER = Logger.getLogger(ServiceDeskUtil.class.getName());
	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	/** The thread's user; where the thread has none set, the user of the request it runs. */
	public Long getUserId() {
		APIRequest request = MDHThreadLocal.getUserId() == null ? APIContext.getAPIRequest() : null;
		return request != null ? request.userId : MDHThreadLocal.getUserId();
	}

	/** The user the web request is made by. */
	public Long getLoggedInUserID(javax.servlet.http.HttpServletRequest request) {
		return getUserId();
	}

	/** Whether the user holds all the roles (all true) or one of them. */
	public boolean isUserContainsRole(String[] roles, Long userId, boolean all) {
		for (String role : roles) {
			Criteria criteria = new Criteria(Column.getColumn("AaaUserRole", "USER_ID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AaaRole", "NAME"), role, QueryConstants.EQUAL));
			boolean holds;
			try {
				holds = !DataAccessUtil.getInstance().get("AaaUserRole", criteria).isEmpty();
			} catch (DataAccessException e) {
				LOGGER.log(Level.SEVERE, "The roles could not be read", e);
				holds = false;
			}
			if (holds != all) {
				return holds;
			}
		}
		return all;
	}

	/** The names of the built-in roles, which can't be edited or deleted. */
	public static java.util.List<String> getMandatoryRoles() throws DataAccessException {
		java.util.List<String> roles = new java.util.ArrayList<>();
		for (Iterator<Row> it = DataAccessUtil.getInstance()
				.get("AaaRole", new Criteria(Column.getColumn("AaaRole", "ISMANDATORY"), true, QueryConstants.EQUAL)).getRows("AaaRole"); it.hasNext();) {
			roles.add(it.next().getString("NAME"));
		}
		return roles;
	}

	/** Tells the web page of a failure (request attribute "failure_message"; "failure_internal" where it is the program's own). */
	public static void addFailureMessage(javax.servlet.http.HttpServletRequest request, String message, boolean internal) {
		request.setAttribute("failure_message", message);
		request.setAttribute("failure_internal", internal);
	}

	/** The column's maximum, keeping its table, name and alias (as a grouped list shows one row a record). */
	public Column addMaxAggregateFunction(Column column) {
		Column max = column.maximum();
		max.setTableAlias(column.getTableAlias());
		max.setColumnName(column.getColumnName());
		max.setColumnAlias(column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName());
		return max;
	}

	/** Keeps the query to the resources of the user's sites. */
	public void addSiteCriteria(SelectQuery query, Object unused, Long userId) throws DataAccessException {
		addSiteCriteria(query, unused, userId, "ResourceLocation");
	}

	/** The tab of the web client that the user works in ("CMDB", "Admin"...; the request's "tab"); null where none is named. */
	public String getUserTabMapValue() {
		return (String) MDHThreadLocal.getAdditionalInfo("user_tab");
	}

	/** Whether the signed-in user holds the role; false where the roles can't be read. */
	public boolean isUserContainsRole(String role) {
		Criteria criteria = new Criteria(Column.getColumn("AaaUserRole", "USER_ID"), getUserId(), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AaaRole", "NAME"), role, QueryConstants.EQUAL));
		try {
			return getUserId() != null && !DataAccessUtil.getInstance().get("AaaUserRole", criteria).isEmpty();
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "The roles could not be read", e);
			return false;
		}
	}

	/** "Technician" for a user of the help desk's crew, else "Requester". */
	public String getUserType() throws DataAccessException {
		return getUserId() != null && isTechnician(getUserId()) ? "Technician" : "Requester";
	}

	/** Whether the user is of the help desk's crew (HelpDeskCrew). */
	public boolean isTechnician(Long userId) throws DataAccessException {
		return !DataAccessUtil.getInstance().get("HelpDeskCrew", new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), userId, QueryConstants.EQUAL)).isEmpty();
	}

	/** Whether the request that runs now is the program's own (its system user's). */
	public boolean isSystemUserInAPI() {
		APIRequest request = APIContext.getAPIRequest();
		return request != null && MDHUsers.getInstance().getSystemUser().equals(request.userId);
	}

	/** The edition of the install: GlobalConfig EDITION/PRODUCT_EDITION; null in the default install. */
	private static String edition() throws DataAccessException {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("PRODUCT_EDITION", "EDITION");
	}

	/** Whether the licence is of the SCP edition (GlobalConfig EDITION/PRODUCT_EDITION "SCP"); the default install's is not. */
	public static boolean isSCPLicense() throws DataAccessException {
		return "SCP".equals(edition());
	}

	/** Whether this install is an asset-only build (GlobalConfig EDITION/PRODUCT_EDITION "AssetOnly"); the default install is not. */
	public boolean isAssetBuild() throws DataAccessException {
		return "AssetOnly".equals(edition());
	}

	/** Whether the signed-in technician reaches only the records of their own sites. */
	public boolean isRestrictedAccess() throws DataAccessException {
		return getUserId() != null && isRestrictedAccess(null, getUserId());
	}

	/** Narrows the query to the rows of the table in the user's sites, and those in no site for a user with the role for them. */
	public void addSiteCriteria(SelectQuery query, Object unused, Long userId, String table) throws DataAccessException {
		Criteria siteCriteria = new Criteria(Column.getColumn(table, "SITEID"), getUserSites(userId).keySet().toArray(new Long[0]), QueryConstants.IN);
		if (isUserContainsRole("Resources not in any site")) {
			siteCriteria = siteCriteria.or(new Criteria(Column.getColumn(table, "SITEID"), null, QueryConstants.EQUAL));
		}
		query.setCriteria(query.getCriteria() == null ? siteCriteria : query.getCriteria().and(siteCriteria));
	}

	/** The sites the user serves: id to name. */
	public Map<Long, String> getUserSites(Long userId) throws DataAccessException {
		Map<Long, String> sites = new LinkedHashMap<>();
		DataObject dobj = DataAccessUtil.getInstance().get("SiteDefinition", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL));
		for (Iterator<Row> it = dobj.getRows("SiteDefinition"); it.hasNext();) {
			Row row = it.next();
			sites.put(row.getLong("SITEID"), row.getString("SITENAME"));
		}
		return sites;
	}

	public Long getUserDeptID(Long userId) throws DataAccessException {
		return (Long) DataAccessUtil.getInstance().get("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL))
				.getFirstValue("UserDepartment", "DEPTID");
	}

	/** The site of the user's department; -1 where there is none. */
	public Long getUserSite(Long userId) throws DataAccessException {
		Object site = DataAccessUtil.getInstance().get("DepartmentDefinition", new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL))
				.getFirstValue("DepartmentDefinition", "SITEID");
		return site == null ? -1L : (Long) site;
	}

	public Long getSystemUser() {
		return MDHUsers.getInstance().getSystemUser();
	}

	/** Writes an entry of the system log: module, sub-module, message, details, level and type. */
	public void populateSystemLog(String module, String subModule, String message, String details, int level, int type) throws DataAccessException {
		Row row = new Row("SystemLog");
		row.set("MODULE", module);
		row.set("SUBMODULE", subModule);
		row.set("MESSAGE", message);
		row.set("DETAILS", details);
		row.set("LOGLEVEL", level);
		row.set("LOGTYPE", type);
		row.set("LOGTIME", System.currentTimeMillis());
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().update(dobj);
	}

	/** Whether the module is on: GlobalConfig MODULES/<module>, on unless it says false. */
	public boolean isModuleEnabled(String module) throws DataAccessException {
		return !"false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(module, "MODULES"));
	}

	/** The text of the key in the user's language. */
	public String getI18nMessageUserLocale(String key) {
		return com.calvodex.sdpod.v3api.utils.SDResourceBundle.getI18nMsg(key);
	}

	/** The text of the key with the arguments put in its {0}, {1}, ... */
	public String getI18nMessageUserLocale(String key, Object[] args) {
		return java.text.MessageFormat.format(getI18nMessageUserLocale(key), args);
	}

	/** Whether this server is a remote office server (AssetUtil.isRemote): it is not. */
	public boolean isRemoteServer() {
		return com.adventnet.servicedesk.asset.util.AssetUtil.isRemote;
	}

	/** The text of an error key. */
	public String getAdventNetErrorMsg(String key) {
		return com.calvodex.sdpod.v3api.utils.SDResourceBundle.getI18nMsg(key);
	}

	public static String getDouble2DecStr(double value) {
		return String.format(java.util.Locale.ROOT, "%.2f", value);
	}

	/** The user's AaaUser row with its contact information (AaaContactInfo, EMAILID). */
	public DataObject getUserFromLRUCache(Object userId) throws DataAccessException {
		SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("AaaUser"));
		query.addJoin(new com.adventnet.ds.query.Join("AaaUser", "AaaContactInfo", new String[] { "USER_ID" }, new String[] { "USER_ID" },
				com.adventnet.ds.query.Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(query);
	}

	/** Whether notifications go as HTML: on unless GlobalConfig NOTIFICATION/HTML_ENABLED says false. */
	/** A GlobalConfig value, by category and parameter; null where there is none. */
	public Object getGlobalConfigParamValue(String category, String parameter) throws DataAccessException {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
	}

	/** The name of the placeholder (its display name for "DISPLAY_NAME"); null where there is no such placeholder. */
	public String getPlaceHolderName(long placeholderId, String nameType) throws DataAccessException {
		return (String) DataAccessUtil.getInstance().get("Placeholder", new Criteria(Column.getColumn("Placeholder", "PLACEHOLDERID"), placeholderId, QueryConstants.EQUAL))
				.getFirstValue("Placeholder", "DISPLAY_NAME".equals(nameType) ? "DISPLAYNAME" : "NAME");
	}

	public boolean isHtmlEnabledForNotification() throws DataAccessException {
		return !"false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("HTML_ENABLED", "NOTIFICATION"));
	}

	/** Whether an outgoing mail server is configured (the install's one; accounts are of the MSP edition). */
	public boolean isOutgoingMailConfigured(Long accountId) throws DataAccessException {
		return !DataAccessUtil.getInstance().get("OutgoingMailServer", null).isEmpty();
	}

	/** Whether the licence is of the MSP edition (GlobalConfig EDITION/PRODUCT_EDITION "MSP"); the default install's is not. */
	public static boolean isMSPLicense() throws DataAccessException {
		return "MSP".equals(edition());
	}

	/** Whether this is a service desk build (not an asset-only one). */
	public boolean isServiceDeskBuild() throws DataAccessException {
		return !isAssetBuild();
	}

	/** The user's name (AaaUser.FIRST_NAME); null where there is no such user. */
	public String getUserName(Long userId) throws DataAccessException {
		return (String) DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL))
				.getFirstValue("AaaUser", "FIRST_NAME");
	}

	/** An instance of the class registered under the name (GlobalConfig UTIL_CLASS); null where none is. */
	public static Object getUtilClassInstance(String name, Object unused) throws Exception {
		String className = GlobalConfigUtil.getInstance().getGlobalConfigValue(name, "UTIL_CLASS");
		return className == null ? null : Class.forName(className).getDeclaredConstructor().newInstance();
	}

	/** Rolls back the thread's transaction, where one runs, after a failure with the message. */
	public static void rollback(String message) {
		LOGGER.log(Level.WARNING, "Rolling back: {0}", message);
		try {
			if (ResourcesUtil.getInstance().getUserTransaction().getTransaction() != null) {
				ResourcesUtil.getInstance().getUserTransaction().rollback();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The transaction could not be rolled back", e);
		}
	}

	/** The server home. */
	public String getServerHomeDir() {
		return com.adventnet.servicedesk.server.utils.SDDataManager.getInstance().getRootDir();
	}

	/** The id of the Office 365 account status of the name. */
	public long getO365AccountStatusId(String statusName) throws DataAccessException {
		return (Long) DataAccessUtil.getInstance().get("O365AccountStatus", new Criteria(Column.getColumn("O365AccountStatus", "STATUSNAME"), statusName, QueryConstants.EQUAL))
				.getFirstValue("O365AccountStatus", "STATUSID");
	}

	/** Whether the licence is of the MSP or the SCP edition. */
	public static boolean isMSPOrSCP() throws DataAccessException {
		return isMSPLicense() || isSCPLicense();
	}

	/** Whether the user reaches only the records of their own sites in the module (Assets...): a technician with restricted access. */
	public boolean isRestrictedAccess(String module, long userId) throws DataAccessException {
		return Boolean.TRUE.equals(DataAccessUtil.getInstance().get("HelpDeskCrew", new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), userId, QueryConstants.EQUAL))
				.getFirstValue("HelpDeskCrew", "RESTRICTEDACCESS"));
	}

	/** The signed-in user's login name: the user's name. */
	public String getLoginName() throws DataAccessException {
		return getUserName(getUserId());
	}

	/** The site's name; null where there is no such site. */
	public String getSiteName(Long siteId) throws DataAccessException {
		return (String) DataAccessUtil.getInstance().get("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL))
				.getFirstValue("SiteDefinition", "SITENAME");
	}

	/** The country's name; null where there is no such country. */
	public String getCountryName(Long countryId) throws DataAccessException {
		return (String) DataAccessUtil.getInstance().get("Country", new Criteria(Column.getColumn("Country", "COUNTRYID"), countryId, QueryConstants.EQUAL))
				.getFirstValue("Country", "NAME");
	}

	/** The countries, by id. */
	public java.util.HashMap<Long, String> getAvailableCountry() throws DataAccessException {
		return names("Country", "COUNTRYID");
	}

	/** The states of the United States, by id. */
	public java.util.HashMap<Long, String> getAvailableStateforUS() throws DataAccessException {
		return names("State", "STATEID");
	}

	private static java.util.HashMap<Long, String> names(String table, String idColumn) throws DataAccessException {
		java.util.HashMap<Long, String> names = new java.util.HashMap<>();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(table, (Criteria) null).getRows(table); it.hasNext();) {
			Row row = it.next();
			names.put(row.getLong(idColumn), row.getString("NAME"));
		}
		return names;
	}

	/** The time in the user's date format; the default where there is no time. */
	public static String getDateAsString(Long userId, Long millis, String dflt) {
		return millis == null || millis <= 0 ? dflt
				: new java.text.SimpleDateFormat(ResourcesUtil.getInstance().getUserDateFormat(userId)).format(new java.util.Date(millis));
	}

	/** The user's mail address (AaaContactInfo.EMAILID); null where there is none. */
	public String getUserEmail(Object userId) throws DataAccessException {
		return userId == null ? null : (String) getUserFromLRUCache(userId).getFirstValue("AaaContactInfo", "EMAILID");
	}

	/** Whether the signed-in user is a requester: no technician of the help desk's crew. */
	public boolean isLoggedInUserRequester() throws DataAccessException {
		return "Requester".equals(getUserType());
	}

	public boolean isTechnician() throws DataAccessException {
		return "Technician".equals(getUserType());
	}

	/** Whether the install has sites: it does. */
	public boolean isSiteEnabled() {
		return true;
	}

	/** The site of the department; null where it has none. */
	public Long getSiteOfDepartment(Long deptId) throws DataAccessException {
		return (Long) DataAccessUtil.getInstance().get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL))
				.getFirstValue("DepartmentDefinition", "SITEID");
	}

	/** The technicians who serve the site: id to name. */
	public Map<Long, String> getTechniciansForSite(Long siteId) throws DataAccessException {
		Map<Long, String> technicians = new LinkedHashMap<>();
		DataObject dobj = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), null, QueryConstants.NOT_EQUAL)));
		dobj.getRows("AaaUser").forEachRemaining(row -> technicians.put(row.getLong("USER_ID"), row.getString("FIRST_NAME")));
		return technicians;
	}

	/** The sites the user serves, with null for those in no site where the user has the role for them. */
	public java.util.Vector<Long> getUserSiteMappingCache(Long userId) throws DataAccessException {
		java.util.Vector<Long> sites = new java.util.Vector<>(getUserSites(userId).keySet());
		if (isUserContainsRole("Resources not in any site")) {
			sites.add(null);
		}
		return sites;
	}
}

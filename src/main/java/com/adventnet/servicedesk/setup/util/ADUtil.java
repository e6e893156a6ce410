package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.servicedesk.notification.persistence.DynamicNotificationUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Active Directory users in the help desk: each imported user keeps its domain, sAMAccountName and
 * DN (ADUserProps); users are added or updated from their directory attributes, linked to their
 * managers, and marked deleted once the directory no longer has them.
 */
public class ADUtil {

	private static final Logger LOGGER = Logger.getLogger(ADUtil.class.getName());
	private static final ADUtil INSTANCE = new ADUtil();
	/** The imports and syncs that run now. */
	private static final Set<String> CURRENT_IMPORTS = Collections.synchronizedSet(new HashSet<>());

	public static ADUtil getInstance() {
		return INSTANCE;
	}

	/** Records that the import or sync of the name runs (true) or has ended. */
	public static void updateProgressToCurrentADImportList(String name, boolean running) {
		if (running) {
			CURRENT_IMPORTS.add(name);
		} else {
			CURRENT_IMPORTS.remove(name);
		}
	}

	/** The AD import settings (ADConfig), by parameter. */
	public HashMap<String, String> getADConfigDetails() throws DataAccessException {
		HashMap<String, String> config = new HashMap<>();
		DataAccessUtil.getInstance().get("ADConfig", null).getRows("ADConfig").forEachRemaining(row -> config.put(row.getString("PARAMETER"), row.getString("PARAMVALUE")));
		return config;
	}

	/** Whether the predefined password of imported users, where one is set, is as long as the password policy asks. */
	public boolean validPredefinedPassword() throws DataAccessException {
		HashMap<String, String> config = getADConfigDetails();
		String password = config.get("PREDEFINED_PASSWORD");
		return password == null || password.length() >= Integer.parseInt(config.getOrDefault("PASSWORD_MIN_LENGTH", "0"));
	}

	/** Whether the schedule's task runs now on the task engine. */
	public boolean isScheduleRunning(String scheduleName, String templateName) {
		return Scheduler.getInstance().isExecuting(scheduleName);
	}

	/** The directory domains (DomainInfo rows with a directory server; Office 365's have none). */
	public DataObject getADDomainDetails() throws DataAccessException {
		return DataAccessUtil.getInstance().get("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "LDAPURL"), null, QueryConstants.NOT_EQUAL));
	}

	public Long getDomainIDFromCache(String domainName) throws DataAccessException {
		return (Long) DataAccessUtil.getInstance().get("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false))
				.getFirstValue("DomainInfo", "DOMAINID");
	}

	/** The attributes read of a user: its names, DN and manager, and those the field mapping names. */
	public ArrayList<String> getAttributeListForDomain(String domainName, Object unused) throws DataAccessException {
		ArrayList<String> attributes = new ArrayList<>(List.of("sAMAccountName", "userPrincipalName", "distinguishedName", "manager", "objectGUID"));
		SDADMappingUtil.getInstance().getSDADMapping(domainName).values().forEach(a -> attributes.add((String) a));
		return attributes;
	}

	/** The name escaped for an LDAP filter (RFC 4515); all: every character but letters, digits and @ . _ - escaped. */
	public String escapeLDAPCharacters(String name, Boolean all, Object unused) {
		StringBuilder escaped = new StringBuilder();
		for (char c : name.toCharArray()) {
			boolean plain = Character.isLetterOrDigit(c) || "@._-".indexOf(c) >= 0 || !Boolean.TRUE.equals(all) && "\\*()\0".indexOf(c) < 0;
			escaped.append(plain ? String.valueOf(c) : String.format("\\%02x", (int) c));
		}
		return escaped.toString();
	}

	/** The bundle key of a directory failure's message. */
	public String getErrorMessageKey(String message) {
		if (message.contains("CommunicationException") || message.contains("Connection refused")) {
			return "sdp.admin.ad.error.connection";
		}
		return message.contains("AuthenticationException") ? "sdp.admin.ad.error.authentication" : "sdp.api.errormessage.unknownerror";
	}

	private static String first(Properties user, String attribute) {
		List<?> values = attribute == null ? null : (List<?>) user.get(attribute);
		return values == null || values.isEmpty() ? null : String.valueOf(values.get(0));
	}

	/**
	 * Adds the directory user, or updates the one imported before (same domain and sAMAccountName),
	 * from the attributes the mapping names; the updater hears the result. Without an updater (a
	 * user who signs in), a new user awaits approval (UNAPPROVED) and the approvers are notified.
	 * Gives manager_dn, userid and userStatus (added, updated or failed).
	 */
	public HashMap<String, Object> processUserData(Properties user, long domainId, String domainName, Properties mapping, RequestersCountUpdater updater)
			throws Exception {
		HashMap<String, Object> result = new HashMap<>();
		String login = first(user, "sAMAccountName");
		result.put("manager_dn", first(user, "manager"));
		try {
			Criteria ofUser = new Criteria(Column.getColumn("ADUserProps", "DOMAINID"), domainId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ADUserProps", "SAMACCOUNTNAME"), login, QueryConstants.EQUAL, false));
			Long userId = (Long) DataAccessUtil.getInstance().get("ADUserProps", ofUser).getFirstValue("ADUserProps", "USERID");
			String firstName = first(user, mapping.getProperty("first_name"));
			String lastName = first(user, mapping.getProperty("last_name"));
			String name = first(user, mapping.getProperty("name"));
			name = name != null ? name : firstName != null ? (firstName + " " + (lastName == null ? "" : lastName)).trim() : login;
			DataObject dobj = userId == null ? DataAccessUtil.getInstance().constructDataObject() : DataAccessUtil.getInstance().get(userQuery(userId));
			Row aaaUser = row(dobj, "AaaUser", "USER_ID", null);
			aaaUser.set("FIRST_NAME", name);
			Row sdUser = row(dobj, "SDUser", "USERID", aaaUser.get("USER_ID"));
			sdUser.set("FIRSTNAME", firstName);
			sdUser.set("LASTNAME", lastName);
			if (userId == null) {
				sdUser.set("STATUS", updater == null ? "UNAPPROVED" : "ACTIVE");
			}
			row(dobj, "AaaContactInfo", "USER_ID", aaaUser.get("USER_ID")).set("EMAILID", first(user, mapping.getProperty("email_id")));
			Row adUser = row(dobj, "ADUserProps", "USERID", aaaUser.get("USER_ID"));
			adUser.set("DOMAINID", domainId);
			adUser.set("SAMACCOUNTNAME", login);
			adUser.set("DN", first(user, "distinguishedName"));
			adUser.set("OBJECTGUID", first(user, "objectGUID"));
			dobj = DataAccessUtil.getInstance().update(dobj);
			result.put("userid", dobj.getFirstRow("AaaUser").getLong("USER_ID"));
			result.put("userStatus", userId == null ? "added" : "updated");
			if (userId == null && updater == null) {
				DynamicNotificationUtil.addDynamicNotification(dobj, "unapproved_requester", dobj.getFirstRow("AaaUser").getLong("USER_ID"), "unapproved-requester");
			}
			if (updater != null && userId == null) {
				updater.upDateAddedRequestersCount(login);
			} else if (updater != null) {
				updater.upDateOverWrittenRequestersCount(login);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The directory user could not be written", e);
			result.put("userStatus", "failed");
			if (updater != null) {
				updater.upDateFailedRequestersCount(login);
			}
		}
		return result;
	}

	/** The query of the user's AaaUser row with its SDUser, AaaContactInfo and ADUserProps rows. */
	private static com.adventnet.ds.query.SelectQuery userQuery(Long userId) {
		com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("AaaUser"));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		for (String[] table : new String[][] { { "SDUser", "USERID" }, { "AaaContactInfo", "USER_ID" }, { "ADUserProps", "USERID" } }) {
			query.addJoin(new com.adventnet.ds.query.Join("AaaUser", table[0], new String[] { "USER_ID" }, new String[] { table[1] }, com.adventnet.ds.query.Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn(table[0], "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
		return query;
	}

	/** The table's row of the DataObject; a new one (keyed to the user, where given) where it has none. */
	private static Row row(DataObject dobj, String table, String userColumn, Object userId) {
		Row row = dobj.getFirstRow(table);
		if (row == null) {
			row = new Row(table);
			if (userId != null) {
				row.set(userColumn, userId);
			}
			dobj.addRow(row);
		}
		return row;
	}

	/** Notes that the user reports to the manager of the DN. */
	public void setManagerAssociations(LinkedHashMap<String, JSONArray> managerAssociations, String managerDn, Long userId) {
		managerAssociations.computeIfAbsent(managerDn.toLowerCase(), dn -> new JSONArray()).put(userId);
	}

	/** Sets the users' manager (SDUser.REPORTINGTO) to the imported user of each manager DN; a manager not imported links none. */
	public void managerFieldUpdate(LinkedHashMap<String, JSONArray> managerAssociations, ArrayList<String> attributes, String domainName, long domainId,
			Properties mapping) throws DataAccessException {
		for (Map.Entry<String, JSONArray> manager : managerAssociations.entrySet()) {
			Object managerId = DataAccessUtil.getInstance().get("ADUserProps", new Criteria(Column.getColumn("ADUserProps", "DOMAINID"), domainId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ADUserProps", "DN"), manager.getKey(), QueryConstants.EQUAL, false))).getFirstValue("ADUserProps", "USERID");
			if (managerId == null) {
				LOGGER.log(Level.INFO, "AD: the manager {0} is not imported", manager.getKey());
				continue;
			}
			DataObject users = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), manager.getValue().toList().toArray(), QueryConstants.IN));
			for (Iterator<Row> it = users.getRows("SDUser"); it.hasNext();) {
				Row row = it.next();
				row.set("REPORTINGTO", managerId);
				users.updateRow(row);
			}
			DataAccessUtil.getInstance().update(users);
		}
	}

	/** Keeps the failed login names of each domain as a CSV file attached to the error log entry. */
	public void addFailedUsersAsCSV(HashMap<String, List<String>> failedUsers, Long errorLogId) throws Exception {
		StringBuilder csv = new StringBuilder("Domain,Login Name\n");
		failedUsers.forEach((domain, names) -> names.forEach(name -> csv.append(domain).append(',').append(name).append('\n')));
		String path = "ADImport" + File.separator + "FailedUsers_" + errorLogId + ".csv";
		File file = new File(AttachmentUtil.getInstance().getAbsolutePath(path));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row attachment = new Row("Attachment");
		attachment.set("ATTACHMENTNAME", file.getName());
		attachment.set("ATTACHMENTPATH", path);
		dobj.addRow(attachment);
		Row link = new Row("ErrorLogAttachments");
		link.set("ERRORLOGID", errorLogId);
		link.set("ATTACHMENTID", attachment.get("ATTACHMENTID"));
		dobj.addRow(link);
		DataAccessUtil.getInstance().update(dobj);
	}

	/** The users of a sync of the domain (the sync framework's handler): written, linked to their managers, and the counts logged. */
	public void syncUsers(String domainName, Long domainId, List<Properties> users) throws Exception {
		int[] counts = new int[3];
		RequestersCountUpdater updater = new RequestersCountUpdater() {
			public void upDateAddedRequestersCount(String requester) {
				counts[0]++;
			}

			public void upDateOverWrittenRequestersCount(String requester) {
				counts[1]++;
			}

			public void upDateFailedRequestersCount(String requester) {
				counts[2]++;
			}
		};
		Properties mapping = SDADMappingUtil.getInstance().getSDADMapping(domainName);
		LinkedHashMap<String, JSONArray> managers = new LinkedHashMap<>();
		for (Properties user : users) {
			HashMap<String, Object> result = processUserData(user, domainId, domainName, mapping, updater);
			if (!"failed".equals(result.get("userStatus")) && result.get("manager_dn") != null) {
				setManagerAssociations(managers, (String) result.get("manager_dn"), (Long) result.get("userid"));
			}
		}
		managerFieldUpdate(managers, getAttributeListForDomain(domainName, null), domainName, domainId, mapping);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Active Directory", "Users of " + domainName + " synced",
				counts[0] + " added, " + counts[1] + " updated, " + counts[2] + " failed", 2, 4);
	}

	/** Keeps the organizational units of each domain (ADOrgUnit) as the directory has them. */
	public void syncOUsOfAllDomains() throws Exception {
		for (Iterator<Row> it = getADDomainDetails().getRows("DomainInfo"); it.hasNext();) {
			Row domain = it.next();
			List<Properties> units = ADSyncUtil.getObjectsUsingSearchString(domain.getString("DOMAINNAME"), "(objectClass=organizationalUnit)", List.of("ou"));
			DataObject dobj = DataAccessUtil.getInstance().get("ADOrgUnit", new Criteria(Column.getColumn("ADOrgUnit", "DOMAINID"), domain.get("DOMAINID"), QueryConstants.EQUAL));
			dobj.deleteRows("ADOrgUnit", null);
			for (Properties unit : units) {
				Row row = new Row("ADOrgUnit");
				row.set("DOMAINID", domain.get("DOMAINID"));
				row.set("OUNAME", first(unit, "ou"));
				row.set("DN", first(unit, "distinguishedName"));
				dobj.addRow(row);
			}
			DataAccessUtil.getInstance().update(dobj);
		}
	}

	/** Marks deleted (SDUser.STATUS) the users imported from the domain that its directory no longer has. */
	public void checkDeletedUsersInSDUser(Long domainId, String domainName, Boolean isMDHSetup, HashMap config) throws Exception {
		DataObject imported = DataAccessUtil.getInstance().get("ADUserProps", new Criteria(Column.getColumn("ADUserProps", "DOMAINID"), domainId, QueryConstants.EQUAL));
		int deleted = 0;
		for (Iterator<Row> it = imported.getRows("ADUserProps"); it.hasNext();) {
			Row user = it.next();
			Properties found = ADSyncUtil.getObjectUsingSearchString(domainName,
					"(&(objectClass=user)(sAMAccountName=" + escapeLDAPCharacters(user.getString("SAMACCOUNTNAME"), false, null) + "))", new ArrayList<>(List.of("sAMAccountName")));
			if (found != null && found.get("ERROR_MESSAGE") != null) {
				throw new IllegalStateException("The directory of " + domainName + " can't be searched: " + found.get("ERROR_MESSAGE"));
			}
			if (found == null) {
				DataObject sdUser = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), user.get("USERID"), QueryConstants.EQUAL));
				Row row = sdUser.getFirstRow("SDUser");
				if (row != null && !"DELETED".equals(row.get("STATUS"))) {
					row.set("STATUS", "DELETED");
					sdUser.updateRow(row);
					DataAccessUtil.getInstance().update(sdUser);
					deleted++;
				}
			}
		}
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Active Directory", "Deleted users of " + domainName + " synced", deleted + " marked deleted", 2, 4);
	}

	/** Raises the user-operation notification of the type about the error log entry. */
	public void updateUserOpNotify(Long errorLogId, Long userId, String notifyType, int count) throws Exception {
		DynamicNotificationUtil.addDynamicNotification(null, "user_operation", errorLogId, notifyType);
	}
}

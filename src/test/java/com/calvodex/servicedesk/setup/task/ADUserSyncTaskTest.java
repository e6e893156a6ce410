/*
 * Tests the import of Active Directory users and the full, delta and deleted-user sync tasks
 * against an UnboundID in-memory directory loaded from users.ldif. Before each test, AD-imported
 * users are removed and the domain's LDAP URL is pointed at the directory's port. Results are read
 * through USERS. The delta test holds the full-sync schedule busy with Blocking to show that the
 * delta sync waits for it.
 */
package com.calvodex.servicedesk.setup.task;

import static com.calvodex.servicedesk.TestDatabase.column;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.mvc.PageCall;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** Active Directory users imported through the import action and synced by the tasks, from a directory server the test starts with the test LDIF. */
class ADUserSyncTaskTest {

	/**
	 * Yields one "first name:status:manager" string per AD-imported user, with '-' when there is
	 * no manager, sorted by first name, so "Bob Baker:ACTIVE:Alice Admin" means Bob reports to
	 * Alice.
	 */
	private static final String USERS = "SELECT u.\"FIRST_NAME\" || ':' || s.\"STATUS\" || ':' || COALESCE(m.\"FIRST_NAME\", '-') FROM \"ADUserProps\" a "
			+ "JOIN \"AaaUser\" u ON u.\"USER_ID\" = a.\"USERID\" JOIN \"SDUser\" s ON s.\"USERID\" = a.\"USERID\" LEFT JOIN \"AaaUser\" m ON m.\"USER_ID\" = s.\"REPORTINGTO\" "
			+ "ORDER BY u.\"FIRST_NAME\"";
	private InMemoryDirectoryServer directory;

	@BeforeEach
	void directory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Without a schema the server accepts AD attributes such as sAMAccountName and
		// objectCategory that the standard schema lacks.
		config.setSchema(null);
		// Port 0 picks a free port, which is read back with getListenPort when the LDAP URL is
		// set.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		directory = new InMemoryDirectoryServer(config);
		directory.importFromLDIF(true, "src/test/resources/ad/users.ldif");
		directory.startListening();
		// Manager links are cleared before the users are deleted, so no remaining row still points
		// at a removed user. The predefined password is reset to one that passes the policy.
		sql("UPDATE \"SDUser\" SET \"REPORTINGTO\" = NULL WHERE \"USERID\" IN (SELECT \"USERID\" FROM \"ADUserProps\")",
				"DELETE FROM \"AaaUser\" WHERE \"USER_ID\" IN (SELECT \"USERID\" FROM \"ADUserProps\")", "DELETE FROM \"DynamicNotifications\"",
				"UPDATE \"DomainInfo\" SET \"LDAPURL\" = 'ldap://localhost:" + directory.getListenPort() + "'",
				"UPDATE \"ADConfig\" SET \"PARAMVALUE\" = 'Welcome@2026' WHERE \"PARAMETER\" = 'PREDEFINED_PASSWORD'");
	}

	@AfterEach
	void stop() {
		directory.shutDown(true);
	}

	/**
	 * Posts to the import action as the administrator. fromLogin marks the import as one made
	 * while a user signs in.
	 */
	private static JSONObject importUsers(String names, boolean fromLogin) throws Exception {
		return new JSONObject(PageCall.call("/ADImport.do", "administrator-authtoken",
				Map.of("domainName", "example.com", "loginNames", names, "fromLogin", String.valueOf(fromLogin)), null).text());
	}

	@Test
	void selectedUsersAreImportedByAccountOrPrincipalNameWithTheirManagerAndTheFailedKeptAsCSV() throws Exception {
		// The names mix a bare account name, a principal name and one that the directory lacks.
		JSONObject imported = importUsers("alice,bob@example.com,nobody", false);
		assertTrue(imported.getString("progress").contains("updateCount(4,1,'nobody','dummy')"), imported.toString());
		assertEquals("[Alice Admin:ACTIVE:-, Bob Baker:ACTIVE:Alice Admin]", column(USERS).toString());
		// Descending attachment ids pick the newest error-log attachment, which is the CSV written
		// by this import.
		String csv = column("SELECT a.\"ATTACHMENTPATH\" FROM \"Attachment\" a JOIN \"ErrorLogAttachments\" e ON e.\"ATTACHMENTID\" = a.\"ATTACHMENTID\" "
				+ "ORDER BY a.\"ATTACHMENTID\" DESC").get(0);
		assertEquals("Domain,Login Name\nexample.com,nobody\n", Files.readString(Path.of(AttachmentUtil.getInstance().getAbsolutePath(csv))));
		// Importing an already-imported user adds no second row.
		importUsers("alice", false);
		assertEquals(2, column(USERS).size());
	}

	@Test
	void aUserImportedAtSignInAwaitsApprovalAndItsApproversAreNotified() throws Exception {
		assertEquals("dave", importUsers("dave@example.com", true).getString("login_name"));
		// A user imported at sign-in is stored as UNAPPROVED instead of ACTIVE.
		assertEquals("[Dave Dunn:UNAPPROVED:-]", column(USERS).toString());
		// Users 1 and 11 are notified as approvers of the unapproved requester.
		assertEquals("[1, 11]", column("SELECT n.\"USERID\" FROM \"UserNotifications\" n JOIN \"DynamicNotifications\" d ON d.\"DYNAMICNOTIFICATIONID\" = "
				+ "n.\"DYNAMICNOTIFICATIONID\" WHERE d.\"MODULE\" = 'unapproved_requester' ORDER BY n.\"USERID\"").toString());
	}

	/** A task that runs until the test releases it. */
	public static class Blocking implements Task {
		/**
		 * A one-shot latch. Once counted down, every later await returns at once, so Blocking
		 * blocks only until the first release in a JVM.
		 */
		static final CountDownLatch RELEASE = new CountDownLatch(1);

		public void executeTask(TaskContext context) {
			try {
				RELEASE.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag instead of swallowing it.
				Thread.currentThread().interrupt();
			}
		}

		public void stopTask() {
		}
	}

	@Test
	void theFullSyncAddsEveryUserWithTheOUsAndTheDeltaWaitsForIt() throws Exception {
		importUsers("alice", false);
		new ADFullUserSyncTask().executeTask(new TaskContext(null));
		assertEquals("[Alice Admin:ACTIVE:-, Bob Baker:ACTIVE:Alice Admin, Carol Cole:ACTIVE:Alice Admin, Dave Dunn:ACTIVE:-]", column(USERS).toString());
		assertEquals("[Staff]", column("SELECT \"OUNAME\" FROM \"ADOrgUnit\"").toString());
		// Erin is added only after the full sync, so only a later sync can bring her in.
		directory.add("dn: cn=Erin Eve,ou=Staff,dc=example,dc=com", "objectClass: user", "objectCategory: person", "cn: Erin Eve", "sAMAccountName: erin",
				"displayName: Erin Eve", "distinguishedName: cn=Erin Eve,ou=Staff,dc=example,dc=com");
		Scheduler.getInstance().schedule("ADFullUserSyncSchedule", Blocking.class.getName(), 0, 0, null);
		// Waits at most 50 rounds of 20 ms, about one second, for the blocking task to start.
		for (int i = 0; i < 50 && !Scheduler.getInstance().isExecuting("ADFullUserSyncSchedule"); i++) {
			Thread.sleep(20);
		}
		// While the full-sync schedule is executing, the delta sync adds nobody, so the count
		// stays at 4.
		new ADDeltaUserSyncTask().executeTask(new TaskContext(null));
		assertEquals(4, column(USERS).size());
		Blocking.RELEASE.countDown();
		// Waits up to one second for the schedule to finish before the next delta run.
		for (int i = 0; i < 50 && Scheduler.getInstance().isExecuting("ADFullUserSyncSchedule"); i++) {
			Thread.sleep(20);
		}
		new ADDeltaUserSyncTask().executeTask(new TaskContext(null));
		assertTrue(column(USERS).contains("Erin Eve:ACTIVE:-"), column(USERS).toString());
	}

	@Test
	void aPredefinedPasswordThatFailsThePolicyStopsTheSyncWithAnErrorAndNotifiesTheAdministrators() throws Exception {
		// A password too short for the policy stops the full sync before any user is added.
		sql("UPDATE \"ADConfig\" SET \"PARAMVALUE\" = 'short' WHERE \"PARAMETER\" = 'PREDEFINED_PASSWORD'");
		new ADFullUserSyncTask().executeTask(new TaskContext(null));
		assertEquals("[]", column(USERS).toString());
		assertEquals("[Error]", column("SELECT \"TYPE\" FROM \"ErrorLog\" WHERE \"MESSAGE\" LIKE 'Full AD Sync not initiated%'").toString());
		assertEquals("[1]", column("SELECT n.\"USERID\" FROM \"UserNotifications\" n JOIN \"DynamicNotifications\" d ON d.\"DYNAMICNOTIFICATIONID\" = "
				+ "n.\"DYNAMICNOTIFICATIONID\" WHERE d.\"NOTIFY_TYPE\" = 'pwd-policy-mismatch'").toString());
	}

	@Test
	void usersGoneFromTheDirectoryAreMarkedDeletedOnlyWhileDeletedUsersAreSynced() throws Exception {
		importUsers("alice,bob", false);
		// Bob is gone from the directory but still ACTIVE in the database until a deleted-user
		// sync runs.
		directory.delete("cn=Bob Baker,ou=Staff,dc=example,dc=com");
		sql("UPDATE \"ADConfig\" SET \"PARAMVALUE\" = 'false' WHERE \"PARAMETER\" = 'SYNC_DELETED_USER'");
		new DeleteSyncADUserTask().executeTask(new TaskContext(null));
		assertEquals("[Alice Admin:ACTIVE:-, Bob Baker:ACTIVE:Alice Admin]", column(USERS).toString());
		sql("UPDATE \"ADConfig\" SET \"PARAMVALUE\" = 'true' WHERE \"PARAMETER\" = 'SYNC_DELETED_USER'");
		new DeleteSyncADUserTask().executeTask(new TaskContext(null));
		// The deleted user keeps the row and the manager and only changes status.
		assertEquals("[Alice Admin:ACTIVE:-, Bob Baker:DELETED:Alice Admin]", column(USERS).toString());
	}
}

-- Seed rows of a new database.
INSERT INTO "GlobalConfig" ("CATEGORY", "PARAMETER", "PARAMVALUE", "DESCRIPTION") VALUES
  ('CLEANUP_TASK', 'CLEANUP_ERROR_LOG_LIMIT', '30', 'Days error-log rows other than errors are kept; negative: no clean-up'),
  ('ERRORLOG_CLEANUP_TASK', 'ERROR_RETAIN_DAYS', '90', 'Days error rows are kept; negative: kept for ever'),
  ('ERRORLOG_CLEANUP_TASK', 'BATCH_SIZE', '1000', 'Rows deleted a batch; 0: one delete; negative: 10000');

-- The sign-in stand-in's users: an administrator with every role, and a requester.
INSERT INTO "AaaUser" ("USER_ID", "FIRST_NAME") VALUES (1, 'administrator'), (2, 'guest');
INSERT INTO "AaaRole" ("ROLE_ID", "NAME") VALUES (1, 'SDAdmin'), (2, 'SDSiteAdmin'), (3, 'ViewRequester');
INSERT INTO "AaaUserRole" ("USER_ID", "ROLE_ID") VALUES (1, 1), (1, 2), (1, 3), (2, 3);
INSERT INTO "APIKey" ("APIKEY", "USER_ID") VALUES ('administrator-authtoken', 1), ('requester-authtoken', 2);

-- The base currency, and currencies not in use yet (not frequent, rate 0.0).
INSERT INTO "Currency" ("CURRENCYID", "CURRENCYNAME", "CURRENCYCODE", "SYMBOL", "EXCHANGERATE", "ISBASECURRENCY", "FREQUENTCURRENCY") VALUES
  (1, 'US Dollar', 'USD', '$', 1.0, TRUE, TRUE),
  (2, 'Euro', 'EUR', '€', 0.0, FALSE, FALSE),
  (3, 'Pound Sterling', 'GBP', '£', 0.0, FALSE, FALSE),
  (4, 'Indian Rupee', 'INR', '₹', 0.0, FALSE, FALSE);
INSERT INTO "GlobalConfig" ("CATEGORY", "PARAMETER", "PARAMVALUE", "DESCRIPTION") VALUES
  ('CURRENCY', 'BASE_CURRENCY_SYMBOL', '$', 'Symbol of the base currency, in which costs are shown');

-- A site with one department, which both users belong to; the administrator is a technician of the
-- site; the program's own user (the system user of in-process calls).
INSERT INTO "SiteDefinition" ("SITEID", "SITENAME") VALUES (1, 'Head Office');
INSERT INTO "DepartmentDefinition" ("DEPTID", "DEPTNAME", "SITEID") VALUES (1, 'General', 1);
INSERT INTO "UserDepartment" ("USERID", "DEPTID") VALUES (1, 1), (2, 1);
INSERT INTO "HelpDeskCrew" ("TECHNICIANID", "RESTRICTEDACCESS") VALUES (1, FALSE);
INSERT INTO "UserSiteMapping" ("USERID", "SITEID") VALUES (1, 1);
INSERT INTO "AaaUser" ("USER_ID", "FIRST_NAME") VALUES (3, 'System');

-- Booking roles, which the administrator holds.
INSERT INTO "AaaRole" ("ROLE_ID", "NAME") VALUES (4, 'BookingTechnician'), (5, 'BookingAdmin'), (6, 'ModifyInventoryWS'),
  (7, 'Resources not in any site');
INSERT INTO "AaaRole" ("ROLE_ID", "NAME") VALUES (8, 'ViewInventoryWS');
INSERT INTO "AaaUserRole" ("USER_ID", "ROLE_ID") VALUES (1, 4), (1, 5), (1, 6), (1, 8);

-- Resource types and categories, asset states, and the built-in product types (IT assets).
INSERT INTO "ResourceType" ("RESOURCETYPEID", "TYPE") VALUES (1, 'Asset'), (2, 'Component'), (3, 'Consumable'), (4, 'Software');
INSERT INTO "ResourceCategory" ("RESOURCECATEGORYID", "CATEGORY") VALUES (1, 'IT'), (2, 'Non-IT');
INSERT INTO "ResourceState" ("RESOURCESTATEID", "DISPLAYSTATE", "ISOWNERSHIPMANDATORY", "MAINTAINOWNERSHIP") VALUES
  (1, 'In Use', TRUE, TRUE), (2, 'In Store', FALSE, FALSE), (3, 'In Repair', FALSE, TRUE), (4, 'Expired', FALSE, FALSE),
  (5, 'Disposed', FALSE, FALSE);
INSERT INTO "ComponentType" ("COMPONENTTYPEID", "COMPONENTTYPENAME", "RESOURCETYPEID", "RESOURCECATEGORYID", "ICONNAME") VALUES
  (1, 'Workstation', 1, 1, 'workstation'), (2, 'Server', 1, 1, 'server');
INSERT INTO "InternalComponentType" ("COMPONENTTYPEID", "COMPONENTTYPENAME") VALUES (1, 'Workstation'), (2, 'Server');

-- Asset booking: off until an administrator turns it on; bookings of up to 7 days, starting within
-- 30 days; display ids from 1.
INSERT INTO "AssetBookingSettings" ("SETTINGSID", "ISBOOKINGENABLED", "ALLOWEDMAXBOOKINGDAYS", "ADVANCEBOOKINGMINDAYS",
  "ADVANCEBOOKINGMAXDAYS", "MINBOOKINGINTERVALTIME", "CUSTOMBOOKINGID") VALUES (1, FALSE, 7, 0, 30, 0, 1);
INSERT INTO "AssetBookingStatus" ("STATUSID", "NAME", "INTERNAL_NAME") VALUES (1, 'Open', 'Open'), (2, 'Canceled', 'Canceled'),
  (3, 'Loaned', 'Loaned'), (4, 'Ready For Pickup', 'Ready For Pickup');

-- The built-in CI types.
INSERT INTO "CIType" ("CITYPEID", "CITYPENAME", "PARENTCITYPEID", "INTERNALNAME") VALUES (1, 'Asset', NULL, 'Asset'),
  (2, 'Workstation', 1, 'Workstation'), (3, 'Server', 2, 'Server'), (4, 'Smart Phone', 1, 'Smart Phone'), (5, 'Tablet', 1, 'Tablet');
INSERT INTO "DiscoveryType" ("TYPEID", "NAME") VALUES (1, 'Agent'), (2, 'Network Scan'), (3, 'Domain Scan');

-- The users' mail addresses; the mail to the administrators when the attachment path is not available.
INSERT INTO "AaaContactInfo" ("USER_ID", "EMAILID") VALUES (1, 'administrator@localhost'), (2, 'guest@localhost');
INSERT INTO "NotificationContent" ("NAME", "MODULE", "SUBJECT", "CONTENT") VALUES ('AttachmentPathNotAvblNotify', 'admin',
  'The attachment path is not available', 'Dear $User,<br>the path where attachments are kept can''t be reached. Attachments can''t be saved or read until it is back.');

-- A built-in request template, and the placeholders of requests.
INSERT INTO "NotificationContent" ("NAME", "MODULE", "TYPE", "DISPLAYNAME", "SUBJECT", "CONTENT") VALUES ('Request created', 'Request',
  'RequesterAck_E-Mail', 'Request created', 'Request $RequestId is created', 'Dear $Requester, your request $Subject is created.');
INSERT INTO "Placeholder" ("NAME", "DISPLAYNAME", "MODULE") VALUES ('id', 'placeholder.request.id', 'request'),
  ('subject', 'placeholder.request.subject', 'request'), ('requester', 'placeholder.request.requester', 'request');

-- The booking mails: $User, $BookingId, $StartTime, $EndTime and $Items are filled from the booking.
INSERT INTO "NotificationContent" ("NAME", "MODULE", "SUBJECT", "CONTENT") VALUES
  ('New_Booking_Notification', 'Booking', 'Booking $BookingId is made', 'Dear $User,<br>your booking $BookingId from $StartTime to $EndTime is made: $Items.'),
  ('Reschedule_Booking_Notification', 'Booking', 'Booking $BookingId is rescheduled', 'Dear $User,<br>your booking $BookingId now runs from $StartTime to $EndTime: $Items.'),
  ('Cancel_Booking_Notification', 'Booking', 'Booking $BookingId is canceled', 'Dear $User,<br>in your booking $BookingId, this is canceled: $Items.'),
  ('Booking_Allocate_Notification', 'Booking', 'Booking $BookingId starts soon', 'Dear $User,<br>your booking $BookingId starts at $StartTime; pick up $Items.'),
  ('Notify_Ready_For_Pickup_Asset', 'Booking', 'Booking $BookingId is ready for pickup', 'Dear $User,<br>ready for pickup in your booking $BookingId: $Items.');

-- The states of purchase orders and requests.
INSERT INTO "POStatus" ("STATUSID", "STATUSNAME") VALUES (1, 'Open'), (2, 'Pending Approval'), (3, 'Approved'), (4, 'Rejected'),
  (5, 'Ordered'), (6, 'Partially Received'), (7, 'Items Received'), (8, 'Invoice Received'), (9, 'Payment Done'), (10, 'Closed'),
  (11, 'Canceled');

-- Approval statuses (MultiLevelApprovalUtil), and how an approval mail's reply is taken.
INSERT INTO "ApprovalStatus" ("STATUSID", "STATUSNAME") VALUES (1, 'Yet to Send'), (2, 'Pending Approval'), (3, 'Approved'), (4, 'Denied'),
  (5, 'Pending Clarification');
INSERT INTO "GlobalConfig" ("CATEGORY", "PARAMETER", "PARAMVALUE", "DESCRIPTION") VALUES
  ('ApprovalEmailReplyAction', 'POPendingApprovalNotification', 'false', 'Whether a reply to a purchase order approval mail approves or denies it');

-- A second technician and a manager, who stand in as backups; the technicians report to the manager.
INSERT INTO "AaaUser" ("USER_ID", "FIRST_NAME") VALUES (11, 'second technician'), (12, 'manager');
INSERT INTO "AaaContactInfo" ("USER_ID", "EMAILID") VALUES (11, 'tech2@localhost'), (12, 'manager@localhost');
INSERT INTO "UserDepartment" ("USERID", "DEPTID") VALUES (11, 1), (12, 1);
INSERT INTO "HelpDeskCrew" ("TECHNICIANID", "RESTRICTEDACCESS") VALUES (11, FALSE);
INSERT INTO "UserSiteMapping" ("USERID", "SITEID") VALUES (11, 1);
INSERT INTO "APIKey" ("APIKEY", "USER_ID") VALUES ('technician-authtoken', 11);
INSERT INTO "SDUser" ("USERID", "FIRSTNAME", "REPORTINGTO") VALUES (1, 'administrator', 12), (2, 'guest', NULL), (3, 'System', NULL),
  (11, 'second technician', 12), (12, 'manager', NULL);
INSERT INTO "ApprovalConfig" ("CATEGORY", "PARAMETER", "PARAMVALUE") VALUES ('Backup_Approval_Config', 'Backup_User_Listing', 'Site');


-- Software usage types, and the default metering rule: run for 1 to 10 hours or 5 to 50 times in 90 days.
INSERT INTO "SWUsageTypes" ("TYPEID", "TYPENAME") VALUES (1, 'Rarely'), (2, 'Occasionally'), (3, 'Frequently');
INSERT INTO "SWMeteringConfiguration" ("CONFIGID", "CONFIGNAME", "OPERATOR", "MINRUNTIME", "MAXRUNTIME", "MINRUNCOUNT", "MAXRUNCOUNT", "ISDEFAULT")
  VALUES (1, 'All Softwares', 'OR', 1, 10, 5, 50, TRUE);

-- Two reports for custom schedules' arguments, and the scan schedule of agentless workstations.
INSERT INTO "ReportDetails" ("REPORTID", "REPORTNAME") VALUES (1, 'Assets by site'), (2, 'Open requests');
INSERT INTO "ScanSchedule" ("SCANSCHEDULEID", "NAME") VALUES (1, 'WorkstationSchedule');

-- The client's theme, in the default font.
INSERT INTO "GlobalPersonalize" ("KEY", "DATA") VALUES ('theme_settings', '{"font_family":"Roboto, Arial"}');

-- Custom widgets are enabled; the statuses of a custom module.
INSERT INTO "GlobalConfig" ("CATEGORY", "PARAMETER", "PARAMVALUE", "DESCRIPTION") VALUES
  ('CUSTOM_WIDGET', 'ENABLED', 'true', 'Whether custom apps and widgets may be used');
INSERT INTO "EntityStatus" ("STATUSID", "NAME", "INTERNAL_NAME") VALUES (1, 'Draft', 'draft'), (2, 'Published', 'published'), (3, 'Suspended', 'suspended');

-- CMDB: its roles, which the administrator holds; the IT Service CI type; the default relationship
-- types, each with its reverse.
INSERT INTO "AaaRole" ("ROLE_ID", "NAME") VALUES (20, 'EnableCMDB');
INSERT INTO "AaaUserRole" ("USER_ID", "ROLE_ID") VALUES (1, 20);
INSERT INTO "CIType" ("CITYPEID", "CITYPENAME", "PARENTCITYPEID", "INTERNALNAME") VALUES (20, 'IT Service', NULL, 'IT Service'),
  (21, 'Services', NULL, 'Services'), (22, 'User', NULL, 'User'), (23, 'Department', NULL, 'Department'), (24, 'Support Group', NULL, 'Support Group');
INSERT INTO "RelationshipType" ("RELATIONSHIPTYPEID", "RELATIONSHIP", "DESCRIPTION", "ISEDITABLE", "ISDEFAULT") VALUES
  (1, 'Depends On', 'The CI needs the other to work', FALSE, TRUE), (2, 'Used By', 'The other CI needs this one', FALSE, TRUE),
  (3, 'Connected To', 'The CIs are connected', FALSE, TRUE), (4, 'Runs On', 'The CI runs on the other', FALSE, TRUE),
  (5, 'Runs', 'The other CI runs on this one', FALSE, TRUE);
INSERT INTO "RelationshipTypeHierarchy" ("PARENTRTID", "CHILDRTID") VALUES (1, 2), (2, 1), (3, 3), (4, 5), (5, 4);
INSERT INTO "ComputerGroup" ("COMPUTERGROUPID", "GROUPNAME") VALUES (1, 'Desktop'), (2, 'Laptop');
INSERT INTO "MOBILEAPPCONFIG" ("CATEGORY", "PARAMETER", "PARAMVALUE") VALUES ('SECURITY_SETTINGS', 'APP_LOCK', 'false'),
  ('SECURITY_SETTINGS', 'ALLOW_SCREENSHOT', 'true'), ('SECURITY_SETTINGS', 'SESSION_TIMEOUT_MINUTES', '30');
UPDATE "AaaRole" SET "ISMANDATORY" = TRUE WHERE "NAME" IN ('SDAdmin', 'ViewRequester');
INSERT INTO "OrgRoles" ("ORGROLEID", "ORGROLENAME", "DESCRIPTION", "ASSOCIATED_ENTITY") VALUES (1, '$DEPT_HEAD$', 'Head of the department', 'DEPARTMENT'),
  (2, '$REPORTING_TO$', 'The manager a user reports to', 'USER');
INSERT INTO "RoleDefinition" ("ROLEID", "ROLETYPE") VALUES (1, 'ORG_ROLE'), (2, 'ORG_ROLE');
INSERT INTO "Country" ("COUNTRYID", "NAME") VALUES (1, 'India'), (2, 'United States'), (3, 'United Kingdom'), (4, 'Germany'), (5, 'France'),
  (6, 'Australia'), (7, 'Canada'), (8, 'Japan');
UPDATE "SiteDefinition" SET "SETTINGS" = '{"operational_hours":{"mode":"custom"},"holidays":{"mode":"custom"},"departments":{"mode":"custom"},"technicians":{"mode":"custom"},"groups":{"mode":"custom"},"sla":{"mode":"custom"}}';
-- A second site; a support group of each site; the head of the department; a few US states;
-- the technicians' role.
INSERT INTO "SiteDefinition" ("SITEID", "SITENAME", "SETTINGS") VALUES (2, 'Branch Office', '{"operational_hours":{"mode":"refer","site":{"id":1}},"holidays":{"mode":"refer","site":{"id":1}},"departments":{"mode":"custom"},"technicians":{"mode":"refer","site":{"id":1}},"groups":{"mode":"refer","site":{"id":1}},"sla":{"mode":"refer","site":{"id":1}}}');
INSERT INTO "SupportGroup" ("QUEUEID", "QUEUENAME", "SITEID") VALUES (1, 'Hardware Problems', 1), (2, 'Network', NULL);
INSERT INTO "DepartmentRoleAssociation" ("DEPTID", "ORGROLEID", "USERID") VALUES (1, 1, 12);
INSERT INTO "State" ("STATEID", "NAME") VALUES (1, 'California'), (2, 'New York'), (3, 'Texas'), (4, 'Washington');
INSERT INTO "AaaRole" ("ROLE_ID", "NAME") VALUES (21, 'ViewTechnician');
INSERT INTO "AaaUserRole" ("USER_ID", "ROLE_ID") VALUES (1, 21), (11, 21);
-- Active Directory: the domain example.com on the directory server of this machine (README), its
-- import settings (imported users get the predefined password, which the policy's minimum length
-- checks; users gone from the directory are marked deleted), the SD fields' attributes; the
-- approvers of unapproved requesters.
INSERT INTO "DomainInfo" ("DOMAINID", "DOMAINNAME", "LDAPURL", "BASEDN", "BINDDN", "PASSWORD") VALUES
  (1, 'example.com', 'ldap://localhost:10389', 'dc=example,dc=com', NULL, NULL);
INSERT INTO "ADConfig" ("PARAMETER", "PARAMVALUE") VALUES ('SYNC_DELETED_USER', 'true'), ('PREDEFINED_PASSWORD', 'Welcome@2026'),
  ('PASSWORD_MIN_LENGTH', '8');
INSERT INTO "SDADMapping" ("SDFIELD", "ADATTRIBUTE") VALUES ('name', 'displayName'), ('first_name', 'givenName'), ('last_name', 'sn'),
  ('email_id', 'mail');
INSERT INTO "NotificationContent" ("NOTIFICATIONCONTENTID", "NAME", "MODULE", "SUBJECT", "CONTENT") VALUES (50, 'Approval_Tech_Notification', 'admin',
  'A requester awaits approval', 'The requester $User signed in and awaits approval.');
INSERT INTO "EscalateToN" ("NOTIFICATIONCONTENTID", "USERID") VALUES (50, 1), (50, 11);
-- Mobile devices: their product types and CI types, the OS types.
INSERT INTO "ComponentType" ("COMPONENTTYPEID", "COMPONENTTYPENAME", "RESOURCETYPEID", "RESOURCECATEGORYID", "ICONNAME") VALUES
  (6, 'Smart Phone', 1, 1, 'smartphone'), (7, 'Tablet', 1, 1, 'tablet');
INSERT INTO "InternalComponentType" ("COMPONENTTYPEID", "COMPONENTTYPENAME") VALUES (6, 'Smart Phone'), (7, 'Tablet');
UPDATE "CIType" SET "MAPTO" = 6, "TABLENAME" = 'CI_MobileDevice' WHERE "CITYPEID" = 4;
UPDATE "CIType" SET "MAPTO" = 7, "TABLENAME" = 'CI_MobileDevice' WHERE "CITYPEID" = 5;
INSERT INTO "MobileOSType" ("OSTYPEID", "OS") VALUES (1, 'iOS'), (2, 'android'), (3, 'windows');
-- The endpoint-management server (the UEM stand-in of this machine, README) and its API key.
INSERT INTO "IntegrationService" ("SERVICEID", "NAME") VALUES (1, 'UEM Products');
INSERT INTO "IntegrationServiceAction" ("ACTIONID", "SERVICEID", "AUTHTYPE", "REQUESTCONFIGS") VALUES (1, 1, 'Basic',
  '{"request_params":{"url":"http://localhost:8383"},"auth_details":{"api_key":"uem-api-key"}}');
INSERT INTO "IntegrationService" ("SERVICEID", "NAME") VALUES (2, 'SolarWinds');
INSERT INTO "IntegrationServiceAction" ("ACTIONID", "SERVICEID", "AUTHTYPE", "REQUESTCONFIGS") VALUES (2, 2, 'Basic',
  '{"request_params":{"url":"http://localhost:8384"},"auth_details":{}}');
-- Office 365: the protocol, the accounts' statuses, the Windows prerequisites (none found until checked).
INSERT INTO "Protocols" ("PROTOCOLID", "PROTOCOLNAME") VALUES (1, 'Office 365');
INSERT INTO "O365AccountStatus" ("STATUSID", "STATUSNAME") VALUES (1, 'Yet to Sync'), (2, 'In Progress'), (3, 'Success'), (4, 'Failed');
INSERT INTO "GlobalConfig" ("CATEGORY", "PARAMETER", "PARAMVALUE", "DESCRIPTION") VALUES
  ('O365PrerequisiteCheck', 'DotNet Version', 'false', '.NET Framework 4.5 or later'),
  ('O365PrerequisiteCheck', 'PowerShell Version', 'false', 'Windows PowerShell 3.0 or later'),
  ('O365PrerequisiteCheck', 'PowerShell 64-bit Architecture', 'false', '64-bit Windows PowerShell'),
  ('O365PrerequisiteCheck', 'Microsoft Online Services Sign-in Assistant', 'false', 'Sign-in Assistant for Microsoft Online Services'),
  ('O365PrerequisiteCheck', 'Azure Active Directory Module for Windows PowerShell', 'false', 'Azure AD module for PowerShell');
INSERT INTO "PortalUsers" ("USERID") VALUES (1), (2), (11), (12);

/*
 * Adds a vendor through the AddVendor action and checks what it writes. It reads the vendor back
 * over the v3 API, then finds its postal address and email through their link tables, an audit
 * entry and a system log line. It also checks that a technician is refused and that a failed write
 * leaves no organization row behind.
 */
package com.adventnet.servicedesk.setup.action;

import static com.calvodex.sdpod.v3api.ApiCall.admin;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.TestDatabase;
import com.calvodex.servicedesk.mvc.PageCall;

/** A vendor added through its MVC action, read back over the v3 API and from its rows. */
class AddVendorActionTest {

	/**
	 * Prefix of a lookup by name: callers append the quoted name, and an empty result means no
	 * organization row exists.
	 */
	private static final String ORG_OF_NAME = "SELECT o.\"ORG_ID\" FROM \"SDOrganization\" o WHERE o.\"NAME\" = ";

	@BeforeAll
	static void open() throws Exception {
		TestDatabase.open();
	}

	@Test
	void aVendorIsAddedWithItsOrganizationAddressContactAuditAndLogInTheBaseCurrency() throws Exception {
		// No vendorCurrency is sent, so the vendor takes the default currency that the read-back
		// below expects.
		PageCall added = PageCall.call("/AddVendor.do", "administrator-authtoken", Map.of("organizationName", "Initech", "organizationDesc", "Staplers",
				"city", "Austin", "organizationEmail", "sales@initech.test", "contactPerson", "Bill"), null);
		// The action answers JSON whose id is the organization's ORG_ID, used by every lookup
		// below.
		String id = new JSONObject(added.text()).getString("id");
		JSONObject vendor = admin("GET", "/vendors/" + id, null).json.getJSONObject("vendor");
		assertEquals("Initech|Staplers|Bill|US Dollar", vendor.getString("name") + "|" + vendor.getString("description") + "|"
				+ vendor.getString("contact_person") + "|" + vendor.getJSONObject("currency").getString("name"));
		assertEquals("[Austin]", TestDatabase.column("SELECT a.\"CITY\" FROM \"AaaPostalAddress\" a JOIN \"SDOrgPostalAddr\" o ON o.\"POSTALADDR_ID\" = a.\"POSTALADDR_ID\" "
				+ "WHERE o.\"ORG_ID\" = " + id).toString());
		assertEquals("[sales@initech.test]", TestDatabase.column("SELECT c.\"EMAILID\" FROM \"AaaContactInfo\" c JOIN \"SDOrgContactInfo\" o ON "
				+ "o.\"CONTACTINFO_ID\" = c.\"CONTACTINFO_ID\" WHERE o.\"ORG_ID\" = " + id).toString());
		assertEquals("[add]", TestDatabase.column("SELECT \"OPERATION\" FROM \"AdminAuditHistory\" WHERE \"MODULE\" = 'vendor' AND \"ENTITYID\" = " + id).toString());
		assertEquals("[Vendor ID: " + id + "]", TestDatabase.column("SELECT \"DETAILS\" FROM \"SystemLog\" WHERE \"DETAILS\" = 'Vendor ID: " + id + "'").toString());
		// A technician gets 403, and the lookup after it shows nothing was written.
		assertEquals(403, PageCall.call("/AddVendor.do", "technician-authtoken", Map.of("organizationName", "Hooli"), null).status);
		assertEquals("[]", TestDatabase.column(ORG_OF_NAME + "'Hooli'").toString());
	}

	@Test
	void aVendorThatFailsToBeWrittenLeavesNoRow() throws Exception {
		// A currency id with no row makes the write fail with 500; the lookup after it shows no
		// organization row remains from the failed call.
		assertEquals(500, PageCall.call("/AddVendor.do", "administrator-authtoken", Map.of("organizationName", "Umbrella", "vendorCurrency", "999"), null).status);
		assertEquals("[]", TestDatabase.column(ORG_OF_NAME + "'Umbrella'").toString());
	}
}

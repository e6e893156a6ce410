/*
 * Feeds MobileDiscoveryUtil.discoverNode parsed inventory XML, then checks through SQL the
 * resource, CI, state, memory, restriction, security, certificate and app rows it writes. A device
 * is looked up by UDID and by IMEI. A later document with a new UDID but the same IMEI updates the
 * existing device rather than adding another. A document lacking a UDID is refused, while one
 * lacking a platform Type is still stored.
 */
package com.adventnet.servicedesk.asset.util;

import static com.calvodex.servicedesk.TestDatabase.column;
import static com.calvodex.servicedesk.TestDatabase.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** Mobile device documents taken in by MobileDiscoveryUtil, as the program's intake calls it. */
class MobileDiscoveryUtilTest {

	@BeforeEach
	void clear() throws Exception {
		// Removes the resources of mobile devices and the app catalogue, so each test starts with
		// no devices.
		sql("DELETE FROM \"Resources\" WHERE \"RESOURCEID\" IN (SELECT \"RESOURCEID\" FROM \"MobileDevices\")", "DELETE FROM \"MobileApplications\"");
	}

	private static Document document(String udid, String imei, String name, String apps) throws Exception {
		// The UDID attribute is left out when udid is null, as the refusal test needs. apps is
		// inserted as raw App elements.
		String xml = "<Inventory><MobilePlatform Type=\"iOS\"" + (udid == null ? "" : " UDID=\"" + udid + "\"") + "/>"
				+ "<DeviceInfo NAME=\"" + name + "\" PRODUCT_NAME=\"iPhone 15\" IMEI=\"" + imei + "\" SERIAL_NUMBER=\"SN-1\" OS_VERSION=\"17.2\" DEVICE_CAPACITY=\"64\"/>"
				+ "<SecurityInfo PASSCODE_PRESENT=\"true\"/><Restrictions ALLOW_CAMERA=\"false\"/>"
				+ "<InstalledApplicationList>" + apps + "</InstalledApplicationList><CertificateList><Certificate CERTIFICATE_NAME=\"Corp CA\" IDENTITY=\"true\"/></CertificateList></Inventory>";
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void aDeviceIsAddedInStoreWithItsCIAndDetailsThenUpdatedWhenFoundByIMEI() throws Exception {
		MobileDiscoveryUtil util = MobileDiscoveryUtil.getInstance();
		util.discoverNode(document("UDID-1", "IMEI-1", "Sales phone", "<App APP_NAME=\"Mail\" APP_VERSION=\"1\" DYNAMIC_SIZE=\"10\"/>"));
		Long id = util.getDeviceResourceID("UDID-1");
		// The name becomes "NAME (UDID)" and the new device is In Store. The component comes from
		// PRODUCT_NAME and the CI type is Smart Phone.
		assertEquals("[Sales phone (UDID-1):In Store:iPhone 15:Smart Phone]", column("SELECT r.\"RESOURCENAME\" || ':' || s.\"DISPLAYSTATE\" || ':' || c.\"COMPONENTNAME\" || ':' "
				+ "|| t.\"CITYPENAME\" FROM \"Resources\" r JOIN \"ResourceState\" s ON s.\"RESOURCESTATEID\" = r.\"RESOURCESTATEID\" JOIN \"ComponentDefinition\" c ON "
				+ "c.\"COMPONENTID\" = r.\"COMPONENTID\" JOIN \"CI\" ci ON ci.\"CIID\" = r.\"CIID\" JOIN \"CIType\" t ON t.\"CITYPEID\" = ci.\"CITYPEID\" WHERE r.\"RESOURCEID\" = " + id).toString());
		// DEVICE_CAPACITY 64 is stored as 68719476736 bytes, which is 64 × 2^30. ALLOW_CAMERA
		// false is stored as 0.
		assertEquals("[68719476736:0:TRUE:Corp CA]", column("SELECT m.\"TOTALCAPACITY\" || ':' || r.\"ALLOW_CAMERA\" || ':' || s.\"PASSCODEPRESENT\" || ':' || c.\"COMMONNAME\" "
				+ "FROM \"MobileMemoryInfo\" m, \"MobileRestrictionsInfo\" r, \"MobileSecurityInfo\" s, \"MobileCertificatesInfo\" c WHERE m.\"RESOURCEID\" = " + id).toString());
		// Same IMEI-1 under a new UDID and name.
		util.discoverNode(document("UDID-2", "IMEI-1", "Sales phone 2", "<App APP_NAME=\"Maps\" APP_VERSION=\"2\"/>"));
		assertEquals(id, util.getDeviceResourceIDByIMEI("IMEI-1"));
		// A single row remains, with its name, UDID and CI name all replaced by the second
		// document's.
		assertEquals("[Sales phone 2 (UDID-2):UDID-2:Sales phone 2 (UDID-2)]", column("SELECT r.\"RESOURCENAME\" || ':' || d.\"UDID\" || ':' || ci.\"CINAME\" FROM \"Resources\" r "
				+ "JOIN \"MobileDevices\" d ON d.\"RESOURCEID\" = r.\"RESOURCEID\" JOIN \"CI\" ci ON ci.\"CIID\" = r.\"CIID\"").toString());
		// The app list is replaced, not merged: Mail is gone.
		assertEquals("[Maps]", column("SELECT a.\"APPNAME\" FROM \"MobileAppInfo\" i JOIN \"MobileApplications\" a ON a.\"APPID\" = i.\"APPID\" WHERE i.\"RESOURCEID\" = " + id).toString());
		assertTrue(util.isMobileDevice(id));
	}

	@Test
	void aDocumentWithoutAUDIDIsRefused() throws Exception {
		assertThrows(Exception.class, () -> MobileDiscoveryUtil.getInstance().discoverNode(document(null, "IMEI-9", "No id", "")));
		// Nothing is left in MobileDevices after the refusal.
		assertEquals("[]", column("SELECT \"RESOURCEID\" FROM \"MobileDevices\"").toString());
	}

	@Test
	void aDeviceOfNoPlatformTypeIsStored() throws Exception {
		// MobilePlatform has a UDID but no Type attribute.
		MobileDiscoveryUtil.getInstance().discoverNode(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
				"<Inventory><MobilePlatform UDID=\"UDID-8\"/><DeviceInfo NAME=\"Spare\" PRODUCT_NAME=\"iPhone 15\"/></Inventory>".getBytes(StandardCharsets.UTF_8))));
		assertEquals("[Spare (UDID-8)]", column("SELECT \"RESOURCENAME\" FROM \"Resources\" r JOIN \"MobileDevices\" d ON d.\"RESOURCEID\" = r.\"RESOURCEID\"").toString());
	}
}

/*
 * Inserts a new vendor as one organization record with its address and contact details, all inside
 * a single user transaction. getInstance hands out one shared instance, preferring a class
 * registered under "Vendor_Util" and otherwise building this one. addVendorInfo reads every field
 * from a VendorDefForm, fills six linked rows in one DataObject, writes them, then records an
 * admin audit entry and a system log entry before committing.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.VendorDefForm;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class VendorUtil 
{

	private static Logger logger = Logger.getLogger(VendorUtil.class.getName());
    /**
     * Shared instance, set on the first getInstance call and reused afterwards; the synchronized
     * getInstance guards its creation.
     */
    private static VendorUtil util = null;
    private ResourcesUtil persistenceRemote = null;
    
    public static synchronized VendorUtil getInstance() throws Exception
    {
        if(util == null){
            ServiceDeskUtil.getInstance();
            // A null result means no class is registered for "Vendor_Util", so a plain VendorUtil
            // is built below; a registered class must extend VendorUtil or this cast throws
            // ClassCastException.
            util= (VendorUtil) ServiceDeskUtil.getUtilClassInstance("Vendor_Util", null);
            if(util == null){
                util = new VendorUtil();
            }
        }
        return util;
    } 
    
    protected VendorUtil() throws Exception
    {
        this.persistenceRemote = ResourcesUtil.getInstance();
    }
    
    public DataObject addVendorInfo(ActionForm form) throws Exception
	{
    	// The form must be a VendorDefForm, otherwise this cast throws ClassCastException before
    	// any row is built or written.
    	VendorDefForm vendorForm = (VendorDefForm)form;
    	String organizationName = vendorForm.getOrganizationName();
    	String vendorCurrency = vendorForm.getVendorCurrency();
        String organizationDesc = vendorForm.getOrganizationDesc();
        String doorNumber = vendorForm.getDoorNumber();
        String street =  vendorForm.getStreet();
        String landmark = vendorForm.getLandmark();
        String city = vendorForm.getCity();
        String postalCode = vendorForm.getPostalCode();
        String state = vendorForm.getState();
        String country =  vendorForm.getCountry();
        String organizationEmail = vendorForm.getOrganizationEmail();
        String organizationPhone = vendorForm.getOrganizationPhone();
    	String organizationFax = vendorForm.getOrganizationFax();
    	String organizationUrl = vendorForm.getOrganizationUrl();
        String jobTitle = vendorForm.getJobTitle();
        String contactPerson = vendorForm.getContactPerson();
		
        DataObject addVendorDO = null;
		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
    	//SDOrganization row; its ORG_ID links the other rows
        
    	Row r_org = new Row("SDOrganization");
		r_org.set("NAME", organizationName);
        r_org.set("CREATEDTIME",new Long(System.currentTimeMillis()));
        r_org.set("DESCRIPTION", organizationDesc);
		dataObject.addRow(r_org);
		
		Row r_vendor = new Row("VendorDefinition");
		// VENDORID is copied from the organization row's ORG_ID, so the vendor and its
		// organization share one id.
		r_vendor.set("VENDORID",r_org.get("ORG_ID"));
		r_vendor.set("JOBTITLE",jobTitle);
		r_vendor.set("CONTACTPERSON",contactPerson);
		// A null or empty currency falls back to the base currency id, so "" becomes that id's
		// string form. Any other value must parse as a long, or new Long throws
		// NumberFormatException before the transaction begins.
		if(vendorCurrency == null || "".equals(vendorCurrency)){
			vendorCurrency = new CurrencyUtil().getBaseCurrencyID().toString();
		}
		r_vendor.set("CURRENCYID",new Long(vendorCurrency));
		dataObject.addRow(r_vendor);
		
		//AaaPostalAddress
		Row r_address = new Row("AaaPostalAddress");
		r_address.set("DOOR_NO", doorNumber);
		r_address.set("STREET", street);
		r_address.set("CITY", city);
		r_address.set("LANDMARK", landmark);
		r_address.set("POSTALCODE", postalCode);
		r_address.set("STATE", state);
		r_address.set("COUNTRY", country);
		dataObject.addRow(r_address);
        

		// Link row tying the organization's ORG_ID to the address row's POSTALADDR_ID.
		Row r_org_address = new Row("SDOrgPostalAddr");
		r_org_address.set("ORG_ID",r_org.get("ORG_ID"));
		r_org_address.set("POSTALADDR_ID",r_address.get("POSTALADDR_ID"));
		dataObject.addRow(r_org_address);
        
		 
		//AaaContactInfo
		Row r_contact = new Row("AaaContactInfo");
		r_contact.set("EMAILID", organizationEmail);
		r_contact.set("LANDLINE", organizationPhone);
		r_contact.set("FAX", organizationFax);
		r_contact.set("WEB_URL", organizationUrl);
		dataObject.addRow(r_contact);
   
		Row r_org_contact = new Row("SDOrgContactInfo");
		r_org_contact.set("ORG_ID",r_org.get("ORG_ID"));
		r_org_contact.set("CONTACTINFO_ID",r_contact.get("CONTACTINFO_ID"));
		dataObject.addRow(r_org_contact);
		
     
		
		try
		{
			ResourcesUtil.getInstance().getUserTransaction().begin();
			addVendorDO = ResourcesUtil.getInstance().add(dataObject);
			// The vendor id is read back from the DataObject returned by add rather than from
			// r_vendor, and it becomes the audit entity id and part of the log text.
			Row vendorDef = addVendorDO.getFirstRow("VendorDefinition");
			Long vendorId = vendorDef.getLong("VENDORID");
			
			Map<String, Object> paraMap = new HashMap<>();
			paraMap.put("module", "vendor");
			paraMap.put("operation", "add");
			paraMap.put("entityId", vendorId);
			
			// The audit and system log calls run before commit, so if either throws, the catch
			// below rolls back the vendor rows too.
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(addVendorDO, null, paraMap);

			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Vendor", "New Vendor Added", "Vendor ID: " + vendorId, 2, 1);			
			
			ResourcesUtil.getInstance().getUserTransaction().commit();
		}
		catch(Exception e)
		{
			// Rolls back and rethrows the same exception, so callers see the original failure and
			// no DataObject is returned.
			ServiceDeskUtil.rollback(e.getMessage());
			throw e;
		}
	   
	   return addVendorDO;
	}
}

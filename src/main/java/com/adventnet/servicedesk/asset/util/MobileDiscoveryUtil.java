/*
 * Turns one XML report about a mobile device into asset rows and saves them. discoverNode reads
 * the attributes of the platform, device, security, site, restriction, application and certificate
 * elements into Properties through getInfoProperty. It then looks for a stored resource by UDID,
 * then IMEI, then serial number, and fills a fresh DataObject through the add* helpers. A new
 * device is inserted together with its CI rows; a known device is merged into its stored rows by
 * updateAsset. Application, OS type and product identification lookups load their whole table once
 * into the cache manager and match rows in memory. The add* helpers that follow addDeviceInfo read
 * the MobileDevices row it adds, so it must run first.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Singleton whose only shared state is the static logger. Each discovery builds its own
 * DataObject, and getAppId synchronizes on the instance around its cache lookup and insert.
 */
public class MobileDiscoveryUtil {

	/**
	 * Created lazily by getInstance and never reset afterwards.
	 */
	private static MobileDiscoveryUtil util = null;
	
	/**
	 * Assigned only by the private constructor, so it stays null until getInstance has built the
	 * instance once; every instance method that logs relies on that order.
	 */
	private static Logger logger ;
	
	/**
	 * Private so getInstance is the only way to obtain an instance, and so the logger is set
	 * before any instance method can run.
	 */
	private MobileDiscoveryUtil() throws Exception{
		logger = Logger.getLogger(MobileDiscoveryUtil.class.getName());		
	}
	
	/**
	 * Synchronized so two first callers cannot each build an instance; later calls return the same
	 * object.
	 */
	public static synchronized MobileDiscoveryUtil getInstance() throws Exception{
 		if(util == null){
 			util = new MobileDiscoveryUtil();
 		}
 		return util;		
 	}
	
	
	/**
	 * <p> The functionality which discovers mobile device details  </p>
	 * @param xmlDocument of fetched mobile device data 
	 */
	public void discoverNode(Document xmlDocument) throws Exception{
		// Each MobilePlatform element replaces osProp, so only the last one's attributes are kept;
		// with none, osProp stays empty, os becomes null and the UDID check below throws.
		NodeList mobilePlatformsList=xmlDocument.getElementsByTagName("MobilePlatform");
		Properties osProp = new Properties();
		if(mobilePlatformsList != null){
			for (int i = 0; i < mobilePlatformsList.getLength() ; i++) {
				Node node = mobilePlatformsList.item(i);				
				osProp = getInfoProperty(node);
			}
		}
		// Attribute names are case-sensitive here, so only an attribute spelled "Type" selects the
		// Android branches below, and only when its value is exactly "android".
		String os = (String) osProp.get("Type");
		NodeList deviceInfoList=xmlDocument.getElementsByTagName("DeviceInfo");        
		// Holds the attributes of the last DeviceInfo element, or null when the document has none.
		Properties deviceProp = getdeviceInfoProp(deviceInfoList);
		NodeList securityInfoList=xmlDocument.getElementsByTagName("SecurityInfo");
		// As with the platform element, the last SecurityInfo element wins; with none, an empty
		// Properties yields a security row holding only RESOURCEID.
		Properties securityProp = new Properties();
		if(securityInfoList != null){
			for (int i = 0; i < securityInfoList.getLength() ; i++) {
				Node node = securityInfoList.item(i);				
				securityProp = getInfoProperty(node);
			}
		}
		// Get Site information for MSP environment
		Long siteId =  null;
		// Any failure while reading the site, such as a SiteId that is not a number, is printed
		// and leaves siteId null instead of stopping discovery.
		try{
			if(ServiceDeskUtil.isMSPLicense()){
				String siteIdStr = null;
				NodeList siteIdNode = xmlDocument.getElementsByTagName("Site");
				if(siteIdNode != null){
					for (int i = 0; i < siteIdNode.getLength() ; i++) {
						Node siteNode = siteIdNode.item(i);
						// The attribute name is compared ignoring case, and when several Site
						// elements carry it the last one's value is used.
						if (siteNode.hasAttributes()){
							NamedNodeMap attributes = siteNode.getAttributes();
							for (int j = 0; j < attributes.getLength(); j++){
								Node attribute = attributes.item(j);
								String attributeName = attribute.getNodeName();
								if("SiteId".equalsIgnoreCase(attributeName)){
									siteIdStr = attribute.getNodeValue();
								}
							}
						}
					}
					if(siteIdStr != null){
						// For example, "42" gives 42, while "4x2" throws NumberFormatException,
						// which the catch below absorbs.
						siteId = Long.parseLong(siteIdStr);
					}
				}
			}			
		}catch(Exception ex){
			ex.printStackTrace();
		}

		// Android reports use a differently named element, looked up by the exact name written
		// here; every other platform, including a missing Type, uses Restrictions.
		NodeList restrictionsInfoList  = xmlDocument.getElementsByTagName("Restrictions");
		if("android".equals(os)){
			restrictionsInfoList  = xmlDocument.getElementsByTagName("AndoridRestrictions");
		}
        Properties restrictionsProp = new Properties();
		// The last matching restrictions element wins; with none, the restriction row is added
		// with only RESOURCEID set.
		if(restrictionsInfoList != null){
			for (int i = 0; i < restrictionsInfoList.getLength() ; i++) {
				Node node = restrictionsInfoList.item(i);				
				restrictionsProp = getInfoProperty(node);
			}			
		}

		NodeList appInfoList = xmlDocument.getElementsByTagName("InstalledApplicationList");
		// Collects the attributes of every App child across all InstalledApplicationList elements,
		// in document order.
		List appsList = getMobileAppsList(appInfoList);

		NodeList certificateInfoList = xmlDocument.getElementsByTagName("CertificateList");
		// Every Certificate child of every CertificateList is gathered, each as its own
		// Properties, with the child name matched ignoring case.
		List certificatesList = new ArrayList();
		if(certificatesList != null){
			for (int i = 0; i < certificateInfoList.getLength(); i++) {
				Node node = certificateInfoList.item(i);				
				NodeList childNodes = node.getChildNodes();
				for (int j = 0; j < childNodes.getLength() ; j++) {
					Node childNode = childNodes.item(j);
					String nodeName = childNode.getNodeName();
					if(nodeName.equalsIgnoreCase("Certificate")){					
						Properties certificateProp = getInfoProperty(childNode);
						certificatesList.add(certificateProp);
					}
				}
			}
		}
		// The UDID comes from the platform element's attributes, not from DeviceInfo.
		String devUDID = osProp.getProperty("UDID"); //To Get Device Unique Identifier Values.
		logger.log(Level.INFO, "UDID Value is  :"+devUDID);
		Long resourceId = null;
		// A missing or empty UDID rejects the whole report through the exception at the end,
		// before any row is read or written.
		if(devUDID!=null && !("".equals(devUDID))){
			// Matching falls back in a fixed order: UDID, then IMEI, then serial number; each
			// fallback runs only when the earlier lookups found nothing and its own value is
			// non-empty.
			resourceId =  getDeviceResourceID(devUDID);
			String iMEI = deviceProp.getProperty("IMEI");
			logger.log(Level.INFO, "IMEI Value is  :"+iMEI);			
			if(resourceId == null && iMEI!=null && !("".equals(iMEI))){					
				resourceId =  getDeviceResourceIDByIMEI(iMEI);    				
			}			
			String SERIAL_NUMBER = deviceProp.getProperty("SERIAL_NUMBER");
			if(resourceId == null && SERIAL_NUMBER!=null && !("".equals(SERIAL_NUMBER))){
				logger.log(Level.INFO, "Get the resource ID by using the SERIAL_NUMBER");
				resourceId =  getDeviceResourceIDBySERIALNUMBER(SERIAL_NUMBER);
			}
			// Keep the resource's existing site if it differs from the given site but belongs to the same account
			if(ServiceDeskUtil.isMSPLicense() && resourceId != null){
				// For example, a report for site 5 of account 1 on a device stored under site 7 of
				// account 1 is kept at site 7; if site 7 belonged to account 2, the reported site
				// 5 would be used.
				Long accId = MSPFactory.getAccountUtil().getAccountForSite(siteId);
				Long resSiteID = AssetUtil.getInstance().getResourceSite(resourceId);
				Long resAccId = MSPFactory.getAccountUtil().getAccountForSite(resSiteID);
				if(resSiteID !=null && !resSiteID.equals(siteId) && resAccId.equals(accId)){
					siteId = resSiteID;
					logger.log(Level.INFO, "resource {0} site is updated to {1}  ",new Object[]{resourceId,siteId});
				}
			}
			// All rows for this report collect in this DataObject; addDeviceInfo runs first
			// because the later helpers read its MobileDevices row for RESOURCEID.
			DataObject mobileDeviceDO = ResourcesUtil.getInstance().constructDataObject();
			addDeviceInfo(osProp,deviceProp,mobileDeviceDO, siteId,resourceId);
			// For a known device this also deletes its stored application rows straight away,
			// ahead of the update below.
			addApplications(appsList,mobileDeviceDO,osProp,resourceId);
			addSecurityInfo(securityProp,mobileDeviceDO);				
			addCertificatesInfo(certificatesList,mobileDeviceDO);			
			// Exactly one restrictions table is filled per report, chosen by the same os value
			// that picked the XML element.
			if( !"android".equals(os)){
				addRestrictionsInfo(restrictionsProp,mobileDeviceDO);
			}else{
				addAndroidRestrictionsInfo(restrictionsProp, mobileDeviceDO);
			}			
			// A device not found by any identifier gets CI rows and is inserted as a new
			// workstation; a found one is merged into its stored rows.
			if(resourceId == null){
				addCIInfo(mobileDeviceDO);
				AssetUtil.getInstance().addWorkstationInTransaction(mobileDeviceDO);
			}else{							
				updateAsset(resourceId,mobileDeviceDO);	
			}		
		}else{
			throw new Exception ("UDID not avilable");
		}
	}
	
	/**
	 * <p> The functionality to update mobile device details if device already exist in db  </p>
	 * @param resourceId of device
	 * @param detailsDO DataObject contains mobile device details
	 */
	private void updateAsset(Long resourceId, DataObject detailsDO) throws Exception{
		// Loads the stored rows of every table this class writes, so incoming rows can be matched
		// against them by primary key.
		DataObject assetDO = getMobileDeviceDetails(resourceId);
		// Rewrites RESOURCEID in the incoming rows so the key criteria built below find the stored
		// rows.
		setResourceId(detailsDO,resourceId);
	    if(detailsDO != null) {
	        // Every table present in the incoming DataObject is merged; tables that did not appear
	        // in the report are never visited, so their stored rows stay as they are.
	        List tableNames = detailsDO.getTableNames();
	        int size = tableNames.size();
	        if(size > 0) {
	            for(int i=0;i<size;i++) {
	                String tabName = (String)tableNames.get(i);
	                TableDefinition tabDef = MetaDataUtil.getTableDefinitionByName(tabName);
	                PrimaryKeyDefinition primaryKeyDef = tabDef.getPrimaryKey();
	                List<String> pksForTable = primaryKeyDef.getColumnList();
	                Criteria criteriaUnwantedRowsInDB = null;
	                Iterator tabRows = detailsDO.getRows(tabName);
	                while(tabRows.hasNext()){
	                	Row tabRow = (Row)tabRows.next();
	                	Criteria pkCriteria = null;
	                	// Builds an AND of equality tests over all primary key columns; RESOURCEID
	                	// takes the parameter value rather than the row's, so the match holds even
	                	// if the row carries another id.
	                	for(int j=0; j<pksForTable.size(); j++) {
	                		String pkColumn = pksForTable.get(j);
	                		Object colValue = null;
	                		if( pkColumn.equals("RESOURCEID") ){
	                			colValue = resourceId;
	                		}else{
	                			colValue = tabRow.get(pkColumn);
	                		}
	                		if(pkCriteria == null) {
	                			pkCriteria = new Criteria(Column.getColumn(tabName, pkColumn), colValue, QueryConstants.EQUAL);
	                		} else {
	                			pkCriteria = pkCriteria.and(new Criteria(Column.getColumn(tabName, pkColumn), colValue, QueryConstants.EQUAL));
	                		}
	                	}
	                	if(pkCriteria != null){
	                		// The stored row with the same key, if any, decides between updating
	                		// it and adding the incoming row.
	                		Row dbAssetRow = assetDO.getRow(tabName, pkCriteria);
	                		if(dbAssetRow != null){
	                			List columnsToBeUpdated = tabDef.getColumnNames();
	                			for( int j=0; j<columnsToBeUpdated.size(); j++){
	                				String columnName = (String)columnsToBeUpdated.get(j);
	                				// Key columns are never copied, and a null or empty incoming
	                				// value keeps the stored one; for example, MODEL "" in the
	                				// report leaves the stored MODEL unchanged.
	                				if( !(pksForTable.contains(columnName)) ){
	                					Object colValue = tabRow.get(columnName);
	                					if(colValue == null || String.valueOf(colValue).equals("")){
	                						continue;
	                					}else{
	                						dbAssetRow.set(columnName, colValue); 
	                					}
	                				}
	                			}
	                			assetDO.updateRow(dbAssetRow);
	                		}else{
	                			// No stored row has this key, so the incoming row becomes a new
	                			// row of the stored DataObject.
	                			assetDO.addRow(tabRow);
	                		}
	                		
	                		// Negated key criteria are ANDed so that, once all incoming rows are
	                		// seen, the criteria match only stored rows equal to none of them; for
	                		// example, incoming certificates with keys A and B against stored A, B
	                		// and C select C for deletion.
	                		Criteria tempCriteria = pkCriteria.negate();
	                		if(criteriaUnwantedRowsInDB == null) {
	                			criteriaUnwantedRowsInDB = tempCriteria;
	                		} else {
	                			criteriaUnwantedRowsInDB = criteriaUnwantedRowsInDB.and(tempCriteria);
	                		}	                		
	                	}
	                }
	                // Rows just added or updated match their own key, so only stored rows missing
	                // from the report are deleted.
	                if(criteriaUnwantedRowsInDB != null){
	                    Iterator toDeleteRows =  assetDO.getRows(tabName, criteriaUnwantedRowsInDB);
	                    while(toDeleteRows.hasNext()){
	        			Row toDeleteRow = (Row) toDeleteRows.next();
	        			assetDO.deleteRow(toDeleteRow);
	                    }	
	                }
	            }        
	        }
	    }

	    // CI exists only for devices that received CI rows; its first row is renamed after the
	    // first Resources row, whose name addDeviceInfo may have changed.
	    if(assetDO.containsTable("CI")){
		    Row resourceRow = assetDO.getFirstRow("Resources");
		    Row ciRow = assetDO.getFirstRow("CI");
		    ciRow.set("CINAME", (String) resourceRow.get("RESOURCENAME")); //To update CINAME under the CI table
		    assetDO.updateRow(ciRow);
	    }
	    // A single update persists every add, update and delete made on the stored DataObject
	    // above.
	    ResourcesUtil.getInstance().update(assetDO);
	}
	
	/**
	 * <p> The functionality to set resourceId in derived tables under Resources </p>
	 * @param assetDO DataObject contains mobile asset details
	 * @param resourceId of device
	 */
	private void setResourceId(DataObject assetDO, Long resourceId ) throws Exception{
		// Writes the given id into the RESOURCEID column of each table in the DataObject except
		// the four named in the check below; a null DataObject or one with no tables is left
		// alone.
		if(assetDO != null) {
	        List tableNames = assetDO.getTableNames();
	        int size = tableNames.size();
	        if(size > 0) {
	            for(int i=0;i<size;i++) {
	                String tabName = (String)tableNames.get(i);
	                if( !(tabName.equals("CI")) &&  !(tabName.equals("BaseElement")) 
	                	&& !(tabName.equals("Tablet")) && !(tabName.equals("SmartPhone")) ){ // skipping this tables while updating RESOURCEID
	                	assetDO.set(tabName, "RESOURCEID", resourceId);
	                }
	            }        
	        }
	    }	
	}

	/**
	 * <p> The functionality to add CI details for a new mobile device </p>
	 * @param mobileDeviceDO DataObject contains mobile device details
	 */
    private void addCIInfo(DataObject mobileDeviceDO) throws Exception {
        // An empty DataObject gets no CI rows; otherwise it must already hold the Resources row
        // from addDeviceInfo.
        if( !( mobileDeviceDO.isEmpty())){
			Row resourcesRow = mobileDeviceDO.getFirstRow("Resources");
			String resourceName =(String) resourcesRow.get("RESOURCENAME");
			Long componentId = (Long)resourcesRow.get("COMPONENTID");
			Long siteId = (Long) resourcesRow.get("SITEID");
			// The product's component type selects the CIType row whose MAPTO equals it, and that
			// row's TABLENAME names the type-specific table that receives the third CI row.
			Long componentTypeId = AssetUtil.getInstance().getComponentTypeId(componentId);
			Criteria criteria = new Criteria(new Column("CIType","MAPTO"),componentTypeId ,QueryConstants.EQUAL); 
			DataObject ciDO = DataAccessUtil.getInstance().get("CIType",criteria);
			Row ciTypeRow = ciDO.getFirstRow("CIType");
			String ciTableName = (String)ciTypeRow.get("TABLENAME");
	        Long ciTypeId = (Long)ciTypeRow.get("TYPEID");
	        Row ciRow = new Row("CI");
	        ciRow.set("CITYPEID", ciTypeId);
	        ciRow.set("CINAME",resourceName);
	        ciRow.set("SITEID",siteId);
	        mobileDeviceDO.addRow(ciRow);
	        Row baseCITypeRow = new Row("BaseElement");
	        // The same CIID value taken from the new CI row links BaseElement, the type-specific
	        // row and Resources, so all of them have to be saved together in this DataObject.
	        baseCITypeRow.set("CIID",ciRow.get("CIID"));
	        mobileDeviceDO.addRow(baseCITypeRow);
	        Row ciBaseRow = new Row(ciTableName);
	        ciBaseRow.set("CIID",ciRow.get("CIID"));
	        // Resources is updated in place, not added again, because addDeviceInfo already added
	        // it.
	        resourcesRow.set("CIID",ciRow.get("CIID"));
	        mobileDeviceDO.updateRow(resourcesRow);
	        mobileDeviceDO.addRow(ciBaseRow);
        }
    }

	/**
	 * <p> The functionality to add mobile device details to db </p>
	 * @param osProp Properties of operating system
	 * @param deviceProp Properties of device
	 * @param mobileDeviceDO DataObject
	 * @param siteId of resource
	 * @param resourceId of device
	 */
	private void addDeviceInfo(Properties osProp, Properties deviceProp,
			DataObject mobileDeviceDO, Long siteId, Long resourceId) throws Exception {
		// A missing PRODUCT_NAME leaves componentId null, and the OS type passed is read only from
		// the "Type" attribute.
		String productName = (String) deviceProp.get("PRODUCT_NAME");
		Long componentId = getComponentId(productName, deviceProp,(String)osProp.get("Type"));
		// The "In Store" state is looked up on every call but applied only to new resources below.
		Long stateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
		Row resourceRow = null;
		Row resourceLocation = null;
		// For a known device the stored Resources and ResourceLocation rows are loaded, so the
		// values set below change them instead of starting from empty rows.
		if(resourceId!=null){
			Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
			DataObject resourceDO = DataAccessUtil.getInstance().get("Resources", criteria);
			if (!resourceDO.isEmpty()) {
				resourceRow = resourceDO.getFirstRow("Resources");
			}
			criteria = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
			DataObject resourceLDO = DataAccessUtil.getInstance().get("ResourceLocation", criteria);
			if (!resourceLDO.isEmpty()) {
				resourceLocation = resourceLDO.getFirstRow("ResourceLocation");
			}
		}
		// A new device, or a known one without these rows, starts from new rows.
		if(resourceRow==null){resourceRow = new Row("Resources");}
		if(resourceLocation==null){resourceLocation = new Row("ResourceLocation");}
		resourceRow.set("SITEID", siteId);
		resourceRow.set("COMPONENTID", componentId);
		// Child rows copy RESOURCEID from the Resources row, whether it is the stored id or the
		// value held by a new row, so all rows in this report share the same id.
		resourceLocation.set("RESOURCEID",resourceRow.get("RESOURCEID"));
		resourceLocation.set("SITEID",siteId);
		// The name is built only when both values exist, for example NAME "Lab Phone" and UDID
		// "abc" give "Lab Phone (abc)"; otherwise a loaded name is kept and a new row gets none.
		if(deviceProp.get("NAME")!=null && osProp.get("UDID")!=null){	
			String resourceName = deviceProp.get("NAME")+" ("+osProp.get("UDID")+")";
			resourceRow.set("RESOURCENAME", resourceName);
		}
		// State and state history are set only for new devices, so rediscovery never changes the
		// state of a known device.
		if (resourceId == null) {
			resourceRow.set("RESOURCESTATEID", stateId);
		}
		mobileDeviceDO.addRow(resourceRow);
		mobileDeviceDO.addRow(resourceLocation);
		if (resourceId == null) {
			Row asHisRow = new Row("ResourceStateHistory");
			asHisRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
			asHisRow.set("RESOURCESTATEID", stateId);
			// STARTTIME is the current time in epoch milliseconds.
			asHisRow.set("STARTTIME", new Long(System.currentTimeMillis()));
			mobileDeviceDO.addRow(asHisRow);
		}
		Row mobileDeviceRow = new Row("MobileDevices");
		mobileDeviceRow.set("RESOURCEID",resourceRow.get("RESOURCEID"));
		// Each optional attribute is copied only when present, so a missing one leaves the column
		// unset and updateAsset keeps the stored value.
		if(deviceProp.get("IMEI")!=null){
			mobileDeviceRow.set("IMEI", (String)deviceProp.get("IMEI"));
		}
		if(deviceProp.get("MODEL")!=null){
			mobileDeviceRow.set("MODEL", (String)deviceProp.get("MODEL"));			
		}
		if(deviceProp.get("MODEM_FIRMWARE_VERSION")!=null){
			mobileDeviceRow.set("MODEMFIRMWAREVERSION", (String)deviceProp.get("MODEM_FIRMWARE_VERSION"));						
		}
		if(deviceProp.get("SERIAL_NUMBER")!=null){
			mobileDeviceRow.set("SERIALNUMBER", (String)deviceProp.get("SERIAL_NUMBER"));									
		}	
		if(osProp.get("UDID")!=null){
			mobileDeviceRow.set("UDID", (String)osProp.get("UDID"));									
		}		
		mobileDeviceDO.addRow(mobileDeviceRow);

		// The memory row is added only when at least one capacity attribute is present.
		if(deviceProp.get("DEVICE_CAPACITY") != null || deviceProp.get("AVAILABLE_DEVICE_CAPACITY")!=null){
			Row mobileMemoryInfoRow = new Row("MobileMemoryInfo");
			mobileMemoryInfoRow.set("RESOURCEID",mobileDeviceRow.get("RESOURCEID"));
			if(deviceProp.get("DEVICE_CAPACITY") != null){
				// The value is parsed as a Double, cut to a whole number and then multiplied by
				// 1024 three times; for example "31.9" becomes 31 × 1073741824 = 33285996544, "--"
				// stores null, and any other non-numeric text throws NumberFormatException.
				mobileMemoryInfoRow.set("TOTALCAPACITY",(deviceProp.get("DEVICE_CAPACITY") != null && !"--".equals(deviceProp.get("DEVICE_CAPACITY"))) ? 
						(new Long((new Double((String)deviceProp.get("DEVICE_CAPACITY"))).longValue())*1024*1024*1024) : null);
			}
			if(deviceProp.get("AVAILABLE_DEVICE_CAPACITY")!=null){
				mobileMemoryInfoRow.set("AVAILABLECAPACITY",(deviceProp.get("AVAILABLE_DEVICE_CAPACITY") != null && !"--".equals(deviceProp.get("AVAILABLE_DEVICE_CAPACITY"))) ? 
						(new Long((new Double((String)deviceProp.get("AVAILABLE_DEVICE_CAPACITY"))).longValue())*1024*1024*1024) : null);
			}		
			mobileDeviceDO.addRow(mobileMemoryInfoRow);			
		}
		
		// "TYPE" is tried before "Type" because Properties keys are case-sensitive, so either
		// spelling of the attribute is accepted here.
		String os = (String)osProp.get("TYPE");
		if( os == null ){
			os = (String)osProp.get("Type");
		}
		// Null when the OS is missing or not listed in MobileOSType.
		Long osTypeId = getOsTypeId(os);
		Row mobileOSInfoRow = new Row("MobileOSInfo");
		mobileOSInfoRow.set("RESOURCEID",mobileDeviceRow.get("RESOURCEID"));
		mobileOSInfoRow.set("OSTYPEID",osTypeId);
		if(deviceProp.get("OS_VERSION") != null){
			mobileOSInfoRow.set("OSVERSION",(String)deviceProp.get("OS_VERSION"));
		}
		if(deviceProp.get("BUILD_VERSION")!=null){
			mobileOSInfoRow.set("BUILDVERSION",(String)deviceProp.get("BUILD_VERSION"));			
		}
		mobileDeviceDO.addRow(mobileOSInfoRow);
		
		// Unlike the memory row, the network row is added on every call, even when it holds only
		// RESOURCEID.
		Row mobileNetworkInfoRow = new Row("MobileNetworkInfo");
		mobileNetworkInfoRow.set("RESOURCEID",mobileDeviceRow.get("RESOURCEID"));		
		if(deviceProp.get("BLUETOOTH_MAC") != null){
			mobileNetworkInfoRow.set("BLUETOOTHMAC",(String)deviceProp.get("BLUETOOTH_MAC"));
		}
		if(deviceProp.get("WIFI_MAC") != null){
			mobileNetworkInfoRow.set("WIFIMAC",(String)deviceProp.get("WIFI_MAC"));
		}
		if(deviceProp.get("ICCID") != null){
			mobileNetworkInfoRow.set("ICCID",(String)deviceProp.get("ICCID"));
		}
		if(deviceProp.get("PHONE_NUMBER") != null){
			mobileNetworkInfoRow.set("PHONENUMBER",(String)deviceProp.get("PHONE_NUMBER"));
		}
		if(deviceProp.get("CURRENT_CARRIER_NETWORK") != null){
			mobileNetworkInfoRow.set("CURRENTCARRIERNETWORK",(String)deviceProp.get("CURRENT_CARRIER_NETWORK"));
		}
		if(deviceProp.get("CARRIER_SETTINGS_VERSION") != null){
			mobileNetworkInfoRow.set("CARRIERSETTINGSVERSION",(String)deviceProp.get("CARRIER_SETTINGS_VERSION"));
		}		
		if(deviceProp.get("VOICE_ROAMING_ENABLED") != null){
			// Boolean.valueOf gives true only for "true" in any letter case; "yes" or "1" become
			// false.
			mobileNetworkInfoRow.set("VOICEROAMINGENABLED",Boolean.valueOf((String)deviceProp.get("VOICE_ROAMING_ENABLED")));
		}
		if(deviceProp.get("DATA_ROAMING_ENABLED") != null){
			mobileNetworkInfoRow.set("DATAROAMINGENABLED",Boolean.valueOf((String)deviceProp.get("DATA_ROAMING_ENABLED")));
		}
		if(deviceProp.get("IS_ROAMING") != null){
			mobileNetworkInfoRow.set("ISROAMING",Boolean.valueOf((String)deviceProp.get("IS_ROAMING")));
		}
		if(deviceProp.get("CELLULAR_TECHNOLOGY") != null){
			mobileNetworkInfoRow.set("CELLULARTECHNOLOGY",(String)deviceProp.get("CELLULAR_TECHNOLOGY"));
		}
		if(deviceProp.get("CURRENT_MCC") != null){
			mobileNetworkInfoRow.set("CURRENTMCC",(String)deviceProp.get("CURRENT_MCC"));
		}
		if(deviceProp.get("CURRENT_MNC")!=null){
			mobileNetworkInfoRow.set("CURRENTMNC",(String)deviceProp.get("CURRENT_MNC"));
		}
		if(deviceProp.get("SUBSCRIBER_MCC") != null){
			mobileNetworkInfoRow.set("SUBSCRIBERMCC",(String)deviceProp.get("SUBSCRIBER_MCC"));
		}
		if(deviceProp.get("SUBSCRIBER_MNC")!=null){
			mobileNetworkInfoRow.set("SUBSCRIBERMNC",(String)deviceProp.get("SUBSCRIBER_MNC"));
		}
		mobileDeviceDO.addRow(mobileNetworkInfoRow);
	}

	/**
	 * <p> The functionality to add device application details to db  </p>
	 * @param appsList List of application properties
	 * @param mobileDeviceDO DataObject
	 * @param osProp Properties of operating system
	 * @param resourceId of device
	 */
	private void addApplications(List appsList, DataObject mobileDeviceDO,Properties osProp,Long resourceId) throws Exception {
		// Reads the MobileDevices row added by addDeviceInfo, so this must run after it.
		Row mobileDeviceRow = mobileDeviceDO.getFirstRow("MobileDevices");
		String os = (String)osProp.get("TYPE");
		if( os == null ){
			os = (String)osProp.get("Type");
		}
		Long osTypeId = getOsTypeId(os);
		// Stored application rows for a known device are deleted right away, and the list is
		// rebuilt from the report, so apps missing from it disappear.
		if(resourceId!=null){
			Criteria deleteAppInfoCri = new Criteria(Column.getColumn("MobileAppInfo", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(deleteAppInfoCri);
		}
		for (int i = 0; i < appsList.size() ; i++) {	
			Properties appProp = (Properties)appsList.get(i);
			String appName = (String)appProp.get("APP_NAME");
			String appVersion = (String)appProp.get("APP_VERSION");
			String identifier = (String)appProp.get("IDENTIFIER");
			String dynamicSize =  (String)appProp.get("DYNAMIC_SIZE");
			String bundleSize =   (String)appProp.get("BUNDLE_SIZE");
			// An application without APP_NAME gets a null APPID, and its MobileAppInfo row is
			// still added.
			Long appId = getAppId(appName,appVersion,identifier,bundleSize,osTypeId);
			Row mobileAppInfoRow = new Row("MobileAppInfo");
			mobileAppInfoRow.set("RESOURCEID",mobileDeviceRow.get("RESOURCEID"));
			mobileAppInfoRow.set("APPID",appId);
			// DYNAMIC_SIZE must be a whole number; for example "2048" is stored as 2048, "1.5"
			// throws NumberFormatException, and a missing value stores null.
			mobileAppInfoRow.set("DYNAMICSIZE",(dynamicSize == null) ? null : new Long(dynamicSize));
			mobileDeviceDO.addRow(mobileAppInfoRow);
		}
	}

	/**
	 * <p> The functionality to add device certificate details to db </p>
	 * @param certificatesList List of device certificates
	 * @param mobileDeviceDO DataObject
	 */
	private void addCertificatesInfo(List certificatesList, DataObject mobileDeviceDO) throws Exception {
		// Adds one row per certificate, all tied to the RESOURCEID of the MobileDevices row that
		// addDeviceInfo added.
		Row mobileDeviceRow = mobileDeviceDO.getFirstRow("MobileDevices");
		for (int i = 0; i < certificatesList.size() ; i++) {
			Properties certificateProp = (Properties)certificatesList.get(i);
			Row mobileCertificatesInfoRow = new Row("MobileCertificatesInfo");
			mobileCertificatesInfoRow.set("RESOURCEID",mobileDeviceRow.get("RESOURCEID"));	
			if(certificateProp.get("CERTIFICATE_NAME") != null){
				mobileCertificatesInfoRow.set("COMMONNAME", (String)certificateProp.get("CERTIFICATE_NAME"));	
			}
			// IDENTITY becomes true only when its text is "true" in any letter case.
			if(certificateProp.get("IDENTITY")!=null){
				mobileCertificatesInfoRow.set("ISIDENTITY",Boolean.valueOf((String)certificateProp.get("IDENTITY")));
			}
			mobileDeviceDO.addRow(mobileCertificatesInfoRow);
		}			
	}

	/**
	 * <p> The functionality to add device security details to db </p>
	 * @param securityProp Properties of device security
	 * @param mobileDeviceDO DataObject
	 */
	private void addSecurityInfo(Properties securityProp, DataObject mobileDeviceDO) throws Exception {
		// Exactly one security row is added per report, whatever securityProp holds.
		Row mobileDeviceRow = mobileDeviceDO.getFirstRow("MobileDevices");
		Row mobileSecurityInfoRow = new Row("MobileSecurityInfo");
		mobileSecurityInfoRow.set("RESOURCEID",mobileDeviceRow.get("RESOURCEID"));	
		if(securityProp.get("HARDWARE_ENCRYPTION_CAPS")!=null){
			mobileSecurityInfoRow.set("HARDWAREENCRYPTIONSCAPS",(String)securityProp.get("HARDWARE_ENCRYPTION_CAPS"));
		}
		if(securityProp.get("PASSCODE_COMPLIANT") != null){
			mobileSecurityInfoRow.set("PASSCODECOMPLIANT",(String)securityProp.get("PASSCODE_COMPLIANT"));	
		}
		if(securityProp.get("PASSCODE_COMPLIANT_PROFILES") != null){
			mobileSecurityInfoRow.set("PASSCODECOMPLIANTWITHPROFILES",(String)securityProp.get("PASSCODE_COMPLIANT_PROFILES"));
		}
		if(securityProp.get("PASSCODE_PRESENT") != null){
			mobileSecurityInfoRow.set("PASSCODEPRESENT",Boolean.valueOf((String)securityProp.get("PASSCODE_PRESENT")));
		}			
		// The compliance values are stored as the raw strings from the report; only
		// PASSCODE_PRESENT is turned into a Boolean.
		mobileDeviceDO.addRow(mobileSecurityInfoRow);				
	}

	/**
	 * <p> The functionality to add device restriction details to db </p>
	 * @param restrictionsProp Properties of device restrictions
	 * @param mobileDeviceDO DataObject
	 */
	private void addRestrictionsInfo(Properties restrictionsProp, DataObject mobileDeviceDO) throws Exception {
		// Each flag that is present is stored as 1 when its text is "true" in any letter case and
		// as 0 for any other text; an absent flag leaves its column unset. For example, "TRUE"
		// gives 1 and "yes" gives 0.
		Row mobileDeviceRow = mobileDeviceDO.getFirstRow("MobileDevices");
		Row mobileRestrictionsInfoRow = new Row("MobileRestrictionsInfo");
		mobileRestrictionsInfoRow.set("RESOURCEID",mobileDeviceRow.get("RESOURCEID"));
		if(restrictionsProp.get("ALLOW_APP_INSTALLATION") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("ALLOW_APP_INSTALLATION")))){
				mobileRestrictionsInfoRow.set("ALLOW_APPINSTALLATION",1);
			}else{
				mobileRestrictionsInfoRow.set("ALLOW_APPINSTALLATION",0);
			}
		}
		if(restrictionsProp.get("ALLOW_CAMERA") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("ALLOW_CAMERA")))){
				mobileRestrictionsInfoRow.set("ALLOW_CAMERA",1);
			}else{
				mobileRestrictionsInfoRow.set("ALLOW_CAMERA",0);
			}
		}
		if(restrictionsProp.get("ALLOW_FACETIME") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("ALLOW_FACETIME")))){
				mobileRestrictionsInfoRow.set("ALLOW_FACETIME",1);
			}else{
				mobileRestrictionsInfoRow.set("ALLOW_FACETIME",0);
			}
		}
		if(restrictionsProp.get("ALLOW_SCREEN_CAPTURE") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("ALLOW_SCREEN_CAPTURE")))){
				mobileRestrictionsInfoRow.set("ALLOW_SCREENCAPTURE",1);
			}else{
				mobileRestrictionsInfoRow.set("ALLOW_SCREENCAPTURE",0);
			}
		}
		if(restrictionsProp.get("ALLOW_SYNC_WHILE_ROAMING") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("ALLOW_SYNC_WHILE_ROAMING")))){
				mobileRestrictionsInfoRow.set("ALLOW_SYNCWHILEROAMING",1);
			}else{
				mobileRestrictionsInfoRow.set("ALLOW_SYNCWHILEROAMING",0);
			}
		}	
		if(restrictionsProp.get("ALLOW_VOICE_DIALING") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("ALLOW_VOICE_DIALING")))){
				mobileRestrictionsInfoRow.set("ALLOW_VOICEDIALING",1);
			}else{
				mobileRestrictionsInfoRow.set("ALLOW_VOICEDIALING",0);
			}
		}			
		if(restrictionsProp.get("ALLOW_INAPP_PURCHASE") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("ALLOW_INAPP_PURCHASE")))){
				mobileRestrictionsInfoRow.set("ALLOW_INAPPPURCHASE",1);
			}else{
				mobileRestrictionsInfoRow.set("ALLOW_INAPPPURCHASE",0);
			}
		}	
		if(restrictionsProp.get("ALLOW_MULTIPLAYER_GAMING") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("ALLOW_MULTIPLAYER_GAMING")))){
				mobileRestrictionsInfoRow.set("ALLOW_MULTIPLAYERGAMING",1);
			}else{
				mobileRestrictionsInfoRow.set("ALLOW_MULTIPLAYERGAMING",0);
			}
		}
		if(restrictionsProp.get("ALLOW_ADDING_GAME_FRIENDS") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("ALLOW_ADDING_GAME_FRIENDS")))){
				mobileRestrictionsInfoRow.set("ALLOW_ADDINGGAMEFRIENDS",1);
			}else{
				mobileRestrictionsInfoRow.set("ALLOW_ADDINGGAMEFRIENDS",0);
			}
		}	
		if(restrictionsProp.get("FORCE_ENCRYPTED_BACKUP") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("FORCE_ENCRYPTED_BACKUP")))){
				mobileRestrictionsInfoRow.set("FORCE_ENCRYPTEDBACKUP",1);
			}else{
				mobileRestrictionsInfoRow.set("FORCE_ENCRYPTEDBACKUP",0);
			}
		}	
		if(restrictionsProp.get("ALLOW_YOUTUBE") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("ALLOW_YOUTUBE")))){
				mobileRestrictionsInfoRow.set("ALLOW_YOUTUBE",1);
			}else{
				mobileRestrictionsInfoRow.set("ALLOW_YOUTUBE",0);
			}
		}	
		if(restrictionsProp.get("ALLOW_ITUNES") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("ALLOW_ITUNES")))){
				mobileRestrictionsInfoRow.set("ALLOW_ITUNES",1);
			}else{
				mobileRestrictionsInfoRow.set("ALLOW_ITUNES",0);
			}
		}	
		if(restrictionsProp.get("ALLOW_SAFARI") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("ALLOW_SAFARI")))){
				mobileRestrictionsInfoRow.set("ALLOW_SAFARI",1);
			}else{
				mobileRestrictionsInfoRow.set("ALLOW_SAFARI",0);
			}
		}	
		if(restrictionsProp.get("SAFARI_ALLOW_AUTO_FILL") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("SAFARI_ALLOW_AUTO_FILL")))){
				mobileRestrictionsInfoRow.set("SAFARI_ALLOW_AUTOFILL",1);
			}else{
				mobileRestrictionsInfoRow.set("SAFARI_ALLOW_AUTOFILL",0);
			}
		}	
		if(restrictionsProp.get("SAFARI_FORCE_FRAUD_WARNING") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("SAFARI_FORCE_FRAUD_WARNING")))){
				mobileRestrictionsInfoRow.set("SAFARI_FORCE_FRAUDWARNING",1);
			}else{
				mobileRestrictionsInfoRow.set("SAFARI_FORCE_FRAUDWARNING",0);
			}
		}	
		if(restrictionsProp.get("SAFARI_ALLOW_JAVASCRIPT") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("SAFARI_ALLOW_JAVASCRIPT")))){
				mobileRestrictionsInfoRow.set("SAFARI_ALLOW_JAVASCRIPT",1);
			}else{
				mobileRestrictionsInfoRow.set("SAFARI_ALLOW_JAVASCRIPT",0);
			}
		}	
		if(restrictionsProp.get("SAFARI_ALLOW_POPUPS") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("SAFARI_ALLOW_POPUPS")))){
				mobileRestrictionsInfoRow.set("SAFARI_ALLOW_POPUPS",1);
			}else{
				mobileRestrictionsInfoRow.set("SAFARI_ALLOW_POPUPS",0);
			}
		}	
		if(restrictionsProp.get("SAFARI_ACCEPT_COOKIES") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("SAFARI_ACCEPT_COOKIES")))){
				mobileRestrictionsInfoRow.set("SAFARI_ACCEPT_COOKIES",1);
			}else{
				mobileRestrictionsInfoRow.set("SAFARI_ACCEPT_COOKIES",0);
			}
		}	
		if(restrictionsProp.get("ALLOW_EXPLICIT_CONTENT") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("ALLOW_EXPLICIT_CONTENT")))){
				mobileRestrictionsInfoRow.set("ALLOW_EXPLICITCONTENTS",1);
			}else{
				mobileRestrictionsInfoRow.set("ALLOW_EXPLICITCONTENTS",0);
			}
		}	
		mobileDeviceDO.addRow(mobileRestrictionsInfoRow);
		
	}

	/**
	 * <p> The functionality to add device restriction details for Android OS devices </p> 
	 * @param restrictionsProp Properties of device restrictions
	 * @param mobileDeviceDO DataObject
	 * @throws Exception
	 */
	private void addAndroidRestrictionsInfo(Properties restrictionsProp,
			DataObject mobileDeviceDO) throws Exception{
		// Uses the same 1/0 encoding and absent-flag rule as addRestrictionsInfo, but writes a
		// separate table holding the Android flags.
		Row mobileDeviceRow = mobileDeviceDO.getFirstRow("MobileDevices");
		Row mobileRestrictionsInfoRow = new Row("AndroidRestrictionsInfo");
		mobileRestrictionsInfoRow.set("RESOURCEID",mobileDeviceRow.get("RESOURCEID"));
		if(restrictionsProp.get("ALLOW_CAMERA") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("ALLOW_CAMERA")))){
				mobileRestrictionsInfoRow.set("ALLOW_CAMERA",1);
			}else{
				mobileRestrictionsInfoRow.set("ALLOW_CAMERA",0);
			}
		}
		if(restrictionsProp.get("ALLOW_BACKGROUND_DATA") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("ALLOW_BACKGROUND_DATA")))){
				mobileRestrictionsInfoRow.set("ALLOW_BACKGROUND_DATA",1);
			}else{
				mobileRestrictionsInfoRow.set("ALLOW_BACKGROUND_DATA",0);
			}
		}
		if(restrictionsProp.get("ACTIVATE_DATA_NETWORK") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("ACTIVATE_DATA_NETWORK")))){
				mobileRestrictionsInfoRow.set("ACTIVATE_DATA_NETWORK",1);
			}else{
				mobileRestrictionsInfoRow.set("ACTIVATE_DATA_NETWORK",0);
			}
		}
		if(restrictionsProp.get("ALLOW_BLUETOOTH") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("ALLOW_BLUETOOTH")))){
				mobileRestrictionsInfoRow.set("ALLOW_BLUETOOTH",1);
			}else{
				mobileRestrictionsInfoRow.set("ALLOW_BLUETOOTH",0);
			}
		}
		if(restrictionsProp.get("ALLOW_NFC") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("ALLOW_NFC")))){
				mobileRestrictionsInfoRow.set("ALLOW_NFC",1);
			}else{
				mobileRestrictionsInfoRow.set("ALLOW_NFC",0);
			}
		}
		if(restrictionsProp.get("DEVICE_ADMIN_ENABLED") != null){
			if((Boolean.valueOf((String)restrictionsProp.get("DEVICE_ADMIN_ENABLED")))){
				mobileRestrictionsInfoRow.set("DEVICE_ADMIN_ENABLED",1);
			}else{
				mobileRestrictionsInfoRow.set("DEVICE_ADMIN_ENABLED",0);
			}
		}
		mobileDeviceDO.addRow(mobileRestrictionsInfoRow);
	}
	
	/**
	 * <p> The functionality to get device application Id to associate with MobileAppInfo table </p>
	 * @param appName Name of application
	 * @param appVersion version of application
	 * @param identifier of application
	 * @param bundleSize bundle size of application
	 * @param osTypeId
	 */
	private Long getAppId(String appName, String appVersion, String identifier, String bundleSize, Long osTypeId) throws Exception{
		// Returns the APPID of the application matching identifier, version and OS type, adding a
		// MobileApplications row when none matches; returns null without touching the table when
		// appName is null.
		Long appId = null;
		if(appName != null){
			List tableNames = new ArrayList();
			tableNames.add("MobileApplications");
			// The lock on the singleton keeps concurrent discoveries from both missing the same
			// application and inserting it twice, and it orders the cache fill.
			synchronized (this) {
				// The whole MobileApplications table is kept in the cache under one key, so the
				// first miss loads every row and later lookups filter it in memory.
				DataObject mobileAppDO = 
					(DataObject) CacheManager.getCacheRepository().getFromCache("MOBILEAPPLICATIONS", tableNames, true);
				if(mobileAppDO == null){
					mobileAppDO = DataAccessUtil.getInstance().get("MobileApplications", (Criteria) null);
					CacheManager.getCacheRepository().addToCache("MOBILEAPPLICATIONS", mobileAppDO, tableNames);
				}
				// Matching uses identifier, version and OS type only; the name and bundle size are
				// stored with a new row but play no part in finding an existing one.
				Criteria criteria = new Criteria(new Column("MobileApplications", "IDENTIFIER"), identifier,QueryConstants.EQUAL,false);
				criteria = criteria.and(new Criteria(new Column("MobileApplications", "APPVERSION"), appVersion,QueryConstants.EQUAL,false));
				criteria = criteria.and(new Criteria(new Column("MobileApplications", "OSTYPEID"), osTypeId,QueryConstants.EQUAL,false));		
				
				Row mobileAppRow = mobileAppDO.getRow("MobileApplications", criteria);
				if (mobileAppRow != null){
					appId = (Long)mobileAppRow.get("APPID");
				}else{
					// The new application is inserted through its own DataObject, separate from
					// the device's rows.
					DataObject mobileApplicationsDO = ResourcesUtil.getInstance().constructDataObject();
					mobileAppRow = new Row("MobileApplications");
					mobileAppRow.set("APPNAME",appName);
					mobileAppRow.set("APPVERSION",appVersion);
					mobileAppRow.set("IDENTIFIER",identifier);
					mobileAppRow.set("BUNDLESIZE",bundleSize);
					mobileAppRow.set("OSTYPEID",osTypeId);					
					mobileApplicationsDO.addRow(mobileAppRow);
					Transaction suspended = null;
					logger.log(Level.INFO, "Transction is being suspended to avoid dead lock .....");
					// The caller's user transaction is suspended so this insert runs outside it;
					// the finally block resumes it even when the add fails.
					suspended = ResourcesUtil.getInstance().getUserTransaction().suspend();
						try {
							mobileApplicationsDO = ResourcesUtil.getInstance().add(mobileApplicationsDO);
						} catch (DataAccessException dae) {
							logger.log(Level.SEVERE, "Exception while adding applications entry : ", mobileAppRow);
							logger.log(Level.SEVERE, "Exception while adding applications entry in MobileApplications table.", dae);
						} finally {
							if(suspended!=null){
								ResourcesUtil.getInstance().getUserTransaction().resume(suspended);
								logger.log(Level.INFO, "Transaction is being resumed .....");
							}
						}
					// APPID is taken from the DataObject returned by add, which carries the row as
					// inserted.
					mobileAppRow = mobileApplicationsDO.getFirstRow("MobileApplications");
					appId = (Long)mobileAppRow.get("APPID");				
				}
			}
		}
		return appId;
	}

	/**
	 * <p> The functionality to get the OS type Id of an Operating System  </p>
	 * @param osType type of an Operating System
	 */
	private Long getOsTypeId(String osType) throws Exception{
		// Returns null when osType is null or no MobileOSType row matches it.
		Long osTypeId = null;
		if(osType != null){
			List tableNames = new ArrayList();
			tableNames.add("MobileOSType");
			// The whole MobileOSType table is cached under one key; unlike getAppId, this lookup
			// is not synchronized.
			DataObject mobileOSTypeDO = 
				(DataObject) CacheManager.getCacheRepository().getFromCache("MOBILEOSTYPE", tableNames, true);
			if(mobileOSTypeDO == null){
				mobileOSTypeDO = DataAccessUtil.getInstance().get("MobileOSType", (Criteria) null);
				CacheManager.getCacheRepository().addToCache("MOBILEOSTYPE", mobileOSTypeDO, tableNames);
			}
			Criteria criteria = new Criteria(new Column("MobileOSType", "OS"), osType,QueryConstants.EQUAL,false);
			Row mobileOSTypeRow = mobileOSTypeDO.getRow("MobileOSType", criteria);
			if (mobileOSTypeRow != null){
				osTypeId = (Long)mobileOSTypeRow.get("OSTYPEID");
			}
		}		
		return osTypeId;
	}


	/**
	 * <p> The functionality to get device original product name Id from database </p>
	 * @param productName Name of an Resource
	 * @param deviceProp Properties of an device
	 * @param os type of an Operating System
	 */
	private Long getComponentId(String productName,Properties deviceProp,String os) throws Exception{
		// Returns null when productName is null; otherwise it resolves the product through the
		// identification table or through the model-type rules below.
		Long componentId = null;
		if(productName != null){
			List tableNames = new ArrayList();
			tableNames.add("MobileProductIdentification");
			// The whole MobileProductIdentification table is cached under one key and searched in
			// memory.
			DataObject mobileIdentificationDO = 
				(DataObject) CacheManager.getCacheRepository().getFromCache("MOBILEIDENTIFICATION", tableNames, true);
			if(mobileIdentificationDO == null){
				mobileIdentificationDO = DataAccessUtil.getInstance().get("MobileProductIdentification", (Criteria) null);
				CacheManager.getCacheRepository().addToCache("MOBILEIDENTIFICATION", mobileIdentificationDO, tableNames);
			}
			// An exact NAMEFROMDEVICE match supplies both the general name and the component type
			// used for the product definition.
			Criteria criteria = new Criteria(new Column("MobileProductIdentification", "NAMEFROMDEVICE"), productName,QueryConstants.EQUAL);
			Row mobileIdenRow = mobileIdentificationDO.getRow("MobileProductIdentification", criteria);
			if (mobileIdenRow != null){
				String generalName = (String)mobileIdenRow.get("GENERALNAME");
				Long componentTypeId = (Long)mobileIdenRow.get("COMPONENTTYPEID");
				componentId = AssetUtil.getInstance().getComponentDefIdForDiscovery(generalName,null,componentTypeId);
			}else{
				Long componentTypeId = null;
				// Without a match, the type is chosen by the first rule that applies: MODEL_TYPE
				// "Smartphones" or "Tablets", then a product name containing "iPad" or "iPhone",
				// then MODEL_NAME "2", and otherwise Smart Phone. For example, PRODUCT_NAME
				// "iPad7,5" with no MODEL_TYPE gives Tablet.
				if((String)deviceProp.get("MODEL_TYPE") != null && "Smartphones".equals((String)deviceProp.get("MODEL_TYPE"))){
					componentTypeId = 
						AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Smart Phone"));
				}else if((String)deviceProp.get("MODEL_TYPE") != null && "Tablets".equals((String)deviceProp.get("MODEL_TYPE"))){
					componentTypeId = 
						AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Tablet"));
				}else if(productName.indexOf("iPad") >= 0){
					componentTypeId = 
						AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Tablet"));
				}else if(productName.indexOf("iPhone") >= 0){
					componentTypeId = 
						AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Smart Phone"));
				}else if((String)deviceProp.get("MODEL_NAME") != null && "2".equals((String)deviceProp.get("MODEL_NAME"))){ // 2 - Tablet
					componentTypeId = 
						AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Tablet"));
				}else{
					componentTypeId = 
						AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Smart Phone"));
				}
				// Only an os of exactly "iOS" uses the product name alone; any other value appends
				// a non-empty MODEL, so product "Tab" with MODEL "T1" becomes "Tab T1".
				if("iOS".equals(os)){
					componentId = AssetUtil.getInstance().getComponentDefIdForDiscovery(productName,null,componentTypeId);
				}else{
					if((String)deviceProp.get("MODEL") != null && !"".equals((String)deviceProp.get("MODEL"))){
						productName = productName + " "+(String)deviceProp.get("MODEL");
					}
					componentId = AssetUtil.getInstance().getComponentDefIdForDiscovery(productName,null,componentTypeId);
				}
			}
		}	
		return componentId;
	}

	/**
	 * <p> The functionality to get device properties from node</p>
	 * @param node device Node  
	 */
	private Properties getInfoProperty(Node node) throws Exception{
		// Only attributes are read; child elements and text are ignored, and a node without
		// attributes gives empty Properties.
		Properties prop = new Properties();
		if (node.hasAttributes()){
			NamedNodeMap attributes = node.getAttributes();
			for (int i = 0; i < attributes.getLength() ; i++) {
				Node attribute = attributes.item(i);
				String attributeName = attribute.getNodeName();
				String attributeValue = attribute.getNodeValue();
				prop.setProperty(attributeName, attributeValue);
			}
		}
		return prop;
	}

	/**
	 * <p> To get device details from database </p>
	 * @param resourceId of an resource 
	 */
	public DataObject getMobileDeviceDetails(Long resourceId) throws Exception {			
		 // Every table is left joined, so the Resources row is returned even when the device has
		 // no rows in some tables, and a device with several certificates yields several
		 // MobileCertificatesInfo rows.
		 SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
		 String[] rId = {"RESOURCEID"};
		 String[] resId = {"RESOURCEID"};
		 String[] ciId = {"CIID"};
		 // CI joins on CIID from Resources, while the mobile tables chain on RESOURCEID through
		 // MobileDevices.
		 Join ciJoin = new Join("Resources", "CI",ciId,ciId,Join.LEFT_JOIN);
		 sqImpl.addJoin(ciJoin);
		 Join resourceLocationJoin = new Join("Resources", "ResourceLocation",resId,rId,Join.LEFT_JOIN);
		 sqImpl.addJoin(resourceLocationJoin);
		 Join mobDevicesJoin = new Join("Resources", "MobileDevices",resId,rId,Join.LEFT_JOIN);
		 sqImpl.addJoin(mobDevicesJoin);
		 Join mobileMemJoin = new Join("MobileDevices", "MobileMemoryInfo",rId,rId,Join.LEFT_JOIN);
		 sqImpl.addJoin(mobileMemJoin);
		 Join mobileOSJoin = new Join("MobileDevices", "MobileOSInfo",rId,rId,Join.LEFT_JOIN);
		 sqImpl.addJoin(mobileOSJoin);
		 String[] osTypeId = {"OSTYPEID"};
		 // MobileOSType joins through OSTYPEID in MobileOSInfo, so the OS type row appears only
		 // when an OS info row exists.
		 Join osTypeJoin = new Join("MobileOSInfo", "MobileOSType",osTypeId,osTypeId,Join.LEFT_JOIN);
		 sqImpl.addJoin(osTypeJoin);
		 Join mobileNetworkInfoJoin = new Join("MobileDevices", "MobileNetworkInfo",rId,rId,Join.LEFT_JOIN);
		 sqImpl.addJoin(mobileNetworkInfoJoin);
		 Join mobileSecurityInfoJoin = new Join("MobileDevices", "MobileSecurityInfo",rId,rId,Join.LEFT_JOIN);
		 sqImpl.addJoin(mobileSecurityInfoJoin);
		 Join mobileCertificatesInfoJoin = new Join("MobileDevices", "MobileCertificatesInfo",rId,rId,Join.LEFT_JOIN);
		 sqImpl.addJoin(mobileCertificatesInfoJoin);
		 Join mobileRestrictionsInfoJoin = new Join("MobileDevices", "MobileRestrictionsInfo",rId,rId,Join.LEFT_JOIN);
		 sqImpl.addJoin(mobileRestrictionsInfoJoin);
		 Join androidRestrictionsInfoJoin = new Join("MobileDevices","AndroidRestrictionsInfo",rId,rId,Join.LEFT_JOIN);
		 sqImpl.addJoin(androidRestrictionsInfoJoin);
		 // Restricts every joined table to the single resource whose details updateAsset merges.
		 Criteria criteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
		 sqImpl.setCriteria(criteria);
		 sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
		 sqImpl.addSelectColumn(Column.getColumn("CI", "*"));
		 sqImpl.addSelectColumn(Column.getColumn("ResourceLocation", "*"));
		 sqImpl.addSelectColumn(Column.getColumn("MobileDevices", "*"));
		 sqImpl.addSelectColumn(Column.getColumn("MobileMemoryInfo", "*"));
		 sqImpl.addSelectColumn(Column.getColumn("MobileOSInfo", "*"));
		 sqImpl.addSelectColumn(Column.getColumn("MobileOSType", "*"));
		 sqImpl.addSelectColumn(Column.getColumn("MobileNetworkInfo", "*"));
		 sqImpl.addSelectColumn(Column.getColumn("MobileSecurityInfo", "*"));
		 sqImpl.addSelectColumn(Column.getColumn("MobileCertificatesInfo", "*"));
		 sqImpl.addSelectColumn(Column.getColumn("MobileRestrictionsInfo", "*"));
		 sqImpl.addSelectColumn(Column.getColumn("AndroidRestrictionsInfo", "*"));
		 DataObject mobileDevicesDO = DataAccessUtil.getInstance().get(sqImpl);
		 return mobileDevicesDO;
	}

	 /**
	  * <p>The functionality to find device availability in database </p>
	  * @param  resourceId of an resource 
	  */
	 public boolean isMobileDevice(Long resourceId) throws Exception{
			// True when at least one MobileDevices row has this RESOURCEID.
			Criteria criteria = new Criteria(new Column("MobileDevices", "RESOURCEID"), resourceId,QueryConstants.EQUAL);
			DataObject mobileDO = DataAccessUtil.getInstance().get("MobileDevices", criteria);
			if( mobileDO!=null && mobileDO.containsTable("MobileDevices")){
				return true;
			}
			return false;
	 }

	 /**
	  * <p>The functionality to find resource Id of an device by UDID </p>
	  * @param  devUDID Unique Identifier for device 
	  */
	 public Long getDeviceResourceID(String devUDID) throws Exception {

		 	// Fetches Resources with a criteria on the exact MobileDevices UDID; the first
		 	// Resources row's id is returned, or null when nothing matches.
		 	Criteria cri = new Criteria(Column.getColumn("MobileDevices", "UDID"), devUDID, QueryConstants.EQUAL);
			DataObject dObj = DataAccessUtil.getInstance().get("Resources", cri);        
			Long resourceID = null;
			if(dObj.containsTable("Resources")){
				Row row = dObj.getFirstRow("Resources");
				resourceID = (Long)row.get("RESOURCEID");
			}        
			return resourceID;
	}
	 
	 /**
	  * <p>The functionality to find resource Id of an device by IMEI </p>
	  * @param  iMEI IMEI string 
	  */
	 public Long getDeviceResourceIDByIMEI(String iMEI) throws Exception {
			// Same lookup as the UDID search but on the exact IMEI; with several matches the first
			// Resources row's id is returned.
			Criteria cri = new Criteria(Column.getColumn("MobileDevices", "IMEI"), iMEI, QueryConstants.EQUAL);
			DataObject dObj = DataAccessUtil.getInstance().get("Resources", cri);        
			Long resourceID = null;
			if(dObj.containsTable("Resources")){
				Row row = dObj.getFirstRow("Resources");
				resourceID = (Long)row.get("RESOURCEID");
			}        
			return resourceID;
	}
	
	 /**
	  * <p>The functionality to find resource Id of an device by Serial Number </p>
	  * @param  SERIAL_NUMBER serial number string 
	  */
	 public Long getDeviceResourceIDBySERIALNUMBER(String SERIAL_NUMBER) throws Exception {
			// Same lookup on the exact serial number; null when no MobileDevices row carries it.
			Criteria cri = new Criteria(Column.getColumn("MobileDevices", "SERIALNUMBER"), SERIAL_NUMBER, QueryConstants.EQUAL);
			DataObject dObj = DataAccessUtil.getInstance().get("Resources", cri);        
			Long resourceID = null;
			if(dObj.containsTable("Resources")){
				Row row = dObj.getFirstRow("Resources");
				resourceID = (Long)row.get("RESOURCEID");
			}        
			return resourceID;
	}

	 /**
	  * <p>The functionality to get application properties list from node </p>
	  * @param appInfoList application list Nodes
	  */
	public List getMobileAppsList(NodeList appInfoList) throws Exception{	
		// Returns an empty list when the NodeList is null or empty; otherwise each App child,
		// matched ignoring case, becomes one Properties in document order.
		List appsList = new ArrayList();
		if(appInfoList != null){
			for (int i = 0; i < appInfoList.getLength() ; i++) {
				Node node = appInfoList.item(i);	
				NodeList childNodes = node.getChildNodes();
				for (int j = 0; j < childNodes.getLength() ; j++) {
					Node childNode = childNodes.item(j);
					String nodeName = childNode.getNodeName();
					if(nodeName.equalsIgnoreCase("App")){	
						Properties appProp = getInfoProperty(childNode);
						appsList.add(appProp);
					}
				}
			}
		}
		return appsList;
	}


	 /**
	  * <p>The functionality to get device properties from node  </p>
	  * @param deviceInfoList device Node
	  */
	public Properties getdeviceInfoProp(NodeList deviceInfoList)
			throws Exception {
		// Each DeviceInfo node replaces the previous result, so the last one's attributes are
		// returned; a null or empty NodeList returns null, not empty Properties.
		Properties deviceProp = null;
		if(deviceInfoList != null){
			for (int i = 0; i < deviceInfoList.getLength() ; i++) {
				Node node = deviceInfoList.item(i);				
				deviceProp = getInfoProperty(node);
			}
		}
		return deviceProp;
	}
	 

}

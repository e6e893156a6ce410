/*
 * Checks and normalises workstation records before the add and update functions run, with both
 * methods reading the current operation from APIContext. validate runs the superclass checks and
 * then ties vm_type to the VM-only fields: vm_host and vm_name for type 1, vm_platform and
 * allowed_vms for type 2. It also requires the product's component type to match the Workstation
 * or Server type, and returns early for some narrow updates. preProcess fills in defaults and
 * clears fields that belong to the other VM type, then calls super.preProcess. After that it
 * derives the processor string, processor count, core count and free RAM slots.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkstationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validator for WorkstationBean.
 */
public class WorkstationBeanValidator extends AssetBeanValidator {
		
	public WorkstationBeanValidator(Entity entity) {
		super(entity);
	}
	
	/**
	 * Do validations of fields before the actual add and update functions are called
	 */
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception
	{
		// The superclass result is the return value on every path; the checks below can only throw
		// or change the bean.
		boolean valid = super.validate(diff, currentBean, req);		
		EntityOperation op = APIContext.getAPIRequest().operation;
		Integer vmHostId = Integer.valueOf(2);
		Integer vmId = Integer.valueOf(1);
		Integer normalDeviceId = Integer.valueOf(0);
		WorkstationBean bean = (WorkstationBean) currentBean;
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

		// For the virtual_host and virtual_machine entities, a non-null vm_type gives error 4001
		// whatever the operation.
		if("virtual_host".equals(req.entity.getName())||"virtual_machine".equals(req.entity.getName())){
			String[] restrictedStr = {"vm_type"};
			if(op.equals(EntityOperation.ADD)){															//Add operation									
				for(int ind = 0;ind < restrictedStr.length;ind++) {
					if(currentBean.has(restrictedStr[ind]) && !currentBean.isNull(restrictedStr[ind])){
						throw new SDPAPIException(4001, "The keys vm_type should be present only when invoked from the workstation or workstationci API");
					}	
				}
				
			}
			else{																										//Update Operation
				restrictedStr = new String[]{"vm_type"};
				for(int ind = 0;ind < restrictedStr.length;ind++){
					if(currentBean.has(restrictedStr[ind]) && !currentBean.isNull(restrictedStr[ind])){
						throw new SDPAPIException(4001, "The keys vm_type should be present only when invoked from the workstation or workstationci API");			
					}
				}
			}		
		}
		if(op.equals(EntityOperation.ADD))
		{		
			// On add with no vm_type or type 0, other entities get error 4012 for any non-null VM
			// field. Keys that are present but null are then dropped.
			if(bean.isNull("vm_type") || String.valueOf(normalDeviceId).equals(bean.optString("vm_type"))){
				if(!"virtual_host".equals(req.entity.getName())&&!"virtual_machine".equals(req.entity.getName())&&(!bean.isNull("vm_server_type") || !bean.isNull("vm_host") || !bean.isNull("allowed_vms") || !bean.isNull("vm_name") )){
					throw new SDPAPIException(4012, "vm_type");
				}
				if(!"virtual_host".equals(req.entity.getName())&&!"virtual_machine".equals(req.entity.getName())&&(bean.has("vm_server_type") || bean.has("vm_host")|| bean.has("allowed_vms")||bean.has("vm_name"))){
					bean.remove("vm_server_type");
					bean.remove("vm_name");
					bean.remove("vm_host");
					bean.remove("allowed_vms");
				}
			}
		}
		
		/* When vm_type changes on update, drop the fields that do not apply to the new device type */
		if(op.equals(EntityOperation.UPDATE))
		{       												
			// The type named in the inline comments decides which pair is dropped. preProcess does
			// the same step but stores JSONObject.NULL in these keys instead.
			if(diff.containsKey("vm_type")){
					Integer device_type = bean.getDeviceType();			//Obtaining the vm type
					if(device_type.equals(1)) {							//Check If Asset type is VM
						bean.remove("vm_platform");
						bean.remove("allowed_vms");
					}
					else if(device_type.equals(2)) {					//Check if Asset type is VM Host				
						bean.remove("vm_name");
						bean.remove("vm_host");	
					}
			}
		}
		// Passes only when at least one pair is fully null. A bean with both vm_host and
		// vm_platform set fails both tests and reaches the 4001 error below.
		if((bean.isNull("vm_host") && bean.isNull("vm_name")) || (bean.isNull("vm_platform") && bean.isNull("allowed_vms"))) {
			// allowed_vms without vm_platform is rejected with 4012 naming vm_platform.
			if(!"virtual_host".equals(req.entity.getName())&&!"virtual_machine".equals(req.entity.getName())&&!bean.isNull("allowed_vms") && bean.isNull("vm_platform")){
				throw new SDPAPIException(bnd.getString("sdp.workstation.vm.host.type.missing"),  4012, "vm_platform" );
			}
			// A vm_type of 1 or 2 with all four VM fields null is rejected, so each VM type must
			// carry at least one of its fields.
			if(!bean.isNull("vm_type")  && ((bean.getDeviceType())==1 || (bean.getDeviceType())==2) && bean.isNull("vm_platform") && bean.isNull("allowed_vms") && bean.isNull("vm_host") && bean.isNull("vm_name")){
				throw new SDPAPIException(bnd.getString("sdp.workstation.virtual.machine.error"),  4012 );
			}

		}
		else {
			throw new SDPAPIException(bnd.getString("sdp.workstation.virtual.machine.error"),  4001  );
		}
		// The product is matched by component type id, so any product whose type equals the
		// Workstation or Server type is accepted.
		Long wsTypeId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Workstation"));
		Long serverTypeId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Server"));
		Long beanProductId = bean.getProductId();
		Long productTypeId = AssetUtil.getInstance().getComponentTypeId(beanProductId);
		if(productTypeId.longValue() == wsTypeId.longValue() || serverTypeId.longValue() == productTypeId.longValue()) {
			// valid product
		}
		else {
			throw new SDPAPIException(4001, "product");
		}

		// These early returns skip the VM, is_server and domain checks below when the diff has
		// only product, or has any of the named keys. A null diff falls through to the full
		// checks.
		if(diff != null)
		{
			if (diff.size() == 1 && diff.containsKey("product")) { 
				return valid;
			}
			else if(diff.containsKey("remote_control_prompt_enable"))
				return valid;
			else if(diff.containsKey("credential"))
				return valid;
			else if(diff.containsKey("used_by_asset") || diff.containsKey("user") || diff.containsKey("department")|| 
							diff.containsKey("loan_start") || diff.containsKey("loan_end"))
				return  valid;
		}
		if(op.equals(EntityOperation.ADD) || op.equals(EntityOperation.UPDATE))
		{	
			Long productId = currentBean.getJSONObject("product").getLong("id");
			// allowed_vms may be zero but not negative.
			if(bean.getAllowedVMs() < 0){
				throw new SDPAPIException(bnd.getString("sdp.inventory.detailWS.allowedVMsMsg"), 4001, "allowed_vms" );                   /*$NON-NLS-1$*/
			}
			if(currentBean.has("vm_type")){
				Integer deviceType =  bean.getDeviceType();
				// Type 2 must have vm_platform and must not name a vm_name or vm_host.
				if(vmHostId.equals(deviceType) && bean.isNull("vm_platform")){
					throw new SDPAPIException(bnd.getString("sdp.workstation.vm.host.type.missing"),  4001 );
				}
				if(vmHostId.equals(deviceType) && (!bean.isNull("vm_name") || !bean.isNull("vm_host"))){
					throw new SDPAPIException(bnd.getString("sdp.workstation.vm.association.error"),  4001 );
				}
				// Type 1 must not carry host fields.
				if(vmId.equals(deviceType) && (!bean.isNull("vm_platform") || !bean.isNull("allowed_vms"))){
					throw new SDPAPIException(bnd.getString("sdp.vm.mandatory.fields.error"),  4001 );
				}
			}
			// On add, the opposite pair is removed as keys; after the checks above those values
			// are already null.
			if(op.equals(EntityOperation.ADD)){
				if(!currentBean.isNull("vm_type")){
					Integer deviceType =  bean.getDeviceType();
					if(vmId.equals(deviceType)) {
						bean.remove("vm_platform");												
						bean.remove("allowed_vms");							
					}
					else if(vmHostId.equals(deviceType)) {							
						bean.remove("vm_name");				
						bean.remove("vm_host");		
					}				
				}
				// For a server product, an explicit is_server of false is rejected on add, while
				// preProcess on update forces it to true instead.
				if(!currentBean.isNull("is_server")){
					if(AssetApiUtil.isServerProduct(AssetUtil.getInstance().getComponentTypeId(productId)))
					{
						boolean isServerDevice = currentBean.getBoolean("is_server");
						if(!isServerDevice){
							throw new SDPAPIException(4001, "is_server");
						}
					}
				}
			}
			if(op.equals(EntityOperation.ADD)){
				// On add, domain sent as an explicit null is rejected; omitting the key is
				// allowed.
				if(bean.has("domain") && bean.isNull("domain")){
					throw new SDPAPIException(4001, "domain");				
				}
			}
		}
		return valid;
	}
	
	/**
	 * Populate values for fields before the actual add and update functions are called
	 */
	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
	{
		WorkstationBean bean = (WorkstationBean) currentBean;
		EntityOperation op = APIContext.getAPIRequest().operation;
		bean.getComputerSystem();
		if(op.equals(EntityOperation.ADD))
		{
			// On add, a VM with a host but no name takes the asset name as its VM name.
			if(bean.getVMHost() != null && bean.getVMName() == null) {
				String asset_name = bean.getAssetName();
				bean.setVMName(asset_name);
				currentBean = bean;
				}
			// The prompt defaults to true when the key is sent as null, or when it is absent but
			// agent_version is present.
			if(bean.isNull("is_remote_control_prompt_enabled") && (bean.has("is_remote_control_prompt_enabled") || bean.has("agent_version"))) {
				bean.put("is_remote_control_prompt_enabled",true);
			}
		}
		else if(op.equals(EntityOperation.UPDATE))
		{
			Long productId = currentBean.getJSONObject("product").getLong("id");
			if(!currentBean.isNull("is_server")){
				if(AssetApiUtil.isServerProduct(AssetUtil.getInstance().getComponentTypeId(productId))){
					boolean isServerDevice = currentBean.getBoolean("is_server");
					if(!isServerDevice){
						currentBean.put("is_server",Boolean.TRUE);
					}
				}
			}
		}
		
		if(op.equals(EntityOperation.UPDATE))
		{       												
			if(diff.containsKey("vm_type")){
					Integer device_type = bean.getDeviceType();
					if(device_type.equals(1)) {
						bean.put("vm_platform",JSONObject.NULL);
						bean.put("allowed_vms",JSONObject.NULL);
					}
					else if(device_type.equals(2)) {
						bean.put("vm_name",JSONObject.NULL);
						bean.put("vm_host",JSONObject.NULL);				
					}
			}
		}
		// Runs after the VM fields are settled and before the hardware counts below are derived.
		super.preProcess(diff,currentBean);
		
		// On add, processor names are joined, split on commas and passed to
		// getUniqueProcessorList, then rejoined by getProcessorValue. The count is the length of
		// the processor array, and cores are the sum of number_of_cores.
		if((op.equals(EntityOperation.ADD) && bean.getProcessorInfo()!=null && bean.getProcessorInfo().length()>0)){
			AssetApiUtil assetApiUtil = new AssetApiUtil();
			String processors = assetApiUtil.getConcatenatedString(bean.getProcessorInfo(), "name");
			ArrayList<String> processorList = new ArrayList<String>(Arrays.asList(processors.split(",")));
			processorList = assetApiUtil.getUniqueProcessorList(processorList);
			processors=getProcessorValue(processorList);
			
			
			bean.setProcessors(processors);
			bean.setProcessorCount(bean.getProcessorInfo().length());
			bean.setProcessorCoreCount(assetApiUtil.getTotal(bean.getProcessorInfo(), "number_of_cores"));
		}
		else if(op.equals(EntityOperation.UPDATE) && diff.containsKey("processors") )
		{
			bean.getId();
			AssetApiUtil assetApiUtil = new AssetApiUtil();
			// On update the names come from the new value in the diff, while the count and cores
			// still come from bean.getProcessorInfo().
			ArrayList<String> processorList= getProcessorsAsList(diff);
			
			processorList = assetApiUtil.getUniqueProcessorList(processorList);
			String processors = getProcessorValue(processorList);
			
			bean.setProcessors(processors);
			bean.setProcessorCount(bean.getProcessorInfo().length());
			bean.setProcessorCoreCount(assetApiUtil.getTotal(bean.getProcessorInfo(), "number_of_cores"));
		}
		
		if((op.equals(EntityOperation.ADD) && bean.getHardDiskInfo()!=null && bean.getHardDiskInfo().length()>0) || (op.equals(EntityOperation.UPDATE) && diff.containsKey("hard_disks")))
		{
			new AssetApiUtil();
		}
		// Runs on add with modules, on any operation with a non-zero slot count, or on update when
		// modules or slot count changed.
		if((op.equals(EntityOperation.ADD) && bean.getMemoryModuleInfo()!=null && bean.getMemoryModuleInfo().length()>0) || (bean.getRamSlotCount() != null && bean.getRamSlotCount() != 0) || (op.equals(EntityOperation.UPDATE) && (diff.containsKey("memory_modules") || diff.containsKey("ram_slots_count"))))
		{   
			if(bean.getRamSlotCount() != null){
				// Assumes the memory module array is non-null when a slot count is set. For
				// example, 4 slots and 3 modules give 1, and 2 slots and 3 modules give 0 through
				// the branch below.
				Long freeSlots = bean.getRamSlotCount() - bean.getMemoryModuleInfo().length();
				if(freeSlots > 0){
					bean.setFreeSlots(freeSlots);
				}
				else{
					bean.setFreeSlots(new Long(0));
				}	
			}
		}
	}
	
	/**
	 * The new value must be a JSONArray of objects that each have a name, or the cast or getString
	 * throws.
	 */
	private ArrayList<String> getProcessorsAsList(Map<String, FieldDiff> diff)
	{
		JSONArray processorArray = (JSONArray)diff.get("processors").getNewValue();
		ArrayList<String> processorList=new ArrayList<String>();
		
		for (int i=0;i<processorArray.length();i++){
			JSONObject processorObject = (JSONObject)processorArray.get(i);
			processorList.add(processorObject.getString("name"));
		}
		return processorList;
	}
	
	/**
	 * Joins with commas and trims the last one, so ["A","B"] becomes "A,B" and an empty list gives
	 * "".
	 */
	private String getProcessorValue(ArrayList<String> processorList)
	{
		StringBuilder processor = new StringBuilder("");;
		
		for (String language : processorList) {
			processor.append(language).append(",");
		}
		String processorValue= processor.toString();
		if(processorValue.length()>0){
			processorValue= processorValue.substring(0,processorValue.length()-1);
		}
		return processorValue;
	}
}

/*
 * Reads and writes a workstation's hardware and virtualization keys directly in the bean's JSON,
 * so getters see what setters or the parsed record left there. Getters of nullable values check
 * isNull first, which is true for a missing key and for JSON null, and return null instead of a
 * zero default.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A workstation (or server, virtual host or virtual machine): its device type (vm_type 0 normal, 1
 * virtual machine, 2 virtual host), virtual machine details, processors, disks and memory.
 */
public class WorkstationBean extends AssetBean {

	public Integer getDeviceType() {
		return isNull("vm_type") ? null : optInt("vm_type");
	}

	public Long getProductId() {
		JSONObject product = optJSONObject("product");
		// Null when there is no product object or it has no id; an id that is not a number still
		// reads as 0.
		return product == null || !product.has("id") ? null : product.optLong("id");
	}

	public long getAllowedVMs() {
		return optLong("allowed_vms");
	}

	public JSONObject getComputerSystem() {
		return optJSONObject("computer_system");
	}

	public JSONObject getVMHost() {
		return optJSONObject("vm_host");
	}

	public String getVMName() {
		return isNull("vm_name") ? null : optString("vm_name");
	}

	public void setVMName(String vmName) {
		// A null name is stored as JSON null, so the key stays present and getVMName returns null.
		put("vm_name", vmName == null ? JSONObject.NULL : vmName);
	}

	public String getAssetName() {
		return optString("name", null);
	}

	public JSONArray getProcessorInfo() {
		return optJSONArray("processors");
	}

	/** The processors' names, joined by commas. */
	public void setProcessors(String processors) {
		put("processor_name", processors);
	}

	public void setProcessorCount(int count) {
		put("processor_count", count);
	}

	public void setProcessorCoreCount(long count) {
		put("processor_core_count", count);
	}

	public JSONArray getHardDiskInfo() {
		return optJSONArray("hard_disks");
	}

	public JSONArray getMemoryModuleInfo() {
		return optJSONArray("memory_modules", new JSONArray());
	}

	public Long getRamSlotCount() {
		return isNull("ram_slots_count") ? null : optLong("ram_slots_count");
	}

	public void setFreeSlots(Long freeSlots) {
		put("free_ram_slots", freeSlots);
	}
}

package com.calvodex.sdpod.v3api.listener;

import java.util.Map;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * An add, update or delete of a record: the request, the record after and before, and the fields
 * that changed.
 */
public class EntityEvent {

	public final APIRequest request;
	public final EntityBeanObject new_beanobj;
	public final EntityBeanObject old_ro_beanobj;
	public final Map<String, FieldDiff> differingValues;

	public EntityEvent(APIRequest request, EntityBeanObject newBean, EntityBeanObject oldBean, Map<String, FieldDiff> differingValues) {
		this.request = request;
		this.new_beanobj = newBean;
		this.old_ro_beanobj = oldBean;
		this.differingValues = differingValues;
	}

	/** Where the record stands: under its parent, as the request reached it. */
	public com.calvodex.sdpod.v3api.handler.NavigationInfo getNavigationInfo() {
		return request.navigationInfo;
	}

	public com.calvodex.sdpod.v3api.entity.Entity getEntity() {
		return request.entity;
	}

	public EventType getType() {
		if (request.operation == com.calvodex.sdpod.v3api.EntityOperation.DELETE && request.entity.getDeleteFlag() != null) {
			return EventType.MARKED_AS_DELETED;
		}
		return EventType.valueOf(request.operation.name());
	}
}

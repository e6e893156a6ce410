package com.calvodex.sdpod.v3api.bean;

/**
 * A preventive maintenance task: its name, state and scheduler.
 */
public class MaintenanceBean extends EntityBeanObject {
}

package com.calvodex.sdpod.v3api.bean;

/**
 * The bean of an entity whose records carry fields beyond their columns (notes, notifications).
 */
public class DynamicEntityBean extends EntityBeanObject {
}

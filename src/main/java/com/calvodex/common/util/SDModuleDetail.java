/*
 * Immutable value: the constructor sets the three final fields once, and each getter returns its
 * field as given, with no check for null.
 */
package com.calvodex.common.util;

/**
 * A custom module as defined: its id, name and kind.
 */
public class SDModuleDetail {

	private final Long id;
	private final String name;
	/**
	 * Takes a CustomEntityType constant, such as WEB_TAB or SUB_FORM.
	 */
	private final CustomModuleConstants.CustomEntityType customEntityType;

	public SDModuleDetail(Long id, String name, CustomModuleConstants.CustomEntityType customEntityType) {
		this.id = id;
		this.name = name;
		this.customEntityType = customEntityType;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public CustomModuleConstants.CustomEntityType getCustomEntityType() {
		return customEntityType;
	}
}

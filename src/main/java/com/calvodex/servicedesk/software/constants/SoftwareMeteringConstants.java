/*
 * Holds shared string constants for software metering, with no methods or state; callers refer to
 * the values by name. The values fall into groups: lowercase underscored keys, mixed-case names
 * such as "StartTime" and "RunCount", the two meter names, the "All Softwares" label and the
 * AND/OR values.
 */
package com.calvodex.servicedesk.software.constants;

public class SoftwareMeteringConstants {
	public static final String SOFTWARES = "softwares";
	public static final String MIN_RUN_TIME = "min_run_time";
	public static final String MAX_RUN_TIME = "max_run_time";
	public static final String MIN_RUN_COUNT = "min_run_count";
	public static final String MAX_RUN_COUNT = "max_run_count";
	public static final String OPERATOR = "operator";
	public static final String ISDEFAULT = "is_default";
	public static final String SOFTWARE_USAGE = "software_usage";

	public static final String SID = "SID";
	public static final String START_TIME = "StartTime";
	public static final String LAST_USED = "LastUsed";
	public static final String RUN_COUNT = "RunCount";
	/**
	 * Two spellings of run time are kept: "RunTime" here and "run_time" below.
	 */
	public static final String RUN_TIME_XML = "RunTime";
	public static final String RUN_TIME = "run_time";

	public static final String METER_SOFTWARE = "MeterSoftware";
	public static final String METER_USER = "MeterUser";

	public static final String ALL_SOFTWARES = "All Softwares";

	public static final String AND = "AND";
	public static final String OR = "OR";


}

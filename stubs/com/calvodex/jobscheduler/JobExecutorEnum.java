/* Stand-in for the maker's job scheduler: the executors of queued jobs, each a task of the program. */
package com.calvodex.jobscheduler;

public enum JobExecutorEnum {

	/** The program's common actions (sample entries...), by the job input's "action". */
	COMMON_ACTIONS_JOB("com.calvodex.sdpod.v3api.utils.SampleEntriesUtil$CommonActionsJob");

	final String taskClass;

	JobExecutorEnum(String taskClass) {
		this.taskClass = taskClass;
	}
}

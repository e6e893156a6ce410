/* Stand-in for the maker's job scheduler, which runs its jobs on the task engine. */
package com.calvodex.jobscheduler;

import com.adventnet.taskengine.Scheduler;

public final class JobScheduler {

	private JobScheduler() {
	}

	/** Whether queued jobs run: the task engine runs. */
	public static boolean isJobSchedulerRunning() {
		return Scheduler.getInstance().isRunning();
	}
}

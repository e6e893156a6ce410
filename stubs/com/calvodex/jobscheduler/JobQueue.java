/* Stand-in for the maker's job scheduler: a queued one-time job runs once, at once, on the task engine. */
package com.calvodex.jobscheduler;

import java.util.concurrent.atomic.AtomicLong;

import com.adventnet.taskengine.Scheduler;

public final class JobQueue {

	private static final AtomicLong JOBS = new AtomicLong();

	private JobQueue() {
	}

	/** Runs the executor's task once with the job's input (its JSON) as the task's user object. */
	public static void addOneTimeJobToQueue(JobInput input, Object unused, JobExecutorEnum executor) {
		Scheduler.getInstance().schedule("job-" + executor + "-" + JOBS.incrementAndGet(), executor.taskClass, 0, 0, input.getInput());
	}
}

/* Stand-in for the maker's task engine: what a run of a task is given. */
package com.adventnet.taskengine;

public class TaskContext {

	private final String scheduleName;
	private final Object userObject;

	public TaskContext(String scheduleName, Object userObject) {
		this.scheduleName = scheduleName;
		this.userObject = userObject;
	}

	public String getScheduleName() {
		return scheduleName;
	}

	public Object getUserObject() {
		return userObject;
	}
}

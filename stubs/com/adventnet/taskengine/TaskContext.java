/* Stand-in for the maker's task engine: what a run of a task is given. */
package com.adventnet.taskengine;

public class TaskContext {

	private final Object userObject;

	public TaskContext(Object userObject) {
		this.userObject = userObject;
	}

	public Object getUserObject() {
		return userObject;
	}
}

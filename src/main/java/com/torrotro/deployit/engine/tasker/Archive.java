package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.engine.api.execution.TaskWithBlock;

/**
 * Archives finished tasks.
 */
public interface Archive {
	/**
	 * Archive this task to take it off the active tasks list.
	 */
	void archive(TaskWithBlock task);
}

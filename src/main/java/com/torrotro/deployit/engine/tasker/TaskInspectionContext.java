/*
 * A Serializable inspection context that extends the plugin InspectionContext and also accepts
 * registration of a Task.
 */
package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.plugin.api.inspection.InspectionContext;

import java.io.Serializable;

public interface TaskInspectionContext extends InspectionContext, Serializable {

    /**
     * Register a task with the context
     * @param task
     *            task to register
     */
    void registerTask(Task task);
}

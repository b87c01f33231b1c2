/*
 * Lifecycle states a task moves through from registration to archiving.
 */
package com.torrotro.deployit.engine.api.execution;

public enum TaskExecutionState {
    PENDING, SCHEDULED, EXECUTING, STOPPING, STOPPED, EXECUTED, FAILED, ABORTED, CANCELLED, DONE
}

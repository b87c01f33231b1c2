/*
 * Read-only view of a task given to callers: identity, description, state, owner and ordered
 * steps.
 */
package com.torrotro.deployit.engine.api.execution;

import java.util.List;

public interface TaskWithBlock {

    String getId();

    String getDescription();

    TaskExecutionState getState();

    /** The name of the task's owner. */
    String getOwner();

    /** The steps of the task's block. */
    List<? extends StepState> getSteps();
}

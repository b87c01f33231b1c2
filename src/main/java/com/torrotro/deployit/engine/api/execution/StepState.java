/*
 * Read-only view of one step: its description and execution state.
 */
package com.torrotro.deployit.engine.api.execution;

public interface StepState {

    String getDescription();

    StepExecutionState getState();
}

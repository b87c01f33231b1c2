/*
 * Lifecycle of one step; the engine turns SKIP into SKIPPED when reached.
 */
package com.torrotro.deployit.engine.api.execution;

public enum StepExecutionState {
    PENDING, SKIP, EXECUTING, DONE, FAILED, SKIPPED
}

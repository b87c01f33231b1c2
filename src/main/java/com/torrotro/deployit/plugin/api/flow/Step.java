/*
 * Unit of work a task runs; serializable because the engine stores tasks as serialized bytes.
 */
package com.torrotro.deployit.plugin.api.flow;

import java.io.Serializable;

public interface Step extends Serializable {

    String getDescription();

    /** Whether the step may be skipped. */
    boolean skippable();

    /** Executes the step. */
    StepExitCode execute(ExecutionContext ctx) throws Exception;
}

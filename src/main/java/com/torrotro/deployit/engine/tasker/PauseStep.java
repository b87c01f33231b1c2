/*
 * Step that always returns PAUSE, so the engine marks it DONE and stops the task; the next execute
 * resumes after it.
 */
package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.plugin.api.flow.*;

public class PauseStep implements Step {

    @Override
    public String getDescription() {
        return "Pause";
    }

    @Override
    public boolean skippable() {
        return true;
    }

    @Override
    public StepExitCode execute(ExecutionContext ctx) {
        return StepExitCode.PAUSE;
    }
}

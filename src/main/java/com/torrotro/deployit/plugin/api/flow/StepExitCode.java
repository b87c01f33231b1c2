/*
 * Result of one step: continue, fail the task, or stop it.
 */
package com.torrotro.deployit.plugin.api.flow;

public enum StepExitCode {
    SUCCESS, FAIL, PAUSE
}

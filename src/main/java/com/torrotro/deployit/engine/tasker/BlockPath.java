/*
 * Addresses one step of a task by its index in the step list.
 */
package com.torrotro.deployit.engine.tasker;

public class BlockPath {

    private final int stepIndex;

    public BlockPath(int stepIndex) {
        this.stepIndex = stepIndex;
    }

    public int getStepIndex() {
        return stepIndex;
    }
}

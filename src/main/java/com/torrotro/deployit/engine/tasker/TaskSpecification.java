/*
 * Input to Engine.register: a description and the steps, stored as given without copying; the
 * engine wraps each step in its own TaskStep.
 */
package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.plugin.api.flow.Step;

import java.util.List;

public class TaskSpecification {

    private final String description;
    private final List<? extends Step> steps;

    public TaskSpecification(String description, List<? extends Step> steps) {
        this.description = description;
        this.steps = steps;
    }

    public String getDescription() {
        return description;
    }

    public List<? extends Step> getSteps() {
        return steps;
    }
}

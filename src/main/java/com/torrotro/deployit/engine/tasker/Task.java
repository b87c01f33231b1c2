/*
 * Serializable state of one registered task: a random UUID id, description, ordered steps, state
 * and owner. The engine changes it under its lock through package-private setters and serializes
 * the whole object into its store after each change.
 */
package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.engine.api.execution.*;

import java.io.Serializable;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public class Task implements TaskWithBlock, Serializable {

    private final String id = UUID.randomUUID().toString();
    private final String description;
    private final List<TaskStep> steps;
    /**
     * Volatile because pollers read it without the engine's lock.
     */
    private volatile TaskExecutionState state = TaskExecutionState.PENDING;
    private String owner;

    Task(String description, List<TaskStep> steps) {
        this.description = description;
        // Copied into a CopyOnWriteArrayList so pause steps can be inserted while the worker
        // iterates.
        this.steps = new CopyOnWriteArrayList<>(steps);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public List<TaskStep> getSteps() {
        return steps;
    }

    @Override
    public TaskExecutionState getState() {
        return state;
    }

    void setState(TaskExecutionState state) {
        this.state = state;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    void setOwner(String owner) {
        this.owner = owner;
    }
}

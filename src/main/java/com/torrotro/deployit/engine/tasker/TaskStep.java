/*
 * Wraps a plugin Step with execution bookkeeping: state, failure count, UTC start, completion and
 * last-change times, a log buffer, metadata and the thread running it. Description and skippable
 * flag are copied from the Step once, at construction. Every state change and every start or
 * completion record also refreshes the last-change time through touch. Serialization keeps
 * everything but the running thread, so a deserialized step cannot be interrupted until
 * registerCurrentThread runs again.
 */
package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.plugin.api.flow.Step;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskStep implements StepState, Serializable {

    static final Logger logger = LoggerFactory.getLogger(TaskStep.class);

    public static final String ERROR_PREFIX = "[ERROR]: ";
    private final Step implementation;
    private final Map<String, String> metadata = new HashMap<String, String>();
    private final boolean skippable;
    /**
     * Volatile so that a state set by one thread is seen by other threads calling getState,
     * without locking.
     */
    private volatile StepExecutionState state;
    private transient Thread runningThread;
    private AtomicInteger failureCount;

    /**
     * Package-visible so code in the same package can append step output; clearLog empties it and
     * getLog returns its current text as a String.
     */
    StringBuilder logBuilder;
    private DateTime startDate;
    private DateTime completionDate;
    private DateTime lastModificationDate;
    private String description;

    public TaskStep(Step step) {
        this.implementation = step;
        this.state = StepExecutionState.PENDING;
        this.failureCount = new AtomicInteger();
        this.logBuilder = new StringBuilder();
        this.description = step.getDescription();
        this.skippable = step.skippable();
    }

    public Step getImplementation() {
        return implementation;
    }

    void setState(StepExecutionState state) {
        this.state = state;
        // Every assignment of FAILED counts, even FAILED to FAILED, so two failed attempts give a
        // count of 2.
        if (state == StepExecutionState.FAILED) {
            failureCount.incrementAndGet();
        }
        touch();
    }

    void recordStart() {
        this.startDate = new DateTime(DateTimeZone.UTC);
        touch();
    }

    void recordCompletion() {
        this.completionDate = new DateTime(DateTimeZone.UTC);
        touch();
    }

    void clearLog() {
        logBuilder.setLength(0);
    }

    void touch() {
        this.lastModificationDate = new DateTime(DateTimeZone.UTC);
    }

    public boolean isMarkedForSkip() {
        return getState() == StepExecutionState.SKIP;
    }

    public boolean canSkip() {
        // A skippable step can be skipped only while it is PENDING, FAILED or already marked SKIP;
        // once EXECUTING or DONE this returns false.
        return skippable && (getState() == StepExecutionState.PENDING || getState() == StepExecutionState.FAILED
                || getState() == StepExecutionState.SKIP);
    }

    public boolean hasExecuted() {
        // SKIP only marks a step for skipping, so it does not count as executed; SKIPPED does.
        return state == StepExecutionState.DONE || state == StepExecutionState.SKIPPED;
    }

    @Override
    public String toString() {
        return "[" + description + "]";
    }

    @Override
    public StepExecutionState getState() {
        return state;
    }

    public String getLog() {
        return logBuilder.toString();
    }

    public String getDescription() {
        return description;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public DateTime getCompletionDate() {
        return completionDate;
    }

    public DateTime getLastModificationDate() {
        return lastModificationDate;
    }

    public int getFailureCount() {
        return failureCount.intValue();
    }

    public void registerCurrentThread() {
        runningThread = Thread.currentThread();
        logger.debug("Setting the thread {}", runningThread.getId());
    }

    public void interruptRunner() {
        logger.debug("Trying to interrupt task step {}", description);
        // Null when no thread has been registered, or after deserialization because the field is
        // transient; in that case nothing is interrupted.
        if (runningThread != null) {
            logger.debug("Interrupting the running thread {}", runningThread.getId());
            runningThread.interrupt();
        }
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public boolean getSkippable() {
        return skippable;
    }

    public boolean isFailed() {
        return getState() == StepExecutionState.FAILED;
    }

    public TaskStep recovered() {
        // Only an EXECUTING step changes; because this goes through setState, it also raises the
        // failure count and refreshes the last-change time.
        if (state == StepExecutionState.EXECUTING)
            setState(StepExecutionState.FAILED);
        return this;
    }
}

/*
 * Defines the operations a task engine offers over the lifecycle of deployment tasks. A caller
 * first registers a TaskSpecification, or prepares a rollback of a failed task, and gets back a
 * string id. Every later call, such as execute, schedule, stop, abort, cancel, skipping steps,
 * adding pauses, assign or archive, names the task by that id. Retrieve, abort, stop, archive,
 * assign and rollback preparation are documented to throw TaskNotFoundException for an unknown id.
 * Incomplete tasks are listed according to a FetchMode, and reregisterGhostTasks returns the ids
 * of the 'ghost' tasks it re-registers.
 */
package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.engine.api.execution.FetchMode;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.security.core.Authentication;

/**
 * Step positions come in two forms: the deprecated overloads take flat integer indexes and the
 * current ones take BlockPath values, so an implementation has to provide both kinds while the
 * deprecated methods remain declared.
 */
public interface IEngine {

    /**
     * Registers the supplied task with the Tasker
     *
     * @param taskSpec
     *            TaskSpec object containing the task to be registered as well as additional metadata to be interpreted
     *            by the
     *            tasker
     *
     * @return an identifier to refer to the task later
     */
    String register(TaskSpecification taskSpec);

    /**
     * Prepare and register the rollback plan for a failed task.
     *
     * The rollback task id returned from this method can be used as a regular one.
     *
     * @param taskId
     *            id of the task to rollback, typically the original failed task
     * @param taskSpec
     *            the specification for the rollback task
     * @return the id of the prepared rollback task
     * @throws TaskNotFoundException if a task was not found with id
     */
    String prepareRollbackAndRegister(String taskId, TaskSpecification taskSpec);

    /**
     * Retrieves a task with the specified id
     *
     * @param taskId
     *            identifier of a task
     * @return a Task object with the specified id
     * @throws TaskNotFoundException
     *             if no task has been registered with the specified id
     */
    Task retrieve(String taskId);

    /**
     * Executes a registered task.
     *
     * @param taskId
     *            id of a task
     */
    void execute(String taskId);

    /**
     * Schedules a registered task at a given time.
     *
     * @param taskId
     *            id of a task
     * @param atTime indicate when the task should execute
     */
    void schedule(String taskId, DateTime atTime);

    /**
     * Aborts a registered task (running or not).
     *
     * @param taskId
     *            id of a task
     * @throws TaskNotFoundException
     *             if no task has been registered with the specified id
     */
    void abort(String taskId);

    /**
     * Requests the Tasker to stop a running task.
     *
     * @param taskId
     *            id of a task
     * @throws TaskNotFoundException
     *             if no task has been registered with the specified id
     */
    void stop(String taskId);

    /**
     * Cancels a registered task
     *
     * @param taskId      identifier of the task
     * @param stateOnly   only transition the state
     */
    void cancel(String taskId, boolean stateOnly);

    /**
     * Cancels a registered task
     *
     * @param taskId
     *            identifier of the task
     */
    default void cancel(String taskId) {
        // The single-argument cancel passes stateOnly as false, so it asks for a full cancellation
        // rather than only a state transition; implementations need to provide only the
        // two-argument form.
        cancel(taskId, false);
    }

    /**
     * Skips the given steps of a task registered with Tasker
     */
    @Deprecated
    void skipSteps(String taskId, List<Integer> indexOfStepsToSkip);

    /**
     * Unskips (undo) the given skipped steps of a task registered with Tasker
     */
    @Deprecated
    void unskipSteps(String taskId, List<Integer> indexOfStepsToUnskip);

    /**
     * Skips the given steps of a task registered with Tasker
     */
    void skipStepPaths(String taskId, List<BlockPath> indexOfStepsToSkip);

    /**
     * Unskips (undo) the given skipped steps of a task registered with Tasker
     */
    void unskipStepPaths(String taskId, List<BlockPath> indexOfStepsToUnskip);

    /**
     * Adds a pause step
     */
    void addPauseStep(String taskId, BlockPath position);

    /**
     * Index-based counterpart of the BlockPath overload, deprecated like skipSteps and
     * unskipSteps, which also address steps by flat index.
     */
    @Deprecated
    void addPauseStep(String taskId, Integer atStepIndex);

    /**
     * Returns all incomplete tasks
     * @return List of incomplete tasks
     */
    List<TaskWithBlock> getAllIncompleteTasks(FetchMode mode);

    /**
     * Archive a task
     * @param taskId task id to archive
     * @throws TaskNotFoundException
     *             is there is no task with that id
     */
    void archive(String taskId);

    /**
     * Assigns a task to the user whose credentials are passed in.
     *
     * @param taskId
     *            the task to assign
     * @param auth
     *            the credentials to authenticate the request
     * @throws TaskNotFoundException
     *             is the task cannot be found
     */
    Task assign(String taskId, Authentication auth);

    /**
     * Re-registers 'ghost' tasks.
     *
     * @return a list of ids of 'ghost' tasks.
     */
    List<String> reregisterGhostTasks();
}

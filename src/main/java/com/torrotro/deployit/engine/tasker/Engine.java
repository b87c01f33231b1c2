/*
 * Keeps registered tasks in memory, runs their steps in order on a pool of worker threads, and
 * mirrors every change into a byte-array store that other engines may share. Public operations
 * synchronize on the engine. run holds that lock only between steps, so stop, abort, skip and
 * pause calls can act while a step executes. save writes only tasks still in the map. remove hands
 * a finished or cancelled task to the archive before dropping it from both maps.
 */
package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.engine.api.execution.*;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;

import java.util.*;
import java.util.concurrent.*;

import org.joda.time.DateTime;
import org.springframework.core.serializer.support.DeserializingConverter;
import org.springframework.security.core.Authentication;
import org.springframework.util.SerializationUtils;

import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.*;

public class Engine implements IEngine {

    private final Archive archive;
    /**
     * Serialized snapshots keyed by task id; sharing this map is how reregisterGhostTasks finds
     * tasks another engine saved.
     */
    private final Map<String, TaskByteArrayWrapper> store;
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    /**
     * Daemon threads, so a scheduled or running task never keeps the JVM alive by itself.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });

    public Engine(Archive archive, Map<String, TaskByteArrayWrapper> store) {
        this.archive = archive;
        this.store = store;
    }

    @Override
    public synchronized String register(TaskSpecification taskSpec) {
        // Each Step gets a fresh TaskStep and the task starts PENDING with a random UUID; it
        // enters the map before save, which ignores unknown ids.
        Task task = new Task(taskSpec.getDescription(), taskSpec.getSteps().stream().map(TaskStep::new).toList());
        tasks.put(task.getId(), task);
        save(task);
        return task.getId();
    }

    @Override
    public String prepareRollbackAndRegister(String taskId, TaskSpecification taskSpec) {
        // Only checks that the original task exists; the rollback becomes an independent task.
        retrieve(taskId);
        return register(taskSpec);
    }

    @Override
    public Task retrieve(String taskId) {
        Task task = tasks.get(taskId);
        if (task == null)
            throw new TaskNotFoundException("engine", taskId);
        return task;
    }

    private Task retrieve(String taskId, TaskExecutionState... refused) {
        Task task = retrieve(taskId);
        if (Arrays.asList(refused).contains(task.getState()))
            throw new TaskerException("Task " + taskId + " is " + task.getState());
        return task;
    }

    @Override
    public void execute(String taskId) {
        schedule(taskId, DateTime.now());
    }

    @Override
    public synchronized void schedule(String taskId, DateTime atTime) {
        // PENDING, SCHEDULED, STOPPED, FAILED, ABORTED and DONE tasks may be (re)scheduled.
        Task task = retrieve(taskId, EXECUTING, STOPPING, EXECUTED, CANCELLED);
        task.setState(SCHEDULED);
        save(task);
        // A past atTime gives a negative delay, which the executor treats as zero; a second
        // schedule queues another run, but run lets only the first proceed.
        executor.schedule(() -> run(task), atTime.getMillis() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    private void run(Task task) {
        synchronized (this) {
            // A stop or cancel before the delay expires changes the state, so the queued run exits
            // without touching any step.
            if (task.getState() != SCHEDULED)
                return;
            task.setState(EXECUTING);
        }
        // Size and element are read afresh each pass, so a pause step inserted later in the list
        // mid-run is still reached.
        for (int i = 0; i < task.getSteps().size(); i++) {
            TaskStep step = task.getSteps().get(i);
            synchronized (this) {
                // Stop (STOPPING), abort (ABORTED) or a FAIL or PAUSE result ends the loop before
                // the next step starts.
                if (task.getState() != EXECUTING)
                    break;
                // Per the tests, a step turned SKIPPED here is then passed over like steps already
                // DONE from an earlier run, which is how a rerun resumes.
                if (step.isMarkedForSkip())
                    step.setState(StepExecutionState.SKIPPED);
                if (step.hasExecuted())
                    continue;
                step.clearLog();
                step.setState(StepExecutionState.EXECUTING);
                // The worker thread is recorded so abort can interrupt a blocked step.
                step.registerCurrentThread();
                step.recordStart();
                save(task);
            }
            StepExitCode code;
            try {
                // Runs outside the lock; each logOutput line is appended to the step's log with a
                // trailing newline.
                code = step.getImplementation().execute(output -> step.logBuilder.append(output).append('\n'));
            } catch (Exception e) {
                // Any exception, including an interrupt from abort, is logged after ERROR_PREFIX
                // and counts as FAIL.
                step.logBuilder.append(TaskStep.ERROR_PREFIX).append(e).append('\n');
                code = StepExitCode.FAIL;
            }
            synchronized (this) {
                step.recordCompletion();
                boolean aborted = task.getState() == ABORTED;
                // Abort fails the step even on SUCCESS; PAUSE marks the step DONE and the task
                // STOPPED, FAIL makes both FAILED.
                step.setState(code == StepExitCode.FAIL || aborted ? StepExecutionState.FAILED : StepExecutionState.DONE);
                if (!aborted && code != StepExitCode.SUCCESS)
                    task.setState(code == StepExitCode.FAIL ? FAILED : STOPPED);
                save(task);
            }
        }
        synchronized (this) {
            // Running out of steps turns EXECUTING into EXECUTED and STOPPING into STOPPED;
            // FAILED, STOPPED and ABORTED stay.
            if (task.getState() == EXECUTING || task.getState() == STOPPING)
                task.setState(task.getState() == EXECUTING ? EXECUTED : STOPPED);
            save(task);
        }
    }

    @Override
    public synchronized void abort(String taskId) {
        Task task = retrieve(taskId);
        // Allowed in any state; the interrupted step finishes through run, which marks it FAILED
        // and leaves the task ABORTED.
        task.setState(ABORTED);
        task.getSteps().stream().filter(step -> step.getState() == StepExecutionState.EXECUTING)
                .forEach(TaskStep::interruptRunner);
        save(task);
    }

    @Override
    public synchronized void stop(String taskId) {
        Task task = retrieve(taskId);
        // A running task stops after its current step; any other state goes straight to STOPPED,
        // which also disarms a pending scheduled run.
        task.setState(task.getState() == EXECUTING ? STOPPING : STOPPED);
        save(task);
    }

    @Override
    public synchronized void cancel(String taskId, boolean stateOnly) {
        // stateOnly keeps the CANCELLED task in memory and store; otherwise it is archived and
        // dropped.
        Task task = retrieve(taskId, EXECUTING, STOPPING);
        task.setState(CANCELLED);
        if (stateOnly)
            save(task);
        else
            remove(task);
    }

    @Override
    public void skipSteps(String taskId, List<Integer> indexOfStepsToSkip) {
        skipStepPaths(taskId, indexOfStepsToSkip.stream().map(BlockPath::new).toList());
    }

    @Override
    public void unskipSteps(String taskId, List<Integer> indexOfStepsToUnskip) {
        unskipStepPaths(taskId, indexOfStepsToUnskip.stream().map(BlockPath::new).toList());
    }

    @Override
    public synchronized void skipStepPaths(String taskId, List<BlockPath> indexOfStepsToSkip) {
        List<TaskStep> steps = steps(taskId, indexOfStepsToSkip);
        // All or nothing: if any requested step refuses, none is marked; a bad index throws
        // IndexOutOfBoundsException.
        if (!steps.stream().allMatch(TaskStep::canSkip))
            throw new TaskerException("Cannot skip " + steps);
        steps.forEach(step -> step.setState(StepExecutionState.SKIP));
        save(retrieve(taskId));
    }

    @Override
    public synchronized void unskipStepPaths(String taskId, List<BlockPath> indexOfStepsToUnskip) {
        // Only steps currently marked SKIP return to PENDING.
        steps(taskId, indexOfStepsToUnskip).stream().filter(TaskStep::isMarkedForSkip)
                .forEach(step -> step.setState(StepExecutionState.PENDING));
        save(retrieve(taskId));
    }

    private List<TaskStep> steps(String taskId, List<BlockPath> paths) {
        List<TaskStep> steps = retrieve(taskId).getSteps();
        return paths.stream().map(path -> steps.get(path.getStepIndex())).toList();
    }

    @Override
    public synchronized void addPauseStep(String taskId, BlockPath position) {
        // Inserts before the step at that index; an index equal to the size appends. Steps A, B
        // with index 1 give A, Pause, B.
        retrieve(taskId).getSteps().add(position.getStepIndex(), new TaskStep(new PauseStep()));
        save(retrieve(taskId));
    }

    @Override
    public void addPauseStep(String taskId, Integer atStepIndex) {
        addPauseStep(taskId, new BlockPath(atStepIndex));
    }

    @Override
    public synchronized List<TaskWithBlock> getAllIncompleteTasks(FetchMode mode) {
        // Only CANCELLED tasks are left out, so executed, failed and stopped tasks are listed too.
        return tasks.values().stream().filter(task -> task.getState() != CANCELLED)
                .<TaskWithBlock>map(task -> mode == FetchMode.SUMMARY ? summary(task) : task).toList();
    }

    private static Task summary(Task task) {
        // A serialized deep copy, so clearing its steps leaves the live task intact.
        Task summary = SerializationUtils.clone(task);
        summary.getSteps().clear();
        return summary;
    }

    @Override
    public synchronized void archive(String taskId) {
        Task task = retrieve(taskId);
        // Only EXECUTED tasks are archived, and the archive sees them as DONE.
        if (task.getState() != EXECUTED)
            throw new TaskerException("Task " + taskId + " is not executed");
        task.setState(DONE);
        remove(task);
    }

    private void remove(Task task) {
        // Archiving first keeps the task in both maps if the archive throws.
        archive.archive(task);
        tasks.remove(task.getId());
        store.remove(task.getId());
    }

    @Override
    public synchronized Task assign(String taskId, Authentication auth) {
        Task task = retrieve(taskId);
        task.setOwner(auth.getName());
        save(task);
        return task;
    }

    @Override
    public synchronized List<String> reregisterGhostTasks() {
        // Ids in the store but not in this engine, such as tasks saved by another engine sharing
        // the store.
        List<String> ids = store.keySet().stream().filter(id -> !tasks.containsKey(id)).toList();
        for (String id : ids) {
            Task task = (Task) new DeserializingConverter().convert(store.get(id).getSerializedTask());
            // No thread here runs these tasks, so an interrupted run is recorded as FAILED; per
            // the tests its executing step also comes back FAILED, and a later execute reruns it.
            task.getSteps().forEach(TaskStep::recovered);
            if (task.getState() == EXECUTING || task.getState() == STOPPING)
                task.setState(FAILED);
            tasks.put(id, task);
            save(task);
        }
        return ids;
    }

    private void save(Task task) {
        // Skips removed tasks, so a worker finishing after cancel or archive cannot put a task
        // back into the store.
        if (tasks.containsKey(task.getId()))
            store.put(task.getId(), new TaskByteArrayWrapper(SerializationUtils.serialize(task)));
    }
}

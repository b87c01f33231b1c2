/*
 * Drives a real Engine through its lifecycle and asserts on snapshot strings of task and step
 * states. TestStep supplies steps that succeed, fail, throw or block on a shared semaphore, and
 * tests release permits to let blocked steps finish. The store map can be shared with a second
 * engine, and archived collects what the engine archives.
 */
package com.torrotro.deployit.engine.tasker;

import com.torrotro.deployit.engine.api.execution.*;
import com.torrotro.deployit.plugin.api.flow.*;

import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;

import static com.torrotro.deployit.engine.tasker.EngineTest.TestStep.*;
import static org.junit.Assert.*;

public class EngineTest {

    /**
     * Starts at zero so every WAIT step blocks until a test releases a permit.
     */
    static final Semaphore permits = new Semaphore(0);
    final List<TaskWithBlock> archived = new ArrayList<>();
    final Map<String, TaskByteArrayWrapper> store = new ConcurrentHashMap<>();
    final Engine engine = new Engine(archived::add, store);

    enum TestStep implements Step {
        SUCCESS, FAIL, THROW, WAIT;

        @Override
        public String getDescription() {
            return name();
        }

        @Override
        public boolean skippable() {
            // FAIL is the one unskippable step, which the skip test relies on.
            return this != FAIL;
        }

        @Override
        public StepExitCode execute(ExecutionContext ctx) throws InterruptedException {
            ctx.logOutput(name());
            if (this == WAIT)
                permits.acquire();
            // THROW has no matching StepExitCode, so valueOf throws IllegalArgumentException,
            // which the engine treats as FAIL.
            return StepExitCode.valueOf(this == WAIT ? "SUCCESS" : name());
        }
    }

    String register(TestStep... steps) {
        return engine.register(new TaskSpecification("test", List.of(steps)));
    }

    /**
     * Polls every 10 ms up to 500 times, then asserts the last snapshot, e.g. "FAILED: DONE FAILED
     * PENDING", or "EXECUTED:" with no steps.
     */
    static void await(String expected, Engine engine, String id) throws InterruptedException {
        String states = null;
        for (int i = 0; i < 500 && !expected.equals(states); i++) {
            Task task = engine.retrieve(id);
            states = task.getState() + ":" + task.getSteps().stream().map(step -> " " + step.getState()).collect(Collectors.joining());
            Thread.sleep(10);
        }
        assertEquals(expected, states);
    }

    @Test
    public void registersRetrievesCancelsListsAndAssignsTasks() throws Exception {
        String id = register(SUCCESS), kept = register(), gone = register();
        // kept stays in the store as CANCELLED, while gone is archived and removed.
        engine.cancel(kept, true);
        engine.cancel(gone);
        assertEquals(Set.of(id, kept), store.keySet());
        assertEquals(gone, archived.get(0).getId());
        await("PENDING: PENDING", engine, id);
        assertThrows(TaskNotFoundException.class, () -> engine.retrieve("unknown"));
        // Only id is listed since CANCELLED kept is filtered out, and the summary copy has no
        // steps.
        assertTrue(engine.getAllIncompleteTasks(FetchMode.SUMMARY).get(0).getSteps().isEmpty());
        assertEquals(List.of(engine.retrieve(id)), engine.getAllIncompleteTasks(FetchMode.FULL));
        assertEquals("alice", engine.assign(id, new TestingAuthenticationToken("alice", null)).getOwner());
    }

    @Test
    public void executesStepsUntilOneFailsThenRegistersARollback() throws Exception {
        String id = register(SUCCESS, THROW, SUCCESS);
        engine.execute(id);
        // THROW fails the second step, so the third never runs.
        await("FAILED: DONE FAILED PENDING", engine, id);
        assertTrue(engine.retrieve(id).getSteps().get(1).getLog().startsWith("THROW\n" + TaskStep.ERROR_PREFIX));
        String rollback = engine.prepareRollbackAndRegister(id, new TaskSpecification("rollback", List.of()));
        assertEquals("rollback", engine.retrieve(rollback).getDescription());
    }

    @Test
    public void schedulesExecutesAndArchivesATask() throws Exception {
        String id = register();
        engine.schedule(id, DateTime.now().plusMillis(200));
        // Still SCHEDULED after 50 ms, so archive is refused.
        Thread.sleep(50);
        assertThrows(TaskerException.class, () -> engine.archive(id));
        await("EXECUTED:", engine, id);
        engine.archive(id);
        assertEquals(TaskExecutionState.DONE, archived.get(0).getState());
    }

    @Test
    public void stopsOrAbortsARunningTask() throws Exception {
        String stopped = register(WAIT, SUCCESS), aborted = register(WAIT);
        engine.execute(stopped);
        engine.execute(aborted);
        await("EXECUTING: EXECUTING", engine, aborted);
        await("EXECUTING: EXECUTING PENDING", engine, stopped);
        // The interrupt makes acquire throw without taking a permit, so the single permit released
        // later goes to the stopped task.
        engine.abort(aborted);
        await("ABORTED: FAILED", engine, aborted);
        engine.stop(stopped);
        permits.release();
        // WAIT finishes DONE, then STOPPING ends the loop before SUCCESS runs.
        await("STOPPED: DONE PENDING", engine, stopped);
    }

    @Test
    public void skipsStepsAndPausesAtAddedPauseSteps() throws Exception {
        String id = register(SUCCESS, SUCCESS, FAIL);
        // Unskipping 0 leaves PENDING SKIP PENDING; skipping FAIL is refused.
        engine.skipSteps(id, List.of(0, 1));
        engine.unskipSteps(id, List.of(0));
        assertThrows(TaskerException.class, () -> engine.skipSteps(id, List.of(2)));
        engine.addPauseStep(id, new BlockPath(1));
        // Steps are now Pause, SUCCESS, Pause, SKIP, FAIL; each execute resumes after the last
        // DONE step and stops at the next pause.
        engine.addPauseStep(id, 0);
        engine.execute(id);
        await("STOPPED: DONE PENDING PENDING SKIP PENDING", engine, id);
        engine.execute(id);
        await("STOPPED: DONE DONE DONE SKIP PENDING", engine, id);
        engine.execute(id);
        await("FAILED: DONE DONE DONE SKIPPED FAILED", engine, id);
    }

    @Test
    public void reregistersGhostTasksFromTheStore() throws Exception {
        String id = register(SUCCESS, WAIT);
        engine.execute(id);
        await("EXECUTING: DONE EXECUTING", engine, id);
        // A fresh engine over the same store holds no tasks, so the running task is a ghost to it.
        Engine other = new Engine(archived::add, store);
        assertEquals(List.of(id), other.reregisterGhostTasks());
        await("FAILED: DONE FAILED", other, id);
        // One permit frees the first engine's still-blocked WAIT, the other the rerun's WAIT.
        permits.release(2);
        other.execute(id);
        await("EXECUTED: DONE DONE", other, id);
    }
}

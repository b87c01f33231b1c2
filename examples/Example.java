/*
 * Runs a two-step task end to end. Each Greet constant logs a greeting, and the engine runs the
 * steps on its own worker thread. main polls until the task is EXECUTED, prints each step's state
 * and log, then archives the task, which calls the printing lambda with state DONE.
 */
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.tasker.*;
import com.torrotro.deployit.plugin.api.flow.*;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class Example {

    enum Greet implements Step {
        ADA, ALAN;

        @Override
        public String getDescription() {
            return name();
        }

        @Override
        public boolean skippable() {
            return true;
        }

        @Override
        public StepExitCode execute(ExecutionContext ctx) {
            ctx.logOutput("Hello, " + name());
            return StepExitCode.SUCCESS;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        Engine engine = new Engine(task -> System.out.println("Archived, " + task.getState()), new ConcurrentHashMap<>());
        String id = engine.register(new TaskSpecification("Greetings", List.of(Greet.values())));
        engine.execute(id);
        // execute returns at once because the steps run on a daemon pool thread, so main checks
        // the state every 10 ms.
        while (engine.retrieve(id).getState() != TaskExecutionState.EXECUTED)
            Thread.sleep(10);
        for (TaskStep step : engine.retrieve(id).getSteps())
            System.out.print(step.getDescription() + ": " + step.getState() + ", " + step.getLog());
        engine.archive(id);
    }
}

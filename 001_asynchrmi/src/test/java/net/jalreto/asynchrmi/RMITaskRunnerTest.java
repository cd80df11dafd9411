/*
 * Exercises RMITaskRunner against the shared JNP naming server: single tasks with and without
 * callbacks, chains of ChainableRMITask stages, per-user views, configurators that replace the
 * task, and executor replacement and shutdown. One runner and a bound name "greeting" are set up
 * once for the class. Tests that change a runner's state build their own runner from the same URL.
 * The helper tasks read the context's SECURITY_PRINCIPAL, so the user passed to the runner appears
 * in the results.
 */
package net.jalreto.asynchrmi;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.junit.BeforeClass;
import org.junit.Test;

public class RMITaskRunnerTest {
    private static String url;
    private static RMITaskRunner runner;

    @BeforeClass
    public static void bindGreeting() throws Exception {
        // JnpServer.port() starts the naming server on its first call and returns its port, so it
        // has to run before the runner is built from this URL.
        url = "localhost:" + JnpServer.port();
        runner = new RMITaskRunner(url);
        // rebind rather than bind, because another test class in the same JVM binds "greeting" on
        // the same server.
        new InitialContext().rebind("greeting", "hello");
    }

    /** Looks up "greeting" in its own context and adds the context's user, or throws "boom". */
    static class Greet extends RMITask<String> {
        private final boolean fail;
        /**
         * Set by cleanup, so a test can tell which task instance the runner cleaned up.
         */
        boolean cleaned;

        Greet(boolean fail) { this.fail = fail; }

        @Override
        public String execute() throws Exception {
            if (fail)
                throw new IllegalStateException("boom");
            return getContext().lookup("greeting") + " " + getContext().getEnvironment().get(Context.SECURITY_PRINCIPAL);
        }

        @Override
        public void cleanup() throws NamingException {
            super.cleanup();
            cleaned = true;
        }
    }

    /** Appends its context's user under key; a null key fails the task. */
    static ChainableRMITask<Void> who(final String key) {
        return new ChainableRMITask<Void>() {
            @Override
            public void execute(ChainResult holder) throws Exception {
                if (key == null)
                    throw new IllegalStateException("stage failed");
                holder.append(key, getContext().getEnvironment().get(Context.SECURITY_PRINCIPAL));
            }
        };
    }

    static ChainableRMITask<Void> count(final String key) {
        return new ChainableRMITask<Void>() {
            @Override
            public void execute(ChainResult holder) {
                // Counts the strings that earlier stages appended under key and stores the count
                // under "count". It only sees values appended by stages that ran before it.
                holder.put("count", holder.getList(String.class, key).size());
            }
        };
    }

    /**
     * Reports the name of the thread that ran it after the given sleep, so a test can tell which
     * executor ran a task, or keep an executor busy.
     */
    static RMITask<String> threadName(final long sleepMillis) {
        return new RMITask<String>() {
            @Override
            public String execute() throws Exception {
                Thread.sleep(sleepMillis);
                return Thread.currentThread().getName();
            }
        };
    }

    @Test
    public void executeRunsTheTaskInItsOwnContextAndClosesIt() throws Exception {
        Greet task = new Greet(false);
        // The result joins the bound value "hello" with the user passed to execute, which shows
        // that the task's own context carries that principal.
        assertEquals("hello alice", runner.execute("alice", "secret", task).get());
        assertTrue(task.cleaned);

        Greet failing = new Greet(true);
        try {
            runner.execute("alice", "secret", failing).get();
            fail("the task's exception must fail the Future");
        } catch (ExecutionException e) {
            assertEquals("boom", e.getCause().getMessage());
        }
        // Even though execute threw, cleanup must still have run.
        assertTrue(failing.cleaned);
    }

    @Test
    public void callbackReceivesTheResultOrTheFailure() throws Exception {
        final List<Object> seen = new ArrayList<Object>();
        RMICallback<String> callback = new RMICallback<String>() {
            @Override
            public void completed(String result) { seen.add(result); }

            @Override
            public void failed(Throwable exception) { seen.add(exception.getMessage()); }
        };
        assertEquals("hello bob", runner.execute("bob", "pw", new Greet(false), callback).get());
        // With a callback, the failure goes to failed and the Future completes with null instead
        // of failing.
        assertNull(runner.execute("bob", "pw", new Greet(true), callback).get());
        assertEquals(Arrays.asList("hello bob", "boom"), seen);
    }

    @Test
    public void chainRunsStagesInOrderAndAFailingStageStopsTheRest() throws Exception {
        // Both who stages form the first step and count runs after them, so it sees two appended
        // users.
        ChainResult result = runner.chain("carol", "pw", who("users"), who("users"))
                .then(count("users")).activate().get();
        assertEquals(Integer.valueOf(2), result.getUnique("count"));
        assertEquals(Arrays.asList("carol", "carol"), result.getList(String.class, "users"));

        ChainableRMITask<Void> later = count("users");
        try {
            runner.chain("carol", "pw", who(null)).then(later).activate().get();
            fail("a failing task must fail the chain");
        } catch (ExecutionException e) {
            assertEquals("stage failed", e.getCause().getMessage());
        }
        // getContext is still null for a stage that never started, which shows that the chain
        // stopped at the failing stage.
        assertNull("the later stage never opened a context", later.getContext());

        ChainableRMITask<Void> error = new ChainableRMITask<Void>() {
            @Override
            public void execute(ChainResult holder) { throw new AssertionError("error"); }
        };
        // One chain has a null password and the other throws an Error rather than an Exception.
        // Each must fail within the five-second timeout; if a chain hangs, get throws a
        // TimeoutException and the test errors.
        for (ChainBuilder<ChainResult> broken : Arrays.asList(runner.chain("carol", null, who("users")), runner.chain("carol", "pw", error))) {
            try {
                broken.activate().get(5, TimeUnit.SECONDS);
                fail("a null password or an Error must fail the chain, not hang it");
            } catch (ExecutionException expected) {}
        }
    }

    @Test
    public void userViewRunsWithItsCredentials() throws Exception {
        RMITaskRunner.UserView dave = runner.userView("dave", "pw");
        assertEquals("hello dave", dave.execute(new Greet(false)).get());
        final String[] completed = new String[1];
        dave.execute(new Greet(false), new RMICallback<String>() {
            @Override
            public void completed(String result) { completed[0] = result; }

            @Override
            public void failed(Throwable exception) {}
        }).get();
        assertEquals("hello dave", completed[0]);
        // A single appended value counts as unique, so getUnique returns it directly.
        assertEquals("dave", dave.chain(who("users")).activate().get().getUnique("users"));
    }

    @Test
    public void theTaskAConfiguratorReturnsRunsAndIsCleanedUp() throws Exception {
        RMITaskRunner own = new RMITaskRunner(url);
        final Greet replacement = new Greet(false);
        own.addConfigurator(new RMITaskConfigurator() {
            @Override
            public RMITask configure(RMITask task) throws ConfigurationException {
                try {
                    // The replacement is configured with the environment of the context opened for
                    // the given task, which carries the user "erin". The raw cast is needed
                    // because getEnvironment returns Hashtable<?,?>.
                    replacement.configure((Hashtable<Object, Object>) task.getContext().getEnvironment());
                } catch (NamingException e) {
                    throw new ConfigurationException("no context", e);
                }
                return replacement;
            }
        });
        // The given task would throw "boom" if it ran, so the result "hello erin" proves that the
        // replacement ran in its place, and only the replacement is cleaned up.
        Greet given = new Greet(true);
        assertEquals("hello erin", own.execute("erin", "pw", given).get());
        assertTrue(replacement.cleaned);
        assertFalse(given.cleaned);
        own.shutdown();
    }

    @Test
    public void replacedExecutorDrainsAndShutdownWaitsForRunningTasks() throws Exception {
        RMITaskRunner own = new RMITaskRunner(url);
        Future<String> slow = own.execute("frank", "pw", threadName(300));
        // The slow task was started on the old executor. It must be finished once this call
        // returns, so the old executor is drained within the 10-second wait.
        own.replaceExecutorService(Executors.newSingleThreadExecutor(r -> new Thread(r, "replacement")), 10, TimeUnit.SECONDS);
        assertTrue(slow.isDone());
        // New tasks go to the replacement executor, whose thread name the task reports.
        assertEquals("replacement", own.execute("frank", "pw", threadName(0)).get());

        Future<String> running = own.execute("frank", "pw", threadName(300));
        // shutdown returns true, and the task still sleeping must be done by then, so shutdown
        // waits for running work; after that the runner rejects any new task.
        assertTrue(own.shutdown());
        assertTrue(running.isDone());
        try {
            own.execute("frank", "pw", threadName(0));
            fail("a shut down runner takes no tasks");
        } catch (RejectedExecutionException expected) {}
    }
}

/*
 * Runs RMI tasks on a thread pool, each with its own JNDI context built from shared base
 * properties plus the caller's credentials. A submitted task is configured, passed through the
 * registered configurators, executed and cleaned up on a worker thread. The outcome goes to the
 * callback, or through the returned Future when there is none. Chains run stages one after
 * another: a stage's tasks run side by side, a CallbackAggregator waits for all of them, and then
 * the next stage starts or the ChainFuture completes. All stages share one ChainResult.
 */
package net.jalreto.asynchrmi;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.NamingException;

/**
 * Executes RMI tasks asynchronously and cleans up their contexts afterwards
 */
@SuppressWarnings("unchecked")
public class RMITaskRunner {

    /**
     * Milliseconds shutdown() waits for running tasks.
     */
    private static final long TIMEOUT = 10000L;

    /**
     * Replaced under executorLock, and submissions take the same lock, so no task is submitted
     * while a swap is under way.
     */
    private ExecutorService executor;
    private final Lock executorLock = new ReentrantLock();

    private final Properties props = new Properties();

    /**
     * Applied in insertion order on the worker thread, so a configurator added later affects tasks
     * that start after it is added.
     */
    private List<RMITaskConfigurator> configurators = new LinkedList<RMITaskConfigurator>();


    public RMITaskRunner() {
        this("127.0.0.1:1099");
    }

    public RMITaskRunner(String providerUrl) {
        this(providerUrl, "org.jboss.security.jndi.JndiLoginInitialContextFactory");
    }

    /**
     * These properties are shared by every task; execute clones them per call before adding
     * credentials.
     */
    public RMITaskRunner(String providerUrl, String factory) {
        executor = Executors.newCachedThreadPool();
        props.setProperty("java.naming.factory.initial", factory);
        props.setProperty("java.naming.factory.url.pkgs", "org.jboss.naming");
        props.setProperty("java.naming.provider.url", providerUrl);
        props.setProperty("jnp.multi-threaded", "true");
    }

    /**
     * The result of awaitTermination is not checked, so once the timeout runs out the swap happens
     * anyway while old tasks may still be running on the old executor.
     */
    public void replaceExecutorService(ExecutorService newExecutorService, long timeout, TimeUnit unit) throws InterruptedException {
        executorLock.lockInterruptibly();
        try {
            executor.shutdown();
            executor.awaitTermination(timeout, unit);
            executor = newExecutorService;
        } finally {
            executorLock.unlock();
        }
    }


    public <T> Future<T> execute(final String user, final String pass, final RMITask<T> task) {
        return execute(user, pass, task, null);
    }

    /**
     * With a callback, failures are reported to it and not thrown, so the Future completes
     * normally. If callback.completed itself throws, the catch cleans up once more and then calls
     * failed with that exception.
     */
    public <T> Future<T> execute(final String user, final String pass, final RMITask<T> task, final RMICallback<T> callback) {
        Callable<T> callable = new Callable<T>() {
            @Override
            public T call() throws Exception {
                T result = null;
                boolean cleanupFailed = false;
                RMITask<T> _task = task;
                try {
                    // Credentials go into a per-call copy so concurrent calls for different users
                    // do not see each other's. Properties rejects null values; that failure is
                    // reported like any other.
                    final Properties clone = (Properties)props.clone();
                    clone.setProperty("java.naming.security.principal", user);
                    clone.setProperty("java.naming.security.credentials", pass);
                    _task.configure(clone);

                    // configure has already run on the original task, so a configurator receives a
                    // configured task. It may return a different task, which is then executed and
                    // cleaned up.
                    for (RMITaskConfigurator configurator : configurators) {
                        _task = configurator.configure(_task);
                    }

                    result = _task.execute();
                    // A cleanup failure sets cleanupFailed so the catch below does not clean up a
                    // second time; the rethrown failure goes to that catch.
                    try {
                        _task.cleanup();
                    } catch (Throwable t) {
                        cleanupFailed = true;
                        throw(t);
                    }

                    if (callback != null)
                        callback.completed(result);
                } catch (Throwable e) {
                    if (!cleanupFailed) {
                        try {
                            // Only NamingException from this second cleanup is swallowed, so the
                            // failure reported is still e.
                            _task.cleanup();
                        } catch (NamingException ne) {}
                    }

                    // Here the Future's value is null if execute failed, or execute's result if
                    // only cleanup failed.
                    if (callback != null) {
                        callback.failed(e);
                    } else
                        throw(e);
                }

                return result;
            }
        };

        // The lock is held just for the submit, so a submission waits while replaceExecutorService
        // shuts down and swaps the executor.
        try {
            executorLock.lock();
            return executor.submit(callable);
        } finally {
            executorLock.unlock();
        }
    }

    public final ChainBuilder<ChainResult> chain(String user, String pass, ChainableRMITask... tasks) {
        return new ChainBuilderImpl(user, pass, tasks);
    }


    public UserView userView(String user, String pass) {
        return new UserView(user, pass);
    }

    public class UserView {
        private final String user;
        private final String pass;

        protected UserView(String user, String pass) {
            this.user = user;
            this.pass = pass;
        }

        public <T> Future<T> execute(final RMITask<T> task) {
            return RMITaskRunner.this.execute(user, pass, task);
        }

        public <T> Future<T> execute(final RMITask<T> task, final RMICallback<T> callback) {
            return RMITaskRunner.this.execute(user, pass, task, callback);
        }

        public ChainBuilder<ChainResult> chain(ChainableRMITask... tasks) {
            return RMITaskRunner.this.chain(user, pass, tasks);
        }
    }

    /**
     * Returns false if tasks are still running after TIMEOUT. It uses the current executor without
     * taking executorLock.
     */
    public boolean shutdown() throws InterruptedException {
        executor.shutdown();
        return executor.awaitTermination(TIMEOUT, TimeUnit.MILLISECONDS);
    }


    public void addConfigurator(RMITaskConfigurator configurator) {
        configurators.add(configurator);
    }


    /**
     * Completed by the first put or setException, which releases the latch. Writes made before
     * countDown are visible once await returns, so the fields need no other synchronization.
     * cancel is not supported.
     */
    public static class ChainFuture<T> implements Future<T> {
        T result = null;
        Throwable exception = null;
        CountDownLatch latch = new CountDownLatch(1);

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            throw new RuntimeException("not implemented");
        }

        @Override
        public boolean isCancelled() { return false; }

        @Override
        public boolean isDone() {
            return latch.getCount() == 0;
        }

        @Override
        public T get() throws InterruptedException, ExecutionException {
            latch.await();
            if (exception == null)
                return result;
            else
                throw new ExecutionException(exception);
        }

        @Override
        public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            if (latch.await(timeout, unit)) {
                if (exception == null)
                    return result;
                else
                    throw new ExecutionException(exception);
            } else
                throw new TimeoutException();
        }

        protected void put(T result) {
            this.result = result;
            latch.countDown();
        }

        public void setException(Throwable exception) {
            this.exception = exception;
            latch.countDown();
        }
    }


    /**
     * One stage of a chain: the stages form a singly linked list from top, which alone holds the
     * credentials. Example: chain(a).then(b, c).activate() runs a; when a finishes, b and c run
     * side by side on the same ChainResult; when both finish, the future receives it. Calling then
     * twice on one stage replaces its next stage.
     */
    private class ChainBuilderImpl implements ChainBuilder<ChainResult> {
        private String user = null;
        private String pass = null;
        private ChainableRMITask[] tasks;
        private ChainBuilderImpl top;
        private ChainBuilderImpl next;

        protected ChainBuilderImpl(String user, String pass, ChainableRMITask... tasks) {
            this.tasks = tasks;
            this.user = user;
            this.pass = pass;
            this.top = this;
        }

        /**
         * Non-top stages keep null credentials; start reads them from top.
         */
        protected ChainBuilderImpl(ChainBuilderImpl top, ChainableRMITask... tasks) {
            this.tasks = tasks;
            this.top = top;
        }

        @Override
        public final ChainBuilderImpl then(ChainableRMITask... tasks) {
            next = new ChainBuilderImpl(top, tasks);
            return next;
        }


        @Override
        public Future<ChainResult> activate() {
            ChainFuture<ChainResult> future = new ChainFuture<ChainResult>();
            ChainResult accumulated = new ChainResult();
            top.start(accumulated, future);
            return future;
        }

        /**
         * seal runs after every task has its deputy, so allDone cannot fire before all of them are
         * registered. A stage with no tasks completes at seal and moves straight on.
         */
        protected void start(final ChainResult accumulated, final ChainFuture<ChainResult> future) {
            CallbackAggregator<ChainResult> aggregator = new CallbackAggregator<ChainResult>() {
                @Override
                public void allDone() {
                    if (exceptions.isEmpty()) {
                        if (next != null)
                            next.start(accumulated, future);
                        else
                            future.put(accumulated);
                    } else
                        future.setException(exceptions.values().iterator().next());
                }
            };

            for (ChainableRMITask task : tasks) {
                task.setResultHolder(accumulated);
                // Every deputy shares the key "result", so the aggregator's maps hold at most one
                // entry each, and a failed stage reports the last exception stored; results
                // themselves live in accumulated.
                RMITaskRunner.this.execute(top.user, top.pass, task, aggregator.deputy("result"));
            }
            aggregator.seal();
        }
    }




}

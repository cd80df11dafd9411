package net.jalreto.asynchrmi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Aggregates callback responses from multiple asynchronous tasks
 */
public abstract class CallbackAggregator<T> {
    /**
     * Starts at 1 so allDone cannot fire before seal() drops that count; each deputy adds one. Two
     * deputies: 1→3, both callbacks →1, seal →0.
     */
    private final AtomicInteger remaining = new AtomicInteger(1);
    protected Map<String, T> results = new ConcurrentHashMap<String, T>();
    protected Map<String, Throwable> exceptions = new ConcurrentHashMap<String, Throwable>();

    private class Deputy implements RMICallback<T> {

        private final String key;

        public Deputy(String key) { this.key = key; }

        @Override
        public void completed(T result) {
            results.put(key, result);
            maybeLast();
        }

        @Override
        public void failed(Throwable e) {
            exceptions.put(key, e);
            maybeLast();
        }
    }

    public RMICallback<T> deputy(String key) {
        remaining.getAndIncrement();
        return new Deputy(key);
    }

    /**
     * Signals that there are no more deputies. Since execution may finish before the callbacks for
     * all deputies, anything that depends on avoiding intermediate states needs to signal the end
     */
    public void seal() {
        maybeLast();
    }

    /**
     * allDone runs on whichever thread brings the count to zero: a callback thread or the caller
     * of seal().
     */
    protected void maybeLast() {
        if (remaining.decrementAndGet() == 0) {
            allDone();
        }
    }

    public boolean isDone() {
        return remaining.get() == 0;
    }

    public abstract void allDone();
}

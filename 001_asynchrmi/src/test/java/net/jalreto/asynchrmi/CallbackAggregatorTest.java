/*
 * Checks that a CallbackAggregator calls allDone exactly once, and only after seal has been called
 * and every deputy it handed out has reported, and that it records each deputy's result or
 * exception under that deputy's name.
 */
package net.jalreto.asynchrmi;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CallbackAggregatorTest {

    @Test
    public void allDoneRunsOnceAfterSealAndEveryDeputysReport() {
        final AtomicInteger calls = new AtomicInteger();
        CallbackAggregator<String> aggregator = new CallbackAggregator<String>() {
            @Override
            public void allDone() { calls.incrementAndGet(); }
        };
        RMICallback<String> first = aggregator.deputy("first");
        RMICallback<String> second = aggregator.deputy("second");
        first.completed("ok");
        aggregator.seal();
        // Sealed, but the second deputy has not reported yet, so the aggregator must not count as
        // done.
        assertFalse(aggregator.isDone());
        second.failed(new IllegalStateException("broken"));

        assertTrue(aggregator.isDone());
        assertEquals(1, calls.get());
        assertEquals("ok", aggregator.results.get("first"));
        assertEquals("broken", aggregator.exceptions.get("second").getMessage());
    }
}

/*
 * Checks how ChainResult keeps values under a string key, a class key or both, how unique and list
 * lookups treat missing or repeated values, and that appends from many threads at once lose none.
 */
package net.jalreto.asynchrmi;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ChainResultTest {

    @Test
    public void valuesAreKeptByStringClassOrBoth() {
        ChainResult result = new ChainResult();
        result.put("name", "x");
        result.put(Integer.class, 7);
        result.append(String.class, "letters", "a");
        result.append("letters", "b");
        result.put("numbers", 1);
        result.append("numbers", 2);

        assertEquals("x", result.getUnique("name"));
        assertEquals("a string-only key matches any class", "x", result.getUnique(String.class, "name"));
        assertEquals(Integer.valueOf(7), result.getUnique(Integer.class));
        // Nothing was stored under class Long, so a unique lookup gives null and a list lookup
        // gives an empty list rather than throwing.
        assertNull(result.getUnique(Long.class));
        assertTrue(result.getList(Long.class).isEmpty());
        assertEquals(Arrays.asList("a", "b"), result.getList(String.class, "letters"));
        assertEquals("put then append keeps both", Arrays.asList(1, 2), result.getList(Integer.class, "numbers"));
        try {
            result.getUnique("numbers");
            fail("two values are not unique");
        } catch (ChainResult.NonUniqueResultException expected) {}
    }

    @Test
    public void appendsFromTasksSideBySideAreAllKept() throws Exception {
        final ChainResult result = new ChainResult();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        for (int i = 0; i < 4000; i++) {
            final int n = i;
            // 4000 appends are spread over four pool threads, so the final size check fails if any
            // append is lost to a race.
            pool.execute(() -> result.append("n", n));
        }
        pool.shutdown();
        // awaitTermination returns false if tasks are still running after 10 seconds, which fails
        // the test instead of counting the list too early.
        assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(4000, result.getList(Integer.class, "n").size());
    }
}

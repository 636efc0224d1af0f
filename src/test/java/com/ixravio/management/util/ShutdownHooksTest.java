/*
 * Adds three hooks to the static ShutdownHooks list, one of which throws, removes one, then calls
 * run twice: the kept hook runs exactly once.
 */
package com.ixravio.management.util;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The hooks that were added run once; a removed hook does not run.
 */
public class ShutdownHooksTest {

    @Test
    public void runsAddedHooksOnce() {
        AtomicInteger kept = new AtomicInteger();
        AtomicInteger removed = new AtomicInteger();
        Runnable keptHook = kept::incrementAndGet;
        Runnable removedHook = removed::incrementAndGet;
        ShutdownHooks.add(keptHook);
        ShutdownHooks.add(removedHook);
        // This hook throws, yet the kept hook must still run.
        ShutdownHooks.add(() -> {
            throw new IllegalStateException("A failing hook does not stop the others");
        });
        ShutdownHooks.remove(removedHook);

        ShutdownHooks.run();
        // The second run must not repeat the hooks already run.
        ShutdownHooks.run();
        assertEquals(1, kept.get());
        assertEquals(0, removed.get());
    }
}

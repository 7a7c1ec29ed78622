package com.dalrinor.bossanova.musikrelaksasi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a fresh one per call. The count starts from the
 * clock so that codes from an earlier run of the process are not handed out again soon.
 */
public final class IdGenerator {

    /**
     * Masking to 30 bits keeps the start non-negative, with over a billion codes to hand out
     * before the count turns negative.
     */
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() & 0x3FFFFFFF));

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}

/*
 * Keeps one atomic counter; the first call returns 1, and each later call returns one more.
 */
package com.jalrora.nurseryrhymes;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a different int on every call, for example as PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {}

    public static int next() {
        return lastId.incrementAndGet();
    }
}

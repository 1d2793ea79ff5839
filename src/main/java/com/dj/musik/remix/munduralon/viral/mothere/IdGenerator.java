package com.dj.musik.remix.munduralon.viral.mothere;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh int on every call (for request codes of pending intents).
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        // The first value is 1, and incrementAndGet keeps values distinct across threads.
        return lastId.incrementAndGet();
    }
}

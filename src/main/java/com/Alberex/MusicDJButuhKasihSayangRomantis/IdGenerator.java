package com.Alberex.MusicDJButuhKasihSayangRomantis;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so PendingIntents that differ only in their
 * extras are not merged.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(0);

    private IdGenerator() {
    }

    public static int next() {
        // The first id is 1, and the counter starts over at 0 with each process.
        return lastId.incrementAndGet();
    }
}

package com.BrimeVio.music;

import java.util.concurrent.atomic.AtomicInteger;

final class UniqueIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    private UniqueIds() {
    }

    /**
     * A number not handed out before in this process, used as a request code.
     */
    static int next() {
        return lastId.incrementAndGet();
    }
}

package com.drarivex.saahosongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from every earlier one, so that PendingIntents built with
 * them are never merged with an earlier PendingIntent.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger counter = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    static int next() {
        return counter.incrementAndGet();
    }
}

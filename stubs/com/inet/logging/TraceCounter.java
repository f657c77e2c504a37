// Stand-in for the platform's TraceCounter: limits how many stack traces the log receives.
package com.inet.logging;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Decides whether the stack trace of a logged throwable is written. The base allows 100 stack
 * traces a minute; beyond that only the message of the throwable is written.
 */
public class TraceCounter {

    private static final int    LIMIT_PER_MINUTE = 100;

    private final AtomicInteger count            = new AtomicInteger();

    private volatile long       minute;

    /**
     * Checks whether too many stack traces were written.
     * @param event the event with a throwable
     * @return true to leave out the stack trace
     */
    public boolean traceLimitExceeded( LoggingEvent event ) {
        long now = System.currentTimeMillis() / 60000;
        if( now != minute ) {
            minute = now;
            count.set( 0 );
        }
        return count.incrementAndGet() > LIMIT_PER_MINUTE;
    }
}

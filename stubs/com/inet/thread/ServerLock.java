// Stand-in for the platform's ServerLock: one hold of a lock on a key; closing releases it.
package com.inet.thread;

/**
 * One hold of a lock that {@link ThreadUtils} gave out for a key. Each {@link #close()} releases one hold.
 */
public class ServerLock implements AutoCloseable {

    private final Object             key;

    private final ThreadUtils.KeyLock lock;

    ServerLock( Object key, ThreadUtils.KeyLock lock ) {
        this.key = key;
        this.lock = lock;
    }

    /**
     * Releases one hold of the lock.
     */
    @Override
    public void close() {
        ThreadUtils.release( key, lock );
    }
}

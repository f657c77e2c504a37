// Stand-in for the platform's ThreadUtils: locks on keys and the CPU time of the current thread.
package com.inet.thread;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reentrant locks on equal keys, and the CPU time of the current thread.
 */
public class ThreadUtils {

    /**
     * A lock with the count of its holders and waiters.
     */
    static class KeyLock {

        final ReentrantLock lock = new ReentrantLock();

        int                 users;
    }

    private static final Map<Object, KeyLock> LOCKS = new ConcurrentHashMap<>();

    private static KeyLock use( Object key ) {
        return LOCKS.compute( key, ( k, v ) -> {
            KeyLock l = v == null ? new KeyLock() : v;
            l.users++;
            return l;
        } );
    }

    private static void unuse( Object key, KeyLock lock ) {
        LOCKS.computeIfPresent( key, ( k, v ) -> {
            if( v != lock ) {
                return v;
            }
            v.users--;
            return v.users <= 0 ? null : v;
        } );
    }

    /**
     * Takes the lock of a key, waiting until it is free.
     * @param key the key
     * @return the hold of the lock
     */
    @Nonnull
    public static ServerLock getLock( @Nonnull Object key ) {
        KeyLock lock = use( key );
        lock.lock.lock();
        return new ServerLock( key, lock );
    }

    /**
     * Takes the lock of a key if it is free.
     * @param key the key
     * @return the hold of the lock, null if another thread holds it
     */
    @Nullable
    public static ServerLock tryLock( @Nonnull Object key ) {
        KeyLock lock = use( key );
        if( lock.lock.tryLock() ) {
            return new ServerLock( key, lock );
        }
        unuse( key, lock );
        return null;
    }

    /**
     * Releases one hold.
     * @param key the key
     * @param lock the lock
     */
    static void release( Object key, KeyLock lock ) {
        lock.lock.unlock();
        unuse( key, lock );
    }

    /**
     * Returns the CPU time of the current thread.
     * @return nanoseconds, or the wall clock time in nanoseconds if the JVM does not measure CPU time
     */
    public static long getCpuTime() {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        if( bean.isCurrentThreadCpuTimeSupported() ) {
            return bean.getCurrentThreadCpuTime();
        }
        return System.nanoTime();
    }
}

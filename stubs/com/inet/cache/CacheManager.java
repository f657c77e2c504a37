// Stand-in for the platform's CacheManager: watches the heap and tells the memory listeners when it runs low.
package com.inet.cache;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

import com.inet.logging.LogManager;

/**
 * Checks the heap every two seconds. While more than 85% of the maximal heap is used the memory
 * listeners are asked to free the bytes down to 70%; when the use falls below 70% again they are
 * told that the memory is good.
 */
public class CacheManager {

    private static final List<MemoryListener> LISTENERS = new CopyOnWriteArrayList<>();

    private static Timer                      timer;

    private static boolean                    low;

    /**
     * Adds a listener and starts the watching of the heap.
     * @param listener the listener
     */
    public static synchronized void addMemoryListener( @Nonnull MemoryListener listener ) {
        LISTENERS.add( listener );
        if( timer == null ) {
            timer = new Timer( "memory watcher", true );
            timer.schedule( new TimerTask() {
                @Override
                public void run() {
                    check();
                }
            }, 2000, 2000 );
        }
    }

    private static void check() {
        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();
        long used = rt.totalMemory() - rt.freeMemory();
        if( used > max * 0.85 ) {
            low = true;
            long necessary = used - (long)( max * 0.70 );
            for( MemoryListener listener : LISTENERS ) {
                try {
                    listener.onLowMemory( necessary );
                } catch( RuntimeException e ) {
                    LogManager.getApplicationLogger().error( e );
                }
            }
        } else if( low && used < max * 0.70 ) {
            low = false;
            for( MemoryListener listener : LISTENERS ) {
                listener.onGoodMemory();
            }
        }
    }
}

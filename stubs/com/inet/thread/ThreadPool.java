// Stand-in for the platform's ThreadPool: runs tasks on pool threads within their session.
package com.inet.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import com.inet.logging.LogManager;

/**
 * A pool of daemon threads. A task runs with its session bound to the pool thread.
 */
public class ThreadPool {

    /** The pool for the rendering. */
    public static final ThreadPool     DEFAULT = new ThreadPool( "report" );

    private final ThreadGroup          group;

    private volatile ExecutorService   executor;

    private final AtomicInteger        count   = new AtomicInteger();

    private final AtomicInteger        mainTasks = new AtomicInteger();

    /**
     * Creates a pool.
     * @param name the name of the threads
     */
    public ThreadPool( @Nonnull String name ) {
        group = new ThreadGroup( name + " pool" );
    }

    private synchronized ExecutorService executor() {
        if( executor == null || executor.isShutdown() ) {
            ThreadFactory factory = r -> {
                Thread t = new Thread( group, r, group.getName() + " " + count.incrementAndGet() );
                t.setDaemon( true );
                return t;
            };
            executor = Executors.newCachedThreadPool( factory );
        }
        return executor;
    }

    /**
     * Checks whether the current thread is a thread of this pool.
     * @return true for a pool thread
     */
    public boolean isPoolThread() {
        return Thread.currentThread().getThreadGroup() == group;
    }

    /**
     * Starts a task that belongs to a request; the session takes over the context of the current thread.
     * @param task the task
     * @param session the session of the task
     */
    public void startMainThread( @Nonnull Runnable task, @Nonnull RunnableSession session ) {
        mainTasks.incrementAndGet();
        start( () -> {
            try {
                task.run();
            } finally {
                mainTasks.decrementAndGet();
            }
        }, session );
    }

    /**
     * Returns the count of main tasks that wait or run.
     * @return the count
     */
    public int getMainQueueSize() {
        return mainTasks.get();
    }

    /**
     * Starts a task that another task needs, e.g. the rendering of a subreport.
     * @param task the task
     * @param session the session of the task
     */
    public void startSubThread( @Nonnull Runnable task, @Nonnull RunnableSession session ) {
        start( task, session );
    }

    private void start( Runnable task, RunnableSession session ) {
        session.copyThreadLocal();
        executor().execute( () -> {
            session.setThreadLocal();
            try {
                task.run();
            } catch( Throwable t ) {
                LogManager.getApplicationLogger().error( t );
            } finally {
                session.resetThreadLocal();
            }
        } );
    }

    /**
     * Stops the pool; running tasks get a short time to end.
     */
    public synchronized void shutdown() {
        if( executor != null ) {
            executor.shutdown();
            try {
                executor.awaitTermination( 5, TimeUnit.SECONDS );
            } catch( InterruptedException e ) {
                Thread.currentThread().interrupt();
            }
            executor.shutdownNow();
            executor = null;
        }
    }
}

// Stand-in for the platform's JobManager: runs jobs on the thread pool and keeps their progress.
package com.inet.thread.job.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import com.inet.logging.LogManager;
import com.inet.thread.ThreadPool;
import com.inet.thread.job.Job;
import com.inet.thread.job.TerminatedBy;

/**
 * Runs jobs on the default thread pool in their sessions and keeps the progress of the running
 * jobs. Running jobs are ended when the JVM shuts down.
 */
public class JobManager {

    private static final JobManager     INSTANCE = new JobManager();

    private final Map<Job<?>, Integer> running  = new ConcurrentHashMap<>();

    private JobManager() {
        Runtime.getRuntime().addShutdownHook( new Thread( () -> {
            for( Job<?> job : running.keySet() ) {
                job.terminate( TerminatedBy.SHUTDOWN );
            }
        }, "job manager shutdown" ) );
    }

    /**
     * Returns the single instance.
     * @return the manager
     */
    @Nonnull
    public static JobManager instance() {
        return INSTANCE;
    }

    /**
     * Starts a job.
     * @param job the job
     */
    public void submitJob( @Nonnull Job<?> job ) {
        running.put( job, Integer.valueOf( 0 ) );
        ThreadPool.DEFAULT.startMainThread( () -> {
            try {
                job.call();
            } catch( Exception e ) {
                LogManager.getApplicationLogger().error( e );
            } finally {
                running.remove( job );
            }
        }, job.getSession() );
    }

    /**
     * Returns the progress of a running job.
     * @param job the job
     * @return 0 to 100, -1 if the job does not run
     */
    public int getProgress( @Nonnull Job<?> job ) {
        Integer progress = running.get( job );
        return progress == null ? -1 : progress.intValue();
    }

    /**
     * Returns the receiver of the progress of a job.
     * @param job the job
     * @return the receiver
     */
    @Nonnull
    public Job.ProgressUpdater getProgressUpdater( @Nonnull Job<?> job ) {
        return percent -> running.computeIfPresent( job, ( j, old ) -> Integer.valueOf( percent ) );
    }
}

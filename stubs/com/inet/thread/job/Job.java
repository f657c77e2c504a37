// Stand-in for the platform's Job: a task that the job manager runs and can describe and end.
package com.inet.thread.job;

import java.util.concurrent.Callable;

import com.inet.thread.RunnableSession;
import com.inet.thread.job.manager.JobManager;

/**
 * A task for the {@link JobManager}, with its session and figures about it.
 * @param <T> the type of the result
 */
public interface Job<T> extends Callable<Object> {

    /**
     * Receives the progress of a job.
     */
    interface ProgressUpdater {

        /**
         * Sets the progress.
         * @param percent 0 to 100
         */
        void updateProgress( int percent );
    }

    /**
     * Returns the session the job runs in.
     * @return the session
     */
    RunnableSession getSession();

    /**
     * Returns the memory the job will probably need.
     * @return bytes, 0 if unknown
     */
    int estimatedMemory();

    /**
     * Returns the memory the job holds.
     * @return bytes
     */
    long memorySize();

    /**
     * Returns the name of the job.
     * @return the name
     */
    String name();

    /**
     * Returns the count of objects the job holds.
     * @return the count
     */
    long objectHandles();

    /**
     * Returns the bytes the job swapped out.
     * @return bytes
     */
    long swapSize();

    /**
     * Ends the job.
     * @param terminatedBy the cause
     */
    void terminate( TerminatedBy terminatedBy );

    /**
     * Returns the kind of the job.
     * @return the kind
     */
    String jobType();

    /**
     * Returns the receiver of the progress of this job.
     * @return the receiver
     */
    default ProgressUpdater getProgressUpdater() {
        return JobManager.instance().getProgressUpdater( this );
    }
}

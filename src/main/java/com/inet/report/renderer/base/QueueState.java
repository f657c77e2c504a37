package com.inet.report.renderer.base;

import javax.annotation.Nonnull;

/**
 * The state of a render job for the queue: when it was queued, its phase and progress, and how it finished. It is also
 * the statistics of the engine that the job belongs to.
 */
public class QueueState extends RenderStatistics
{
    /**
     * Set once when the object is created, so queue time counts from construction. nanoTime values
     * are only meaningful as differences, not as clock times.
     */
    private final long queuedTime = System.nanoTime();

    @Nonnull
    private volatile RenderPhase phase = RenderPhase.QUEUED;

    private volatile float progress;

    private volatile boolean noData;

    private volatile boolean success;

    /**
     * @return the time when the job was queued, as {@link System#nanoTime()}
     */
    public long getQueuedTime()
    {
        return queuedTime;
    }

    /**
     * @param noData true if the report has no records
     */
    public void setNoData( boolean noData )
    {
        this.noData = noData;
    }

    /**
     * Sets the phase and its progress.
     *
     * @param phase the phase
     * @param progress the progress of the phase from 0 to 1
     */
    public void setProgress( @Nonnull RenderPhase phase, float progress )
    {
        this.phase = phase;
        // Clamped to 0..1; e.g. 1.3 becomes 1 and -0.2 becomes 0. NaN passes through both calls
        // unchanged.
        this.progress = Math.max( 0, Math.min( 1, progress ) );
    }

    /**
     * Ends the loading of the report when it was not loaded from a report file, e.g. for a new report or one read from
     * a stream.
     */
    public void flush()
    {
        finishLoading();
    }

    /**
     * Marks the job as finished.
     *
     * @param success true if it finished without error
     */
    public void signalFinished( boolean success )
    {
        // The phase is written last, so a thread that reads the volatile phase first and sees
        // FINISHED also sees the success flag and progress 1.
        this.success = success;
        this.progress = 1;
        this.phase = RenderPhase.FINISHED;
    }
}

package com.inet.report.renderer.base;

import com.inet.report.EngineStatistics;
import com.inet.report.event.EngineFinishListener;
import com.inet.thread.ThreadUtils;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Implementation of EngineStatistics that tracks the cpu time per phases.
 * 
 */
public class RenderStatistics implements EngineStatistics, Serializable {

    /**
     * The cpu times of the rendering in nano seconds
     */
    private long loadingCpuTime;
    /**
     * All cpu and system times are in nanoseconds.
     */
    private long dataFetchingCpuTime;
    private long mainExecutionCpuTime;
    private long subExecutionCpuTime;
    private long loadingSystemTime;
    private long dataFetchingSystemTime;
    private long executionSystemTime;

    /**
     * List with listeners to notify if progress has changed.
     */
    private transient List<EngineFinishListener> finishListeners;

    /**
     * The cpu time collected from stopped timers that is not yet assigned to a phase.
     */
    private volatile long pendingCpuTime;

    /**
     * The cpu time of the current thread at the start of the timer.
     */
    private static final ThreadLocal<Long> threadCpuStart = new ThreadLocal<Long>();

    /**
     * The system nano time at start of rendering
     */
    private long startNanos = System.nanoTime();

    /**
     * The system nano time at start of main engine but after durations at data fetcher.
     */
    private transient long mainStartNanos;

    /**
     * The state of creating the cached document or the document chunk.
     */
    private ProgressPhase state;
    /**
     * The last exact progress of the document.
     */
    private int progress;

    /**
     * The document render start date as long.
     */
    private long renderStartDate;

    /**
     * The count of rendered pages or chunks for main report. This is a internal value.
     */
    private int mainPageCount;

    /**
     * Create a new instance of the statistics. The execution times are not initiated.
     */
    public RenderStatistics() {
        renderStartDate = System.currentTimeMillis();
        // The timer starts on the constructing thread. The first takeCpuTime (finishLoading)
        // therefore counts from construction.
        this.startCpuTimer();
        state = ProgressPhase.DATA_FETCHING;
    }
    
    /**
     * Returns the start time as nano seconds for cpu and system time of main report engine. 
     * @return the start time of main engine but after durations at data fetcher.
     */
    public long getMainStartNanos() {
        return mainStartNanos;
    }

    /**
     * Started the cpu timer. This mus be called before any render function.
     */
    public void startCpuTimer() {
        // threadCpuStart is a static ThreadLocal shared by all instances. Starting a timer on one
        // instance overwrites the start of any other instance on the same thread. Starting twice
        // discards the first interval.
        threadCpuStart.set( new Long( ThreadUtils.getCpuTime() ) );
    }

    /**
     * Stops the cpu timer. This mus be called after the render functions.
     */
    public void stopCpuTimer() {
        Long start = threadCpuStart.get();
        // With no running timer this is a no-op, so stopping twice does not count time twice.
        if( start != null ) {
            pendingCpuTime += ThreadUtils.getCpuTime() - start;
            threadCpuStart.set( null );
        }
    }

    /**
     * Takes the pending cpu time and clears the stored value.
     * 
     * @return the pending cpu time
     */
    private long takeCpuTime() {
        long now = ThreadUtils.getCpuTime();
        long next = pendingCpuTime;
        Long start = threadCpuStart.get();
        // If a timer is running on this thread, the time since its start is added to the pending
        // time from earlier stopped intervals.
        if( start != null ) {
            next += now - start;
        }
        pendingCpuTime = 0;
        // Restarts the timer at now, so the next phase is measured from this point.
        threadCpuStart.set( new Long( now ) );
        return next;
    }

    /**
     * Takes the the elapsed time since the last call of this method.
     * @return the elapsed time in nanoseconds
     */
    private long takeElapsedNanos() {
        // Measures from the previous call, or from construction for the first. Example: a start at
        // 1,000 and a call at 5,000 returns 4,000 and moves the start to 5,000.
        long now = System.nanoTime();
        long next = now - startNanos;
        startNanos = now;
        return next;
    }

    /**
     * End of report loading phase.
     */
    public void finishLoading() {
        state = ProgressPhase.DATA_FETCHING;
        loadingCpuTime = takeCpuTime();
        loadingSystemTime = takeElapsedNanos();
    }

    /**
     * End of data fetching phase.
     * 
     * @param rendering If the state must be notified to the listeners
     */
    public void finishDataFetching( boolean rendering ) {
        dataFetchingCpuTime = takeCpuTime();
        dataFetchingSystemTime = takeElapsedNanos();
        if( rendering ) {
            // Rendering starts at progress 30.
            setState( ProgressPhase.RENDERING, 0 );
        }
    }

    /**
     * End of engine rendering phase.
     */
    public void finishMainExecution() {
        // Added rather than assigned, so repeated calls accumulate.
        mainExecutionCpuTime += takeCpuTime();
        mainStartNanos = System.nanoTime();
    }

    public void finishExecution( boolean mainEngine ) {
        // The timer is stopped first so the running interval lands in pendingCpuTime before it is
        // added.
        stopCpuTimer();
        if( mainEngine ) {
            mainExecutionCpuTime += pendingCpuTime;
            executionSystemTime = takeElapsedNanos();
        } else {
            subExecutionCpuTime += pendingCpuTime;
        }
        pendingCpuTime = 0;
    }

    @Override
    public long getLoadingCpuTime() {
        return loadingCpuTime;
    }

    @Override
    public long getDataFetchingCpuTime() {
        return dataFetchingCpuTime;
    }

    @Override
    public long getMainExecutionCpuTime() {
        return mainExecutionCpuTime;
    }

    @Override
    public long getSubExecutionCpuTime() {
        return subExecutionCpuTime;
    }

    @Override
    public long getTotalCpuTime() {
        return loadingCpuTime + dataFetchingCpuTime + mainExecutionCpuTime + subExecutionCpuTime;
    }

    @Override
    public long getLoadingSystemTime() {
        return loadingSystemTime;
    }

    @Override
    public long getDataFetchingSystemTime() {
        return dataFetchingSystemTime;
    }

    @Override
    public long getExecutionSystemTime() {
        return executionSystemTime;
    }

    @Override
    public long getTotalSystemTime() {
        return loadingSystemTime + dataFetchingSystemTime + executionSystemTime;
    }

    @Override
    public @Nonnull String toString() {
        final String newLine = System.lineSeparator();
        StringBuilder sb = new StringBuilder();
        sb.append( "Engine Statistics:" ).append( newLine );
        // Integer division converts nanoseconds to whole milliseconds, truncating. 2,999,999 ns
        // prints as 2ms.
        sb.append( "  report loading cpu time: " ).append( getLoadingCpuTime() / 1000000 ).append( "ms" )
                .append( newLine );
        sb.append( "  data fetching  cpu time: " ).append( getDataFetchingCpuTime() / 1000000 ).append( "ms" )
                .append( newLine );
        sb.append( "  main execution cpu time: " ).append( getMainExecutionCpuTime() / 1000000 ).append( "ms" )
                .append( newLine );
        sb.append( "  sub execution  cpu time: " ).append( getSubExecutionCpuTime() / 1000000 ).append( "ms" )
                .append( newLine );
        sb.append( "  total running  cpu time: " ).append( getTotalCpuTime() / 1000000 ).append( "ms" )
                .append( newLine );
        sb.append( "  report loading system time: " ).append( getLoadingSystemTime() / 1000000 ).append( "ms" )
                .append( newLine );
        sb.append( "  data fetching  system time: " ).append( getDataFetchingSystemTime() / 1000000 )
                .append( "ms" ).append( newLine );
        sb.append( "  execution      system time: " ).append( getExecutionSystemTime() / 1000000 )
                .append( "ms" ).append( newLine );
        sb.append( "  total running  system time: " ).append( getTotalSystemTime() / 1000000 ).append( "ms" )
                .append( newLine );
        // The page count line appears only after a positive count was set.
        if ( mainPageCount > 0 )  {
            sb.append( "  main page/chunk count: " ).append( mainPageCount ).append( newLine );
        }
        return sb.toString();
    }

    /**
     * Set the current progress state and notify the finished listeners if the progress changed.
     * @param state the new state
     * @param exactProgress a exact progress for current state. If a propper calculation is possible this is a value in [0,1].
     */
    public void setState( ProgressPhase state, float exactProgress ) {
        // Holds the previous progress. Listeners are notified only when the integer progress
        // changes, but the state is updated either way.
        int newProgress = this.progress;
        this.progress = state.toProgress( exactProgress );
        this.state = state;
        if( finishListeners != null && newProgress != this.progress ) {
            for( EngineFinishListener listener : finishListeners ) {
                listener.updateProgress( this.progress );
            }
        }
    }
    
    /**
     * Get the current progress state.
     * @return the current progress state
     */
    public ProgressPhase getState() {
        return this.state;
    }
    
    /**
     * Get the current progress value.
     * @return the current progress value
     */
    public int getProgress() {
        return this.progress;
    }
    
    @Override
    public long getRenderStartDate() {
        return renderStartDate;
    }

    /**
     * Set the finish listeners to notify the state.
     * @param finishListeners to notify the state or null
     */
    public void setFinishListeners( List<EngineFinishListener> finishListeners ) {
        // The listener list is transient, so after deserialization it is null and no listener is
        // notified.
        this.finishListeners = finishListeners;
    }

    /**
     * Set the count of rendered pages or chunks for main report. This is a internal value.
     * @param pageCount the number of chunks
     */
    public void setMainPageCount( int pageCount ) {
        this.mainPageCount = pageCount;
    }
}

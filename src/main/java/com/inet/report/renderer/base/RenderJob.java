/*
 * Wraps a render Runnable as an executor job. The constructor starts the session font cache,
 * creates a RenderSession for the report and registers an engine listener that passes progress to
 * the job's progress updater. call() runs the task through runTask(). The memory, swap and handle
 * figures come from the report cache when the report has a cache key, and otherwise from the
 * rendered pages, fonts and group tree.
 */
package com.inet.report.renderer.base;

import com.inet.font.truetype.SessionFontFactoryCache;
import com.inet.lib.util.StringFunctions;
import com.inet.report.ReportRenderer;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.event.EngineFinishEvent;
import com.inet.report.event.EngineFinishListener;
import com.inet.report.i18n.Msg;
import com.inet.report.output.DocumentOutput;
import com.inet.thread.RunnableSession;
import com.inet.thread.job.Job;
import com.inet.thread.job.TerminatedBy;

/**
 * A <code>Job</code> that executes a render task in an executor.
 */
public class RenderJob implements Job<Void>
{

    private final Runnable task;

    private final RenderSession session;

    private final ReportRenderer<?> report;

    /**
     * Creates a new job for the given render task.
     * @param task the task to execute as job
     * @param report the report that is rendered by the task
     */
    public <T extends ReportRenderer<?>> RenderJob( Runnable task, ReportRenderer<T> report )
    {
        this.task = task;
        this.report = report;
        // Runs on the constructing thread, before the RenderSession is built.
        SessionFontFactoryCache.startForCurrentSession();
        session = new RenderSession( report );
        report.getEngine().addFinishListener( new EngineFinishListener()
        {

            @Override
            public void updateProgress( int totalPercentageProgress )
            {
                // Only progress is forwarded; engineFinish below does nothing.
                RenderJob.this.getProgressUpdater().updateProgress( totalPercentageProgress );
            }

            @Override
            public void engineFinish( EngineFinishEvent event )
            {
            }
        } );
    }

    /**
     * Runs the render task.
     * @return always null
     * @throws Exception if the task fails
     */
    public Void runTask() throws Exception
    {
        task.run();
        return null;
    }

    @Override
    public RunnableSession getSession()
    {
        return session;
    }

    @Override
    public int estimatedMemory()
    {
        return 0; // can not estimate beforehand
    }

    @Override
    public long memorySize()
    {
        // A cached report reports the cache's own usage, so the page data is not summed.
        ReportCacheKey key = report.getCacheKey();
        if( key != null )
        {
            return Cache.getCache().getMemoryUsage( key );
        }

        DocumentOutput pages = report.getPages();
        long retvalue = 0;
        try
        {
            // Pages are numbered from 1 and fonts from 0. For example, 3 pages of 1000 bytes and
            // one font of 500 bytes give 3500, plus the group tree length if there is one.
            for( int i = 1; i <= pages.getPageCount(); i++ )
            {
                retvalue += pages.getPageData( i ).length;
            }
            for( int i = 0; i < pages.getFontCount(); i++ )
            {
                retvalue += pages.getFontData( i ).length;
            }
            byte[] tree = pages.getGroupTree();
            if( tree != null )
            {
                retvalue += tree.length;
            }
        }
        catch( Throwable e )
        {
            // ignore
        }
        // Any failure while reading keeps the sum so far. A null pages object fails on the first
        // call and gives 0.
        return retvalue;
    }

    @Override
    public String name()
    {
        String url = report.getBaseUrl().toString();
        String reportTitle = report.getSummaryInfo().getReportTitle();
        // The title replaces the URL only when the base URL is exactly "file:" and the title is
        // not empty.
        return url.equals( "file:" ) && !StringFunctions.isEmpty( reportTitle ) ? reportTitle : url;
    }

    @Override
    public long objectHandles()
    {
        DocumentOutput pages = report.getPages();
        if( pages == null )
        {
            return 0;
        }
        // Each page and each font counts as one handle.
        return pages.getPageCount() + pages.getFontCount();
    }

    @Override
    public long swapSize()
    {
        ReportCacheKey key = report.getCacheKey();
        if( key != null )
        {
            return Cache.getCache().getSwapSize( key );
        }
        return 0;
    }

    @Override
    public void terminate( TerminatedBy terminatedBy )
    {
        // The stop reason names the type of whatever terminated the job.
        report.getEngine().stop( "Stopped by " + terminatedBy.getType() );
    }

    @Override
    public String jobType()
    {
        return Msg.getMsg( "renderJobTypeName" );
    }

    @Override
    public Object call() throws Exception
    {
        return runTask();
    }

}

package com.inet.report.renderer.base;

/**
 * The phases of a render job that the queue state reports.
 */
public enum RenderPhase
{
    /**
     * The job waits in the queue.
     */
    QUEUED,

    /**
     * The pages are rendered.
     */
    RENDERING,

    /**
     * The job has finished.
     */
    FINISHED
}

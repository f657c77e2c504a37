package com.inet.report.renderer.base;

/**
 * A listener which listens to report progress during a render process
 */
public interface ProgressListener
{
    /**
     * Method invoked when the render progress changes.
     * 
     * @param progress the current progress
     */
    void onProgress( int progress );
}

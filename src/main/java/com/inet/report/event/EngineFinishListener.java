package com.inet.report.event;

import com.inet.annotations.PublicApi;

/**
 * A listener to get informed about an engine event.
 */
@PublicApi
public interface EngineFinishListener {

    /**
     * Handle a finished engine.
     * 
     * @param event the finish event
     */
    void engineFinish( EngineFinishEvent event );

    /**
     * Registered listeners are notified about reports progress.
     * 
     * @param totalPercentageProgress percentage with {@code -1} if the percentage can not be calculated.
     */
    default void updateProgress( int totalPercentageProgress ) {
        // sub classes can overwrite this method
    }
}

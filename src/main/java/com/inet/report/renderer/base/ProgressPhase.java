package com.inet.report.renderer.base;

/**
 * States representing different phases of the engine while loading data from the database or rendering the document.
 *
 */
public enum ProgressPhase {

    /**
     * The engine is fetching data from the database. The progress is {@code 0 + (exactProgress * 30)}.
     */
    DATA_FETCHING( 0, 30 ),
    /**
     * Rendering the document. The progress is {@code 30 + (exactProgress * 70)}.
     */
    RENDERING( 30, 70 ),
    /**
     * Not in loading or rendering state.
     */
    NO_ENGINE( 100, 0 ),
    /**
     * No entry found in cached engine. Don't use for calculation it only indicate a state.
     */
    NO_CACHE_ENTRY( 0, 0 );

    private int baseProgress;
    private int progressSpan;

    ProgressPhase( int baseProgress, int progressSpan ) {
        this.baseProgress = baseProgress;
        this.progressSpan = progressSpan;
    }

    public int toProgress( float exactProgress ) {
        // The cast truncates toward zero. Example: RENDERING at 0.5 gives 30 + 35 = 65. NO_ENGINE
        // always gives 100. Input outside [0,1] is not clamped.
        return baseProgress + (int)( exactProgress * progressSpan );
    }
}

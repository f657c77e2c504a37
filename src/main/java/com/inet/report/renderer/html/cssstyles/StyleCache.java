package com.inet.report.renderer.html.cssstyles;

/**
 * Base for caches whose names are prefix plus size plus counter; the counter only grows, so names
 * stay unique across resets.
 */
abstract public class StyleCache {

    private int counter;

    /**
     * Returns the current count of a cache.
     * This count can be used to generate a new name.
     *
     * @return count
     */
    final int getCounter()
    {
        return counter;
    }

    /**
     * Adds a value to the count of a cache.
     *
     * @param count the value to add
     */
    final void addToCounter( int count )
    {
        // Not guarded against overflow; a very long run could wrap the counter negative.
        this.counter += count;
    }

    /**
     * Clears the cache and adds its size to the counter so that new names stay unique.
     */
    abstract public void reset();
}

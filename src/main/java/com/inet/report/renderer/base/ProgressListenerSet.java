package com.inet.report.renderer.base;

/**
 * Holds progress listeners and forwards progress notifications to all of them.
 */
public class ProgressListenerSet
{
    /**
     * Holds null for no listener, the listener itself for one, or a tree of pairs for several, so
     * notifying a single listener needs no list.
     */
    private ProgressListener listeners;

    /**
     * Adds an progress listener to get notified
     *
     * @param listener the progress listener
     */
    public void addListener( ProgressListener listener )
    {
        listeners = merge( listeners, listener );
    }

    /**
     * Removes an progress listener
     *
     * @param listener the progress listener
     */
    public void removeListener( ProgressListener listener )
    {
        listeners = without( listeners, listener );
    }

    /**
     * Merge two listeners
     * 
     * @param one listener 1 (may be null)
     * @param two listener 2 (may be null)
     * @return the merged listener or null if there is no listener
     */
    protected static ProgressListener merge( ProgressListener one, ProgressListener two )
    {
        if( one == null )
        {
            return two;
        }
        else if( two == null )
        {
            return one;
        }
        else
        {
            // Adding the same listener twice nests it twice, so it is notified twice and removing
            // it once drops only one occurrence.
            return new ProgressListenerPair( one, two );
        }
    }

    /**
     * Return a new listener-set without the given listener
     * 
     * @param listeners the listeners
     * @param listener the listener to remove
     * @return the new set, may be null if there is no more listener
     */
    protected static ProgressListener without( ProgressListener listeners, ProgressListener listener )
    {
        // Identity comparison: an equal but distinct listener instance is not removed.
        if( listeners == listener || listeners == null )
        {
            return null;
        }
        else if( listeners instanceof ProgressListenerPair )
        {
            return ( (ProgressListenerPair)listeners ).withoutListener( listener );
        }
        // A single listener that differs from the one to remove stays unchanged.
        return listeners;
    }

    /**
     * Notifies all registered listeners about the progress.
     * 
     * @param number Number Progress
     */
    public void notifyProgress( int number )
    {
        if( listeners != null )
        {
            listeners.onProgress( number );
        }
    }

    private static class ProgressListenerPair implements ProgressListener
    {
        private ProgressListener one;

        private ProgressListener two;

        private ProgressListenerPair( ProgressListener one, ProgressListener two )
        {
            this.one = one;
            this.two = two;
        }

        private ProgressListener withoutListener( ProgressListener listener )
        {
            if( listener == one )
            {
                return two;
            }
            else if( listener == two )
            {
                return one;
            }
            else
            {
                // Removal recurses into both branches, so a listener nested deep in the tree is
                // found as well.
                ProgressListener newOne = without( one, listener );
                ProgressListener newTwo = without( two, listener );
                if( newOne == one && newTwo == two )
                {
                    // Returning the same instance lets callers higher up detect by identity that
                    // nothing changed and keep their own pair.
                    return this; // The listener wasn't added
                }
                return merge( newOne, newTwo );
            }
        }

        @Override
        public void onProgress( int number )
        {
            one.onProgress( number );
            two.onProgress( number );
        }

    }

    /**
     * Adds a listener.
     * @param listener the listener
     */
    public void add( ProgressListener listener )
    {
        addListener( listener );
    }

    /**
     * Removes a listener.
     * @param listener the listener
     */
    public void remove( ProgressListener listener )
    {
        removeListener( listener );
    }

    /**
     * Notifies all listeners.
     * @param number the progress number
     */
    public void fire( int number )
    {
        notifyProgress( number );
    }
}

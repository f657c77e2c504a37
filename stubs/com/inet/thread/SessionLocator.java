// Stand-in for the platform's SessionLocator: finds the session bound to the current thread.
package com.inet.thread;

import javax.annotation.Nullable;

/**
 * Holds the session that is bound to the current thread.
 */
public class SessionLocator {

    private static final ThreadLocal<RunnableSession> CURRENT = new ThreadLocal<>();

    /**
     * Checks whether a session is bound to the current thread.
     * @return true if one is bound
     */
    public static boolean exists() {
        return CURRENT.get() != null;
    }

    /**
     * Returns the session of the current thread.
     * @return the session, null if none is bound
     */
    @Nullable
    public static RunnableSession getCurrent() {
        return CURRENT.get();
    }

    /**
     * Binds a session to the current thread.
     * @param session the session, null to unbind
     */
    static void setCurrent( @Nullable RunnableSession session ) {
        if( session == null ) {
            CURRENT.remove();
        } else {
            CURRENT.set( session );
        }
    }
}

// Stand-in for the platform's SessionLocal: a value per session, like a ThreadLocal that follows a task into its worker threads.
package com.inet.thread;

import javax.annotation.Nullable;

/**
 * A value that belongs to the session of the current thread; without a session it belongs to the
 * thread itself.
 * @param <T> the type of the value
 */
public class SessionLocal<T> {

    private final ThreadLocal<T> withoutSession = new ThreadLocal<>();

    /**
     * Returns the value.
     * @return the value, null if not set
     */
    @Nullable
    @SuppressWarnings( "unchecked" )
    public T get() {
        RunnableSession session = SessionLocator.getCurrent();
        if( session == null ) {
            return withoutSession.get();
        }
        return (T)session.getSessionLocals().get( this );
    }

    /**
     * Sets the value.
     * @param value the value, null to remove it
     */
    public void set( @Nullable T value ) {
        RunnableSession session = SessionLocator.getCurrent();
        if( session == null ) {
            if( value == null ) {
                withoutSession.remove();
            } else {
                withoutSession.set( value );
            }
        } else if( value == null ) {
            session.getSessionLocals().remove( this );
        } else {
            session.getSessionLocals().put( this, value );
        }
    }
}

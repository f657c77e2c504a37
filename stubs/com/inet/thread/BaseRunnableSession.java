// Stand-in for the platform's BaseRunnableSession: a session that carries session locals, the request and the client locale to another thread.
package com.inet.thread;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;

import jakarta.servlet.http.HttpServletRequest;

/**
 * A session with its own {@link SessionLocal} values. {@link #copyThreadLocal()} takes over the
 * request and the client locale of the starting thread, which are set while the session is bound
 * to a thread.
 */
public class BaseRunnableSession implements RunnableSession {

    private final Map<SessionLocal<?>, Object> locals   = new ConcurrentHashMap<>();

    private final Deque<Object[]>             previous = new ArrayDeque<>();

    private HttpServletRequest                request;

    private Locale                            locale;

    /**
     * {@inheritDoc}
     */
    @Override
    public void copyThreadLocal() {
        request = SessionStore.getHttpServletRequest();
        locale = ClientLocale.getThreadLocale();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setThreadLocal() {
        synchronized( previous ) {
            previous.push( new Object[] { SessionLocator.getCurrent(), SessionStore.getHttpServletRequest() } );
        }
        SessionLocator.setCurrent( this );
        if( request != null ) {
            SessionStore.setHttpServletRequest( request );
        }
        if( locale != null ) {
            ClientLocale.setThreadLocale( locale );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetThreadLocal() {
        Object[] before;
        synchronized( previous ) {
            before = previous.isEmpty() ? new Object[2] : previous.pop();
        }
        SessionLocator.setCurrent( (RunnableSession)before[0] );
        SessionStore.setHttpServletRequest( (HttpServletRequest)before[1] );
        if( locale != null ) {
            ClientLocale.setThreadLocale( null );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<SessionLocal<?>, Object> getSessionLocals() {
        return locals;
    }
}

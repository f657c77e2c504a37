// Stand-in for the server platform's PersistenceListener: receives events sent through the persistence.
package com.inet.persistence;

/**
 * Receives the events of one type that are sent with {@link Persistence#sendEvent(Object)}.
 * @param <E> the type of the events
 */
public interface PersistenceListener<E> {

    /**
     * Called for each event of the type.
     * @param event the event
     */
    void eventReceived( E event );
}

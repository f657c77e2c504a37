// Stand-in for the platform's GUID: a unique id with a text form.
package com.inet.id;

import java.io.Serializable;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * A globally unique id; its text form is that of a UUID.
 */
public final class GUID implements Serializable, Comparable<GUID> {

    private static final long serialVersionUID = 1L;

    private final UUID        uuid;

    private GUID( @Nonnull UUID uuid ) {
        this.uuid = uuid;
    }

    /**
     * Creates a new random id.
     * @return the id
     */
    @Nonnull
    public static GUID generateNew() {
        return new GUID( UUID.randomUUID() );
    }

    /**
     * Parses the text form of an id.
     * @param text the text
     * @return the id
     * @throws IllegalArgumentException if the text is no id
     */
    @Nonnull
    public static GUID valueOf( @Nonnull String text ) {
        return new GUID( UUID.fromString( text.trim() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        return obj instanceof GUID && ( (GUID)obj ).uuid.equals( uuid );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( GUID o ) {
        return uuid.compareTo( o.uuid );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return uuid.toString();
    }
}

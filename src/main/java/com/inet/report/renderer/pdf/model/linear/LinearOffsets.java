package com.inet.report.renderer.pdf.model.linear;

import com.inet.report.renderer.pdf.model.ObjectType;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Tracks where the objects and the cross reference sections of a linearized PDF are written. The offsets count from
 * the start of the file. If an object gets its final length later, all objects and sections behind it move.
 */
public class LinearOffsets
{
    /**
     * Position and length of a written object.
     */
    private static class Entry
    {
        private int offset;

        private int length;

        /**
         * The order of writing.
         */
        private final int sequence;

        private Entry( int offset, int length, int sequence )
        {
            this.offset = offset;
            this.length = length;
            this.sequence = sequence;
        }
    }

    /**
     * Keyed by identity, so two equal but distinct objects get separate entries.
     */
    private final Map<ObjectType, Entry> entries = new IdentityHashMap<>();

    /**
     * A second object with the same number replaces the earlier entry in this map only.
     */
    private final Map<Integer, Entry> entriesByNumber = new HashMap<>();

    private final Map<LinearSection, Integer> sections = new IdentityHashMap<>();

    /**
     * Shared by objects and sections, so one counter orders everything written. updateLength uses
     * this to find what lies behind an object.
     */
    private int sequence;

    /**
     * Registers a written object.
     *
     * @param object the object
     * @param offset the offset of the object in the file
     * @param length the length of the object, 0 if it is written later
     * @param page the page of the document output that holds the object
     * @param flushedBytes the length of the pages before that page
     */
    public void addObject( @Nonnull ObjectType object, int offset, int length, int page, int flushedBytes )
    {
        // The page and flushedBytes arguments are not stored.
        Entry entry = new Entry( offset, length, sequence++ );
        entries.put( object, entry );
        entriesByNumber.put( Integer.valueOf( object.getObjectNumber() ), entry );
    }

    /**
     * Registers a written cross reference section, so it moves with the objects before it.
     *
     * @param section the section, its offset is set
     */
    public void addSection( @Nonnull LinearSection section )
    {
        // The section keeps its own offset; only its sequence is recorded here.
        sections.put( section, Integer.valueOf( sequence++ ) );
    }

    /**
     * Returns the offset of an object.
     *
     * @param object the object
     * @return the offset or -1 if the object was not written yet
     */
    public int getObjectOffset( @Nonnull ObjectType object )
    {
        Entry entry = entries.get( object );
        return entry != null ? entry.offset : -1;
    }

    /**
     * Returns the length of an object.
     *
     * @param object the object
     * @return the length or 0 if the object was not written yet
     */
    public int getObjectLength( @Nonnull ObjectType object )
    {
        Entry entry = entries.get( object );
        return entry != null ? entry.length : 0;
    }

    /**
     * Returns the offset of the object with a number.
     *
     * @param objectNumber the number of the object
     * @return the offset or -1 if no such object was written
     */
    public int getOffsetByNumber( int objectNumber )
    {
        Entry entry = entriesByNumber.get( Integer.valueOf( objectNumber ) );
        return entry != null ? entry.offset : -1;
    }

    /**
     * Sets the final length of an object that was registered before it was written; everything behind the object
     * moves by the difference.
     *
     * @param object the object
     * @param length the written length
     */
    public void updateLength( @Nonnull ObjectType object, int length )
    {
        Entry entry = entries.get( object );
        if( entry == null )
        {
            // Only registered objects can grow, because their position in the writing order must
            // be known.
            throw new IllegalStateException( "The object " + object.getObjectNumber() + " was not registered." );
        }
        // Example: an object registered with length 0 and later written with 120 bytes gives a
        // delta of 120. Every later object and section moves 120 bytes further on.
        int delta = length - entry.length;
        entry.length = length;
        if( delta == 0 )
        {
            return;
        }
        // everything written after the object moves
        for( Entry other : entries.values() )
        {
            if( other.sequence > entry.sequence )
            {
                other.offset += delta;
            }
        }
        for( Map.Entry<LinearSection, Integer> section : sections.entrySet() )
        {
            if( section.getValue().intValue() > entry.sequence )
            {
                // Section offsets live in the sections themselves, so they are updated in place.
                section.getKey().setOffset( section.getKey().getOffset() + delta );
            }
        }
    }
}

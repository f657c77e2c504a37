package com.inet.report.database.xml;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads a tree structured data file as a stream of events: the start and end of nodes and the values of leaves.
 */
abstract class TreeEventReader implements Closeable
{
    /** A node starts; {@link #getName()} is its name. */
    static final int START = 1;

    /** The current node ends. */
    static final int END   = 2;

    /** A leaf with a value; {@link #getName()} and {@link #getValue()} describe it. */
    static final int VALUE = 3;

    /** The end of the data. */
    static final int EOF   = 0;

    /**
     * Reads the next event.
     *
     * @return {@link #START}, {@link #END}, {@link #VALUE} or {@link #EOF}
     * @throws IOException if the data can not be read or is not valid
     */
    abstract int next() throws IOException;

    /**
     * Returns the name of the node or leaf of the current event.
     *
     * @return the name
     */
    abstract String getName();

    /**
     * Returns the value of the current leaf.
     *
     * @return a String, Number or Boolean, or null
     */
    abstract Object getValue();
}

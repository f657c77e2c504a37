package com.inet.report.database.xml;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * Reads the events of a tree structured data file and passes them to the hooks of a subclass, with the path of the
 * current node.
 */
abstract class TreeDataReader
{
    private Locale       locale = Locale.getDefault();

    /** The names of the open nodes, the innermost first. */
    final Deque<String>  path   = new ArrayDeque<>();

    /**
     * Sets the locale for texts of the data.
     *
     * @param locale the locale
     */
    void setLocale( Locale locale )
    {
        this.locale = locale != null ? locale : Locale.getDefault();
    }

    /**
     * Returns the locale for texts of the data.
     *
     * @return the locale
     */
    Locale getLocale()
    {
        return locale;
    }

    /**
     * Reads all events of a reader and closes it.
     *
     * @param reader the reader
     * @throws IOException if the data can not be read
     */
    void read( TreeEventReader reader ) throws IOException
    {
        // try-with-resources closes the reader even when next() or a hook throws.
        try( TreeEventReader r = reader ) {
            int event;
            while( ( event = r.next() ) != TreeEventReader.EOF ) {
                switch( event ) {
                    case TreeEventReader.START:
                        // The hook runs before the push, so during startNode the path holds only
                        // the parents. TreeTableReader.isTable relies on this.
                        startNode( r.getName() );
                        path.push( r.getName() );
                        break;
                    case TreeEventReader.END:
                        // The pop comes before the hook, so endNode sees the same path as the
                        // matching startNode did.
                        path.pop();
                        endNode( r.getName() );
                        break;
                    default:
                        value( r.getName(), r.getValue() );
                }
            }
        }
    }

    /**
     * Called when a node starts, before it is on the path.
     *
     * @param name the name of the node
     */
    abstract void startNode( String name );

    /**
     * Called for a leaf of the current node.
     *
     * @param name the name of the leaf
     * @param value the value
     */
    abstract void value( String name, Object value );

    /**
     * Called when a node ends, after it was removed from the path.
     *
     * @param name the name of the node
     */
    abstract void endNode( String name );

    /**
     * Returns the root of the structure that was read.
     *
     * @return the root node
     */
    abstract TreeNode getRoot();
}

package com.inet.report.renderer.docx.models;

import com.inet.report.renderer.docx.files.NumberingWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of an open list in a text box. A list has one numbering id and a stack of the open levels; nested
 * lists are further levels. When the list ends, its numbering definition is written.
 */
public class ListCursor
{
    private final NumberingWriter numbering;

    private final int numId;

    private final ListCursor parent;

    /** open levels, the last is the current */
    private final List<ListLevel> open = new ArrayList<>();

    /** every level that was used, by level */
    private final List<ListLevel> used = new ArrayList<>();

    private boolean finished;

    /**
     * new instance
     * 
     * @param numbering the numbering part
     * @param style the style of the outermost level
     * @param parent the enclosing list or null
     */
    private ListCursor( NumberingWriter numbering, ListStyle style, ListCursor parent )
    {
        this.numbering = numbering;
        // Each new cursor takes its own numbering id. This includes the cursor that getParent
        // creates when there is no enclosing list.
        this.numId = numbering.nextNumId();
        this.parent = parent;
        push( new ListLevel( 0, style ) );
    }

    /**
     * @param numbering the numbering part
     * @param style the list style
     * @return a new list
     */
    public static ListCursor create( NumberingWriter numbering, ListStyle style )
    {
        return new ListCursor( numbering, style, null );
    }

    /**
     * @param level the level to open
     */
    private void push( ListLevel level )
    {
        open.add( level );
        // used keeps the first level object per level index. This works because a level is only
        // ever pushed one deeper than the current one, so its index is at most used.size().
        if( used.size() <= level.getLevel() )
        {
            used.add( level );
        }
    }

    /**
     * @return the current level
     */
    public ListLevel current()
    {
        return open.get( open.size() - 1 );
    }

    /**
     * @return the numbering id of the list
     */
    public int getNumId()
    {
        return numId;
    }

    /**
     * Opens a nested level.
     * 
     * @param style the style of the nested level
     */
    public void update( ListStyle style )
    {
        int level = current().getLevel() + 1;
        // Example: if level 1 was first opened as DISK, a later nested LOWER_ROMAN list on level 1
        // is written as DISK too.
        if( level < used.size() && used.get( level ).getStyle() != style )
        {
            // a level keeps one style per numbering definition
            style = used.get( level ).getStyle();
        }
        push( new ListLevel( level, style ) );
    }

    /**
     * Closes the current nested level.
     */
    public void advance()
    {
        // The outermost level is never closed, so current() always has a level to return.
        if( open.size() > 1 )
        {
            open.remove( open.size() - 1 );
        }
    }

    /**
     * The list that follows when this list ends: the enclosing list or a new list with the style of the current
     * level.
     * 
     * @return the list
     */
    public ListCursor getParent()
    {
        if( parent != null )
        {
            return parent;
        }
        // Without an enclosing list, a new list with a new numbering id follows. This list still
        // has to be finished by the caller.
        return new ListCursor( numbering, current().getStyle(), null );
    }

    /**
     * Ends the list and writes its numbering definition.
     * 
     * @throws IOException if writing fails
     */
    public void finish() throws IOException
    {
        // Repeated calls write nothing, so each numId gets its numbering definition exactly once.
        if( finished )
        {
            return;
        }
        finished = true;
        numbering.writeAbstractNum( numId, used );
    }
}

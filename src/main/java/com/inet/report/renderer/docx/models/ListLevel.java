package com.inet.report.renderer.docx.models;

/**
 * One level of a (nested) list: its style, its first number and the number of the last item.
 */
public class ListLevel
{
    private final int level;

    private ListStyle style;

    private int start = 1;

    /** number of the last item written on this level, 0 before the first item */
    private int openLevel = 0;

    /**
     * new instance
     * 
     * @param level the level, 0 for the outermost list
     * @param style the style
     */
    ListLevel( int level, ListStyle style )
    {
        this.level = level;
        this.style = style;
    }

    /**
     * @return the level, 0 for the outermost list
     */
    public int getLevel()
    {
        return level;
    }

    /**
     * @return the style
     */
    public ListStyle getStyle()
    {
        return style;
    }

    /**
     * @param style the new style
     */
    public void setStyle( ListStyle style )
    {
        this.style = style;
    }

    /**
     * @return the first number of the level
     */
    public int getStart()
    {
        return start;
    }

    /**
     * @return the number of the last item, 0 before the first item
     */
    public int getOpenLevel()
    {
        return openLevel;
    }

    /**
     * Lets the next item have the given number. Before the first item, this is the first number of the level.
     * 
     * @param number the number of the next item
     */
    public void setOpenLevel( int number )
    {
        // While openLevel is 0, the given number also becomes the start, with numbers below 1
        // raised to 1. After that, only the counter moves.
        if( openLevel == 0 )
        {
            start = Math.max( number, 1 );
        }
        // The counter is set one lower so that the next markItem reaches the given number. For
        // example, setOpenLevel(5) on a new level gives start 5 and openLevel 4, and markItem then
        // makes it 5.
        openLevel = number - 1;
    }

    /**
     * Counts a new item.
     */
    public void markItem()
    {
        openLevel++;
    }
}

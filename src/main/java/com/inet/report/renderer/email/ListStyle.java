/*
 * Maps numeric list-style codes to the label text of an HTML list style and to whether the list is
 * ordered; fromCode turns a code back into its constant.
 */
package com.inet.report.renderer.email;

import javax.annotation.Nullable;

/**
 * Lists the HTML list-styles.
 * <ul>
 * <li>{@link #DISK}</li>
 * <li>{@link #SQUARE}</li>
 * <li>{@link #CIRCLE}</li>
 * <li>{@link #NUMERIC}</li>
 * <li>{@link #U_ROMAN}</li>
 * <li>{@link #L_ROMAN}</li>
 * <li>{@link #U_ALPHA}</li>
 * <li>{@link #L_ALPHA}</li>
 * </ul>
 *
 */

public enum ListStyle
{
    //unordered
    DISK( 0,"disk",false ),
    SQUARE( 1,"square",false ),
    CIRCLE( 2,"circle",false ),
    //ordered
    NUMERIC( 5,"1",true ),
    U_ROMAN( 6,"I",true ),
    L_ROMAN( 7,"i",true ),
    U_ALPHA( 8,"A",true ),
    L_ALPHA( 9,"a",true );

    private final int code;
    private final String label;
    private final boolean ordered;

    private ListStyle( int code, String label, boolean ordered )
    {
        this.code = code;
        this.label = label;
        this.ordered = ordered;
    }

    public int getCode()
    {
        return code;
    }

    public String getLabel()
    {
        return label;
    }

    public boolean isOrdered()
    {
        return ordered;
    }

    @Nullable
    public static ListStyle fromCode( int code, @Nullable ListStyle defaulted)
    {
        // Linear scan over all constants; each code appears once, so at most one entry matches.
        for ( ListStyle entry : ListStyle.values() )
        {
            if (entry.getCode() == code)
            {
                return entry;
            }
        }
        // Reached only when no code matches, for example 4; the result is null if the caller
        // passed null.
        return defaulted;

    }
}

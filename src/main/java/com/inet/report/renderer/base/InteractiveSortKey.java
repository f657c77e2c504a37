package com.inet.report.renderer.base;

import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.Group;
import com.inet.report.InteractiveSorting;
import com.inet.report.ReportException;
import com.inet.report.ReportRenderer;
import com.inet.report.SortField;

/**
 * Contains helper fields code rendering of interactive sortings
 * 
 */
public class InteractiveSortKey extends InteractiveSortingInfo
{

    /**
     * the sort code of the represented interactive sorting
     */
    private transient String sortKey;

    /**
     * the calculated descending flag
     */
    private transient boolean descending;
    
    /**
     * the reversed flag
     */
    private transient boolean reversed;

    /**
     * Creates a new instance
     *
     * @param parentRenderer of this element renderer
     * @param element the represented interactive sorting
     */
    InteractiveSortKey( SectionRenderer parentRenderer, InteractiveSorting element )
    {
        super( parentRenderer, element );
    }

    /**
     * Returns the sort code to sort from top to bottom by the groups first and than this interactive sorting
     * 
     * @param renderer the current renderer
     * @return the sort code to sort from top to bottom by the groups first and than this interactive sorting
     * @throws ReportException on error
     */
    public String getSortKey( ReportRenderer<?> renderer ) throws ReportException
    {
        // The key and the direction flags are computed once, on the first call; later calls return
        // the cached key without updating descending or reversed.
        if( sortKey != null )
        {
            return sortKey;
        }
        Field field = getElement().getField();
        if( field == null )
        {
            // Without a field there is no sort key; null is returned and nothing is cached, so the
            // check runs again on the next call.
            return null;
        }
        StringBuilder keyBuilder = new StringBuilder();
        // A subreport builds its key from its parent, so the key covers the main report and all of
        // its subreports.
        if( !renderer.isMainReport() )
        {
            renderer = renderer.getParentRenderer();
        }
        appendSortCodes( renderer, field, keyBuilder );
        
        int subs = renderer.getSubReportCount();
        for( int i = 0; i < subs; i++ )
        {
            appendSortCodes( renderer.getSubReport( i ), field, keyBuilder );
        }

        return sortKey = keyBuilder.toString();
    }

    /**
     * Append the sort codes of the groups and sort fields, with the sort direction of the given field inverted.
     * 
     * @param r the current renderer
     * @param f the field
     * @param keyBuilder the key builder
     * @throws ReportException on error
     */
    private void appendSortCodes( ReportRenderer<?> r, Field f, StringBuilder keyBuilder ) throws ReportException
    {
        int groups = r.getGroupCount();
        for( int i = 0; i < groups; i++ )
        {
            final Group group = r.getGroup( i );
            int sort = group.getSort();
            // Field comparison uses identity; a group on this field gets its direction flipped,
            // and any value other than 1 counts as ascending and becomes 'd'.
            if( group.getGroupNameField() == f )
            {
                descending = (sort != 1);
                sort = descending ? 1 : 0;
            }
            switch( sort )
            {
                case 0:
                    keyBuilder.append( 'a' );
                    break;
                case 1:
                    keyBuilder.append( 'd' );
                    break;
                default:
                    keyBuilder.append( 'x' );
                    break;
            }
        }

        // Sort 
        Fields fields = r.getFields();
        int sfCount = fields.getSortFieldsCount();
        for( int i = 0; i < sfCount; i++ )
        {
            final SortField sortField = fields.getSortField( i );
            int sort = sortField.getSort();
            // Every matching sort field updates the flags, so with duplicates the last match
            // decides the reported direction.
            if( sortField == f )
            {
                // the sort field can exists multiple times
                // check all
                switch( sort )
                {
                    case 0:
                        reversed = false;
                        descending = true;
                        sort = 1;
                        break;
                    case 1:
                        reversed = false;
                        descending = false;
                        sort = 0;
                        break;
                    // Codes 16 and 17 are swapped with each other just like 0 and 1, and they also
                    // set the reversed flag.
                    case 16:
                        reversed = true;
                        descending = true;
                        sort = 17;
                        break;
                    case 17:
                        reversed = true;
                        descending = false;
                        sort = 16;
                        break;
                    default:
                        // An unknown direction falls back to ascending in the key ('a'), while
                        // descending is reported as true.
                        descending = true;
                        reversed = false;
                        sort = 0;
                        break;
                }
            }
            switch( sort )
            {
                case 0:
                    keyBuilder.append( 'a' );
                    break;
                case 1:
                    keyBuilder.append( 'd' );
                    break;
                
                case 16:
                    keyBuilder.append( 'b' );
                    break;
                case 17:
                    keyBuilder.append( 'e' );
                    break;
                    
                default:
                    keyBuilder.append( 'x' );
                    break;
            }
        }
    }

    /**
     * Checks if this interactive sorting sorts the field ascending.
     * 
     * @return <code>true</code> if this interactive sorting sorts the field ascending,
     *         <code>false</code> otherwise
     */
    public boolean isAscending()
    {
        return !descending;
    }

    /**
     * Returns if the interactive sorting is reversed.
     * 
     * @return if the interactive sorting is reversed.
     */
    public boolean isReversed()
    {
        return reversed;
    }

}

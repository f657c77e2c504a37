package com.inet.report.renderer.base;

import com.inet.report.InteractiveSorting;
import com.inet.report.ReportException;
import com.inet.report.ReportRenderer;

/**
 * The render state of an interactive sorting element as a document renderer reads it: the parameter that requests
 * the sorting, and the current sort order.
 */
public abstract class InteractiveSortingInfo extends ElementRenderer<InteractiveSorting>
{

    /**
     * @param parentRenderer the section of the element
     * @param element the element
     */
    InteractiveSortingInfo( SectionRenderer parentRenderer, InteractiveSorting element )
    {
        // Package-private, so only subclasses in this package can call it.
        super( parentRenderer, element );
    }

    /**
     * @param renderer the renderer
     * @return the key of the sorting
     * @throws ReportException if the key can not be evaluated
     */
    public abstract String getSortKey( ReportRenderer<?> renderer ) throws ReportException;

    /**
     * @return true if the field is sorted ascending
     */
    public abstract boolean isAscending();

    /**
     * @return true if the sorting is reversed
     */
    public abstract boolean isReversed();

    /**
     * The value of the reorder parameter of the link that requests this sorting.
     *
     * @param renderer the renderer
     * @return the sort key
     * @throws ReportException if the key can not be evaluated
     */
    public String getSortParameter( ReportRenderer<?> renderer ) throws ReportException
    {
        // Same value as getSortKey, so the link parameter always matches the key.
        return getSortKey( renderer );
    }

    /**
     * @return true if the field is sorted ascending
     */
    public boolean getSortColumn()
    {
        // true means ascending, false descending.
        return isAscending();
    }

    /**
     * @return true if the sorting is reversed
     */
    public boolean getSortDirection()
    {
        // Independent of getSortColumn; both come from the abstract methods of the subclass.
        return isReversed();
    }
}

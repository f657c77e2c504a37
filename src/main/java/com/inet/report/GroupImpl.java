package com.inet.report;

/**
 * A group of a cross tab. It groups the rows of the cross tab by a field, independent of the groups of the report.
 */
public class GroupImpl extends Group
{
    /** The kind of group of a cross tab, see {@link #getGroupType()}. */
    static final int CROSSTAB_GROUP = 2;

    /**
     * Creates the group.
     *
     * @param renderer the report
     * @param crossTab the cross tab that owns the group
     */
    GroupImpl( ReportRenderer<?> renderer, CrossTab crossTab )
    {
        super( renderer, crossTab );
        // The type is set after the super constructor, so getGroupType() reports CROSSTAB_GROUP
        // from here on.
        setGroupType( CROSSTAB_GROUP );
    }
}

package com.inet.report.rowsource;

/**
 * Creates a view of a range of rows of a row source, e.g. the rows of one group for a chart in a group section.
 */
public class RowSourceRange
{
    /**
     * No instances.
     */
    private RowSourceRange()
    {
    }

    /**
     * Creates a view of a range of rows.
     *
     * @param source the row source, may be null
     * @param request the report that uses the view
     * @param startRow the first row, 0 based, inclusive
     * @param endRow the last row, inclusive
     * @return the view, null if the source is null
     */
    public static RowSource create( RowSource source, ReportRequest request, int startRow, int endRow )
    {
        // Unlike RowSourceCopy, a null source gives null here, not an empty row source.
        if( source == null ) {
            return null;
        }
        // A reversed range, e.g. 5 to 4, gives an empty view and never reaches the wrapper.
        if( endRow < startRow ) {
            return new ArrayRowSource();
        }
        return FilterRowSource.wrapRange( source, request, startRow, endRow );
    }
}

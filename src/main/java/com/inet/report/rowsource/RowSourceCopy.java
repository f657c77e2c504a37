package com.inet.report.rowsource;

/**
 * Creates an independent view of a row source: the view has its own row position and order, so a subreport can
 * sort and filter the rows again without changing the original.
 */
public class RowSourceCopy
{
    /**
     * No instances.
     */
    private RowSourceCopy()
    {
    }

    /**
     * Creates a view of all rows of a row source.
     *
     * @param original the row source, may be null
     * @param request the report that uses the view
     * @return the view, an empty row source if the original is null or empty
     */
    public static RowSource create( RowSource original, ReportRequest request )
    {
        // A null or empty original gets an empty row source, because the range below would
        // otherwise run from 0 to -1.
        if( original == null || original.getRowCount() == 0 ) {
            return new ArrayRowSource();
        }
        // The range is inclusive at both ends, so the last row is the count minus 1; e.g. 10 rows
        // give rows 0 to 9.
        return FilterRowSource.wrapRange( original, request, 0, original.getRowCount() - 1 );
    }
}

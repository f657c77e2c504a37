package com.inet.report.renderer.od.ods;

/**
 * The sheet that receives the bands of the report. The bands always go to the current sheet of the content, which
 * changes when a top level group starts its own sheet.
 */
class OdsPage
{

    private final OdsRenderContext context;

    /**
     * Creates the page.
     *
     * @param context the render context
     */
    OdsPage( OdsRenderContext context )
    {
        this.context = context;
    }

    /**
     * Returns the widths of the sheet columns.
     *
     * @return the widths in twips or null if not known
     */
    int[] getColumnWidths()
    {
        return context.getColumnWidths();
    }

    /**
     * Creates the band for the next rows of the current sheet.
     *
     * @param rowHeights the heights of the rows in twips
     * @return the band
     */
    OdsBand createBand( int[] rowHeights )
    {
        OdsContentWriter contentWriter = context.getContentWriter();
        int[] columnWidths = context.getColumnWidths();
        // Null widths or heights become empty arrays, so the band never gets null. The sheet name
        // and row count are taken at the time of the call.
        return new OdsBand( context, contentWriter.getBodyWriter(), columnWidths == null ? new int[0] : columnWidths,
                            rowHeights == null ? new int[0] : rowHeights, contentWriter.getSheetName(), contentWriter.getSheetRows() );
    }
}

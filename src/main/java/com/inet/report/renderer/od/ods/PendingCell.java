package com.inet.report.renderer.od.ods;

/**
 * A text cell that spans the given count of columns.
 */
class PendingCell extends OdsTextSink
{

    /**
     * @param context the render context
     * @param style the cell style
     * @param text the text of the cell
     * @param columnSpan the count of spanned columns
     */
    PendingCell( OdsRenderContext context, NamedStyle style, String text, int columnSpan )
    {
        super( context, style, text );
        // Spans the given count of columns but always exactly one row.
        setColumnSpan( columnSpan );
        setRowSpan( 1 );
    }
}

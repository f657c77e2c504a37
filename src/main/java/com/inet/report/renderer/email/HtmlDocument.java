package com.inet.report.renderer.email;

import com.inet.shared.utils.MemoryStream;

/**
 * Class for creating the HTML email's resulting {@code <table>} structure. All written parts are written directly into an inner
 * {@link MemoryStream}.
 *
 */
public class HtmlDocument
{
    private final MemoryStream buffer = new MemoryStream();
    private final ColumnLayout columns;

    private HtmlDocument( ColumnLayout columns, boolean fixed )
    {
        this.columns = columns;
        buffer.writeASCII( "<html>" );
        // Every table inherits collapsed borders and fixed layout from this rule, and rows align
        // to the top unless styled otherwise.
        buffer.writeASCII( "<head><style>table {border-collapse: collapse;table-layout: fixed;} tr {vertical-align:top}</style></head>" );
        buffer.writeASCII( "<body>" );
        
        if ( fixed )
        {
            buffer.writeASCII( "<table border=\"0\" cellspacing=\"0\" width=\"" );
            int w = HtmlUtils.twipsToPixels( this.columns.getTotalWidth() );
            buffer.writeIntAsString( w );
            buffer.writeASCII( "\">" );
            // A zero-height first row carries the column widths, so later rows with spans still
            // line up with them.
            buffer.writeASCII( "<tr height=\"0\">" );
            
            for ( int i = 0; i < this.columns.getColumnCount(); i++ )
            {
                buffer.writeASCII( "<td width=\"" );
                // Each width is rounded separately, so the cells need not add up to the table
                // width. Two 100-twip columns give 7 + 7 px, while the 200-twip total gives 13 px.
                w = HtmlUtils.twipsToPixels( this.columns.getColumnWidth( i ) );
                buffer.writeIntAsString( w );
                buffer.write( '"' );
                CssWriter.writeStyle( null, null, null, null, buffer );
                buffer.write( '>' );
            }
            buffer.writeASCII( "</tr>" );
        }
        else
        {
            buffer.writeASCII( "<table border=\"0\" cellspacing=\"0\" width=\"100%\">" );
        }
    }

    /**
     * Creates a new instance of this class.
     *
     * @param gaps The column layout of the resulting HTML {@code <table>}.
     * @param fixed Whether the table is written with fixed column widths.
     * @return New instance of this class.
     */
    public static HtmlDocument create( ColumnLayout gaps, boolean fixed )
    {
        return new HtmlDocument( gaps, fixed );
    }

    /**
     * Closes this document by writing closing {@code </table> &lt;/body> &lt;/html>} tags.
     */
    public void finish()
    {
        // Call once, after the last writeBlock. getBytes returns whatever has been written,
        // whether closed or not.
        buffer.writeASCII( "</table></body></html>" );
    }

    public ColumnLayout getColumns()
    {
        return columns;
    }

    /**
     * Allows retrieving the data written to the document via {@link #writeBlock} or {@link #finish()}.
     *
     * @return The {@code byte[]} bytes of the internal stream.
     */
    public byte[] getBytes()
    {
        return buffer.toByteArray();
    }

    /**
     * Copies data from the provided {@link HtmlTableBuilder} into this {@link HtmlDocument} using {@link HtmlTableBuilder#writeHtml}.
     *
     * @param block The block defining HTML elements for this table.
     */
    public void writeBlock( HtmlTableBuilder block )
    {
        block.writeHtml( buffer );
    }
}

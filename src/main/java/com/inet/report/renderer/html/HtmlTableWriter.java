package com.inet.report.renderer.html;

import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.shared.utils.MemoryStream;

import java.awt.Insets;
import java.awt.Rectangle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A writer for writing HTML tables. This writer can be used to create a HTML table with cells
 *
 */
public class HtmlTableWriter {

    /**
     * The output stream
     */
    @Nonnull
    private MemoryStream stream;

    @Nonnull
    private HtmlLayout writer;

    private int[] columns;

    private int[] rows;

    /**
     * The width of the columns in pixel
     */
    private @Nonnull int[] columnWidths;

    /**
     * The height of the rows in pixel
     */
    private @Nonnull int[] rowHeights;

    /**
     * The current row index
     */
    private int rowIndex = -1;

    /**
     * The current link for the current cell.
     */
    private String pendingLink;

    /**
     * Anchor for the whole table, if used
     */
    private String anchorHref;

    /**
     * Indicate that a div have opened because of the cell rotation.
     */
    private boolean cellDivOpen;

    /**
     * Indicate that a textbox have opened because of the cell rotation.
     */
    private boolean cellTextBoxOpen;

    /**
     * Create new instance
     *
     * @param writer
     *            HTML layout writer that must be used for retrieving CSS style information. Never null
     * @param stream
     *            A memory stream to store the output. Never null
     * @param parColumnWidths
     *            the columns width in twips. Never null
     * @param parRowHeights
     *            the row heights in twips. Never null
     * @param parTableAdornment
     *            the border of the table
     * @param paramHasSizeAndPosition
     *            with size and position
     * @param paramOptionalAnchorHref
     *            optional anchor used for links in crosstabs.
     * @param paramOptionalTitle
     *            optional an title attribute is added to the table
     * @param paramLeftMargin
     *            table left margin in twips
     */
    public HtmlTableWriter( @Nonnull HtmlLayout writer,
                            @Nonnull MemoryStream stream,
                            @Nonnull int[] parColumnWidths,
                            @Nonnull int[] parRowHeights,
                            @Nullable Adornment parTableAdornment,
                            boolean paramHasSizeAndPosition,
                            @Nullable String paramOptionalAnchorHref,
                            @Nullable String paramOptionalTitle,
                            int paramLeftMargin ) {
        // Any anchor is opened before the table tag so that the whole table sits inside the link;
        // endTable writes the matching "</a>" after "</table>".
        this.writer = writer;
        this.stream = stream;
        this.anchorHref = paramOptionalAnchorHref;
        // Only written out when paramHasSizeAndPosition is set: the sum of all pixel column widths
        // plus the left and right table borders.
        int tableWidthPixel = 0; // add the table with in pixel to this variable if necessary
        if( parColumnWidths != null ) {
            columnWidths = new int[parColumnWidths.length];
            for( int i = 0; i < parColumnWidths.length; i++ ) {
                columnWidths[i] = HtmlUtils.twipsToPixel( parColumnWidths[i] );
                tableWidthPixel += columnWidths[i];
            }
            // take borders into account
            if( parTableAdornment != null ) {
                // A single border width in pixels, shared by the left and right sides;
                // borderWidthForStyle then decides per side how much of it counts for that side's
                // style.
                int lineWidth = HtmlUtils.twipsToPixel( HtmlUtils.getBorderWidth( parTableAdornment.getLineWidth(), 1 ) );
                tableWidthPixel += HtmlUtils.borderWidthForStyle( parTableAdornment.getLeftStyle(), lineWidth ) + HtmlUtils.borderWidthForStyle( parTableAdornment.getRightStyle(), lineWidth );
            }
        }
        if( parRowHeights != null ) {
            rowHeights = new int[parRowHeights.length];
            for( int i = 0; i < parRowHeights.length; i++ ) {
                rowHeights[i] = HtmlUtils.twipsToPixel( parRowHeights[i] );
            }
        }
        if( paramOptionalAnchorHref != null ) {
            writer.openLink( paramOptionalAnchorHref, this.stream );
        }
        // With no spacing and no padding, the pixel column widths add up to the table width
        // without gaps between cells.
        stream.writeASCII( "<table cellspacing=\"0\" cellpadding=\"0\"" );
        // The style attribute is only opened when it will hold at least one property, so no empty
        // style="" is written.
        if( paramLeftMargin != 0 || paramHasSizeAndPosition ) {
            stream.writeASCII( " style=\"" );
            if( paramLeftMargin != 0 ) {
                HtmlStyleWriter.writeIntStyle( "margin-left", HtmlUtils.twipsToPixel( paramLeftMargin ), true, stream, false );
            }

            if( paramHasSizeAndPosition ) {
                HtmlStyleWriter.writeIntStyle( "width", tableWidthPixel, true, stream, false );
            }
            stream.writeASCII( "\"" );
        }
        if( paramOptionalTitle != null ) {
            stream.writeASCII( " title=\"" );
            stream.writeUTF8( paramOptionalTitle );
            stream.write( '"' );
        }
        if( parTableAdornment != null ) {
            String adornmentCss = writer.getAdornmentCss( parTableAdornment );
            stream.writeASCII( " class=\"" + adornmentCss + "\"" );
        }
        stream.writeASCII( ">" );
        // One col element per column with a fixed pixel width, in the same order as columnWidths;
        // cells rely on this order through their column index.
        if( columnWidths != null ) {
            stream.writeASCII( "<colgroup>" );
            for( int i = 0; i < columnWidths.length; i++ ) {
                stream.writeASCII( "<col width=\"" );
                stream.writeIntAsString( columnWidths[i] );
                stream.write( HtmlUtils.pxBytes );
                stream.write( '"' );
                stream.write( '/' );
                stream.write( '>' );
                stream.write( '\n' );
            }
            stream.writeASCII( "</colgroup>" );
        }
    }

    /**
     * @return Returns the stream. Never null
     */
    public @Nonnull MemoryStream getStream() {
        return stream;
    }

    /**
     * Start writing a row
     */
    public void startRow() {
        // rowIndex starts at -1, so the first call writes rowHeights[0]. Each call moves one row
        // on, so calling it more often than there are row heights throws an
        // ArrayIndexOutOfBoundsException.
        stream.writeASCII( "<tr style=\"height:" );
        stream.writeIntAsString( rowHeights[++rowIndex] );
        stream.write( HtmlUtils.pxBytes );
        stream.writeASCII( "\">" );
    }

    /**
     * Write a cell
     *
     * @param columnIndex
     *            The column index from the container
     * @param rowIndex
     *            The row index from the container
     * @param columnSpan
     *            The column span are needed for calculating the size of the cell
     * @param rowSpan
     *            The row span are needed for calculating the size of the cell
     * @param cellAdornment
     *            The cell border
     * @param lineAdornment
     *            The line border
     * @param paddings
     *            The paddings
     * @param horizontalAlignment
     *            The horizontal alignment
     * @param rotation
     *            The rotation of the text. 90 and 270 are handled specially
     * @param verticalAlignment
     *            The vertical alignment
     * @param text
     *            The text content of the cell
     * @param link
     *            The optional link, can be null
     */
    void writeCell( int columnIndex,
                    int rowIndex,
                    int columnSpan,
                    int rowSpan,
                    @Nullable CellAdornment cellAdornment,
                    @Nullable Adornment lineAdornment,
                    @Nonnull Insets paddings,
                    int horizontalAlignment,
                    int rotation,
                    int verticalAlignment,
                    @Nonnull String text,
                    @Nullable String link ) {
        stream.writeASCII( "<td" );
        // The spans add up the stored row heights and column widths from the given start index. A
        // span that runs past the end of either array throws, and a span of 0 gives a size of 0.
        int heightTwips = 0, widthTwips = 0;
        for( int i = 0; i < rowSpan; i++ ) {
            heightTwips += rowHeights[rowIndex + i];
        }
        if( columnWidths != null ) {
            for( int i = 0; i < columnSpan; i++ ) {
                widthTwips += columnWidths[columnIndex + i];
            }
        }

        int heightPixel = heightTwips * 15;
        int widthPixel = widthTwips * 15;
        // css class
        if( cellAdornment != null ) {
            // The adornment is replaced by its adjusted form, which depends on whether the span
            // touches the last column or row. The size calculation and the rotation branch below
            // then use the adjusted borders, not the original ones.
            cellAdornment = HtmlUtils.adjustCellBorders( cellAdornment, isLastColumn( columnIndex, columnSpan ), isLastRow( rowIndex, rowSpan ), true );
            String cellCss = writer.getCellCss( cellAdornment );
            stream.writeASCII( " class=\"" + cellCss + "\"" );
        }
        if( columnSpan > 1 ) {
            stream.writeASCII( " colspan=\"" );
            stream.writeIntAsString( columnSpan );
            stream.write( '"' );
        }
        if( rowSpan > 1 ) {
            stream.writeASCII( " rowspan=\"" );
            stream.writeIntAsString( rowSpan );
            stream.write( '"' );
        }
        stream.write( '>' );
        // The text box is placed within the cell after the paddings and the adjusted borders are
        // taken away; the resulting x, y, width and height feed the drawn box.
        Rectangle pos = HtmlUtils.calcPositionAndSizeOfTextBoxInsideCell( widthPixel, heightPixel, paddings, cellAdornment, isLastColumn( columnIndex, columnSpan ), isLastRow( rowIndex, rowSpan ), true );
        int x = pos.x;
        int y = pos.y;
        int tableRowHeight = pos.height;
        int tableColumnWidth = pos.width;

        // Only 90 and 270 degrees get extra wrapping. A cell that is taller than wide gets a div
        // with a fixed width. A cell that is wider than tall gets its own text box. A square cell
        // gets neither.
        if( rotation == 90 || rotation == 270 ) {
            if( tableRowHeight > tableColumnWidth ) {
                // Only the width of the first column is used here, even when the cell spans
                // several columns; the left and right border widths are subtracted from it.
                int width = columnWidths[columnIndex];
                if( cellAdornment != null ) {
                    // the influence of border
                    width -= HtmlUtils.twipsToPixel( HtmlUtils.borderWidthForStyle( cellAdornment.getLeftStyle(), cellAdornment.getLeftLineWidth() ) )
                    + HtmlUtils.twipsToPixel( HtmlUtils.borderWidthForStyle( cellAdornment.getRightStyle(), cellAdornment.getRightLineWidth() ) );
                }

                // wrap the content in a div with the column width
                stream.writeASCII( "<div style=\"width:" );
                stream.writeIntAsString( width );
                stream.writeASCII( "px;" );

                stream.writeASCII( "\">" );
                // Tells endCell to close this div.
                cellDivOpen = true;
            } else if( tableRowHeight < tableColumnWidth ) {
                writer.startTextBox( x, y, tableColumnWidth, tableRowHeight, false, null, 1, 0, 4, null, null, false );
                // Tells endCell to close this outer text box after the drawn box.
                cellTextBoxOpen = true;
                // Start a new text box and correct the x,y because of that the textbox has the origin top,left
                x = 0;
                y = 0;
            }
        }
        // Always opened, so endCell always starts by closing this box with endTextBox.
        writer.startDrawnBox( x, y, tableColumnWidth, tableRowHeight, lineAdornment, horizontalAlignment, rotation, verticalAlignment, text, link );
    }

    /**
     * End a cell
     */
    void endCell() {
        // Closing runs in the reverse order of writeCell: first the drawn box, then a link, then
        // the wrapping div, then the outer text box, then the td.
        writer.endTextBox();
        if( pendingLink != null ) {
            pendingLink = null;
            writer.closeLink( stream );
        }
        // Each flag is reset as its element is closed, so the next cell starts with no open
        // wrappers.
        if( cellDivOpen ) {
            cellDivOpen = false;
            stream.writeASCII( "</div>" );
        }
        if( cellTextBoxOpen ) {
            cellTextBoxOpen = false;
            writer.endTextBox();
        }
        stream.writeASCII( "</td>" );
    }

    /**
     * End a row
     */
    public void endRow() {
        stream.writeASCII( "</tr>" );
        HtmlDocumentWriter.writeNewline(stream);
    }

    /**
     * End the table
     */
    public void endTable() {
        // anchorHref is cleared after "</a>" is written, so a second call writes no second closing
        // tag.
        stream.writeASCII( "</table>" );
        if( anchorHref != null ) {
            stream.writeASCII( "</a>" );
            anchorHref = null;
        }
        HtmlDocumentWriter.writeNewline(stream);
    }

    /**
     * @return Returns true if the row defines the last row
     */
    private boolean isLastRow( int rowIndex, int rowSpan ) {
        // True only when the span ends exactly on the last row. For example, with 4 rows, a cell
        // at index 2 with a span of 2 is the last row.
        return rowIndex + rowSpan == rowHeights.length;
    }

    /**
     * @return Returns true if the column defines the last column
     */
    private boolean isLastColumn( int columnIndex, int columnSpan ) {
        return columnIndex + columnSpan == columnWidths.length;
    }

    /**
     * String representation of column and row position
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append( "Columns: " );
        for( int i = 0; i < columns.length; i++ ) {
            // The separator goes only between values, giving for example "Columns: 10,20,30".
            if( i != 0 ) {
                buffer.append( ',' );
            }
            buffer.append( columns[i] );
        }
        buffer.append( "\n" );
        buffer.append( "Rows: " );
        for( int i = 0; i < rows.length; i++ ) {
            if( i != 0 ) {
                buffer.append( ',' );
            }
            buffer.append( rows[i] );
        }
        buffer.append( "\n" );
        return buffer.toString();
    }

    /**
     * This method writes a new cell in the table and adds the given content. This method does not support any
     * additional formatting except for vertical alignment top
     *
     * @param cellContent
     *            The content of the cell. Never null
     */
    public void writeCellContent( MemoryStream cellContent ) {
        // This cell takes no width, height, border or span, and it does not move rowIndex; the
        // caller's stream is copied in as it is.
        stream.writeASCII( "<td style=\"vertical-align:top\">" );
        cellContent.writeTo( stream );
        stream.writeASCII( "</td>" );
    }

}

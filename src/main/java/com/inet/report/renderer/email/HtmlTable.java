package com.inet.report.renderer.email;

import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.shared.utils.MemoryStream;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * {@link ContentElement} that encapsulates an HTML {@code <table>}. All written parts are written directly into an inner
 * {@link MemoryStream}. The content of the first cell is collected in a {@link LayoutBlock} and written as a nested table.
 */
public class HtmlTable implements ContentElement
{

    /**
     * An HTML text buffer. All written parts are written directly into an inner MemoryStream.
     */
    private final MemoryStream buffer = new MemoryStream();

    /**
     * Left corner of table X coordinate.
     */
    private int posX;
    /**
     * Top corner of table Y coordinate.
     */
    private int posY;

    /**
     * The table's layout for columns (horizontal).
     */
    private final ColumnLayout columns;

    /**
     * The table's layout for rows (vertical).
     */
    private final RowLayout rows;

    /**
     * Specifies whether columns of this {@link HtmlTable} have fixed {@code width="x"} attribute (<code>==true</code>), or the table has
     * a width of {@code 100%} (<code>==false</code>).
     */
    private final boolean useColumnWidths;

    private Adornment adornment;

    private final boolean hasLink;

    /**
     * Whether the current cell is wrapped in a link.
     */
    private boolean cellHasLink;

    /**
     * Index of the current row.
     */
    private int rowIndex;
    /**
     * Collects the content of the current cell while buffering.
     */
    private LayoutBlock pendingGroup;

    /**
     * Whether content is collected in {@link #pendingGroup} instead of being written directly.
     */
    private boolean buffering;

    private HtmlTable( int x, int y, ColumnLayout columns, RowLayout rows, boolean fixed, Adornment adornment, @Nullable String link,
                       @Nullable String title )
    {
        posX = x;
        posY = y;
        this.columns = columns;
        this.rows = rows;
        useColumnWidths = fixed;
        this.adornment = adornment;
        hasLink = link != null;
        rowIndex = 0;
        // Only the first cell is collected. The first startCell begins the pending group, and the
        // next startCell or endRow flushes it and turns buffering off for good. All later cells
        // are written straight into the buffer.
        buffering = true;
        pendingGroup = null;
        // The anchor opens before the table, and close() writes the matching </a>.
        if ( hasLink )
        {
            buffer.writeASCII( "<a href=\"" );
            writeAttributeValue( buffer, link );
            buffer.writeASCII( "\" target=\"_blank\">" );
        }
        // Fixed mode declares a pixel width per column in a colgroup. Otherwise the table fills
        // its container at 100%.
        if ( useColumnWidths )
        {
            buffer.writeASCII( "<table border=\"0\" cellspacing=\"0\" width=\"" );
            buffer.writeIntAsString( HtmlUtils.twipsToPixels( this.columns.getTotalWidth() ) );
            if ( title != null )
            {
                buffer.writeASCII( "\" title=\"" );
                writeAttributeValue( buffer, title );
            }
            buffer.writeASCII( "\">" );

            buffer.writeASCII( "<colgroup>" );
            for ( int i = 0; i < this.columns.getColumnCount(); i++ )
            {
                buffer.writeASCII( "<col width=\"" );
                buffer.writeIntAsString( HtmlUtils.twipsToPixels( this.columns.getColumnWidth( i ) ) );
                buffer.writeASCII( "\">" );
            }
            buffer.writeASCII( "" );
            buffer.writeASCII( "</colgroup>" );
        }
        else
        {
            buffer.writeASCII( "<table border=\"0\" cellspacing=\"0\" width=\"100%\"" );
            if ( title != null )
            {
                buffer.writeASCII( " title=\"" );
                writeAttributeValue( buffer, title );
                buffer.write( '"' );
            }
            buffer.write( '>' );
        }
    }

    /**
     * Creates a new instance of this class.
     * 
     * @param posX
     *            Initial horizontal position.
     * @param posY
     *            Initial vertical position.
     * @param columns
     *            The layout of the columns.
     * @param rows
     *            The layout of the rows.
     * @param useColumnWidths
     *            True, if columns of generated {@link HtmlTable} should be specified with fixed HTML width.
     * @param adornment
     *            The adornment of the table.
     * @param link
     *            An optional link around the table.
     * @param title
     *            An optional title of the table.
     * @return New instance of this class.
     */
    public static HtmlTable create( int posX, int posY, ColumnLayout columns, RowLayout rows, boolean useColumnWidths, Adornment adornment,
                                    @Nullable String link, @Nullable String title )
    {
        return new HtmlTable( posX, posY, columns, rows, useColumnWidths, adornment, link, title );
    }

    /**
     * Starts a new group that collects the content of the current cell.
     */
    private void beginPendingGroup()
    {
        // The group is sized to column 0 and row 0 even when the first cell spans more, and its
        // coordinates are relative to the cell's top-left corner. The back color is read here, so
        // a later setBackColor does not reach it.
        pendingGroup = LayoutBlock.create( 0, 0, columns.getColumnWidth( 0 ), rows.getRowHeight( 0 ), adornment.getBackColor() );
    }

    /**
     * Writes the collected content of the pending group as a nested table, stops buffering and ends the current cell.
     */
    private void flushPendingGroup()
    {
        // An empty group writes no nested table, but the cell is still closed below.
        if ( !pendingGroup.getItemTypes().isEmpty() )
        {
            ColumnLayout subCells;
            RowLayout subRows;
            // initialize with first borders
            Set<Integer> xpos = new HashSet<>();// unique x
            xpos.add( 0 );
            xpos.add( columns.getColumnWidth( 0 ) );
            Set<Integer> ypos = new HashSet<>();// unique y
            ypos.add( 0 );
            ypos.add( rows.getRowHeight( 0 ) );

            // collect the borders of all items to get the columns and rows of the nested table
            for ( ContentElement element : pendingGroup.getElements() )
            {
                // Items reaching outside the cell add edges below 0 or past the cell size, which
                // makes the nested grid larger than the cell.
                xpos.add( element.getX() );
                xpos.add( element.getX() + element.getWidth() );
                ypos.add( element.getY() );
                ypos.add( element.getY() + element.getHeight() );
            }
            for ( ElementBox box : pendingGroup.getBoxes() )
            {
                xpos.add( box.getX() );
                xpos.add( box.getX() + box.getWidth() );
                ypos.add( box.getY() );
                ypos.add( box.getY() + box.getHeight() );
            }
            for ( LineElement line : pendingGroup.getLines() )
            {
                xpos.add( line.getX() );
                xpos.add( line.getX() + line.getWidth() );
                ypos.add( line.getY() );
                ypos.add( line.getY() + line.getHeight() );
            }
            List<Integer> sorted = new ArrayList<>( xpos );
            Collections.sort( sorted );
            List<Integer> columnWidth = new ArrayList<>();
            for ( int i = 1; i < sorted.size(); i++ )
            {
                columnWidth.add( sorted.get( i ) - sorted.get( i - 1 ) );
            }
            subCells = new ColumnLayout( columnWidth.stream().mapToInt( Integer::intValue ).toArray() );

            // rows
            sorted = new ArrayList<>( ypos );
            Collections.sort( sorted );
            List<Integer> rowHeights = new ArrayList<>();
            for ( int i = 1; i < sorted.size(); i++ )
            {
                rowHeights.add( sorted.get( i ) - sorted.get( i - 1 ) );
            }
            subRows = new RowLayout( rowHeights.stream().mapToInt( Integer::intValue ).toArray() );

            // The nested table uses the same width mode as the outer table.
            if ( useColumnWidths )
            {
                buffer.writeASCII( "<table border=\"0\" cellspacing=\"0\" width=\"" );
                buffer.writeIntAsString( HtmlUtils.twipsToPixels( subCells.getTotalWidth() ) );
                buffer.writeASCII( "\">" );
                buffer.writeASCII( "<colgroup>" );
                for ( int i = 0; i < subCells.getColumnCount(); i++ )
                {
                    buffer.writeASCII( "<col width=\"" );
                    buffer.writeIntAsString( HtmlUtils.twipsToPixels( subCells.getColumnWidth( i ) ) );
                    buffer.writeASCII( "\">" );
                }
                buffer.writeASCII( "" );
                buffer.writeASCII( "</colgroup>" );
            }
            else
            {
                buffer.writeASCII( "<table border=\"0\" cellspacing=\"0\" width=\"100%\">" );
            }

            pendingGroup.finish();
            HtmlTableBuilder htb = HtmlTableBuilder.create( 0, subCells, subRows );
            htb.renderBlock( pendingGroup );
            htb.writeHtml( buffer );
            buffer.writeASCII( "</table>" );

        }
        // reset
        buffering = false;
        pendingGroup = null;
        endCell();
    }

    public void startRow()
    {
        // rowIndex advances only in endRow, so every startRow needs its endRow before the next
        // one.
        buffer.writeASCII( "<tr height=\"" );
        buffer.writeIntAsString( HtmlUtils.twipsToPixels( rows.getRowHeight( rowIndex ) ) );
        buffer.writeASCII( "\">" );
    }

    /**
     * Adds a table cell to the written table in this {@link HtmlTable}.
     * 
     * @param colSpan
     *            The {@code colspan} attribute to write.
     * @param rowSpan
     *            The {@code rowspan} attribute to write.
     * @param cellAdornment
     *            The cell-style used for to format this cell using {@link CssWriter}.
     * @param padding
     *            Optional padding of the cell.
     * @param link
     *            An optional link: a cell that is also a link.
     * @param title
     *            An optional title of the cell.
     */
    public void startCell( int colSpan, int rowSpan, CellAdornment cellAdornment, @Nullable Insets padding, @Nullable String link,
                           @Nullable String title )
    {
        // A second startCell while buffering closes the first cell. It writes the nested table and
        // </td> before this <td> opens.
        if ( buffering )
        {
            if ( pendingGroup == null )
            {// start new pendingGroup
                beginPendingGroup();
            }
            else // close pending
            {
                flushPendingGroup();
            }
        }

        // height of all spanned rows
        int height = 0;
        // The height covers the spanned rows from rowIndex on, and a span past the last row
        // throws. Example: rows of 300 and 450 twips with rowSpan 2 give 750 twips, written as 50
        // px.
        for ( int i = 0; i < rowSpan; i++ )
        {
            height += rows.getRowHeight( rowIndex + i );
        }
        buffer.writeASCII( "<td height=\"" );
        buffer.writeIntAsString( HtmlUtils.twipsToPixels( height ) );
        buffer.write( '"' );
        if ( colSpan > 1 )
        {
            buffer.writeASCII( " colspan=\"" );
            buffer.writeIntAsString( colSpan );
            buffer.write( '"' );
        }
        if ( rowSpan > 1 )
        {
            buffer.writeASCII( " rowspan=\"" );
            buffer.writeIntAsString( rowSpan );
            buffer.write( '"' );
        }
        if ( title != null )
        {
            buffer.writeASCII( " title=\"" );
            writeAttributeValue( buffer, title );
            buffer.write( '"' );
        }
        // -1 means no background. The color is written as #RRGGBB, blended with white by its
        // alpha.
        if ( cellAdornment.getBackColor() != -1 )
        {
            buffer.writeASCII( " bgColor=\"" );
            HtmlUtils.writeColor( buffer, cellAdornment.getBackColor() );
            buffer.write( '"' );
        }

        // Formatting styles
        CssWriter.writeCellStyle( cellAdornment, 1, buffer, padding );
        buffer.write( '>' );
        // This is remembered so endCell can close the anchor before </td>.
        cellHasLink = link != null;
        if ( cellHasLink )
        {
            buffer.writeASCII( "<a style=\"text-decoration:none\" href=\"" );
            writeAttributeValue( buffer, link );
            buffer.writeASCII( "\" target=\"_blank\">" );
        }
    }

    /**
     * Adds text content. While buffering, the text is added to the pending group. Otherwise it is written directly,
     * wrapped in a table if a background color or a vertical alignment is needed.
     * 
     * @param text
     *            Text content.
     */
    public void addContent( Spannable text )
    {
        // While buffering, text joins the pending group and becomes part of the nested grid.
        if ( buffering )
        {
            pendingGroup.addElement( text );
        }
        else
        {
            Adornment a = text.getAdornment();
            boolean useBgColor = a.getBackColor() != -1;
            boolean useCSS = false;
            String valign;
            // Codes 2 and 3 map to middle and bottom. Any other value writes no alignment, which
            // leaves the row's default.
            switch( text.getVerticalAlignment() )
            {
                case 2:
                    valign = "middle";
                    break;
                case 3:
                    valign = "bottom";
                    break;
                default:
                    valign = null;
                    break;
            }
            boolean useVAlign = valign != null;

            if ( useBgColor || useCSS || useVAlign )
            {// then we need more formatting
                // The wrapper fills the whole cell, so the background covers it and the vertical
                // alignment has room to act.
                buffer.writeASCII( "<table border=\"0\" cellspacing=\"0\" width=\"100%\" height=\"100%\"" );
                if ( useBgColor )
                {
                    buffer.writeASCII( " bgColor=\"" );
                    HtmlUtils.writeColor( buffer, a.getBackColor() );
                    buffer.write( '"' );
                }
                buffer.writeASCII( "><tr" );
                if ( useVAlign )
                {
                    buffer.writeASCII( " style=\"vertical-align:" );
                    buffer.writeASCII( valign );
                    buffer.write( '"' );
                }
                buffer.writeASCII( "><td" );
                if ( useCSS )
                {
                    CssWriter.writeAdornment( a, buffer );
                }
                buffer.write( '>' );
                text.writeTo( buffer );
                buffer.writeASCII( "</td></tr></table>" );
            }
            else
            {
                text.writeTo( buffer );
            }
        }
    }

    /**
     * Adds an image to the pending group. Ignored if not buffering.
     * 
     * @param img
     *            The image content to add.
     */
    public void addImage( FlexibleElement img )
    {
        // Images, boxes and lines outside the first cell are dropped, because only text has a
        // direct-write path.
        if ( buffering )
        {
            pendingGroup.addElement( img );

        }
    }

    public void addBox( ElementBox box )
    {
        if ( buffering )
        {
            pendingGroup.addBox( box );
        }
    }

    public void addLine( LineElement line )
    {
        if ( buffering )
        {
            pendingGroup.addLine( line );
        }
    }

    /**
     * Ends a cell in a {@link HtmlTable}.
     */
    public void endCell()
    {
        // While buffering, closing the cell is deferred to flushPendingGroup.
        if ( buffering )
        {
            return;
        }
        if ( cellHasLink )
        {
            buffer.writeASCII( "</a>" );
            cellHasLink = false;
        }
        buffer.writeASCII( "</td>" );
    }

    /**
     * Ends a row.
     */
    public void endRow()
    {
        // This closes the first cell when the row ends before a second cell starts.
        if ( buffering )
        {
            flushPendingGroup();
        }
        buffer.writeASCII( "</tr>" );
        rowIndex++;
    }

    /**
     * Closes the current table and containing links.
     */
    public void close()
    {
        // End all rows first. close does not flush the pending group, so content still collected
        // there is never written.
        buffer.writeASCII( "</table>" );
        if ( hasLink )
        {
            buffer.writeASCII( "</a>" );
        }
    }

    @Override
    public int getX()
    {
        return posX;
    }

    @Override
    public int getY()
    {
        return posY;
    }

    @Override
    public int getWidth()
    {
        // The size is in twips and comes from the layouts, not from what was written.
        return columns.getTotalWidth();
    }

    @Override
    public int getHeight()
    {
        return rows.getTotalHeight();
    }

    @Override
    public Adornment getAdornment()
    {
        return adornment;
    }

    @Override
    public String getURL()
    {
        return null;
    }

    @Override
    public String getTitle()
    {
        return null;
    }

    @Override
    public void setPosition( int x, int y )
    {
        posX = x;
        posY = y;
    }

    @Override
    public void setBackColor( int color )
    {
        // The adornment is cloned only on a change, so adornments shared with other elements stay
        // untouched. Cells already written to the buffer are not affected.
        if ( adornment.getBackColor() != color )
        {
            adornment = adornment.clone();
            adornment.setBackColor( color );
        }
    }

    @Override
    public void writeTo( MemoryStream stream )
    {
        // This copies the buffer as it stands, so call it after close() to get balanced markup.
        buffer.writeTo( stream );
    }

    /**
     * Writes a value for a quoted HTML attribute with the markup characters replaced by entities.
     *
     * @param stream Target stream.
     * @param value  The attribute value.
     */
    private static void writeAttributeValue( MemoryStream stream, String value )
    {
        StringBuilder sb = new StringBuilder( value.length() );
        for ( int i = 0; i < value.length(); i++ )
        {
            char c = value.charAt( i );
            switch( c )
            {
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '"':
                    sb.append( "&quot;" );
                    break;
                case '\'':
                    sb.append( "&#39;" );
                    break;
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                default:
                    sb.append( c );
                    break;
            }
        }
        stream.writeUTF8( sb.toString() );
    }
}

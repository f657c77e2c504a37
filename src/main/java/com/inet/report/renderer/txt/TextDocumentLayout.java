/*
 * Takes the report's layout calls and turns them into characters on a page grid. Text and currency
 * chunks go through TextCanvas, boxes and lines through BorderLines, and table cells through
 * TableLayout. initGrid must run before any drawing, because the grid, its metrics and the helpers
 * are only set there. Positions are shifted by the container origin, subreport position and
 * container offset, then divided by the character size in toColumn and toRow. Between startTable
 * and endTable, text is placed at the cell set by startCell, and boxes and lines are skipped.
 */
package com.inet.report.renderer.txt;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.CurrencyChunk;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.StyledLayout;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * A StyledLayout that renders text, lines and tables into a character grid. All other stylings are ignored.
 */
public class TextDocumentLayout implements StyledLayout, com.inet.report.renderer.doc.TableLayout
{

    private LayoutGrid pageGrid;

    private BorderLines boxDrawer;

    private TextCanvas textCanvas;

    private int[][] charGrid; // access via [y][x]

    /**
     * Start X coordinates for every column.
     */
    private int[] gridColumns;

    private int charWidth;

    private int charHeight;

    /**
     * Non-null only between startTable and endTable; it collects the cells added in startCell.
     */
    private TableLayout tableLayout;

    private int tableX;

    private int tableY;

    private int[] colWidths;

    private int[] rowHeights;

    /**
     * The origin of the current container in the coordinates of the top-level container.
     */
    private transient int originY;

    private transient int originX;

    /**
     * The origin of the current non-top-level container.
     */
    private transient int offsetY;

    private transient int offsetX;

    private int subreportX;

    private int subreportY;

    /**
     * Cleared by startSubreport and set again by endSubreport; it decides whether startContainer
     * sets the origin or the offset.
     */
    private boolean topLevel = true;

    /**
     * We handle the table elements completely separately.
     */
    private boolean inTable = false;

    private TxtDocumentWriter context;

    public TextDocumentLayout(TxtDocumentWriter context)
    {
        this.context = context;
    }

    /**
     * Reads the character grid and its metrics from the writer and creates the drawing helpers.
     * 
     * @throws ReportException
     *             if the grid or the helpers cannot be created
     */
    void initGrid() throws ReportException
    {
        this.pageGrid = context.getLayoutGrid();
        this.charGrid = pageGrid.getCharGrid();
        this.gridColumns = pageGrid.getGridColumns();
        this.charWidth = pageGrid.getCharWidth();
        this.baselineOffset = pageGrid.getBaselineOffset();
        this.charHeight = pageGrid.getCharHeight();

        boxDrawer = new BorderLines(context);
        textCanvas = new TextCanvas(context);

    }

    @Override
    public void startContainer( int x, int y, int containerWidth, int containerHeight, int rule, boolean b ) throws ReportException
    {
        // Outside a subreport the container position replaces the origin instead of adding to it;
        // inside one it becomes the offset added on top of the subreport position.
        if( isTopLevel() )
        {
            setOriginX( x );
            setOriginY( y );
        }
        else
        {
            setOffsetX( x );
            setOffsetY( y );
        }
    }

    @Override
    public void endContainer() throws ReportException
    {
    }

    @Override
    public void startSubreport( int x, int y, int width, int height, Adornment adornment, String s ) throws ReportException
    {
        setSubreportX( x );
        setSubreportY( y );
        topLevel = false;
    }

    @Override
    public void endSubreport() throws ReportException
    {
        // The origin is left as it is; zeroing the subreport position and offset makes toColumn
        // and toRow use only the origin again.
        setSubreportX( 0 );
        setSubreportY( 0 );
        setOffsetX( 0 );
        setOffsetY( 0 );
        topLevel = true;
    }

    @Override
    public void startTextBox( int x, int y, int width, int height, boolean canGrowX, Adornment adornment, int underlayFollow, int rightToLeft, int charsPerLine,
            String wordWrap, String tooltip, boolean hasHtml ) throws ReportException
    {
    }

    @Override
    public void endTextBox() throws ReportException
    {
    }

    /**
     * Subtracted from a chunk's y outside tables before the row is computed.
     */
    private int baselineOffset;

    @Override
    public void drawChunk( Chunk chunk, int x, int y, int iDX ) throws ReportException
    {

        // Chunk types other than text, line break, bullet and currency are ignored.
        switch( chunk.getChunkType() )
        {
            case 1: // text
                String text = ((TextChunk)chunk).getText();
                int len = text.length();

                // figure out the col/row:
                int usex;
                int usey;
                if( inTable )
                {
                    // In a table the chunk's own x and y are ignored; cellY already includes the
                    // container origin through tableY.
                    usex = cellX;
                    usey = cellY;
                    switch( iDX )
                    {
                        case 2: // center
                            usex += ((cellWidth / 2) - (len * charWidth / 2));
                            break;
                        case 3: // right
                            usex += cellWidth - len * charWidth;
                            break;
                    }
                }
                else
                {
                    usex = x;
                    // The origin is added here because toRow does not add it.
                    usey = y + getOriginY() - baselineOffset;
                }

                int gridx = toColumn( usex );
                int gridy = toRow( usey );
                // toColumn clamps the column, but the row is only checked here; a row outside the
                // grid drops the whole chunk.
                if( gridy >= charGrid.length || gridy < 0 || gridx < 0 )
                {
                    return;
                }

                textCanvas.writeText( gridx, gridy, String.valueOf( text ), 0, len );

                break;
            case 2: // line break
                if( inTable )
                {
                    if( !((LineBreakChunk)chunk).isFirstLine() )
                    {
                        // The first line keeps cellY, and each later line of the cell moves one
                        // character row down, until endCell or the next startCell resets it.
                        cellY += this.charHeight;
                    }
                }
                else
                {
                    // ignored outside of tables
                }
                break;
            case 3: // bullet
                BulletChunk bulletchunk = (BulletChunk)chunk;
                // drawBullet calls drawChunk back with a text chunk, so inside a table a bullet
                // lands at the cell position.
                textCanvas.drawBullet( bulletchunk, x, y );
                break;
            case 8: // currency
                CurrencyChunk currencychunk = (CurrencyChunk)chunk;

                String prefix = currencychunk.getPrefix();
                String ktext = currencychunk.getValue();
                String suffix = currencychunk.getSuffix();
                int prefixLength = prefix.length();
                int ksize = ktext.length();
                int suffixLength = suffix.length();
                // Widths are converted to character counts. Example: width 1500, charWidth 150,
                // prefix "$", suffix size 300 and value "12.5" give total 10 and pad 10 - 1 - 2 =
                // 7, so the value starts at gridx + 1 + 3 and ends just before the two suffix
                // columns.
                int totalWidth = currencychunk.getWidth() / charWidth;
                int suffixWidth = currencychunk.getSuffixSize();
                int pad = totalWidth - prefixLength - (suffixWidth / charWidth);

                // In a table, currency starts at the cell's left edge with no alignment applied.
                if( inTable )
                {
                    usex = cellX;
                    usey = cellY;
                }
                else
                {
                    usex = x;
                    usey = y + getOriginY() - baselineOffset;
                }
                gridx = toColumn( usex );
                gridy = toRow( usey );
                if( gridy >= charGrid.length || gridy < 0 || gridx < 0 )
                {
                    return;
                }

                if( prefixLength > 0 )
                {
                    textCanvas.writeText( gridx, gridy, prefix, 0, prefixLength );
                }

                // A value longer than pad is not moved left; it starts right after the prefix.
                int valuePos = gridx + prefixLength + Math.max( 0, pad - ksize );
                textCanvas.writeText( valuePos, gridy, ktext, 0, ksize );

                if( suffixLength > 0 )
                {
                    textCanvas.writeText( gridx + totalWidth - suffixLength, gridy, suffix, 0, suffixLength );
                }
                break;
        }
    }

    @Override
    public void drawBox( int x, int y, int width, int height, Adornment adornment, String arg5, String arg6, boolean hasImage ) throws ReportException
    {
        // Inside a table the cell adornments go to TableLayout in startCell, and boxes passed here
        // are skipped.
        if( inTable )
        {
            return;
        }

        int color = adornment.getBorderColor();
        int style = adornment.getLineStyle( true );
        // A line style of 0 or a border color of -1 leaves nothing to draw.
        if( style == 0 || color == -1 )
        {
            return;
        }
        // Only y is shifted by the origin; x is passed to BorderLines unchanged.
        y += getOriginY();

        boxDrawer.drawAdornment( x, y, x + width, y + height, adornment );

    }

    /**
     * Draws a line on the layout.
     */
    @Override
    public void drawLine( int x, int y, int width, int height, Adornment adornment, boolean hasImage ) throws ReportException
    {
        if( inTable )
        {
            return;
        }

        int color = adornment.getBorderColor();
        // The style is requested for a horizontal line when height is zero.
        int style = adornment.getLineStyle( height == 0 );
        if( style == 0 || color == -1 )
        {
            return;
        }
        y = y + getOriginY();
        boxDrawer.addLine( x, y, x + width, y + height, style );
    }

    @Override
    public byte[] drawImage( Image img, byte[] arg2, String arg3, Rectangle arg4, Rectangle arg5, Adornment arg6, String arg7, String arg8 ) throws ReportException
    {
        // Images and graphics produce no output here; callers get null.
        return null;
    }

    @Override
    public Graphics2D createGraphics( int arg0, int arg1, int arg2, int arg3, Adornment arg4, String arg5, String arg6 ) throws ReportException
    {
        return null;
    }

    @Override
    public void removeGraphics( Graphics2D arg0, Exception arg1 )
    {
    }

    @Override
    public void startTable( int x, int y, int[] widths, int[] heights, Adornment dummyAdornment, String dummyArg, String dummyArg2, Insets insets ) throws ReportException
    {
        colWidths = widths;
        rowHeights = heights;
        tableX = x;
        // tableY is already in top-level coordinates, so the cell positions derived from it need
        // no further origin.
        tableY = y + getOriginY();
        int width = 0;
        // The summed widths and heights give TableLayout the table's extent; a null array counts
        // as zero.
        if( widths != null )
        {
            for( int element : widths )
            {
                width += element;
            }
        }
        int height = 0;
        if( heights != null )
        {
            for( int element : heights )
            {
                height += element;
            }
        }
        tableLayout = new TableLayout( context, tableX, tableY, width, height, pageGrid.getTableGrid() );
        // From here on, drawChunk uses cell positions, and drawBox and drawLine return early.
        inTable = true;
    }

    @Override
    public void endTable() throws ReportException
    {
        // finish runs before the flag is cleared; afterwards drawing goes back to chunk
        // coordinates.
        tableLayout.finish();
        tableLayout = null;
        inTable = false;
    }

    @Override
    public void startRow() throws ReportException
    {
    }

    @Override
    public void endRow() throws ReportException
    {
    }

    private int cellX;

    private int cellY;

    private int cellWidth;

    @Override
    public void startCell( int col, int row, int colSpan, int rowSpan, CellAdornment arg4, Adornment arg5, Insets insets, int arg7, int arg8, int arg9,
            String arg10, String arg11 ) throws ReportException
    {
        // Cell position and span size are sums over the stored widths and heights. Example: widths
        // 1000, 2000, 1500 with col 1 and colSpan 2 give cellX = tableX + 1000 and cellWidth 3500,
        // and the last-column flag is true because 1 + 2 equals 3.
        cellX = tableX;
        for( int i = 0; i < col; i++ )
        {
            cellX += colWidths[i];
        }
        cellY = tableY;
        for( int i = 0; i < row; i++ )
        {
            cellY += rowHeights[i];
        }
        cellWidth = 0;
        for( int i = 0; i < colSpan; i++ )
        {
            cellWidth += colWidths[col + i];
        }
        int colHeight = 0;
        for( int i = 0; i < rowSpan; i++ )
        {
            colHeight += rowHeights[row + i];
        }
        tableLayout.addCell( cellX, cellY, cellWidth, colHeight, arg4, rowHeights.length == row + rowSpan, colWidths.length == col + colSpan );
        // Insets are applied after addCell, so TableLayout gets the full cell while text starts
        // inside the padding; only the left and top insets are used.
        if( insets != null )
        {
            cellX += insets.left;
            cellWidth -= insets.left;
            cellY += insets.top;
        }
    }

    @Override
    public void endCell() throws ReportException
    {
        cellX = 0;
        cellY = 0;
        cellWidth = 0;
    }

    @Override
    public void drawFormField( int x, int y, int width, int height, Adornment arg4, int formFieldID, String[] arg6, FontContext fontContext, String arg8 )
            throws ReportException
    {
    }

    @Override
    public void startGroup( int arg0, String arg1, String arg2 ) throws ReportException
    {
    }

    @Override
    public void endGroup()
    {
    }

    @Override
    public void startSignature( int arg0, int arg1, int arg2, int arg3, Adornment arg4, CertificateInfo arg5 ) throws ReportException
    {
    }

    @Override
    public void endSignature() throws ReportException
    {
    }

    @Override
    public void startBand( int y, int[] arg1 ) throws ReportException
    {
    }

    @Override
    public void endBand() throws ReportException
    {

    }

    @Override
    public void drawSorting( int arg0, int arg1, int arg2, int arg3, Adornment arg4, String arg5, String arg6, boolean arg7, boolean arg8 ) throws ReportException
    {
    }

    @Override
    public void repeatGroupHeaders()
    {
    }

    @Override
    public void startMulticolumnRegion( int[] arg0, boolean arg1 )
    {
    }

    @Override
    public void endMulticolumnRegion()
    {
    }

    private void setOriginX( int posX )
    {
        originX = posX;
    }

    int getOriginX()
    {
        return originX;
    }

    private void setOriginY( int posY )
    {
        originY = posY;
    }

    int getOriginY()
    {
        return originY;
    }

    private void setOffsetX( int posX )
    {
        offsetX = posX;
    }

    int getOffsetX()
    {
        return offsetX;
    }

    private void setOffsetY( int posY )
    {
        offsetY = posY;
    }

    int getOffsetY()
    {
        return offsetY;
    }

    private void setSubreportX( int posX )
    {
        subreportX = posX;
    }

    int getSubreportX()
    {
        return subreportX;
    }

    private void setSubreportY( int posY )
    {
        subreportY = posY;
    }

    int getSubreportY()
    {
        return subreportY;
    }

    boolean isTopLevel()
    {
        return topLevel;
    }

    int toColumn( int x )
    {
        // Adds the origin, subreport and offset x, divides by charWidth and clamps the result to 0
        // through gridColumns.length. Example: x 300 with all shifts 0 and charWidth 150 gives
        // column 2.
        return Math.max( Math.min( ((x) + getOriginX() + getSubreportX() + getOffsetX()) / charWidth, gridColumns.length ), 0 );
    }

    int toRow( int y )
    {
        // Neither adds the origin nor clamps; callers add originY and check the row range
        // themselves.
        return (y + getSubreportY() + getOffsetY()) / charHeight;
    }

    TextCanvas getTextCanvas()
    {
        return textCanvas;
    }

}

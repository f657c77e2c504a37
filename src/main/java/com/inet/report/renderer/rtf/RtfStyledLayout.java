package com.inet.report.renderer.rtf;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.encode.EmfGraphics;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.CurrencyChunk;
import com.inet.report.layout.HyperlinkChunk;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.StyledLayout;
import com.inet.report.renderer.rtf.crosstab.CrosstabCell;
import com.inet.shared.utils.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.function.Supplier;

/**
 * RTF container for text styles, shapes, bullets, etc.
 * This class is NOT thread-safe.
 */
class RtfStyledLayout extends RtfLayoutBase implements StyledLayout {

    //cached stream data for two-step sorting
    private MemoryStream containerStream;//Container rectangle definition (offsets)
    private MemoryStream subreportStream;//Subreport rectangle definition
    private MemoryStream textStream;//Text data from paragraphs within a TextBox
    private MemoryStream listInfo;//Bullet and list information

    /**
     * -1 means no color for all three background fields.
     */
    private int containerBackColor = -1;
    private int pageBackColor = -1;
    /**
     * Both arrays hold x, y, width, height; all zeros between text boxes.
     */
    private int[] textBoxBounds = new int[4];
    private int[] imageBounds = new int[4];
    private int rotation;//Rotation angle in degrees:
    //valid values: 0=none, 90=clockwise, 270=counterclockwise (anti-clockwise)
    private int rotationOriginY;//required for Y-offset when using text rotation

    private Adornment textBoxAdornment;

    //Table-related parameters.
    private boolean inlineTable = false;//true when not using nested tables for RTF (default=false)
    private boolean inTable = false;//true when writing a crosstab
    private boolean atTableOrigin = false;//Indicates that cell is at a top-level table position (0,0)
    private int tableX;//X position of table
    private int tableY;//Y position of table
    private int cellX;//X position of cell within table
    private int cellY;//Y position of cell within table
    private int tableBackColor = -1;
    private int[] colWidths;//Stores col widths
    private int[] rowHeights;//Stores row heights
    private CrosstabCell[][] cellGrid;//one entry for every row-column intersection of the table grid
    private TableWriter crosstabWriter;

    private boolean hasLink = false;
    private boolean cellHasUrl = false;
    private String linkUrl;

    private boolean skipListItems = false;

    private LineBreakChunk lineBreak = null;
    private boolean firstLine = false;//tracks start of new paragraph
    private boolean wordWrap = false;//tracks word wrapping
    private boolean onlyLineBreak = false;
    private String wordWrapDiff = "";//diff text from HTMLText in case of word wrapping (used for 'prefix')

    //List properties
    private boolean inListItem = false;//tracks list item
    /**
     * -1 when no bullet value has been seen in the current list.
     */
    private int listValue = -1;//tracks ordered lists
    private double lineSpacingRelative = 0;
    private int lineSpacingAbsolute = 0;
    private int listCounter;//tracks current list number for RtfBulletFormat
    private RtfBulletFormat bulletWriter;//tracks currently active bullet format
    private boolean bulletPending = false;//tracks whether bullet has been written
    private boolean listEndPending = false;//tracks end of list
    private boolean atTextStart = false;//tracks text at start of list item
    private boolean needsLineStart = false;//lineStart

    //offset and spacing
    private transient int offsetY;//This is the container offset Y, must be transient
    private transient int offsetX;//This is the container offset X, must be transient
    private transient int innerY;//This is the below subreport offset Y, must be transient
    private transient int innerX;//This is the below subreport offset X, must be transient
    private int paddingX;
    private int paddingY;
    private int subreportWidth;//stores subreport dimensions for cases when
    private int subreportHeight;//adornment is too wide or high.
    private RtfDocumentWriter context;

    //RtfLayoutHelper writers
    private RtfCellWriter shapeWriter;
    private RtfImageWriter imageWriter;
    private RtfTextWriter textWriter;
    private RtfFramePositioner headerWriter;

    private int lineHeight = -1;
    private int maxLineHeight = -1;
    private boolean lineHeightChanged;
    private boolean hasLineSpacing = false;
    private int hyperlinkColor = -1;

    /**
    * Constructor
    */
    RtfStyledLayout( RtfDocumentWriter context )
    {
        this.context = context;

        // The shape writer is shared through the context; the other writers belong to this layout.
        shapeWriter = context.getHelper();
        textWriter = new RtfTextWriter( context );
        imageWriter = new RtfImageWriter( context );
        headerWriter = new RtfFramePositioner( context );

        listCounter = 0;
        inListItem = false;
        listValue = -1;
        inTable = false;
    }

    /**
    * Start rendering container margins
    * @param offsetX  the offset to the left edge of container.
    * @param offsetY  the offset to the top edge of container.
    * @param width  the container width.
    * @param height the container height.
    * @param rgbColor  the color of container background.
    * @param underlayFollows if true underlay will follow.
    * @throws ReportException thrown in case of an problem.
    */
    @Override
    public void startContainer( int offsetX, int offsetY, int width, int height, int rgbColor, boolean underlayFollows ) throws ReportException
    {
        //container-related offsets
        if( isTopLevel() )
        {
            setOffsetX( offsetX );
            setOffsetY( offsetY );
            containerBackColor = rgbColor;
        }
        else
        {
            setInnerX( offsetX );
            setInnerY( offsetY );
            pageBackColor = rgbColor;
        }
        // Only colors whose top byte is below 0xFF draw a background. -1, which marks "no color"
        // in this class, has every bit set and also ends here. The offsets above are stored before
        // this check, so nested content is still placed correctly when no rectangle is written.
        if( ( rgbColor & 0xFF000000 ) == 0xFF000000 )
        {
            return;
        }

        int j = getPaddingX();
        int k = getPaddingY();
        if( !isTopLevel() )
        {
            // Inside a subreport, the stored top-level container offset is added as well.
            j += getOffsetX();
            k += getOffsetY();
        }

        //create memory stream for container
        containerStream = new MemoryStream();
        // Container backgrounds are registered with the same object type (2) as subreport frames.
        context.addObject( 2, containerStream );

        //write container rectangle out
        Adornment containerAdornment = new Adornment( rgbColor );
        // Absolute position: offset + page margin + padding. Example: offsetX 100, left margin
        // 1440, no padding gives x 1540.
        BorderLineWriter borderWriter = new BorderLineWriter( offsetX + context.getLeftMargin() + j,
            offsetY + context.getTopMargin() + k,
            width, height,
            containerAdornment,
            context, containerStream );
        borderWriter.setShapeType( 1 );
        borderWriter.setInBackground( true );
        borderWriter.writeOut();
    }

    /**
    * End rendering container margins
    * @throws ReportException thrown in case of an problem.
    */
    @Override
    public void endContainer() throws ReportException
    {
        containerStream = null;
    }

    /**
    * Start the subreport rendering.
    * Increases x and y by x and y.
    * @param offsetX  the offset to the left edge of subreport.
    * @param offsetY  the offset to the top edge of subreport.
    * @param width  the subreport width.
    * @param height the subreport height.
    * @param adornment  the subreport adornment.
    * @param toolTip a tool tip or <code>null</code>
    * @throws ReportException thrown in case of an problem.
    */
    @Override
    public void startSubreport( int offsetX, int offsetY, int width, int height,
                                Adornment adornment, String toolTip ) throws ReportException
    {
        //Subreport-related offsets
        setPaddingX( offsetX );
        setPaddingY( offsetY );
        subreportWidth = width;
        subreportHeight = height;
        // From here on, startContainer stores its offsets as inner offsets until endSubreport.
        setTopLevel( false );

        //Don't draw anything for zero or missing adornment
        int rgbColor = adornment.getBackColor();
        int borderColor = adornment.getBorderColor();
        int lineStyle = adornment.getLineStyle( true );
        boolean borderFlag = ( borderColor != -1 && lineStyle != 0 );
        // Without a background and without a visible border, nothing is registered for the
        // subreport.
        if( rgbColor == -1 && !borderFlag )
        {
            subreportStream = null;
        }
        else
        {
            //Create memory stream for subreport
            subreportStream = new MemoryStream();
            context.addObject( 2, subreportStream );

            if( adornment.getLineStyle( true ) > 0 && adornment.getBorderColor() != -1 )
            {
                // A visible border grows the frame by 30 on each side. Example: x 200 with width
                // 1000 becomes x 170 with width 1060.
                offsetX -= 30;
                offsetY -= 30;
                width += 60;
                height += 60;
            }
            BorderLineWriter borderWriter = new BorderLineWriter( offsetX + context.getLeftMargin() + getOffsetX(),
                offsetY + context.getTopMargin() + getOffsetY(),
                width, height, adornment, context, subreportStream );
            borderWriter.setFilled( false );
            borderWriter.setShapeType( 1 );
            borderWriter.setInBackground( true );
            borderWriter.writeOut();
            borderWriter.finish();
        }
    }

    /**
    * End the subreport rendering.
    * @throws ReportException thrown in case of an problem.
    */
    @Override
    public void endSubreport() throws ReportException
    {
        // Only the subreport-level offsets are cleared; the top-level container offsets stay in
        // effect.
        setPaddingX( 0 );
        setPaddingY( 0 );
        setInnerX( 0 );
        setInnerY( 0 );
        subreportWidth = 0;
        subreportHeight = 0;
        pageBackColor = -1;
        setTopLevel( true );

        subreportStream = null;
    }

    /**
    * All group headers should be repeated if necessary.
    */
    @Override
    public void repeatGroupHeaders()
    {
        // no need to do something here
    }

    /**
    * Start a group. (used for painter and/or underlay)
    * @param groupLevel the level index starting with 0
    * @param groupLabel the label of the group
    * @param requestUrl the request url of the group
    * @throws ReportException thrown in case of an problem.
    */
    @Override
    public void startGroup( int groupLevel, String groupLabel, String requestUrl ) throws ReportException
    {
        // no need to do something here
    }

    /**
    * End a group. (used for painter and/or underlay)
    */
    @Override
    public void endGroup()
    {
        // no need to do something here
    }

    /**
    * Start a band. (used for painter and/or underlay)
    * @param y the vertical position of the band
    * @param heights the section heights.
    * @throws ReportException thrown in case of an problem.
    */
    @Override
    public void startBand( int y, int[] heights ) throws ReportException
    {
        // no need to do something here
    }

    /**
    * End a band. (used for painter and/or underlay)
    * @throws ReportException thrown in case of an problem.
    */
    @Override
    public void endBand() throws ReportException
    {
        // no need to do something here
    }

    /**
    * Start the text box rendering.
    * @param offsetX  the offset to the left edge of detail container.
    * @param offsetY  the offset to the top edge of detail container.
    * @param width  the detail container width.
    * @param height the detail container height.
    * @param canGrow true if container can grow
    * @param adornment  the layout or text adornment.
    * @param textAlignment alignment for multi-line text
    * @param rotation  the rotation angle in degrees, counter-clockwise,
    * valid values are 0, 90, 270.
    * @param glyphOrientation  the glyph orientation in degrees
    * @param url the hyperlink url or <code>null</code>
    * @param toolTip a tool tip used for hyperlinks
    * @param isRichHtml true if this textbox contains rich html.
    * @throws ReportException thrown in case of an problem.
    */
    @Override
    public void startTextBox( int offsetX, int offsetY, int width, int height, boolean canGrow,
                              Adornment adornment, int textAlignment, int rotation,
                              int glyphOrientation, String url, String toolTip,
                              boolean isRichHtml ) throws ReportException
    {
        //Turn on text rotation if necessary
        this.rotation = rotation;
        textBoxAdornment = adornment;
        firstLine = false;
        wordWrap = false;
        wordWrapDiff = "";
        // Bullet format and list level are reset per text box; a list left open by the previous
        // box does not carry over.
        bulletWriter = null; //don't reuse bullet format from prior text box
        setListLevel( 0 );//Don't depend on potentially unmatched startList/endList operations from prior text box
        atTextStart = true;
        // Inside a subreport the width is clamped to the subreport width. Example: offsetX 500,
        // width 4000, subreport width 3000: 3500 > 3000, so the width becomes 2500; a double
        // border subtracts another 60, a shadow 80.
        if( !isTopLevel() )
        {
            //hope there is no page-limit horizontal
            if( ( width - offsetX ) > subreportWidth )
            {
                width = subreportWidth - offsetX;
                if( adornment.getLineStyle( true ) == 2 )
                {
                    width -= 60;
                }
                if( adornment.isShadow() )
                {
                    width -= 80;
                }
            }
        }
        int textboxX = offsetX + context.getLeftMargin() + getOffsetX() + getPaddingX() + getInnerX();
        int textboxY = offsetY + context.getTopMargin() + getOffsetY() + getPaddingY() + getInnerY();
        // A zero width becomes 1, so the shape always has an extent.
        width = ( width == 0 ) ? 1 : width;
        textBoxBounds[0] = textboxX;
        textBoxBounds[1] = textboxY;
        textBoxBounds[2] = width;
        textBoxBounds[3] = height;
        // Outside tables every text box gets its own registered stream. Inside a table the table
        // stream from startTable is written to.
        if( !inTable )
        {
            //make sure we don't mix up different data streams
            textStream = new MemoryStream();
            context.addObject( 0, textStream );
        }
        // Opens the text box group that endTextBox closes.
        textStream.write( '{' );
        textStream.write( RtfTextWriter.pardCode );

        //write out text box rectangle - mark as text
        if( inTable && crosstabWriter != null )
        {
            // Inline tables write shapes per cell, so only the grid mode places the shape here,
            // relative to the table origin.
            if( !inlineTable )
            {
                shapeWriter.writeShape( offsetX + tableX, offsetY + tableY, width, height, adornment, rotation, textStream );
            }
            //else -> shape is written cell-by-cell in inline mode
        }
        else
        {
            //prevent outside bottom
            int maxheight = context.getPageHeight() - context.getBottomMargin() - adornment.getBottomBorderSize();
            if( ( textboxY + height ) > maxheight )
            {
                height = ( maxheight - textboxY );
            }
            shapeWriter.writeShape( textboxX, textboxY, width, height, adornment, rotation, textStream );
            // Blank URLs create no link. A link opened here is closed by endTextBox through
            // hasLink.
            if( url != null && url.trim().length() != 0 )
            {
                RtfUtils.writeHyperlink( textStream, url );
                hasLink = true;
            }
        }
    }

    /**
    * End the text box rendering.
    * @throws ReportException thrown in case of an problem.
    */
    @Override
    public void endTextBox() throws ReportException
    {
        textBoxBounds[0] = 0;
        textBoxBounds[1] = 0;
        textBoxBounds[2] = 0;
        textBoxBounds[3] = 0;
        rotation = 0;
        textBoxAdornment = null;
        atTextStart = false;

        //Text box stream cleanup
        textStream.write( RtfTextWriter.parCode );
        if( hasLink )
        {
            // Closes the hyperlink groups opened in startTextBox.
            textStream.write( BaseUtils.getBytes( "}}}" ) );
            hasLink = false;
        }
        // Closes the group opened in startTextBox.
        textStream.write( '}' ); //exit box scope
        textStream.write( 10 ); //EOLN for readibility only - is ignored
        // Line measurement restarts for the next text box.
        maxLineHeight = -1;
        lineHeight = -1;
        lineHeightChanged = false;
        hasLineSpacing = false;
    }

    /**
    * Draw a box.
    * @param x  the offset to the left edge of box.
    * @param y  the offset to the top edge of box.
    * @param width  the box width.
    * @param height the box height.
    * @param adornment  the box adornment.
    * @param url the hyperlink url or <code>null</code>
    * @param toolTip a tool tip used for hyperlinks
    * @param isInUnderlay true if the box is drawn in the underlay
    * @throws ReportException thrown in case of an problem.
    */
    @Override
    public void drawBox( int x, int y, int width, int height, Adornment adornment,
                         String url, String toolTip, boolean isInUnderlay ) throws ReportException
    {
        int boxType = isInUnderlay ? 1 : 0;
        Object boxChunk = null;

        //Is there a border?
        //Yes - size box to inset border wdith value
        //No - set shape to draw no border
        int borderType = 1;//Rectangle; rounded shapes use 2 or 3
        int curveWidth = adornment.getRoundingWidth();
        int curveHeight = adornment.getRoundingHeight();
        int rgbColor = adornment.getBackColor();

        //Calculate border drawing positions
        int xPos = x + context.getLeftMargin() + getOffsetX() + getPaddingX() + getInnerX();
        int yPos = y + context.getTopMargin() + getOffsetY() + getPaddingY() + getInnerY();

        //Size box to inset into border
        if( !inTable )
        {
            int borderWidth = adornment.getLineWidth();
            if( adornment.getLineStyle( true ) == 2 )  //double-line presentation
            {
                xPos += ( borderWidth * 2 ) - ( borderWidth / 2 );
                yPos += ( borderWidth * 2 ) - ( borderWidth / 2 );
                width -= 3 * borderWidth;
                height -= 3 * borderWidth;
            }
            else
            {
                xPos += ( borderWidth / 2 );
                yPos += ( borderWidth / 2 );
                width -= borderWidth;
                height -= borderWidth;
            }
        }

        BorderLineWriter border = null;
        MemoryStream stream = null;
        // Inline mode writes in cell coordinates to the cell buffer; grid mode writes to the table
        // stream, relative to the table origin.
        if( inTable && crosstabWriter != null )
        {
            if( inlineTable )
            {
                border = new BorderLineWriter( x, y, width, height, adornment, context, crosstabWriter.getCellPropsBuffer() );
                border.setCellMode( true );
            }
            else
            {
                //Write to main table textStream
                border = new BorderLineWriter( x + tableX, y + tableY, width, height, adornment, context, textStream );
            }
        }
        else
        {
            //create memory stream to write shape out
            stream = new MemoryStream();
            context.addObject( boxType, stream );
            stream.write( RtfTextWriter.pardCode );
            border = new BorderLineWriter( xPos, yPos, width, height, adornment, context, stream );
        }

        //draw border and fill
        if( curveWidth == 0 && curveHeight == 0 )
        {
            //rectangle shape
            if( rgbColor == -1 )
            {
                border.setFilled( false );
            }
            border.setShapeType( 1 );
        }
        else //separate rounded rectangle from round rectangle
        {
            // Integer division, so type 2 is chosen when either side is at least twice its
            // rounding size. Example: height 400 with curveHeight 200 gives 2 > 1 and type 2;
            // height 300 and width 300 with both curves 200 give 1 and 1, so type 3.
            boolean isSquareShape = ( height / curveHeight > 1 || width / curveWidth > 1 );
            //Round-rect, no adornments - good for all formats
            borderType = isSquareShape ? 2 : 3;
            border.setShapeType( borderType );
        }
        border.setUrl( url );
        // Everything is drawn in the background except boxes inside a table that are not in the
        // underlay.
        if( isInUnderlay )
        {
            border.setInBackground( true );
        }
        else
        {
            // InUnderlay Check if for rtf in underlay there is something to do sort order is not supported
            if( !inTable )
            {
                border.setInBackground( true );
            }
        }
        border.writeOut();
        // finish() is called only for unfilled rectangles.
        if( rgbColor == -1 && borderType == 1 )
        {
            border.finish();
        }
        if( inTable && ( crosstabWriter != null ) )
        {
            // Clears the cell mode set for inline tables.
            border.setCellMode( false );
        }
    }

    /**
    * Draw a line.
    * @param x1  the offset to the left edge of box.
    * @param y1  the offset to the top edge of box.
    * @param width  the box width.
    * @param height the box height.
    * @param adornment  the box adornment.
    * @param isInUnderlay true if it is a underlay and therefore be drawn in the underlay.
    * @throws ReportException thrown in case of an problem.
    */
    @Override
    public void drawLine( int x1, int y1, int width, int height, Adornment adornment,
                          boolean isInUnderlay ) throws ReportException
    {
        int lineType = 0;//lines are always written as text objects
        Object lineChunk = null;

        //Skip drawing only for inside graphics
        boolean isHorizontalZero = width == 0;
        boolean isVerticalZero = height == 0;
        // A line with no extent in either direction is skipped.
        if( isHorizontalZero && isVerticalZero )
        {
            return;
        }

        //Line type and color
        int lineWidth = adornment.getLineWidth();
        int rgbColor = adornment.getBorderColor();

        if( adornment.getLineStyle( isVerticalZero ) == 0 )
        {
            return; //line not visible
        }

        if( rgbColor != -1 )
        {
            int additionalXOffset = 0;
            int additionalYOffset = 0;
            // Lines 20 or wider move by half their width across the line, so the stroke does not
            // spill over its position. Example: a horizontal line of width 40 moves down 20.
            if( lineWidth >= 20 )
            {
                if( isVerticalZero )
                {
                    additionalYOffset = lineWidth / 2;
                }
                if( isHorizontalZero )
                {
                    additionalXOffset = lineWidth / 2;
                }
            }
            int xPos = x1 + additionalXOffset + context.getLeftMargin() + getOffsetX() + getPaddingX() + getInnerX();
            int yPos = y1 + additionalYOffset + context.getTopMargin() + getOffsetY() + getPaddingY() + getInnerY();

            if( !inTable )
            {
                // Outside tables a double line moves by its full width across the line.
                if( adornment.getLineStyle( isVerticalZero ) == 2 ) //double-line presentation
                {
                    if( isVerticalZero )
                    {
                        yPos += lineWidth;
                    }
                    if( isHorizontalZero )
                    {
                        xPos += lineWidth;
                    }
                }
            }

            //start instruction list and draw line
            BorderLineWriter line = null;
            if( inTable && crosstabWriter != null )
            {
                if( inlineTable )
                {
                    line = new BorderLineWriter( x1, y1, width, height, adornment, context, crosstabWriter.getCellPropsBuffer() );
                    line.setCellMode( true );
                }
                else
                {
                    line = new BorderLineWriter( x1 + tableX, y1 + tableY, width, height, adornment, context, textStream );
                }
            }
            else
            {
                //new paragraph for every line
                textStream = new MemoryStream();
                context.addObject( lineType, textStream );
                textStream.write( RtfTextWriter.pardCode );
                line = new BorderLineWriter( xPos, yPos, width, height, adornment, context, textStream );
            }
            // Shape type 20 marks a line.
            line.setShapeType( 20 );//Set AutoShapeID to 20 for line drawing
            line.setInBackground( false );
            line.writeOut();
        }
        else//If there is no color, then nothing can be seen so there is no need to draw anything
        {
            return;
        }
    }

    /**
    * Draw a chunk.
    * @param chunk  the chunk to be drawn.
    * @param offsetX the offset to the left edge of box.
    * @param offsetY the offset to the top edge of box.
    * @param textAlignment the text alignment used for Text chunks.
    * @throws ReportException thrown in case of an problem.
    */
    @Override
    public void drawChunk( Chunk chunk, int offsetX, int offsetY, int textAlignment ) throws ReportException
    {
        switch( chunk.getChunkType() )
        {
            case 1: // text
            {
                // outputing only if there is any list open
                if( getListLevel() > 0 )
                {
                    if( skipListItems )
                    {
                        //user does not want to see this list
                        return;
                    }
                    else
                    {
                        if( bulletPending )
                        {
                            // The pending bullet indent depends on rotation: offsetX at 0,
                            // distance from the saved bullet y at 90, offsetY at 270.
                            switch( rotation )
                            {
                                case 0:
                                    //default none
                                    bulletWriter.writeLevelIndent( offsetX, getListLevel(), textStream );
                                    break;
                                case 90:
                                    int iIndentY = rotationOriginY - offsetY;
                                    bulletWriter.writeLevelIndent( iIndentY, getListLevel(), textStream );
                                    break;
                                case 270:
                                    bulletWriter.writeLevelIndent( offsetY, getListLevel(), textStream );
                                    break;
                                default:
                                    int iIndentX = ( textBoxBounds[0] - ( context.getLeftMargin() + getOffsetX() + getPaddingX() + getInnerX() ) + ( textBoxBounds[2] - offsetX ) );
                                    bulletWriter.writeLevelIndent( iIndentX, getListLevel(), textStream );
                                    break;
                            }
                        }
                        else if( needsLineStart )
                        {
                            // For an item with a positive value the paragraph reset is skipped so
                            // the item keeps its paragraph settings. The text box shape is written
                            // again either way.
                            if( !( inListItem && listValue > 0 ) )
                            {
                                textStream.write( RtfTextWriter.pardCode );
                            }
                            currentAdornment().clone();
                            shapeWriter.writeShape( textBoxBounds[0], textBoxBounds[1],
                                textBoxBounds[2], textBoxBounds[3],
                                currentAdornment(), rotation, textStream );
                        }
                    }
                }
                else
                {
                    // After a list has closed, the text box shape is written once more before the
                    // next text; the flag is cleared so this happens only once.
                    if( needsLineStart )
                    {
                        shapeWriter.writeShape( textBoxBounds[0], textBoxBounds[1],
                            textBoxBounds[2], textBoxBounds[3],
                            currentAdornment(), rotation, textStream );
                        needsLineStart = false;
                    }
                }
                // Inline table text goes to the cell buffer together with the cell URL.
                if( inTable && inlineTable )
                {
                    textWriter.writeCellText( chunk, offsetX, offsetY, rotation, linkUrl,
                        crosstabWriter.getCellPropsBuffer(), -1 );
                }
                else
                {
                    // In grid mode each text chunk carries the cell hyperlink.
                    if( inTable )
                    {
                        RtfUtils.writeHyperlink( textStream, linkUrl );
                    }
                    // The word-wrap prefix applies only to this chunk and is cleared right after
                    // writing it.
                    textWriter.setPrefixPending( wordWrap );
                    textWriter.setPrefix( ( wordWrapDiff == null ) ? "" : wordWrapDiff );
                    if( hyperlinkColor != -1 )
                    {
                        // Between hyperlink begin and end chunks, text is restyled with the link
                        // color.
                        chunk = ( (TextChunk)chunk ).convertToTextChunkWithHyperlinkStyle( hyperlinkColor );
                    }
                    int height = textWriter.writeTextChunk( chunk, textAlignment, lineSpacingAbsolute, lineSpacingRelative, textStream );
                    textWriter.setPrefixPending( false );
                    textWriter.setPrefix( "" );
                    wordWrap = false;
                    wordWrapDiff = "";
                    // Measured heights below 40 are raised to 40. -1 means the writer measured
                    // nothing, so ascent + descent + leading of the chunk font are used instead.
                    if( ( height != -1 ) && ( height < 40 ) )
                    {
                        height = 40;
                    }
                    else if( height == -1 )
                    {
                        FontLayout fontLayout = ( (TextChunk)chunk ).getFontLayout();
                        height = fontLayout.getAscent() + fontLayout.getDescent() + fontLayout.getLeading();
                    }
                    // maxLineHeight only grows within a line. Any height that differs from the
                    // current maximum sets lineHeightChanged, except the first chunk after a reset
                    // to -1.
                    if( maxLineHeight != height )
                    {
                        if( maxLineHeight != -1 )
                        {
                            lineHeightChanged = true;
                        }
                        if( height > maxLineHeight )
                        {
                            maxLineHeight = height; //new line height
                        }
                    }
                    if( !hasLineSpacing || !lineHeightChanged )
                    {
                        //line heights are set to uniform height --> for use if there is a linebreak
                        lineHeight = maxLineHeight;
                        lineHeight = (int)( lineHeight * 0.98 );
                    }
                }
                break;
            }
            case 2: // line break
                //set up to receive text - used to flush prior text and begin painting line
                lineSpacingRelative = 0;
                lineBreak = (LineBreakChunk)chunk;
                firstLine = lineBreak.isFirstLine();
                wordWrap = lineBreak.isWordWrapLineBreak();
                onlyLineBreak = lineBreak.isOnlyLineBreak();
                wordWrapDiff = lineBreak.getWordWrapDiff();

                // handle the following cases
                // word wrap lines
                //     - handled be adding a space and increase line spacing to full line height
                // 1. simple line brake
                //     - set the first line indent and
                //     - increase the line spacing to the biggest near the line break
                if( wordWrap && !firstLine )
                {
                    lineSpacingRelative = 1;
                }
                else
                {
                    //terminate prior line (if necessary)
                    //but do not skip blank lines
                    boolean keepFirstLine = false;
                    // No paragraph end at the start of the text or on a first line, so no blank
                    // line is added at the top of a text box.
                    if( !firstLine && !atTextStart )
                    {
                        //terminate prior paragraph
                        if( inListItem && listValue > 0 )
                        {
                            //end the list item with a word wrap at next chunk
                            textStream.write( 32 );
                            lineSpacingRelative = 1;
                            wordWrap = true;
                            // Breaking here skips the resets after the switch, so bulletPending,
                            // listEndPending and atTextStart stay as they are, and wordWrap set
                            // here makes the next chunk continue the same paragraph behind the
                            // written space.
                            break;
                        }

                        // calculate height to compensate full height with relative linespacing
                        boolean autoHeightCompensation = false;
                        // Only plain text lines get a negative spacing of lineHeight, the 98%
                        // height of the tallest chunk on the line. This keeps the container from
                        // growing. Example: lineHeight 294 is written as -294, and lineHeight
                        // drops to 0 until the next chunk measures again.
                        if( !inListItem && !bulletPending && ( lineHeight != -1 ) )
                        {
                            autoHeightCompensation = true;
                        }
                        if( autoHeightCompensation )
                        {
                            //compensate full line spacing to avoid growing container
                            textStream.write( RtfTextWriter.lineSpacingCode );
                            textStream.writeIntAsString( -lineHeight );
                            lineHeight = 0;
                        }
                        textStream.write( RtfTextWriter.parCode );//1 paragraph terminator per line
                        lineHeightChanged = false;
                        maxLineHeight = -1;// this is done to have the next line height in the next chunk
                        textStream.write( RtfTextWriter.lineSpacingCode ); // set back to default spacing
                        textStream.writeIntAsString( 0 );

                        // First line break after a list has closed: paragraph properties are
                        // reset, and the next text chunk writes the text box shape again.
                        if( ( getListLevel() == 0 ) && listEndPending && !wordWrap )
                        {
                            //close end of list
                            textStream.write( RtfTextWriter.pardCode );
                            needsLineStart = true;
                        }
                        // Plain paragraphs outside any list keep their first-line settings; right
                        // after a list, or on a pure line break, they are not kept.
                        if( !lineBreak.isOnlyLineBreak() && ( getListLevel() == 0 ) && !listEndPending )
                        {
                            //don't erase bullet information
                            keepFirstLine = true;
                        }
                    }
                    if( atTextStart )
                    {
                        atTextStart = false;
                    }

                    //start new paragraph with paragraph params
                    if( inTable && inlineTable )
                    {
                        RtfTextWriter.writeParagraphAlign( crosstabWriter.getCellPropsBuffer(), textAlignment, false );
                    }
                    else
                    {
                        RtfTextWriter.writeParagraphAlign( textStream, textAlignment, keepFirstLine );
                    }

                    //if line is a result of a word wrap no first line indent must be set
                    int iIndentX = lineBreak.getFirstLineIndent();
                    if( iIndentX != 0 )
                    {
                        textStream.write( BaseUtils.getBytes( "\\fi" ) );
                        textStream.writeIntAsString( iIndentX );
                    }
                    lineSpacingAbsolute = lineBreak.getLineSpacingAbsolute();
                    // Integer.MIN_VALUE from the line break means "no absolute spacing": the
                    // relative factor is used, and any factor other than 1 counts as explicit
                    // spacing. An absolute value is written directly and the relative factor is
                    // set to 1.0.
                    if( lineSpacingAbsolute == Integer.MIN_VALUE )
                    {
                        lineSpacingRelative = lineBreak.getLineSpacingRelative();
                        if( lineSpacingRelative != 1 )
                        {
                            hasLineSpacing = true;
                        }
                    }
                    else
                    {
                        //Issue absolute line spacing break and cancel relative line spacing
                        RtfTextWriter.writeLineSpacing( textStream, lineSpacingAbsolute, false, 1.0 );
                        hasLineSpacing = true;
                        lineSpacingRelative = 1.0;
                    }
                }
                bulletPending = false;
                listEndPending = false;
                atTextStart = false;
                break;
            case 3: // bullet
                //Check for, write bullet - Write out bullet instructions
                if( bulletWriter == null )
                {
                    //a new list item is expected
                    int totalOffset = textBoxBounds[0] - ( context.getLeftMargin() + getOffsetX() + getPaddingX() + getInnerX() );
                    // With no active list writer, the list is looked up by the text box offset
                    // relative to the content origin. If none is found, the bullet is skipped with
                    // an optional warning and the list level is left unchanged.
                    bulletWriter = getListTable().findUnusedByXPosition( totalOffset );
                    if( bulletWriter == null )
                    {
                        if( BaseUtils.isWarning() )
                        {
                            BaseUtils.warning( " New Page - bullets: List not found" );
                        }
                        break;
                    }
                    // The nesting level is derived from the bullet's x offset within the found
                    // list.
                    setListLevel( bulletWriter.findLevelByPosition( offsetX ) );
                    atTextStart = true;
                }
                if( ( getListLevel() > 0 ) && !skipListItems )
                {
                    bulletPending = true;
                    // Items with a positive value start their own paragraph before the bullet;
                    // startParagraph reads the last line break, so a line break chunk must have
                    // been seen before.
                    if( inListItem && listValue > 0 )
                    {
                        wordWrap = false;
                        startParagraph( textAlignment, true );
                    }
                    BulletChunk bulletChunk = (BulletChunk)chunk;
                    switch( rotation )
                    {
                        case 0:
                            bulletWriter.setBulletPosition( offsetX, getListLevel() );
                            break;
                        // For 90 degrees the bullet y is kept in rotationOriginY; the following
                        // text chunk measures its indent from it. The indent counts from the text
                        // box bottom: box top relative to the content origin + box height -
                        // offsetY, negated.
                        case 90:
                            rotationOriginY = offsetY;
                            int iIndentY = textBoxBounds[1] - ( context.getTopMargin() + getOffsetY() + getPaddingY() + getInnerY() );
                            iIndentY += textBoxBounds[3] - offsetY;
                            bulletWriter.setFirstLineBulletPosition( -iIndentY, getListLevel(), rotation );
                            break;
                        case 270:
                            bulletWriter.setFirstLineBulletPosition( -offsetY, getListLevel(), rotation );
                            break;
                        // Other angles measure from the right edge: box left relative to the
                        // content origin + box width - offsetX, negated. The text case repeats
                        // this formula unnegated.
                        default:
                            int iIndentX = ( textBoxBounds[0] - ( context.getLeftMargin() + getOffsetX() + getPaddingX() + getInnerX() ) + ( textBoxBounds[2] - offsetX ) );
                            bulletWriter.setFirstLineBulletPosition( -iIndentX, getListLevel(), rotation );
                            break;
                    }
                    //write bullet character
                    bulletWriter.writeListLabel( bulletChunk, getListLevel(), textStream );
                    // Bullet value of the current item. Values above 0 send line breaks, bullets
                    // and list starts down the list-item paths that avoid extra paragraph ends.
                    listValue = bulletChunk.getValue();
                }
                break;
            case 4: // list
            {
                ListChunk listchunk = (ListChunk)chunk;
                if( listchunk.isBeginningTag() )
                {
                    //terminate any existing list item first
                    if( inListItem && listValue > 0 )
                    {
                        textStream.write( RtfTextWriter.parCode );
                    }
                    //create list - beginning instruction format lists
                    if( getListLevel() == 9 )
                    {
                        //skip illegal sub ListItems (mandatory in HTML)
                        skipListItems = true;
                    }
                    else if( getListLevel() < 0 )
                    {
                        skipListItems = true;
                    }
                    else
                    {
                        inListItem = true;
                        listValue = -1;

                        setListLevel( getListLevel() + 1 );
                        // Only the outermost list builds a new list writer. listCounter is
                        // incremented first, so lists are numbered from 1. A writer still held
                        // from an earlier list first receives the current list stream and
                        // overrides.
                        if( getListLevel() == 1 )
                        {
                            //Keep reference to this list in case of edge case when everything within is wiped out
                            listInfo = getListTable().getListTableStream();
                            if( bulletWriter != null )
                            {
                                bulletWriter.setListStream( listInfo );
                                //don't reuse paragraph info from last bullet before this one
                                bulletWriter.setListOverrides( getListTable().getListOverrideStream() );
                            }

                            // setting the indentation
                            // in case of rotation the indentation will be zero
                            int indent = ( rotation == 0 ) ? ( textBoxBounds[0] - ( context.getLeftMargin() + getOffsetX() + getPaddingX() + getInnerX() ) ) : 0;
                            bulletWriter = getListTable().createBulletFormat( ++listCounter, indent, context.getFontMetrics() );
                            needsLineStart = true;
                        }
                        //default format - bullet alignment indents by list
                        bulletWriter.setLevelNumberType( listchunk.getListType(), getListLevel() );
                        bulletPending = false;
                    }
                }
                else
                {
                    // skipListItems is a single flag, not a depth counter. The next end tag clears
                    // it and leaves the list level unchanged.
                    if( skipListItems )
                    {
                        skipListItems = false;
                    }
                    else
                    {
                        //finish list
                        setListLevel( getListLevel() - 1 );
                        // Back at level 0 the list writer is finished and dropped. listEndPending
                        // makes the next line break write a paragraph reset and request the text
                        // box shape again. The line height measurement restarts.
                        if( getListLevel() == 0 )
                        {
                            bulletWriter.setListOverrides( getListTable().getListOverrideStream() );
                            bulletWriter.setListStream( getListTable().getListTableStream() );
                            //reset bullet info after group to disallow stale list
                            //information from being passed on to rest of report.
                            bulletWriter.setFinished( true );
                            bulletWriter = null;
                            //Finish current list
                            listEndPending = true;
                            inListItem = false;
                            listValue = -1;
                            maxLineHeight = -1;//reset around lists so measurement works
                            lineHeight = -1;
                        }
                        bulletPending = false;
                    }
                }
                break;
            }
            case 6: // image
                ImageChunk imageChunk = (ImageChunk)chunk;
                BufferedImage image = imageChunk.getImage();
                if( image == null )
                {
                    return;
                }
                imageBounds[0] = offsetX + context.getLeftMargin() + getOffsetX() + getPaddingX() + getInnerX();
                imageBounds[1] = offsetY + context.getTopMargin() + getOffsetY() + getPaddingY() + getInnerY();
                // Pixel sizes times 15 give twips at 96 pixels per inch (1440 / 96). Example: 100
                // px becomes 1500. Both sides are then capped at the text box size.
                imageBounds[2] = imageChunk.getWidth() * 15;
                imageBounds[3] = imageChunk.getHeight() * 15;

                //Constrain image sizes to the text box
                if( imageBounds[2] > textBoxBounds[2] )
                {
                    imageBounds[2] = textBoxBounds[2];
                }
                if( imageBounds[3] > textBoxBounds[3] )
                {
                    imageBounds[3] = textBoxBounds[3];
                }
                textStream.write( 10 );
                //On a first line use a minimal font size so the line feed does not create another visible line
                if( firstLine )
                {
                    textStream.write( RtfTextWriter.fontSizeCode );
                    textStream.writeIntAsString( 6 );
                }
                imageWriter.writeChunkImage( image, imageBounds, textStream );
                bulletPending = false;
                break;
            case 7: // hyperlink
                HyperlinkChunk linkChunk = (HyperlinkChunk)chunk;
                if( linkChunk.isBeginningTag() )
                {
                    // The link color is kept until the end tag, which also closes the field
                    // groups.
                    RtfUtils.writeHyperlinkField( textStream, linkChunk.getURL(), true );
                    hyperlinkColor = linkChunk.getColor();
                }
                else
                {
                    textStream.write( BaseUtils.getBytes( "}}}" ) );
                    hyperlinkColor = -1;
                }
                break;
            case 8: // currency
                CurrencyChunk chunkImpl = (CurrencyChunk)chunk;
                if( inTable )
                {
                    RtfUtils.writeHyperlink( textStream, linkUrl );
                }
                // Currency chunks follow the same prefix and line height rules as text but skip
                // list handling.
                textWriter.setPrefixPending( wordWrap );
                textWriter.setPrefix( ( wordWrapDiff == null ) ? "" : wordWrapDiff );
                int height = textWriter.writeCurrencyChunk( chunkImpl, lineSpacingAbsolute, lineSpacingRelative, textStream, hyperlinkColor );
                textWriter.setPrefixPending( false );
                textWriter.setPrefix( "" );
                wordWrap = false;
                wordWrapDiff = "";
                if( ( height != -1 ) && ( height < 40 ) )
                {
                    height = 40;
                }
                else if( height == -1 )
                {
                    FontLayout fontLayout = chunkImpl.getFontContext().getFontLayout();
                    height = fontLayout.getAscent() + fontLayout.getDescent() + fontLayout.getLeading();
                }
                if( maxLineHeight != height )
                {
                    if( maxLineHeight != -1 )
                    {
                        lineHeightChanged = true;
                    }
                    if( height > maxLineHeight )
                    {
                        maxLineHeight = height; //new line height
                    }
                }
                if( !hasLineSpacing || !lineHeightChanged )
                {
                    //line heights are set to uniform height --> for use if there is a linebreak
                    lineHeight = maxLineHeight;
                    lineHeight = (int)( lineHeight * 0.98 );
                }
                break;
            default:
                break;
        }
    }

    private void startParagraph( int alignment, boolean keepFirstLine )
    {
        //start new paragraph with paragraph params - use alignment
        if( !wordWrap )//Word wrap is occurring, so don't start new paragraph
        {
            RtfTextWriter.writeParagraphAlign( textStream, alignment, keepFirstLine );

            // Requires a line break chunk seen earlier, since its indent and spacing are reused.
            int iIndentX = lineBreak.getFirstLineIndent();
            if( iIndentX != 0 )
            {
                textStream.write( BaseUtils.getBytes( "\\fi" ) );
                textStream.writeIntAsString( iIndentX );
            }
            lineSpacingAbsolute = lineBreak.getLineSpacingAbsolute();
            if( lineSpacingAbsolute == Integer.MIN_VALUE )
            {
                lineSpacingRelative = lineBreak.getLineSpacingRelative();
            }
            else
            {
                //Issue absolute line spacing break and cancel relative line spacing
                RtfTextWriter.writeLineSpacing( textStream, lineSpacingAbsolute, false, 1.0 );
                lineSpacingRelative = 1.0;
            }
        }
        else
        {
            //Don't start new paragraph - word wrap
            lineSpacingRelative = 1.0;
        }
    }

    /**
    * Draw an image.
    * Depending on the currently used StyledLayout the image might be null.
    * If no ImageCache is configured the imageData will be null.
    * @param image  the image to be drawn.
    * @param imageData the image data or null
    * @param imageKey image identifier that allows image caching
    * @param borderRect contains the border values. Must always be used first. If null is specified no border must be painted
    * @param imagePlacement the position of image. May be smaller than the border rectangle.
    * @param adornment will draw the adornment around the image
    * @param url the hyperlink url or <code>null</code>
    * @param toolTip a tool tip used for hyperlinks
    * @return byte[] the updated image data that will be cached
    * @throws ReportException thrown in case of an problem.
    */
    @Override
    public byte[] drawImage( Image image, byte[] imageData, String imageKey, Rectangle borderRect,
                             Rectangle imagePlacement, Adornment adornment, String url, String toolTip ) throws ReportException
    {
        boolean canWriteText = false;
        boolean swappingProtection = false;
        if( swappingProtection && adornment.getLineStyle( true ) > 0 && adornment.getBorderColor() != -1 )
        {
            //we have adornment lines
            canWriteText = true;
        }

        if( !inTable )
        {
            //create a memory stream to make sure we do not mix up data
            textStream = new MemoryStream();
        }

        // The stream is registered only when a border is given and the image is not in a table.
        if( ( borderRect != null ) && !inTable )
        {
            //draw border and background color
            //mark as text
            context.addObject( 0, textStream );

            textBoxBounds[0] = borderRect.x + context.getLeftMargin() + getOffsetX() + getPaddingX() + getInnerX();
            textBoxBounds[1] = borderRect.y + context.getTopMargin() + getOffsetY() + getPaddingY() + getInnerY();
            textBoxBounds[2] = borderRect.width;
            // A zero height becomes 1, so the shape always has an extent.
            textBoxBounds[3] = ( borderRect.height == 0 ) ? 1 : borderRect.height;

            if( !swappingProtection
                && shapeWriter.writeShape( textBoxBounds[0], textBoxBounds[1],
                textBoxBounds[2], textBoxBounds[3], adornment, 0, textStream ) )
            {
                //add additional lines for image
                int addRows = borderRect.height / 20 / 24;
                // The shadow check adds one row either way.
                addRows += adornment.isShadow() ? 1 : 1;
                for( int i = 0; i < addRows; i++ )
                {
                    //Add extra paragraph for each required space - don't draw text
                    textStream.write( RtfTextWriter.parCode );
                }
            }
        }

        // Unlike textBoxBounds, the image position excludes page margins.
        imageBounds[0] = imagePlacement.x + this.getOffsetX() + this.getPaddingX() + this.getInnerX();
        imageBounds[1] = imagePlacement.y + this.getOffsetY() + this.getPaddingY() + this.getInnerY();
        imageBounds[2] = imagePlacement.width;
        imageBounds[3] = ( imagePlacement.height == 0 ) ? 1 : imagePlacement.height;

        //Ensure that image is ignored before/after a line break
        if( inTable && ( crosstabWriter != null ) )
        {
            imageWriter.setInTable( true );
            if( inlineTable )
            {
                imageWriter.setTargetStream( crosstabWriter.getCellPropsBuffer() );
                //Image left position indent in cell
                if( imagePlacement.x > 100 )
                {
                    crosstabWriter.getCellPropsBuffer().write( TableWriter.LEFT_INDENT_TAG );
                    crosstabWriter.getCellPropsBuffer().writeIntAsString( imagePlacement.x );
                }
            }
            else
            {
                imageWriter.setTargetStream( textStream );
            }
        }
        if( image != null )
        {
            if( swappingProtection )
            {
                //Use this call to set offsets for text box or subreport
                imageWriter.writeAdornedImage( image, imageData, imageKey, textBoxBounds, imageBounds, adornment, url );
            }
            else if( inTable )
            {
                if( !inlineTable )
                {
                    // Outside inline mode, table images are placed at the table origin plus the
                    // placement, minus the page margins. Example: tableX 3000, x 200, left margin
                    // 1440 gives 1760.
                    imageBounds[0] = tableX + imagePlacement.x - context.getLeftMargin();
                    imageBounds[1] = tableY + imagePlacement.y - context.getTopMargin();
                    imageWriter.writeImage( image, imageData, imageKey, imageBounds, true );
                }
                else
                {
                    //Cell writes the absolute position of the
                    //image (origin is top-left-margin of page)
                    //so offsets are relative to margins + cell borders
                    imageWriter.writeImage( image, imageData, imageKey, imageBounds, false );
                }
            }
            else
            {
                imageWriter.writeImage( image, imageData, imageKey, imageBounds, true );
            }
        }

        // add crlf if in a table
        if( inTable && crosstabWriter != null )
        {
            if( !inlineTable )
            {
                textStream.write( RtfTextWriter.parCode );
            }

            //Cause new line
            crosstabWriter.getCellPropsBuffer().write( 0x0A ); //always terminate a paragraph

            imageWriter.setInTable( false );
            // The target stream is cleared so the cell buffer is not written to after the cell.
            imageWriter.setTargetStream( null ); // prevent illegal usage of buffer
        }
        else if( ( image == null ) && ( borderRect != null ) )
        {
            //Put a blank space in if nothing is there to avoid run-together format issues
            textStream.write( BaseUtils.getBytes( "\n\\par" ) );
        }

        // Cleared so later chunks do not use this image's border box.
        textBoxBounds[0] = 0;
        textBoxBounds[1] = 0;
        textBoxBounds[2] = 0;
        textBoxBounds[3] = 0;

        // imageData is returned whenever an image or data exists, so it may be null while an image
        // was drawn. The error is logged only when both are null.
        if( ( image != null ) || ( imageData != null ) )
        {
            return imageData;
        }
        BaseUtils.error( "RTF: can not get image data" );
        return null;
    }

    /**
    * Create the Java2D Graphics for this page
    * @param offsetX x-offset used to draw
    * @param offsetY y-offset to draw
    * @param width Width of area to paint
    * @param height height of area to paint
    * @param adornment the adornment that is painted around the image or <code>null</code>
    * @param url the hyperlink url or <code>null</code>
    * @param toolTip a tool tip used for hyperlinks
    * @return the graphics (<code>null</code> not supported)
    * @throws ReportException for errors while creating the graphics
    */
    @Override
    public Graphics2D createGraphics( int offsetX, int offsetY, int width, int height,
                                      Adornment adornment, String url, String toolTip ) throws ReportException
    {
        //Calculate border drawing positions
        int posX = offsetX + context.getLeftMargin() + getOffsetX() + getPaddingX() + getInnerX();
        int posY = offsetY + context.getTopMargin() + getOffsetY() + getPaddingY() + getInnerY();
        int d = 0;
        // With a visible border the frame grows by 30 on each side. Example: at x 1000 with width
        // 2000 it is drawn at x 970 with width 2060.
        if( adornment != null && adornment.getLineStyle( true ) > 0 && adornment.getBorderColor() != -1 )
        {
            d = 30;
        }

        BorderLineWriter border = null;
        if( inTable )
        {
            // Inside a table a border is drawn only for the cell at (0,0).
            if( atTableOrigin && adornment != null )
            {
                border = new BorderLineWriter( cellX, cellY, width, height, adornment, context, textStream );
            }
        }
        else
        {
            //draw border
            // mark as text
            textStream = new MemoryStream();
            context.addObject( 0, textStream );
            if( adornment != null )
            {
                border = new BorderLineWriter( posX - d, posY - d, width + 2 * d, height + 2 * d, adornment, context, textStream );
            }
        }
        if( border != null )
        {
            border.setFilled( false );
            border.setShapeType( 1 );
            border.setInBackground( true );
            border.setUrl( url );
            border.writeOut();
            border.finish();
        }
        setGraphicsSize( width, height );

        int xPos = 0;
        int yPos = 0;
        // At the table origin the graphics offset is added to the cell position. Other cells use
        // the bare cell position. Both exclude the page margins.
        if( inTable )
        {
            if( atTableOrigin )
            {
                xPos = offsetX + cellX - context.getLeftMargin();
                yPos = offsetY + cellY - context.getTopMargin();
            }
            else
            {
                xPos = cellX - context.getLeftMargin();
                yPos = cellY - context.getTopMargin();
            }
        }
        else
        {
            xPos = offsetX + getOffsetX() + getPaddingX() + getInnerX();
            yPos = offsetY + getOffsetY() + getPaddingY() + getInnerY();
        }

        final int xx = xPos;
        final int yy = yPos;

        Supplier openStream = () -> {
            return context.getGraphicsWriter().openStream();
        };
        Runnable closeStream = () -> {
            // Positions are divided by 15 to turn twips back into pixels. Example: 3000 becomes
            // 200.
            context.getGraphicsWriter().closeStream( context, xx / 15, yy / 15 ); //Pass in absolute positioning coordinates
        };
        return new EmfGraphics( xPos, yPos, width, height, openStream, closeStream, context.getPageWidth(), context.getPageHeight() );
    }

    /**
    * Remove the Java2D Graphics for this page.
    * @param g the Java2D Graphics that is painted. This has to be the one returned by createGraphics
    * @param retVal a throwable if an exception where thrown during the painting of graphics
    *    or <code>null</code>
    */
    @Override
    public void removeGraphics( Graphics2D g, Exception retVal )
    {
        releaseGraphics();
    }

    /**
    * Start painting a signature box
    * @param offsetX  the offset to the left edge of box.
    * @param offsetY  the offset to the top edge of box.
    * @param width  the box width.
    * @param height the box height.
    * @param adornment  the box adornment.
    * @param certificateInfo  the certificateInfo to display in the box.
    * @throws ReportException thrown in case of an problem.
    */
    @Override
    public void startSignature( int offsetX, int offsetY, int width, int height,
                                Adornment adornment, CertificateInfo certificateInfo ) throws ReportException
    {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
    * End painting a signature box.
    * @throws ReportException thrown in case of an problem.
    */
    @Override
    public void endSignature() throws ReportException
    {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
    * Draw a form field with an adornment.
    * Must be inside an startGroup/endGroup operation.
    * @param offsetX  the offset to the left edge.
    * @param offsetY  the offset to the top edge.
    * @param width  the width.
    * @param height the height.
    * @param adornment  the text adornment.
    * @param formFieldType The type of this form field
    * @param values The list of values
    * @param fontContext  the fontContext to display in the box.
    * @param formName the name of the form field
    * @throws ReportException thrown in case of an problem.
    */
    @Override
    public void drawFormField( int offsetX, int offsetY, int width, int height, Adornment adornment,
                               int formFieldType, String[] values, FontContext fontContext,
                               String formName ) throws ReportException
    {
        throw new ReportException( "Feature not supported for this format", 0 );
    }

    /**
    * Start rendering a crosstab.
    * Increases x and y by x and y.
    * @param offsetX  the offset to the left edge of detail container.
    * @param offsetY  the offset to the top edge of detail container.
    * @param colWidths an array of columnWidths
    * @param rowHeights an array of rowHeights
    * @param adornment  the layout or text adornment.
    * @param url the hyperlink or <code>null</code>
    * @param toolTip a tool tip used for hyperlinks
    * @param margins as insets that must be subtracted from available area
    * @throws ReportException thrown in case of an problem.
    */
    @Override
    public void startTable( int offsetX, int offsetY, int[] colWidths, int[] rowHeights, Adornment adornment, String url, String toolTip, Insets margins )
        throws ReportException
    {
        //Reset fields and Cache grid information
        inTable = true;
        // Table state is reset before the first cell; flushing this flag keeps a pending list end
        // from rewriting a text box shape inside the table.
        needsLineStart = false;
        resetForTable();
        this.colWidths = colWidths;
        this.rowHeights = rowHeights;
        // Absolute table origin including page margins; cell, box, line and image positions inside
        // the table are offset from it.
        tableX = offsetX + context.getLeftMargin() + getOffsetX() + getPaddingX() + getInnerX();
        tableY = offsetY + context.getTopMargin() + getOffsetY() + getPaddingY() + getInnerY();

        //Create table producer
        textStream = new MemoryStream();
        context.addObject( 0, textStream );

        //write out an undecorated shape to enclose table
        //Rectangular background color
        if( adornment != null )
        {
            int tableWidth = 0;
            if( colWidths != null )
            {
                for( int i = 0; i < colWidths.length; i++ )
                {
                    tableWidth += colWidths[i];
                }
            }
            int tableHeight = 0;
            if( rowHeights != null )
            {
                for( int j = 0; j < rowHeights.length; j++ )
                {
                    tableHeight += rowHeights[j];
                }
            }
            // The enclosing frame is 20 smaller than the summed grid. Example: columns 1000 and
            // 2000 give a width of 2980.
            BorderLineWriter border = new BorderLineWriter( tableX, tableY,
                tableWidth - 20, tableHeight - 20, adornment, context, textStream );
            if( !border.isInvisible() )
            {
                border.init();
                border.setFilled( false );
                border.setShapeType( 1 );
                border.setUrl( url );
                border.setInBackground( true );
                border.writeOut();
                border.finish();
            }
            tableBackColor = adornment.getBackColor();
        }

        //Cell array covers every row-column intersection on grid
        this.cellGrid = new CrosstabCell[rowHeights.length][colWidths.length];
        crosstabWriter = new TableWriter( tableX, tableY, colWidths, rowHeights, context, inlineTable ); // often used dimensions will be cached
    }

    /**
    * End a crosstab.
    * @throws ReportException thrown in case of an problem.
    */
    @Override
    public void endTable() throws ReportException
    {
        // Inline tables are written as they go; grid tables are written in one pass here from the
        // collected cell grid.
        if( inlineTable )
        {
            crosstabWriter.endTable();
        }
        else
        {
            crosstabWriter.drawBorders( cellGrid, textStream );
            cellGrid = null; // give resources free
        }
        tableBackColor = -1;
        crosstabWriter = null;
        inTable = false;
    }

    /**
    * Start a row.
    * @throws ReportException thrown in case of an problem.
    */
    @Override
    public void startRow() throws ReportException
    {
        if( inlineTable )
        {
            crosstabWriter.beginRowFrame();
        }
    }

    /**
    * End a row.
    * @throws ReportException thrown in case of an problem.
    */
    @Override
    public void endRow() throws ReportException
    {
        if( inlineTable )
        {
            crosstabWriter.finishRow();
        }
    }

    /**
    * Start rendering a cell.
    * Increases x and y by x and y.
    * @param column the column index where the cell starts
    * @param row  the row index where the cell starts.
    * @param columnSpan  the number of columns spaned by this cell.
    * @param rowSpan  the number of rows spaned by this cell.
    * @param cellAdornment  the cell adornment.
    * @param textboxAdornment  the textbox adornment.
    * @param margin  the margin.
    * @param alignment  the horizontal and vertical alignment
    * @param rotation  the rotation angle in degrees, counterclockwise,
    * valid values are 0, 90, 270.
    * @param glyphOrientation  the glyph orientation in degrees.
    * @param url the hyperlink url or <code>null</code>
    * @param toolTip a tool tip used for hyperlinks
    * @throws ReportException thrown in case of an problem.
    */
    @Override
    public void startCell( int column, int row, int columnSpan, int rowSpan,
                           CellAdornment cellAdornment, Adornment textboxAdornment, Insets margin, int alignment,
                           int rotation, int glyphOrientation, String url, String toolTip ) throws ReportException
    {
        //If this is the first cell, is atTableOrigin
        if( ( row == 0 ) && ( column == 0 ) )
        {
            atTableOrigin = true;
        }
        else
        {
            atTableOrigin = false;
        }

        //Calculate drawing positions
        int tableXPos = tableX;
        // The cell position is the sum of the preceding column widths and row heights. Example:
        // widths {1000, 2000}, column 2 gives tableX + 3000. The margin is added only to cellX and
        // cellY, not to the shape position.
        for( int j = 0; j < column; j++ )
        {
            tableXPos += colWidths[j];
        }
        int tableYPos = tableY;
        for( int k = 0; k < row; k++ )
        {
            tableYPos += rowHeights[k];
        }
        cellX = tableXPos + ( ( margin == null ) ? 0 : margin.left );
        cellY = tableYPos + ( ( margin == null ) ? 0 : margin.top );

        //Remember url and enclose cell content within hyperlink groups
        if( url != null && url.length() != 0 )
        {
            cellHasUrl = true;
            linkUrl = url;
        }

        if( inlineTable )
        {
            //Inline table
            crosstabWriter.addCell( column, row, columnSpan, rowSpan,
                cellAdornment, margin, rotation, glyphOrientation );
            shapeWriter.writeShapeProperties( textboxAdornment, rotation, crosstabWriter.getCellPropsBuffer(), false );
        }
        else
        {
            //Table: put references to cell shapes that cannot be drawn
            // immediately in the cell (if there are no separated cellBuffers)
            int columnEnd = crosstabWriter.getColumnEnds()[column + columnSpan - 1];
            for( int m = 0; m < rowSpan; m++ )
            {
                for( int n = 0; n < columnSpan; n++ )
                {
                    // Every grid slot covered by the span is first marked as covered (true); the
                    // origin slot is then overwritten at 1621 with false. Reversing these two
                    // steps would leave the origin marked as covered.
                    cellGrid[row + m][column + n] = new CrosstabCell( row, column,
                        columnSpan, rowSpan, columnEnd, cellAdornment, true );
                }
            }
            cellGrid[row][column] = new CrosstabCell( row, column,
                columnSpan, rowSpan, columnEnd, cellAdornment, false );

            //Subtract bottom- and right-most border from textboxAdornment
            int calculatedCellWidth = 0;
            int calculatedCellHeight = 0;
            for( int c = 0; c < columnSpan; c++ )
            {
                calculatedCellWidth += colWidths[column + c];
            }
            // Only cells touching the last column or the last row lose that outer border's size.
            if( column + columnSpan == this.colWidths.length )
            {
                calculatedCellWidth -= TableWriter.getBorderWidth( "Right", row, column, cellGrid );
            }
            for( int r = 0; r < rowSpan; r++ )
            {
                calculatedCellHeight += rowHeights[row + r];
            }
            if( row + rowSpan == this.rowHeights.length )
            {
                int rhs = TableWriter.getBorderWidth( "Bottom", row, column, cellGrid );
                calculatedCellHeight -= rhs;
            }

            //Cell background shape
            int rgbColor = -1;
            if( cellAdornment != null )
            {
                rgbColor = cellAdornment.getBackColor();
            }

            //do not draw it, if it is the table background color
            if( ( rgbColor != -1 ) && ( rgbColor != tableBackColor ) )
            {
                //draw only the background
                Adornment backgroundColor = new Adornment( rgbColor );
                //the 2 extra mean all border lines are on top of the background
                BorderLineWriter border = new BorderLineWriter( tableXPos,
                    tableYPos, calculatedCellWidth + 20, calculatedCellHeight + 20,
                    backgroundColor, context, textStream );
                border.setShapeType( 1 );
                border.setInBackground( true );
                border.writeOut();
            }

            //Start painting text
            textStream.write( '{' );
            textStream.write( RtfTextWriter.pardCode );

            //Write out the cell border and text box borders - leave textbox area undecorated
            textBoxAdornment = textboxAdornment;
            if( textboxAdornment != null )
            {
                int textboxWidth = calculatedCellWidth + ( ( margin == null ) ? 0 : -margin.right - margin.left );
                int textboxHeight = calculatedCellHeight + ( ( margin == null ) ? 0 : -margin.bottom - margin.top );

                //double bottom line: enlarge the box so that the last border line stays visible
                if( textboxAdornment.getBottomStyle() == 2 )
                {
                    textboxHeight += 40;
                    tableYPos -= 20;
                }
                if( textboxAdornment.isShadow() )
                {
                    textboxHeight += 60;
                }
                shapeWriter.writeShape( tableXPos + ( margin == null ? 0 : margin.left ),
                    tableYPos + ( margin == null ? 0 : margin.top ), textboxWidth, textboxHeight,
                    textboxAdornment, rotation, textStream );
            }
        }
    }

    /**
    * End a cell.
    * Decreases x and y by x and y.
    * @throws ReportException thrown in case of an problem.
    */
    @Override
    public void endCell() throws ReportException
    {
        //end cached stream output - paragraph terminators necessary
        if( inlineTable )
        {
            //end hyperlink
            if( cellHasUrl )
            {
                crosstabWriter.getCellPropsBuffer().write( RtfTextWriter.groupEndCode );
            }

            //Paragraph and cell is auto-terminated: no need to add them here
            crosstabWriter.getCellPropsBuffer().write( TableWriter.CELL_TAG );
            //must be inside cell
            crosstabWriter.getCellPropsBuffer().write( 0x0A ); //always terminate a paragraph
        }
        else
        {
            //end hyperlink
            if( cellHasUrl && ( linkUrl != null ) && ( linkUrl.length() != 0 ) )
            {
                textStream.write( RtfTextWriter.groupEndCode );
            }
            // The paragraph end must stay inside the cell group that startCell opened; the brace
            // closes that group.
            textStream.write( RtfTextWriter.parCode );//must be inside cell
            textStream.write( '}' ); //exit cell scope
        }

        // Cell state is cleared so the next cell does not inherit this cell's position, origin
        // flag or URL.
        cellX = 0;
        cellY = 0;
        atTableOrigin = false;
        cellHasUrl = false;
        linkUrl = null;
    }

    /**
    * startMulticolumnRegion is called in the case that a new multi-column area
    * is encountered.
    * @param isAcrossThenDown true if flow goes across and then down
    * @param columnPositions array of column positions (relative to page-frame)
    */
    @Override
    public void startMulticolumnRegion( int[] columnPositions, boolean isAcrossThenDown )
    {
        // not implemented for RTF
    }

    /**
    * endMulticolumnRegion is called in the case that a multi-column area
    * is left.
    */
    @Override
    public void endMulticolumnRegion()
    {
        // not implemented for RTF
    }

    private void setOffsetX( int offsetX )
    {
        this.offsetX = offsetX;
    }

    @Override
    protected int getOffsetX()
    {
        return offsetX;
    }

    private void setOffsetY( int offsetY )
    {
        this.offsetY = offsetY;
    }

    @Override
    protected int getOffsetY()
    {
        return offsetY;
    }

    private void setInnerX( int offsetX )
    {
        innerX = offsetX;
    }

    private int getInnerX()
    {
        return innerX;
    }

    private void setInnerY( int offsetY )
    {
        innerY = offsetY;
    }

    private int getInnerY()
    {
        return innerY;
    }

    private void setPaddingX( int paddingX )
    {
        this.paddingX = paddingX;
    }

    protected int getPaddingX()
    {
        return paddingX;
    }

    private void setPaddingY( int paddingY )
    {
        this.paddingY = paddingY;
    }

    protected int getPaddingY()
    {
        return paddingY;
    }

    @Override
    protected void resetBullet()
    {
        bulletWriter = null;
    }

    @Override
    RtfFramePositioner getHeaderWriter()
    {
        return headerWriter;
    }

    private Adornment currentAdornment()
    {
        if( textBoxAdornment != null )
        {
            return textBoxAdornment;
        }
        // Fallback adornment with no color, used when no text box adornment is set.
        return new com.inet.report.renderer.doc.Adornment( -1 );
    }

    /**
    * Draw the sorting icons on this layout
    * @param x x postion of left up corner
    * @param y y postion of left up corner
    * @param width width of the element
    * @param height height of the element
    * @param adornment the adornments to all drawn boxes.
    * @param url url for hyperlink or null
    * @param toolTip a tool tip used for hyperlinks
    * @param ascending sort direction
    * @param numSorting if true use numerical sorting
    *
    * @throws ReportException if something gone wrong
    */
    @Override
    public void drawSorting( int x, int y, int width, int height, Adornment adornment,
                             String url, String toolTip, boolean ascending, boolean numSorting ) throws ReportException
    {
        //Not implemented for RTF.
    }

    @Override
    void resetLineState()
    {
        maxLineHeight = -1;
        lineHeight = -1;
        lineHeightChanged = false;
        hasLineSpacing = false;
    }
}

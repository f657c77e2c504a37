package com.inet.report.renderer.pdf;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.logging.LogManager;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.CurrencyChunk;
import com.inet.report.layout.HyperlinkChunk;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.DocumentSettings;
import com.inet.report.renderer.doc.PaintedLayout;
import com.inet.report.renderer.pdf.PdfWriter.PageLayout;
import com.inet.report.renderer.pdf.interactive.Annotation;
import com.inet.report.renderer.pdf.interactive.FieldType;
import com.inet.report.renderer.pdf.interactive.SignatureWidget;
import com.inet.report.renderer.pdf.model.BaseFont;
import com.inet.report.renderer.pdf.model.BookmarkList;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfImage;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.PdfSignature;
import com.inet.report.renderer.pdf.model.StrokeEnums;
import com.inet.report.renderer.pdf.model.TransparencyGroup;
import com.inet.report.renderer.pdf.model.structure.StructureBuilder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The layout of the PDF writer. It paints the elements of the report pages into the content streams of the PDF pages:
 * boxes, lines, text, images, graphics, links, bookmarks and form fields. All positions are in twips; elements are
 * placed relative to the current container or subreport.
 */
public class PdfLayout implements PaintedLayout, DocumentInfoProvider
{
    /**
     * Layer for backgrounds of containers, below the elements.
     */
    private static final int LAYER_BACKGROUND = 0;

    /**
     * Layer for the elements.
     */
    private static final int LAYER_CONTENT = 1;

    private final PdfWriter writer;

    private final PdfContext context;

    private PdfPage page;

    private PdfCanvas canvas;

    private StructureBuilder structureBuilder;

    private BookmarkList bookmarks;

    private PdfSignature signature;

    private DocumentSettings fontOptions;

    /**
     * The absolute position of the current container or subreport. Containers and subreports push the previous
     * position.
     */
    private final Point currentOffset = new Point();

    private final Deque<Point> offsetStack = new ArrayDeque<>();

    /**
     * The position of the current subreport, added to the containers inside it.
     */
    private final Point subreportOffset = new Point();

    private final Deque<Point> subreportStack = new ArrayDeque<>();

    /**
     * The top of the last container of the main report, for bookmarks of groups.
     */
    private int bandTop;

    /**
     * Rotation in degrees of the text in the current text box, counterclockwise.
     */
    private int rotation;

    /**
     * Whether the current text box opened a clip that endTextBox closes.
     */
    private boolean textBoxClipped;

    /**
     * The hyperlink chunk that is open, text and images drawn until its end get a link.
     */
    private HyperlinkChunk activeHyperlink;

    /**
     * Creates the layout.
     *
     * @param writer the writer of the document parts
     * @param context the document
     */
    public PdfLayout( @Nonnull PdfWriter writer, @Nonnull PdfContext context )
    {
        this.writer = writer;
        this.context = context;
    }

    /**
     * Sets the builder of the tagged structure.
     *
     * @param structureBuilder the builder
     */
    public void setStructureBuilder( @Nullable StructureBuilder structureBuilder )
    {
        this.structureBuilder = structureBuilder;
    }

    /**
     * Creates a new page, adds it to the page tree and makes it the target of the following drawing.
     *
     * @return the page
     */
    public PdfPage createPage()
    {
        page = context.getObjectRegistry().newPage( writer.getPageTree() );
        writer.getPageTree().addPage( page );
        page.setContents( context.getObjectRegistry().newContentStream( false ) );
        PageLayout pageLayout = writer.getPageLayout();
        // The canvas is used with the two layers LAYER_BACKGROUND and LAYER_CONTENT. Margins and
        // page height are fixed per page because each page gets its own canvas.
        canvas = new PdfCanvas( page, 2, 0, 0, pageLayout.getMarginLeft(), pageLayout.getMarginTop(), pageLayout.getHeight() );
        canvas.selectLayer( LAYER_CONTENT );
        // The stacks and offsets are reset for every page. A start without its end on the previous
        // page then cannot shift the elements of this page.
        offsetStack.clear();
        subreportStack.clear();
        currentOffset.setLocation( 0, 0 );
        subreportOffset.setLocation( 0, 0 );
        bandTop = 0;
        if( structureBuilder != null )
        {
            structureBuilder.setPage( page );
        }
        return page;
    }

    /**
     * Finishes the current page: the layers of the canvas are written to the content stream of the page and the
     * annotations are added to the page.
     */
    public void endPage()
    {
        if( page == null )
        {
            return;
        }
        // states left open by an unfinished element must not reach the next layer
        for( int layer = LAYER_BACKGROUND; layer <= LAYER_CONTENT; layer++ )
        {
            canvas.selectLayer( layer );
            canvas.getStream().restoreAllStates();
        }
        canvas.selectLayer( LAYER_CONTENT );
        canvas.writeLayers( page.getContents() );
        canvas.registerElements();
    }

    /**
     * Called before the last page is written: the objects that depend on all pages, like the bookmarks, are completed
     * so that they are written with the document.
     */
    public void finishLayout()
    {
        // The outline root is removed from the catalog when groups occurred but none had a
        // bookmark, so no empty outline is written.
        if( bookmarks != null && bookmarks.isEmpty() )
        {
            writer.getCatalog().setOutlineRoot( null );
        }
        if( structureBuilder != null )
        {
            structureBuilder.closePendingLink();
        }
    }

    /**
     * @return the signature of the document or null if it is not signed
     */
    public @Nullable PdfSignature getSignature()
    {
        return signature;
    }

    @Override
    public @Nullable String getSignatureRestriction()
    {
        // The order decides the message: a disabled signing is reported before the linear setting.
        // null means the document can be signed.
        if( !context.getConfig().isSignatureEnabled() )
        {
            return "Signing of PDF documents is not enabled.";
        }
        if( context.getConfig().isLinear() )
        {
            return "A PDF document optimized for fast web view can not be signed.";
        }
        return null;
    }

    @Override
    public DocumentSettings getFontOptions()
    {
        // Created on the first call and reused for the whole document.
        if( fontOptions == null )
        {
            fontOptions = context.getWriterContext().createDocFontFinder( true );
        }
        return fontOptions;
    }

    /**
     * Moves the drawing origin.
     *
     * @param x absolute x position in twips
     * @param y absolute y position in twips
     */
    private void pushOffset( int x, int y )
    {
        // A copy is pushed because currentOffset is changed in place right after; pushing the
        // object itself would make the stack follow every later change.
        offsetStack.push( new Point( currentOffset ) );
        currentOffset.setLocation( x, y );
        canvas.setOffset( currentOffset.x, currentOffset.y );
    }

    private void popOffset()
    {
        // An end without a start leaves the offset as it is. Without the check, ArrayDeque.pop
        // would throw NoSuchElementException on an empty stack.
        if( !offsetStack.isEmpty() )
        {
            currentOffset.setLocation( offsetStack.pop() );
        }
        // The canvas is set on every pop, even without a stacked value, so canvas and
        // currentOffset never differ.
        canvas.setOffset( currentOffset.x, currentOffset.y );
    }

    @Override
    public void startBand( int y, int[] hardColumnWidths ) throws ReportException
    {
        canvas.selectLayer( LAYER_CONTENT );
    }

    @Override
    public void endBand() throws ReportException
    {
        canvas.selectLayer( LAYER_CONTENT );
    }

    @Override
    public void startContainer( int x, int y, int width, int height, int backgroundColor, boolean underlayFollow ) throws ReportException
    {
        // Container positions are relative to the enclosing subreport, not to the current
        // container. For example, a subreport at (1440, 2880) and a container at (0, 100) give the
        // origin (1440, 2980).
        pushOffset( x + subreportOffset.x, y + subreportOffset.y );
        // -1 means no background color.
        if( backgroundColor != -1 )
        {
            // the background is painted below the elements that a following underlay section may place earlier
            canvas.selectLayer( LAYER_BACKGROUND );
            canvas.fillRect( 0, 0, width, height, backgroundColor );
            canvas.selectLayer( LAYER_CONTENT );
        }
        // Only containers of the main report set bandTop, so group bookmarks point into the main
        // report even while a subreport is open.
        if( subreportStack.isEmpty() )
        {
            bandTop = currentOffset.y;
        }
    }

    @Override
    public void endContainer() throws ReportException
    {
        popOffset();
    }

    @Override
    public void startSubreport( int x, int y, int width, int height, Adornment adornment, String toolTip ) throws ReportException
    {
        // The box is drawn before the offset moves, so x and y are still relative to the enclosing
        // container.
        canvas.drawBox( x, y, width, height, adornment, null, toolTip, false, false );
        int absX = x + currentOffset.x;
        int absY = y + currentOffset.y;
        // The outer subreport position is stacked so nested subreports can restore it in
        // endSubreport.
        subreportStack.push( new Point( subreportOffset ) );
        subreportOffset.setLocation( absX, absY );
        pushOffset( absX, absY );
        StrokeEnums stream = canvas.getStream();
        // The clip to the subreport area lasts until the restoreState in endSubreport; start and
        // end must come in pairs or later states get unbalanced.
        stream.saveState();
        canvas.clipRect( 0, 0, width, height );
        if( structureBuilder != null )
        {
            structureBuilder.startSubreport();
        }
    }

    @Override
    public void endSubreport() throws ReportException
    {
        canvas.getStream().restoreState();
        popOffset();
        if( !subreportStack.isEmpty() )
        {
            subreportOffset.setLocation( subreportStack.pop() );
        }
        if( structureBuilder != null )
        {
            structureBuilder.endCurrentElement();
        }
    }

    @Override
    public void startGroup( int level, String content, String style ) throws ReportException
    {
        // There is no bookmark for a group without a title or before the first page.
        if( content == null || page == null )
        {
            return;
        }
        // The list is created with the first group only, so finishLayout leaves the outline of a
        // document without groups alone.
        if( bookmarks == null )
        {
            bookmarks = new BookmarkList( context, writer.getCatalog() );
        }
        // The canvas adds currentOffset, so bandTop is passed relative to it. With bandTop 2000
        // and currentOffset.y 2500, -500 is passed and the bookmark targets 2000.
        bookmarks.addBookmark( level, content, page, (int)Math.round( canvas.toPdfY( bandTop - currentOffset.y ) ) );
    }

    @Override
    public void endGroup()
    {
        // bookmarks of groups are complete with their start, the outline tree needs no end marker
        if( structureBuilder != null )
        {
            structureBuilder.closePendingLink();
        }
    }

    @Override
    public void startTextBox( int x, int y, int width, int height, boolean canGrow, Adornment adornment, int vAlign, int rotation,
                              int glyphOrientation, String url, String toolTip, boolean isRichHtml ) throws ReportException
    {
        // Kept for drawText and drawCurrency; endTextBox sets it back to 0.
        this.rotation = rotation;
        canvas.drawBox( x, y, width, height, adornment, url, toolTip, false, true );
        // text that can not grow is cut at the box, like in the preview
        textBoxClipped = !canGrow;
        // The state is saved before the clip so endTextBox can remove the clip with restoreState.
        if( textBoxClipped )
        {
            canvas.getStream().saveState();
            canvas.clipRect( x, y, width, height );
        }
    }

    @Override
    public void endTextBox() throws ReportException
    {
        if( textBoxClipped )
        {
            canvas.getStream().restoreState();
            textBoxClipped = false;
        }
        // The rotation and an unclosed hyperlink are reset so the next text box does not inherit
        // them.
        rotation = 0;
        activeHyperlink = null;
    }

    @Override
    public void drawChunk( Chunk chunk, int x, int y, int alignment ) throws ReportException
    {
        switch( chunk.getChunkType() )
        {
            case Chunk.HYPERLINK_CHUNK:
                HyperlinkChunk linkChunk = (HyperlinkChunk)chunk;
                // An end tag clears the link; text after it gets no link.
                activeHyperlink = linkChunk.isBeginningTag() ? linkChunk : null;
                break;
            case Chunk.TEXT_CHUNK:
                TextChunk textChunk = (TextChunk)chunk;
                if( activeHyperlink != null )
                {
                    textChunk = textChunk.convertToTextChunkWithHyperlinkStyle( activeHyperlink.getColor() );
                    FontLayout layout = textChunk.getFontLayout();
                    int width = textChunk.getWidth();
                    // The link area reaches from the ascent above the baseline to the descent
                    // below it.
                    canvas.addLink( x, y - layout.getAscent(), width, layout.getAscent() + layout.getDescent(), activeHyperlink.getURL(), null );
                }
                drawText( textChunk.getText(), textChunk.getFontContext(), textChunk.getColor(), x, y, textChunk.getWidth() );
                break;
            case Chunk.BULLET_CHUNK:
                drawBullet( (BulletChunk)chunk, x, y );
                break;
            case Chunk.IMAGE_CHUNK:
                ImageChunk imageChunk = (ImageChunk)chunk;
                // the chunk size is in pixels, 15 twips each
                Rectangle area = new Rectangle( x, y, imageChunk.getWidth() * 15, imageChunk.getHeight() * 15 );
                if( activeHyperlink != null )
                {
                    canvas.addLink( area.x, area.y, area.width, area.height, activeHyperlink.getURL(), null );
                }
                Image image = imageChunk.getImage();
                if( image != null )
                {
                    PdfImage pdfImage = createImage( image, null, null );
                    canvas.drawImage( pdfImage, area );
                }
                break;
            case 8: // currency
                drawCurrency( (CurrencyChunk)chunk, x, y );
                break;
            default:
                // line breaks, indents and list starts have no visible part
                break;
        }
    }

    /**
     * Draws a text at the baseline.
     *
     * @param text the text
     * @param fontContext the font of the text
     * @param color the color of the text
     * @param x the left of the text in twips, already aligned by the text layout
     * @param y the baseline in twips
     * @param width the width of the text in twips, or 0 to measure it
     */
    private void drawText( String text, FontContext fontContext, int color, int x, int y, int width )
    {
        // Nothing is drawn for a missing or empty text or without a font.
        if( text == null || text.isEmpty() || fontContext == null )
        {
            return;
        }
        FontLayout layout = fontContext.getFontLayout();
        int size = layout.getSizeTwips();
        int style = fontContext.getCcStyle();
        // A width of 0 or less is measured here; it is needed for underline and strike through.
        if( width <= 0 )
        {
            width = layout.stringWidth( text );
        }
        double angle = Math.toRadians( rotation );
        double cos = Math.cos( angle );
        double sin = Math.sin( angle );

        // Only the two lowest style bits select the font; bits 4 and 8 are drawn as lines below.
        BaseFont font = context.getWriterContext().getFont( layout.getName(), style & 3, size, text, page );
        canvas.drawText( text, font, size, color, x, y, rotation );

        // underline and strike through as lines in text direction
        boolean underline = ( style & 4 ) != 0 || fontContext.isUnderline();
        boolean strikethrough = ( style & 8 ) != 0 || fontContext.isStrikethrough();
        if( underline || strikethrough )
        {
            StrokeEnums stream = canvas.getStream();
            // The saved state keeps the line color from reaching later drawing.
            stream.saveState();
            canvas.applyColor( color );
            if( underline )
            {
                // The underline lies a tenth of the font size below the baseline, at least 10
                // twips: at 240 twips (12 pt) it is 24 twips.
                drawTextLine( x, y + Math.max( size / 10, 10 ), width, size, cos, sin );
            }
            if( strikethrough )
            {
                // The strike through lies a third of the ascent above the baseline.
                drawTextLine( x, y - layout.getAscent() / 3, width, size, cos, sin );
            }
            stream.restoreState();
        }
    }

    /**
     * Draws the line of an underline or a strike through.
     */
    private void drawTextLine( int x, int y, int width, int size, double cos, double sin )
    {
        StrokeEnums stream = canvas.getStream();
        // Line width in twips is a fifteenth of the font size, at least 10, then divided by 20 for
        // points: size 240 gives 16 twips, 0.8 pt.
        stream.setLineWidth( Math.max( size / 15, 10 ) / 20.0 );
        stream.resetDash();
        stream.moveTo( canvas.toPdfX( x ), canvas.toPdfY( y ) );
        // y grows downward in twips while the rotation is counterclockwise, hence the minus. At 90
        // degrees the line runs from (x, y) up to (x, y - width).
        stream.lineTo( canvas.toPdfX( x + (int)Math.round( width * cos ) ), canvas.toPdfY( y - (int)Math.round( width * sin ) ) );
        stream.stroke();
    }

    /**
     * Draws the symbol of a list item.
     */
    private void drawBullet( BulletChunk chunk, int x, int y )
    {
        FontContext fc = chunk.getFontContext();
        // Without a font the bullet is drawn in color 0.
        int color = fc != null ? fc.getColor() : 0;
        // The chunk gives the baseline; the symbol is drawn from its top.
        int top = y - chunk.getHeightOffset();
        switch( chunk.getBulletType() )
        {
            case 1: // disk
                canvas.fillRect( x, top, 75, 75, color );
                break;
            case 2: // circle
                canvas.drawEllipse( x, top, 90, 90, color, 0.5 );
                break;
            // These bullet types are numbers, drawn as text with ". " after the number.
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                String text = ListChunk.convertNumber( chunk.getValue(), chunk.getBulletType() ) + ". ";
                drawText( text, fc, color, x, y, 0 );
                break;
            default:
                canvas.fillEllipse( x, top, 90, 90, color );
                break;
        }
    }

    /**
     * Draws prefix, value and suffix of a currency chunk; the value is right aligned before the suffix.
     */
    private void drawCurrency( CurrencyChunk chunk, int x, int y )
    {
        FontContext fc = chunk.getFontContext();
        FontLayout layout = fc.getFontLayout();
        int color = fc.getColor();
        int width = chunk.getWidth();
        String prefix = chunk.getPrefix();
        String value = chunk.getValue();
        String suffix = chunk.getSuffix();
        int prefixWidth = prefix != null ? layout.stringWidth( prefix ) : 0;
        int valueWidth = layout.stringWidth( value );
        // gap is the space between the prefix and the suffix area.
        int gap = width - prefixWidth - chunk.getSuffixSize();
        double angle = Math.toRadians( rotation );
        // Direction of the text as integers scaled by 1000. At rotation 0, dx is 1000 and dy is 0,
        // so x + dx * offset / 1000 is x + offset.
        int dx = (int)Math.round( Math.cos( angle ) * 1000 );
        int dy = -(int)Math.round( Math.sin( angle ) * 1000 );
        drawText( prefix, fc, color, x, y, prefixWidth );
        // The value ends at the suffix area. With width 2000, prefix 300, suffix size 200 and
        // value 800, gap is 1500 and the value starts at 1000. A value wider than the gap starts
        // right after the prefix.
        int offset = prefixWidth + Math.max( 0, gap - valueWidth );
        drawText( value, fc, color, x + dx * offset / 1000, y + dy * offset / 1000, valueWidth );
        if( suffix != null && !suffix.isEmpty() )
        {
            int suffixWidth = layout.stringWidth( suffix );
            // The suffix ends at the right edge of the chunk.
            offset = width - suffixWidth;
            drawText( suffix, fc, color, x + dx * offset / 1000, y + dy * offset / 1000, suffixWidth );
        }
    }

    @Override
    public void drawBox( int x, int y, int width, int height, Adornment adornment, String hyperlink, String toolTip, boolean borderAsFill )
                    throws ReportException
    {
        canvas.drawBox( x, y, width, height, adornment, hyperlink, toolTip, false, false );
    }

    @Override
    public void drawLine( int x, int y, int width, int height, Adornment adornment, boolean mso ) throws ReportException
    {
        // A line of length zero draws nothing and writes no artifact marks.
        if( width == 0 && height == 0 )
        {
            return;
        }
        StructureBuilder structure = structureBuilder;
        if( structure != null )
        {
            // The line is marked as an artifact so it stays out of the tagged structure. Begin and
            // end use the same local builder.
            structure.writeBeginArtifact( canvas.getStream().getStream() );
        }
        canvas.drawLine( x, y, width, height, adornment );
        if( structure != null )
        {
            structure.writeEndArtifact( canvas.getStream().getStream() );
        }
    }

    @Override
    public byte[] drawImage( Image image, byte[] imageData, String imageKey, Rectangle borderRect, Rectangle imageRect, Adornment adornment,
                             String hyperlink, String toolTip ) throws ReportException
    {
        // The border is drawn even without an image; imageData is returned as passed.
        canvas.drawBox( borderRect.x, borderRect.y, borderRect.width, borderRect.height, adornment, hyperlink, toolTip, false, false );
        if( image == null )
        {
            return imageData;
        }
        PdfImage pdfImage = createImage( image, imageData, imageKey );
        StrokeEnums stream = canvas.getStream();
        // endMarkedContentBlock gets the result of beginImage so it closes only what was opened.
        boolean tagged = structureBuilder != null && structureBuilder.beginImage( stream.getStream(), pdfImage, toolTip );
        stream.saveState();
        // An image larger than its border is cut at the border.
        canvas.clipRect( borderRect.x, borderRect.y, borderRect.width, borderRect.height );
        canvas.drawImage( pdfImage, imageRect );
        stream.restoreState();
        if( structureBuilder != null )
        {
            structureBuilder.endMarkedContentBlock( stream.getStream(), tagged );
        }
        return imageData;
    }

    /**
     * Creates the image object, or takes it from the images of the document if it was written before, and adds it to
     * the resources of the page.
     *
     * @param image the image
     * @param imageData the encoded image, can be null
     * @param imageKey the key of the image for reuse, can be null
     * @return the image object
     */
    private PdfImage createImage( @Nonnull Image image, @Nullable byte[] imageData, @Nullable String imageKey )
    {
        // Images with a key are shared across the document, so repeated images are written once.
        PdfImage pdfImage = imageKey != null ? context.getFonts().get( imageKey ) : null;
        if( pdfImage == null )
        {
            pdfImage = context.getConfig().createImageObject( context, image, imageData, image.getWidth( null ), image.getHeight( null ),
                                                              Color.WHITE.getRGB() );
            if( imageKey != null )
            {
                context.getFonts().put( imageKey, pdfImage );
            }
        }
        // Every page that shows the image needs it in its own resources, also when the object is
        // reused.
        page.addXObject( pdfImage );
        return pdfImage;
    }

    @Override
    public Graphics2D createGraphics( int x, int y, int width, int height, Adornment adornment, String hyperlink, String toolTip )
                    throws ReportException
    {
        canvas.drawBox( x, y, width, height, adornment, hyperlink, toolTip, false, false );
        // the graphics saves the state and clips to its area itself; its dispose restores the state
        return canvas.createGraphics( x, y, width, height );
    }

    @Override
    public void removeGraphics( Graphics2D g, Exception e )
    {
        // Disposing the graphics restores the state that createGraphics saved.
        if( g != null )
        {
            g.dispose();
        }
        if( e != null )
        {
            // The error is logged and not thrown, so the report goes on.
            LogManager.getApplicationLogger().error( e );
        }
    }

    @Override
    public void drawSorting( int x, int y, int width, int height, Adornment adornment, String hyperlink, String toolTip, boolean down,
                             boolean alphaNumeric ) throws ReportException
    {
        canvas.drawBox( x, y, width, height, adornment, hyperlink, toolTip, false, false );
        // a triangle that points down for descending order
        StrokeEnums stream = canvas.getStream();
        stream.saveState();
        stream.setFillColor( adornment.getForeColor() );
        // The triangle is inset by a quarter of the shorter side: a 400 by 200 box gives 50.
        int inset = Math.min( width, height ) / 4;
        int left = x + inset;
        int right = x + width - inset;
        int top = y + inset;
        int bottom = y + height - inset;
        // Descending: flat edge at the top, tip at the bottom; ascending is the reverse.
        if( down )
        {
            stream.moveTo( canvas.toPdfX( left ), canvas.toPdfY( top ) );
            stream.lineTo( canvas.toPdfX( right ), canvas.toPdfY( top ) );
            stream.lineTo( canvas.toPdfX( ( left + right ) / 2 ), canvas.toPdfY( bottom ) );
        }
        else
        {
            stream.moveTo( canvas.toPdfX( left ), canvas.toPdfY( bottom ) );
            stream.lineTo( canvas.toPdfX( right ), canvas.toPdfY( bottom ) );
            stream.lineTo( canvas.toPdfX( ( left + right ) / 2 ), canvas.toPdfY( top ) );
        }
        stream.closePath();
        stream.fill( false );
        stream.restoreState();
    }

    @Override
    public void startSignature( int x, int y, int width, int height, Adornment adornment, CertificateInfo certificate ) throws ReportException
    {
        // The check comes before any drawing, so a refused signature leaves no box on the page.
        String restriction = getSignatureRestriction();
        if( restriction != null )
        {
            throw new ReportException( restriction, 0 );
        }
        canvas.drawBox( x, y, width, height, adornment, null, null, false, false );
        // The signing time is the time of layout. A second signature replaces the first one that
        // getSignature returns.
        signature = new PdfSignature( context, page, certificate.getSignatureProcessor( null ).createSigner(), new Date() );
        SignatureWidget widget = new SignatureWidget( context, signature, null, writer.getInteractiveForm(), page );
        widget.layout( canvas.toPdfX( x ), canvas.toPdfY( y ), PdfCanvas.twipsToPoints( width ), PdfCanvas.twipsToPoints( height ), adornment, null );
        writer.getInteractiveForm().addChild( widget );
        page.addAnnotation( widget );
        paintAppearances( widget );
    }

    @Override
    public void endSignature() throws ReportException
    {
        // endSignature only repeats the check; everything else is done in startSignature.
        String restriction = getSignatureRestriction();
        if( restriction != null )
        {
            throw new ReportException( restriction, 0 );
        }
    }

    @Override
    public void drawFormField( int x, int y, int width, int height, Adornment adornment, int formType, String[] formArgs, FontContext fontContext,
                               String title ) throws ReportException
    {
        FieldType field = context.getObjectRegistry().newFormField( canvas.toPdfX( x ), canvas.toPdfY( y ), PdfCanvas.twipsToPoints( width ),
                                                                    PdfCanvas.twipsToPoints( height ), adornment, formType, formArgs, fontContext,
                                                                    page, writer.getInteractiveForm(), title );
        paintAppearances( field );
    }

    /**
     * Paints the appearance streams of a form field and of its sub fields. Appearances that fields share are painted
     * once.
     *
     * @param field the field
     */
    private void paintAppearances( FieldType field )
    {
        PdfAnnotation widget = field.getAppearance();
        if( widget != null )
        {
            for( Annotation state : new Annotation[] { widget.getFirstAppearance(), widget.getSecondAppearance() } )
            {
                if( state != null && state.getAnnotations() != null )
                {
                    for( TransparencyGroup appearance : state.getAnnotations() )
                    {
                        // Appearances with contents are already painted, for example when fields
                        // share them, and are skipped.
                        if( appearance.getContents() == null )
                        {
                            appearance.drawAppearance( new PdfRenderer( appearance ), field );
                        }
                        // the layers that the appearance draws by name, such as n0 and n2 of a signature
                        for( TransparencyGroup layer : appearance.getChildren() )
                        {
                            if( layer.getContents() == null )
                            {
                                layer.drawAppearance( new PdfRenderer( layer ), field );
                            }
                        }
                    }
                }
            }
        }
        // Sub fields are painted recursively; a field without children returns null here.
        if( field.getChildren() != null )
        {
            for( FieldType child : field.getChildren() )
            {
                paintAppearances( child );
            }
        }
    }
}

package com.inet.report.renderer.java;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.report.BaseUtils;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.CurrencyChunk;
import com.inet.report.layout.HyperlinkChunk;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.PaintedLayout;
import com.inet.report.renderer.doc.WriterCapabilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;

/**
 * Writes each page of a report as an image: png, jpg, gif or bmp. The pages are painted with Java2D, so charts and
 * other graphics paint themselves into the page.
 * <p>
 * Report properties: "zoom" (like "150%", default 100% at 96 dpi), "width" or "height" (the size of the image in
 * pixels, the other side follows the page) and "background" (the background color as ABGR value, default white).
 */
public class ImageDocumentWriter extends AbstractDocumentWriter
{
    /**
     * Twips per pixel at 96 dpi.
     */
    private static final double TWIPS_PER_PIXEL = 15;

    private final String format;

    private final JavaWriterCapabilities capabilities = new JavaWriterCapabilities();

    private final PagePainter painter = new PagePainter();

    private int pageWidth;

    private int pageHeight;

    private int marginLeft;

    private int marginTop;

    private BufferedImage image;

    private Graphics2D graphics;

    /**
     * Creates a writer for an image format.
     *
     * @param format the format: "png", "jpg", "gif" or "bmp"
     */
    public ImageDocumentWriter( @Nonnull String format )
    {
        // "jpeg" is mapped to "jpg", so the alpha check and the error messages see one name for
        // the format.
        this.format = "jpeg".equals( format ) ? "jpg" : format;
    }

    @Override
    public @Nonnull Layout getLayout()
    {
        return painter;
    }

    @Override
    public @Nonnull WriterCapabilities getCapabilities()
    {
        return capabilities;
    }

    @Override
    public void setPageLayout( int width, int height, boolean landscape, int topMargin, int leftMargin, int bottomMargin, int rightMargin )
                    throws ReportException
    {
        super.setPageLayout( width, height, landscape, topMargin, leftMargin, bottomMargin, rightMargin );
        // Page size and margins are in twips. startPage uses them to size the image and to place
        // the origin.
        this.pageWidth = width;
        this.pageHeight = height;
        this.marginLeft = leftMargin;
        this.marginTop = topMargin;
    }

    @Override
    public void startPage() throws ReportException
    {
        super.startPage();
        // The writer may have no properties, in which case all defaults apply.
        Properties properties = getProperties() != null ? getProperties() : new Properties();
        double scale = pixelScale( properties );
        // Twips times pixels per twip, at least 1 pixel, since BufferedImage rejects a size of 0.
        // At 100%, a page 12240 twips wide gives 816 pixels (12240 / 15).
        int width = Math.max( 1, (int)Math.round( pageWidth * scale ) );
        int height = Math.max( 1, (int)Math.round( pageHeight * scale ) );
        // formats without transparency get an opaque image
        boolean alpha = "png".equals( format ) || "gif".equals( format );
        image = new BufferedImage( width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB );
        graphics = image.createGraphics();
        graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        graphics.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        graphics.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
        graphics.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
        Color background = Color.WHITE;
        String backgroundProperty = properties.getProperty( "background" );
        if( backgroundProperty != null )
        {
            try
            {
                // The value is an int in the form RDC.toJavaColor takes. Text that is not an
                // integer stops the page with a ReportException instead of falling back to white.
                background = RDC.toJavaColor( Integer.parseInt( backgroundProperty.trim() ) );
            }
            catch( NumberFormatException e )
            {
                throw new ReportException( "Invalid background color for the image export: " + backgroundProperty, 0 );
            }
        }
        graphics.setColor( background );
        // The whole image is filled with the background color before anything is drawn.
        graphics.fillRect( 0, 0, width, height );
        // from here on all drawing is in twips of the printable area
        graphics.scale( scale, scale );
        graphics.translate( marginLeft, marginTop );
        // Resets the painter's offsets, clips and rotation for the new page.
        painter.startPage( graphics );
    }

    /**
     * Returns the pixels per twip from the zoom, width or height property.
     */
    private double pixelScale( Properties properties ) throws ReportException
    {
        try
        {
            // width wins over height, and height over zoom. Only one of them sets the scale, and
            // the other side follows the page. A width of 800 on a page 12240 twips wide gives 800
            // / 12240 pixels per twip. A width or height of 0 or less is not rejected here;
            // startPage then makes an image of 1 by 1 pixel.
            String width = properties.getProperty( "width" );
            // The pageWidth check avoids a division by 0 while no page size is set. In that case
            // height or zoom is tried.
            if( width != null && pageWidth > 0 )
            {
                return Integer.parseInt( width.trim() ) / (double)pageWidth;
            }
            String height = properties.getProperty( "height" );
            if( height != null && pageHeight > 0 )
            {
                return Integer.parseInt( height.trim() ) / (double)pageHeight;
            }
            String zoom = properties.getProperty( "zoom", "100%" ).trim();
            if( zoom.endsWith( "%" ) )
            {
                zoom = zoom.substring( 0, zoom.length() - 1 ).trim();
            }
            // "150%" and "150" both give 1.5, so the scale is 1.5 / 15 = 0.1 pixels per twip.
            double factor = Double.parseDouble( zoom ) / 100;
            if( factor <= 0 )
            {
                // Thrown to reach the catch below, so a zoom of 0 or less gets the same message as
                // text that is not a number.
                throw new NumberFormatException( zoom );
            }
            return factor / TWIPS_PER_PIXEL;
        }
        catch( NumberFormatException e )
        {
            throw new ReportException( "Invalid size for the image export: " + e.getMessage(), 0 );
        }
    }

    @Override
    public void endPage() throws ReportException
    {
        super.endPage();
        // Only the graphics is released. The image keeps its pixels for encoding.
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            // ImageIO.write returns false when it has no writer for the format name.
            if( !ImageIO.write( image, format, out ) )
            {
                throw new ReportException( "The image format is not supported: " + format, 0 );
            }
        }
        catch( IOException e )
        {
            throw new ReportException( "The page could not be encoded as " + format + ": " + e.getMessage(), 0 );
        }
        getPages().addPage( out.toByteArray() );
        // The page's image is dropped once its bytes are stored; startPage makes a new one.
        image = null;
        graphics = null;
    }

    /**
     * Paints the elements of a page with Java2D. All positions are in twips, relative to the current container or
     * subreport.
     */
    private static class PagePainter implements PaintedLayout
    {
        private Graphics2D g;

        /**
         * Absolute origin, in twips, of the current container. Every relative position goes
         * through absX and absY.
         */
        private final Point currentOffset = new Point();

        private final Deque<Point> offsetStack = new ArrayDeque<>();

        /**
         * Absolute origin of the innermost subreport. Containers are placed relative to it, not to
         * the enclosing container.
         */
        private final Point subreportOffset = new Point();

        private final Deque<Point> subreportStack = new ArrayDeque<>();

        /** the clips before each pushClip; a fresh graphics has no clip (null), which an ArrayDeque can not hold */
        private final Deque<Shape> clipStack = new LinkedList<>();

        /**
         * Rotation of the open text box in degrees, 0 outside a text box.
         */
        private int rotation;

        /**
         * Whether a text box clip is on the clip stack.
         */
        private boolean textBoxClipped;

        /**
         * Starts painting a new page.
         *
         * @param graphics the graphics of the page in twips
         */
        void startPage( Graphics2D graphics )
        {
            g = graphics;
            offsetStack.clear();
            subreportStack.clear();
            clipStack.clear();
            currentOffset.setLocation( 0, 0 );
            subreportOffset.setLocation( 0, 0 );
            rotation = 0;
            textBoxClipped = false;
        }

        private int absX( int x )
        {
            return x + currentOffset.x;
        }

        private int absY( int y )
        {
            return y + currentOffset.y;
        }

        private void pushClip( int x, int y, int width, int height )
        {
            // clipRect intersects with the current clip, so nested clips only shrink. The clip
            // before it is saved for popClip.
            clipStack.push( g.getClip() );
            g.clipRect( absX( x ), absY( y ), width, height );
        }

        private void popClip()
        {
            // A pop with nothing on the stack leaves the clip as it is.
            if( !clipStack.isEmpty() )
            {
                g.setClip( clipStack.pop() );
            }
        }

        /**
         * Returns the Java color of a report color, or null for -1, no color.
         */
        private static Color color( int color )
        {
            // -1 means no color. Callers then skip the fill or fall back to black.
            return color == -1 ? null : RDC.toJavaColor( color );
        }

        /**
         * Removes the clip of a text box that was left open, so a band starts without it.
         */
        private void closeTextBoxClip()
        {
            // popClip takes the top of the stack, so this relies on the text box clip being the
            // last one pushed. The flag keeps it from being popped twice.
            if( textBoxClipped )
            {
                popClip();
                textBoxClipped = false;
            }
        }

        @Override
        public void startBand( int y, int[] hardColumnWidths ) throws ReportException
        {
            // A text box left open does not clip the next band.
            closeTextBoxClip();
        }

        @Override
        public void endBand() throws ReportException
        {
            closeTextBoxClip();
        }

        @Override
        public void startContainer( int x, int y, int width, int height, int backgroundColor, boolean underlayFollow ) throws ReportException
        {
            // Every startContainer needs an endContainer, which restores this saved offset.
            offsetStack.push( new Point( currentOffset ) );
            // Containers are placed relative to the innermost subreport. A subreport at (1000,
            // 2000) in a container at (0, 500) gives a subreport origin of (1000, 2500). A
            // container at (0, 100) inside it then gets an origin of (1000, 2600).
            currentOffset.setLocation( x + subreportOffset.x, y + subreportOffset.y );
            Color background = color( backgroundColor );
            if( background != null )
            {
                g.setColor( background );
                g.fillRect( currentOffset.x, currentOffset.y, width, height );
            }
        }

        @Override
        public void endContainer() throws ReportException
        {
            if( !offsetStack.isEmpty() )
            {
                currentOffset.setLocation( offsetStack.pop() );
            }
        }

        @Override
        public void startSubreport( int x, int y, int width, int height, Adornment adornment, String toolTip ) throws ReportException
        {
            // The order matters. The box and the clip use the outer offsets, and absX and absY
            // must be read before currentOffset moves to the subreport's origin.
            drawBox( x, y, width, height, adornment, null, toolTip, false );
            pushClip( x, y, width, height );
            subreportStack.push( new Point( subreportOffset ) );
            subreportOffset.setLocation( absX( x ), absY( y ) );
            offsetStack.push( new Point( currentOffset ) );
            currentOffset.setLocation( subreportOffset );
        }

        @Override
        public void endSubreport() throws ReportException
        {
            // Undoes startSubreport in reverse: the offsets first, then the clip of the subreport.
            if( !offsetStack.isEmpty() )
            {
                currentOffset.setLocation( offsetStack.pop() );
            }
            if( !subreportStack.isEmpty() )
            {
                subreportOffset.setLocation( subreportStack.pop() );
            }
            popClip();
        }

        @Override
        public void startGroup( int level, String content, String style ) throws ReportException
        {
            // an image has no group tree
            BaseUtils.debug( "image export: group " + content );
        }

        @Override
        public void endGroup()
        {
            // an image has no group tree
            BaseUtils.debug( "image export: end of group" );
        }

        @Override
        public void startTextBox( int x, int y, int width, int height, boolean canGrow, Adornment adornment, int vAlign, int rotation,
                                  int glyphOrientation, String url, String toolTip, boolean isRichHtml ) throws ReportException
        {
            // Kept for drawText and drawCurrency until endTextBox sets it back to 0.
            this.rotation = rotation;
            drawBox( x, y, width, height, adornment, url, toolTip, false );
            // A text box clip that is still open is removed first, so at most one is on the stack.
            closeTextBoxClip();
            pushClip( x, y, width, height );
            textBoxClipped = true;
        }

        @Override
        public void endTextBox() throws ReportException
        {
            closeTextBoxClip();
            rotation = 0;
        }

        @Override
        public void drawChunk( Chunk chunk, int x, int y, int alignment ) throws ReportException
        {
            switch( chunk.getChunkType() )
            {
                case Chunk.TEXT_CHUNK:
                    TextChunk textChunk = (TextChunk)chunk;
                    drawText( textChunk.getText(), textChunk.getFontContext(), textChunk.getColor(), x, y, textChunk.getWidth() );
                    break;
                case Chunk.BULLET_CHUNK:
                    drawBullet( (BulletChunk)chunk, x, y );
                    break;
                case Chunk.IMAGE_CHUNK:
                    ImageChunk imageChunk = (ImageChunk)chunk;
                    Image chunkImage = imageChunk.getImage();
                    if( chunkImage != null )
                    {
                        // The chunk's width and height are multiplied by 15 to get twips, so 20
                        // gives 300.
                        g.drawImage( chunkImage, absX( x ), absY( y ), imageChunk.getWidth() * 15, imageChunk.getHeight() * 15, null );
                    }
                    break;
                case 8: // currency
                    drawCurrency( (CurrencyChunk)chunk, x, y );
                    break;
                case Chunk.HYPERLINK_CHUNK:
                    // an image has no links; the text of the link is drawn by its text chunks
                    BaseUtils.debug( "image export: link " + ( (HyperlinkChunk)chunk ).getURL() );
                    break;
                default:
                    // line breaks, indents and list starts have no visible part
                    break;
            }
        }

        /**
         * Draws a text at the baseline.
         */
        private void drawText( String text, FontContext fontContext, int color, int x, int y, int width )
        {
            if( text == null || text.isEmpty() || fontContext == null )
            {
                return;
            }
            FontLayout layout = fontContext.getFontLayout();
            int style = fontContext.getCcStyle();
            // style & 3 keeps the bits deriveFont takes, Font.BOLD (1) and Font.ITALIC (2); bits 4
            // and 8 are drawn below as lines. The size is in twips because the page graphics is
            // scaled to twips.
            Font font = layout.getJavaFont().deriveFont( style & 3, (float)layout.getSizeTwips() );
            // The underline and strikethrough need a length, so without a width the text is
            // measured.
            if( width <= 0 )
            {
                width = layout.stringWidth( text );
            }
            // A copy, so that the translate and rotate do not change g. It is disposed in finally.
            Graphics2D text2d = (Graphics2D)g.create();
            try
            {
                text2d.translate( absX( x ), absY( y ) );
                // The angle is negated because y grows downward, so 90 makes the text run upward.
                text2d.rotate( -Math.toRadians( rotation ) );
                text2d.setFont( font );
                Color javaColor = color( color );
                text2d.setColor( javaColor != null ? javaColor : Color.BLACK );
                text2d.drawString( text, 0, 0 );
                boolean underline = ( style & 4 ) != 0 || fontContext.isUnderline();
                boolean strikethrough = ( style & 8 ) != 0 || fontContext.isStrikethrough();
                if( underline || strikethrough )
                {
                    // At least 10 twips wide; a 240 twip font gives 16.
                    text2d.setStroke( new BasicStroke( Math.max( layout.getSizeTwips() / 15f, 10f ) ) );
                    if( underline )
                    {
                        // Below the baseline by a tenth of the font size, at least 10; a 240 twip
                        // font gives 24.
                        int lineY = Math.max( layout.getSizeTwips() / 10, 10 );
                        text2d.draw( new Line2D.Float( 0, lineY, width, lineY ) );
                    }
                    if( strikethrough )
                    {
                        // A third of the ascent above the baseline.
                        int lineY = -layout.getAscent() / 3;
                        text2d.draw( new Line2D.Float( 0, lineY, width, lineY ) );
                    }
                }
            }
            finally
            {
                text2d.dispose();
            }
        }

        /**
         * Draws the symbol of a list item.
         */
        private void drawBullet( BulletChunk chunk, int x, int y )
        {
            FontContext fc = chunk.getFontContext();
            // Black when there is no font context or when its color is -1.
            Color javaColor = fc != null ? color( fc.getColor() ) : Color.BLACK;
            g.setColor( javaColor != null ? javaColor : Color.BLACK );
            int top = absY( y - chunk.getHeightOffset() );
            switch( chunk.getBulletType() )
            {
                case 1: // disk
                    g.fillRect( absX( x ), top, 75, 75 );
                    break;
                case 2: // circle
                    g.setStroke( new BasicStroke( 10f ) );
                    g.draw( new Ellipse2D.Float( absX( x ), top, 90, 90 ) );
                    break;
                // Types 5 to 9 are written as text from ListChunk.convertNumber followed by ". ".
                // Without a font context, drawText draws nothing.
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    String text = ListChunk.convertNumber( chunk.getValue(), chunk.getBulletType() ) + ". ";
                    drawText( text, fc, fc != null ? fc.getColor() : 0, x, y, 0 );
                    break;
                default:
                    g.fill( new Ellipse2D.Float( absX( x ), top, 90, 90 ) );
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
            // The room between prefix and suffix, in which the value is right aligned. With width
            // 2000, prefix 200, suffix size 300 and value 800, the gap is 1500 and the value
            // starts at 200 + 700 = 900.
            int gap = width - prefixWidth - chunk.getSuffixSize();
            double angle = Math.toRadians( rotation );
            // Offsets run along the rotated baseline. At 90 degrees, dx is 0 and dy is -1, so the
            // pieces move up.
            double dx = Math.cos( angle );
            double dy = -Math.sin( angle );
            drawText( prefix, fc, color, x, y, prefixWidth );
            // A value wider than the gap starts right after the prefix.
            int offset = prefixWidth + Math.max( 0, gap - valueWidth );
            drawText( value, fc, color, x + (int)Math.round( dx * offset ), y + (int)Math.round( dy * offset ), valueWidth );
            if( suffix != null && !suffix.isEmpty() )
            {
                int suffixWidth = layout.stringWidth( suffix );
                // The suffix ends at the right edge of the chunk.
                offset = width - suffixWidth;
                drawText( suffix, fc, color, x + (int)Math.round( dx * offset ), y + (int)Math.round( dy * offset ), suffixWidth );
            }
        }

        @Override
        public void drawBox( int x, int y, int width, int height, Adornment adornment, String hyperlink, String toolTip, boolean borderAsFill )
                        throws ReportException
        {
            if( adornment == null )
            {
                return;
            }
            int left = absX( x );
            int top = absY( y );
            // Lines are at least 10 twips wide.
            int lineWidth = Math.max( adornment.getLineWidth(), 10 );
            Color border = color( adornment.getBorderColor() );
            boolean hasBorder = border != null
                && ( adornment.getLeftStyle() | adornment.getRightStyle() | adornment.getTopStyle() | adornment.getBottomStyle() ) != 0;
            Shape box = adornment.getRoundingWidth() != 0 || adornment.getRoundingHeight() != 0
                            ? new RoundRectangle2D.Float( left, top, width, height, adornment.getRoundingWidth(), adornment.getRoundingHeight() )
                            : new Rectangle( left, top, width, height );
            // The shadow is drawn first, 75 twips down and right, so the background covers all but
            // its edge. It needs a border color, and it is a plain rectangle even for a rounded
            // box.
            if( adornment.isShadow() && border != null )
            {
                g.setColor( border.darker() );
                g.fill( new Rectangle( left + 75, top + 75, width, height ) );
            }
            Color background = color( adornment.getBackColor() );
            if( background != null )
            {
                g.setColor( background );
                g.fill( box );
            }
            if( !hasBorder )
            {
                return;
            }
            g.setColor( border );
            // Lines are drawn half a line width inside the edges, so the border lies within the
            // box.
            int inset = lineWidth / 2;
            boolean sameStyle = adornment.getLeftStyle() == adornment.getRightStyle() && adornment.getLeftStyle() == adornment.getTopStyle()
                                && adornment.getLeftStyle() == adornment.getBottomStyle();
            // A rounded box with one style on all sides is drawn as one shape. With mixed styles
            // it gets four straight sides.
            if( sameStyle && box instanceof RoundRectangle2D )
            {
                g.setStroke( stroke( adornment.getLeftStyle(), lineWidth ) );
                g.draw( new RoundRectangle2D.Float( left + inset, top + inset, width - lineWidth, height - lineWidth, adornment.getRoundingWidth(),
                                                    adornment.getRoundingHeight() ) );
                return;
            }
            drawSide( adornment.getTopStyle(), lineWidth, left, top + inset, left + width, top + inset, true );
            // Bottom and right pass a negative distance, so the second line of style 2 goes
            // inward, as it does on top and left.
            drawSide( adornment.getBottomStyle(), lineWidth, left, top + height - inset, left + width, top + height - inset, true, -2 * lineWidth );
            drawSide( adornment.getLeftStyle(), lineWidth, left + inset, top, left + inset, top + height, false );
            drawSide( adornment.getRightStyle(), lineWidth, left + width - inset, top, left + width - inset, top + height, false, -2 * lineWidth );
        }

        /**
         * Draws one side of a border; style 2 draws a second line inside.
         */
        private void drawSide( int style, int lineWidth, int x1, int y1, int x2, int y2, boolean horizontal )
        {
            // A positive distance moves the second line down or right.
            drawSide( style, lineWidth, x1, y1, x2, y2, horizontal, 2 * lineWidth );
        }

        /**
         * Draws one side of a border; style 2 draws a second line at the given signed distance.
         */
        private void drawSide( int style, int lineWidth, int x1, int y1, int x2, int y2, boolean horizontal, int distance )
        {
            if( style == 0 )
            {
                return;
            }
            g.setStroke( stroke( style, lineWidth ) );
            g.draw( new Line2D.Float( x1, y1, x2, y2 ) );
            if( style == 2 )
            {
                if( horizontal )
                {
                    g.draw( new Line2D.Float( x1, y1 + distance, x2, y2 + distance ) );
                }
                else
                {
                    g.draw( new Line2D.Float( x1 + distance, y1, x2 + distance, y2 ) );
                }
            }
        }

        /**
         * Returns the stroke of a line style: 3 dashed, 4 dotted, else solid.
         */
        private static BasicStroke stroke( int style, int lineWidth )
        {
            switch( style )
            {
                case 3:
                    // Dashes are 5 line widths long and dots 1 line width, each with a gap of the
                    // same length.
                    return new BasicStroke( lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 5f * lineWidth }, 0f );
                case 4:
                    return new BasicStroke( lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { lineWidth }, 0f );
                default:
                    return new BasicStroke( lineWidth );
            }
        }

        @Override
        public void drawLine( int x, int y, int width, int height, Adornment adornment, boolean mso ) throws ReportException
        {
            Color javaColor = color( adornment.getBorderColor() );
            // A line counts as horizontal when it has no height or is wider than it is high. The
            // line style follows from that.
            boolean horizontal = height == 0 || Math.abs( width ) > Math.abs( height );
            int style = adornment.getLineStyle( horizontal );
            if( javaColor == null || style == 0 || ( width == 0 && height == 0 ) )
            {
                return;
            }
            int lineWidth = Math.max( adornment.getLineWidth(), 10 );
            g.setColor( javaColor );
            // the line lies beside the given coordinate, like in the other formats
            int shift = lineWidth / 2;
            int x1 = absX( x ) + ( horizontal ? 0 : shift );
            int y1 = absY( y ) + ( horizontal ? shift : 0 );
            drawSide( style, lineWidth, x1, y1, x1 + width, y1 + height, horizontal );
        }

        @Override
        public byte[] drawImage( Image img, byte[] imageData, String imageKey, Rectangle borderRect, Rectangle imageRect, Adornment adornment,
                                 String hyperlink, String toolTip ) throws ReportException
        {
            drawBox( borderRect.x, borderRect.y, borderRect.width, borderRect.height, adornment, hyperlink, toolTip, false );
            if( img != null )
            {
                // The image is cut at its border rectangle.
                pushClip( borderRect.x, borderRect.y, borderRect.width, borderRect.height );
                g.drawImage( img, absX( imageRect.x ), absY( imageRect.y ), imageRect.width, imageRect.height, null );
                popClip();
            }
            // imageData is returned unchanged.
            return imageData;
        }

        @Override
        public Graphics2D createGraphics( int x, int y, int width, int height, Adornment adornment, String hyperlink, String toolTip )
                        throws ReportException
        {
            drawBox( x, y, width, height, adornment, hyperlink, toolTip, false );
            // The caller must pass this graphics to removeGraphics, which disposes it.
            Graphics2D graphics = (Graphics2D)g.create();
            graphics.translate( absX( x ), absY( y ) );
            // the graphics paints in pixels of 15 twips
            graphics.scale( TWIPS_PER_PIXEL, TWIPS_PER_PIXEL );
            // The clip is in pixels, rounded up, so 1000 twips gives 67.
            graphics.clip( new Rectangle( 0, 0, (int)Math.ceil( width / TWIPS_PER_PIXEL ), (int)Math.ceil( height / TWIPS_PER_PIXEL ) ) );
            return graphics;
        }

        @Override
        public void removeGraphics( Graphics2D graphics, Exception e )
        {
            if( graphics != null )
            {
                graphics.dispose();
            }
            if( e != null )
            {
                BaseUtils.error( e );
            }
        }

        @Override
        public void drawSorting( int x, int y, int width, int height, Adornment adornment, String hyperlink, String toolTip, boolean down,
                                 boolean alphaNumeric ) throws ReportException
        {
            drawBox( x, y, width, height, adornment, hyperlink, toolTip, false );
            Color fore = color( adornment.getForeColor() );
            g.setColor( fore != null ? fore : Color.BLACK );
            // Inset by a quarter of the shorter side, so 300 by 200 twips gives 50. With down set,
            // the point is at the bottom.
            int inset = Math.min( width, height ) / 4;
            int left = absX( x ) + inset;
            int right = absX( x ) + width - inset;
            int top = absY( y ) + inset;
            int bottom = absY( y ) + height - inset;
            Polygon triangle = new Polygon();
            if( down )
            {
                triangle.addPoint( left, top );
                triangle.addPoint( right, top );
                triangle.addPoint( ( left + right ) / 2, bottom );
            }
            else
            {
                triangle.addPoint( left, bottom );
                triangle.addPoint( right, bottom );
                triangle.addPoint( ( left + right ) / 2, top );
            }
            g.fill( triangle );
        }

        @Override
        public void startSignature( int x, int y, int width, int height, Adornment adornment, CertificateInfo certificate ) throws ReportException
        {
            // Signatures stop the export with a ReportException, both at the start and at the end.
            throw new ReportException( "Signatures are not supported for image formats.", 0 );
        }

        @Override
        public void endSignature() throws ReportException
        {
            throw new ReportException( "Signatures are not supported for image formats.", 0 );
        }

        @Override
        public void drawFormField( int x, int y, int width, int height, Adornment adornment, int formType, String[] formArgs,
                                   FontContext fontContext, String title ) throws ReportException
        {
            // an image shows the field as its box with the first value
            drawBox( x, y, width, height, adornment, null, null, false );
            if( formArgs != null && formArgs.length > 0 && formArgs[0] != null && fontContext != null )
            {
                FontLayout layout = fontContext.getFontLayout();
                // The text starts 30 twips in. The baseline is placed so the text sits in the
                // middle: height 300, ascent 180 and descent 40 give y + 220.
                drawText( formArgs[0], fontContext, fontContext.getColor(), x + 30, y + ( height + layout.getAscent() - layout.getDescent() ) / 2,
                          0 );
            }
        }
    }
}

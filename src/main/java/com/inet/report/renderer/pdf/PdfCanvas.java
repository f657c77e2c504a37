package com.inet.report.renderer.pdf;

import com.inet.lib.util.ColorUtils;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.model.BaseFont;
import com.inet.report.renderer.pdf.model.LinkAnnotation;
import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.PdfAnnotation;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfImage;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.StrokeEnums;
import com.inet.report.renderer.pdf.model.structure.StructureBuilder;
import com.inet.shared.utils.BlendComposite;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Collection;
import java.util.LinkedList;

import javax.annotation.Nullable;

/**
 * Graphical API for PDF-Objects
 */
public class PdfCanvas {

    /**
     * All positions are in twips (1/20 point). Each layer pairs a content stream with an
     * annotation list. Drawing goes to the layer chosen by selectLayer, and writeLayers emits the
     * layers in index order, so higher indexes paint over lower ones.
     */
    private Collection<PdfAnnotation>[] layers; // annotations or widgets

    private PdfPage document;

    /**
     * Both offsets are added to every coordinate in toPdfX and toPdfY and subtracted in toUserX
     * and toUserY. setOffset changes them for all later calls.
     */
    private int offsetY;

    private int offsetX;

    private PdfContext pdfModel;

    private StrokeEnums currentStream;

    private Collection<PdfAnnotation> currentLayer;

    private int marginLeft;
    private int pageHeight;
    private int marginTop;

    private StrokeEnums[] streams; // drawing operators

    /**
     * Creates a canvas with the given number of layers.
     * 
     * @param document
     *            the page to draw on
     * @param layerCount
     *            number of drawing layers
     * @param offsetX
     *            x offset in twips
     * @param offsetY
     *            y offset in twips
     * @param marginLeft
     *            left margin in twips
     * @param marginTop
     *            top margin in twips
     * @param pageHeight
     *            height of the page in twips
     */
    @SuppressWarnings("unchecked")
    public PdfCanvas( PdfPage document, int layerCount, int offsetX, int offsetY, int marginLeft, int marginTop,
                      int pageHeight )
    {
        this.document = document;
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.pageHeight = pageHeight;

        this.pdfModel = document.getDocument();

        // layerCount must be at least 1, otherwise streams[0] below throws
        // ArrayIndexOutOfBoundsException. A negative count throws NegativeArraySizeException here.
        this.streams = new StrokeEnums[layerCount];
        this.layers = new LinkedList[layerCount];
        for ( int i = 0; i < layerCount; i++ )
        {
            this.streams[i] = new StrokeEnums( document.getDocument(), ObjectType.StorageType.DIRECT );
            this.layers[i] = new LinkedList<>();
        }
        this.currentStream = streams[0];
        this.currentLayer = layers[0];
    }

    /**
     * Sets the current drawing layer
     * 
     * @param layer
     *            drawing layer
     */
    public void selectLayer( int layer )
    {
        // layer must be in 0..layerCount-1, otherwise this throws ArrayIndexOutOfBoundsException
        // and the current layer stays unchanged.
        this.currentStream = streams[layer];
        this.currentLayer = layers[layer];
    }

    /**
     * Gets the current drawing stream
     * 
     * @return current StrokeEnums
     */
    public StrokeEnums getStream()
    {
        return currentStream;
    }

    /**
     * Draws and fills a rectangle with the border from adornment.
     * 
     * @param x
     *            left position in twips
     * @param y
     *            top position in twips
     * @param width
     *            of the box in twips
     * @param height
     *            the box in twips
     * @param adornment
     *            the Adornment with the settings
     * @param url
     *            the hyperlink
     * @param target
     *            alternative text the hyperlink
     * @param outer
     *            if <code>true</code> draw the border outside the rectangle
     *            defined by x, y, width and height
     * @param markLink
     *            flag passed with the link to the structure builder
     */
    public void drawBox( int x, int y, int width, int height, Adornment adornment, @Nullable String url,
                         @Nullable String target, boolean outer, boolean markLink )
    {
        StrokeEnums stream = getStream();
        stream.writeComment( "PDFCanvas.drawBox() " + x + "/" + y + " " + width + "/" + height + " url:" + url + " tp:"
            + target + "  outer: " + outer + " [[" );

        int topS = adornment.getTopStyle();
        int rightS = adornment.getRightStyle();
        int bottomS = adornment.getBottomStyle();
        int leftS = adornment.getLeftStyle();
        // A border color of -1 means no border, and style 0 means no line on that side. Something
        // is stroked only if the color is set and at least one side has a style.
        boolean hasBorder = adornment.getBorderColor() != -1 && (leftS != 0 || rightS != 0 || bottomS != 0 || topS != 0);

        // Lines are never thinner than 10 twips (0.5 pt). applyLineWidth, applyLineStyle,
        // drawShadow and drawLine use the same floor, so the geometry here matches the width that
        // is stroked.
        int strokeWidth = Math.max( adornment.getLineWidth(), 10 );
        if ( outer )
        {
            // Outer mode grows the box on each side that has a line, by the line width plus 15
            // twips. For example, line width 20 adds 35 twips per side. The right and bottom sides
            // also grow when there is a shadow.
            int lineDistance = 15 + strokeWidth;
            if ( topS != 0 )
            {
                y -= lineDistance;
                height += lineDistance;
            }
            if ( rightS != 0 || adornment.isShadow() )
            {
                width += lineDistance;
            }
            if ( bottomS != 0 || adornment.isShadow() )
            {
                height += lineDistance; // add space for bottom shadow
            }
            if ( leftS != 0 )
            {
                x -= lineDistance;
                width += lineDistance;
            }
        }

        int arcWidth = adornment.getRoundingWidth();
        int arcHeight = adornment.getRoundingHeight();

        // Inner mode pulls the path inward by half the line width, so the whole stroke lies inside
        // the box. For example, strokeWidth 20 gives offset -10: x and y move by +10, and width
        // and height shrink by 20. Outer mode uses 0. Integer division applies, so 15 gives -7.
        int offset = strokeWidth / 2 * ( outer ? 0 : -1 );
        if ( hasBorder )
        {
            // border is drawn in the middle of the drawn shape, therefore the
            // shape needs to have the same size as the fill area.
            width += offset * 2;
            height += offset * 2;
            x -= offset;
            y -= offset;
        }
        // A box smaller than its stroke would get a negative size, so it is clamped to 0.
        if ( width < 0 )
        {
            width = 0;
        }
        if ( height < 0 )
        {
            height = 0;
        }

        // style 2 draws a double line, the second line is shifted by this offset
        int doubleOffset = 2 * strokeWidth * ( outer ? 1 : -1 );
        // adX, adY, adWidth and adHeight form the rectangle for the second line of style 2, and
        // only sides with style 2 are shifted. For example, strokeWidth 10 in inner mode gives
        // doubleOffset -20, so a double top line moves adY down by 20 and shrinks adHeight by 20.
        int adX = x, adY = y, adWidth = width, adHeight = height;
        if ( topS == 2 )
        {
            adY -= doubleOffset;
            adHeight += doubleOffset;
        }
        if ( rightS == 2 )
        {
            adWidth += doubleOffset;
        }
        if ( bottomS == 2 )
        {
            adHeight += doubleOffset;
        }
        if ( leftS == 2 )
        {
            adX -= doubleOffset;
            adWidth += doubleOffset;
        }
        if ( adWidth < 0 )
        {
            width = -adWidth;
            adWidth = 0;
        }
        if ( adHeight < 0 )
        {
            height = -adHeight;
            adHeight = 0;
        }

        StructureBuilder structureBuilder = pdfModel.getStructure();
        // Shadow, background and border are wrapped as one artifact, and the begin and end calls
        // must stay paired. saveState and restoreState keep the color, dash, width and
        // transparency set below from reaching later drawing.
        if ( adornment.getShadowStyle() != 0 || adornment.getBackColor() != -1 || hasBorder )
        {
            if ( structureBuilder != null )
            {
                structureBuilder.writeBeginArtifact( stream.getStream() );
            }
            stream.saveState();
            if ( adornment.getShadowStyle() != 0 )
            {
                // In outer mode the shadow follows the second-line rectangle, so a double border
                // does not cover it.
                drawShadow( outer ? adX : x, outer ? adY : y, outer ? adWidth : width, outer ? adHeight : height,
                            adornment, arcWidth, arcHeight );
            }
            if ( adornment.getBackColor() != -1 )
            {
                // Taking the larger origin and the smaller size picks the inner of the two
                // rectangles, so the fill never reaches past the innermost line. In outer mode
                // that is x/y/width/height; in inner mode it is the ad rectangle.
                drawBackground( Math.max( x, adX ), Math.max( y, adY ), Math.min( width, adWidth ),
                                Math.min( height, adHeight ), adornment, arcWidth, arcHeight );
            }
            if ( hasBorder )
            {
                stream.writeComment( "border [[" );
                // even if there is no border, the default line width should be
                // set
                applyLineWidth( adornment );

                applyColor( adornment.getBorderColor() );

                stream.setLineCap( StrokeEnums.CapStyle.BUTT_CAP );

                // When all four sides share one style, the border is a single closed path, so the
                // corners join and rounding applies. Mixed styles are drawn as four separate lines
                // that ignore arcWidth and arcHeight.
                if ( topS == rightS && rightS == bottomS && bottomS == leftS && leftS == topS )
                {
                    if ( applyLineStyle( leftS, adornment ) )
                    {
                        if ( leftS == 2 )
                        {
                            // The second line's arc is enlarged by doubleOffset so it stays
                            // roughly parallel to the first. An arc of 0 stays square.
                            drawRoundedRect( adX, adY, adWidth, adHeight, arcWidth == 0 ? 0 : arcWidth + doubleOffset,
                                             arcHeight == 0 ? 0 : arcHeight + doubleOffset );

                            stream.stroke();
                        }

                        drawRoundedRect( x, y, width, height, arcWidth, arcHeight );

                        stream.stroke();
                    }
                }
                else
                {
                    drawBorderSide( topS, adornment, x, y, x + width, y, adX, adY, adX + adWidth, adY );
                    drawBorderSide( rightS, adornment,
                                    x + width, y, x + width, y + height,
                                    adX + adWidth, adY, adX + adWidth, adY + adHeight );
                    drawBorderSide( bottomS, adornment, x, y + height, x + width, y + height, adX, adY + adHeight, adX +
                        adWidth, adY + adHeight );
                    drawBorderSide( leftS, adornment, x, y, x, y + height, adX, adY, adX, adY + adHeight );
                }

                stream.writeComment( "]] border" );
            }
            stream.restoreState();
            if ( structureBuilder != null )
            {
                structureBuilder.writeEndArtifact( stream.getStream() );
            }
        }

        // The link covers the box as adjusted above, not the coordinates that were passed in.
        if ( url != null )
        {
            LinkAnnotation link = addLink( x, y, width, height, url, target );
            if ( structureBuilder != null )
            {
                structureBuilder.setPendingLink( link, target, markLink );
            }
        }
        stream.writeComment( "]] PDFCanvas.drawBox()" );
    }

    private void drawBorderSide( int style, Adornment adornment, int x1, int y1, int x2, int y2, int x3, int y3,
                                 int x4, int y4 )
    {
        StrokeEnums stream = getStream();
        // Style 0 or an unknown style draws nothing for this side. For style 2, the second line
        // (x3,y3)-(x4,y4) is stroked before the main line (x1,y1)-(x2,y2).
        if ( applyLineStyle( style, adornment ) )
        {
            if ( style == 2 )
            {
                stream.moveTo( toPdfX( x3 ), toPdfY( y3 ) );
                stream.lineTo( toPdfX( x4 ), toPdfY( y4 ) );
                stream.stroke();
            }
            stream.moveTo( toPdfX( x1 ), toPdfY( y1 ) );
            stream.lineTo( toPdfX( x2 ), toPdfY( y2 ) );
            stream.stroke();
        }
    }

    /**
     * Draws the shadow of a box in the shadow color of the border color.
     * 
     * @param x
     *            left position in twips
     * @param y
     *            top position in twips
     * @param width
     *            of the box in twips
     * @param height
     *            of the box in twips
     * @param adornment
     *            region containing size and other information needed to
     *            generate the shadow
     * @param arcWidth
     *            radius for rounded rectangles
     * @param arcHeight
     *            radius for rounded rectangles
     */
    private void drawShadow( int x, int y, int width, int height, Adornment adornment, int arcWidth, int arcHeight )
    {
        StrokeEnums stream = getStream();
        int xFactor;
        int yFactor;
        // Each style moves the shadow 75 twips (3.75 pt) on both axes: 1 right/down, 2 left/down,
        // 3 left/up, 4 right/up. Any other value throws, but drawBox calls this only for non-zero
        // styles.
        switch ( adornment.getShadowStyle() )
        {
            case 1:
                xFactor = 75;
                yFactor = 75;
                break;
            case 2:
                xFactor = -75;
                yFactor = 75;
                break;
            case 3:
                xFactor = -75;
                yFactor = -75;
                break;
            case 4:
                xFactor = 75;
                yFactor = -75;
                break;
            default:
                throw new IllegalArgumentException();
        }

        // RoundRectangle2D takes its lower-left corner in PDF space, which after the y flip is the
        // bottom edge at y + height.
        Area clip = new Area( new RoundRectangle2D.Double( toPdfX( x ), toPdfY( y + height ), twipsToPoints( width ),
                                                           twipsToPoints( height ), twipsToPoints( arcWidth ),
                                                           twipsToPoints( arcHeight ) ) );

        int strokeWidth = Math.max( adornment.getLineWidth(), 10 );
        Area area = new Area( new RoundRectangle2D.Double( toPdfX( x + xFactor + strokeWidth / 2 ),
                                                           toPdfY( y + yFactor + strokeWidth / 2 + height ),
                                                           twipsToPoints( width ), twipsToPoints( height ),
                                                           twipsToPoints( arcWidth ), twipsToPoints( arcHeight ) ) );
        // Subtracting the box leaves only the part of the shadow that sticks out past it.
        area.subtract( clip );

        stream.writeComment( "shadow [[" );
        // Without a border color no shadow is painted, but the comment markers are still written.
        if ( adornment.getBorderColor() != -1 )
        {

            applyColor( ColorUtils.getShadowColor( adornment.getBorderColor() ) );
            stream.appendShape( area );
            stream.fill( false );

        }
        stream.writeComment( "]] shadow" );

    }

    private void drawBackground( int x, int y, int width, int height, Adornment adornment, int arcWidth, int arcHeight )
    {
        StrokeEnums stream = getStream();
        stream.writeComment( "bg [[" );
        applyColor( adornment.getBackColor() );
        drawRoundedRect( x, y, width, height, arcWidth, arcHeight );
        stream.fill( false );
        stream.writeComment( "]] bg" );
    }

    /**
     * Converts an x coordinate from the DOM Element in twips to the PDF X coordinate system in points.
     * 
     * @param x
     *            position in twips
     * @return position in points
     */
    public double toPdfX( int x )
    {
        // Example: x 0, marginLeft 1440 and offsetX 0 give 72 pt.
        return twipsToPoints( x + marginLeft + offsetX );
    }

    /**
     * Converts a y coordinate from the DOM Element in twips to the PDF Y coordinate system in points.
     * 
     * @param y
     *            position in twips
     * @return position in points
     */
    public double toPdfY( int y )
    {
        // PDF y grows upward, so the twip position is measured down from the page top. Example:
        // pageHeight 15840, marginTop 1440, offsetY 0 and y 0 give (15840 - 1440) / 20 = 720 pt.
        return twipsToPoints( pageHeight - offsetY - y - marginTop );
    }

    /**
     * Converts a x coordinate from the PDF X coordinate system in points to the DOM Element in twips.
     * 
     * @param x
     *            position in points
     * @return position in twips
     */
    public int toUserX( double x )
    {
        // This inverts toPdfX and rounds to the nearest twip. For example, 72 pt with marginLeft
        // 1440 and offsetX 0 gives 0.
        return (int)Math.round( 20 * x ) - marginLeft - offsetX;
    }

    /**
     * Converts an y coordinate from the PDF Y coordinate system in points to the DOM Element in twips.
     * 
     * @param y
     *            position in points
     * @return position in twips
     */
    public int toUserY( double y )
    {
        // This inverts toPdfY and rounds to the nearest twip.
        return pageHeight - offsetY - marginTop - (int)Math.round( 20 * y );
    }

    private void drawRoundedRect( int x, int y, int width, int height, int arcWidth, int arcHeight )
    {
        StrokeEnums stream = getStream();
        // Square corners use a plain rectangle from the top-left corner with a negative height,
        // which extends downward in PDF space. A rounded shape has to be built from the bottom
        // edge instead.
        if ( arcWidth == 0 && arcHeight == 0 )
        {
            stream.appendRect( toPdfX( x ), toPdfY( y ), twipsToPoints( width ), -twipsToPoints( height ) );
        }
        else
        {
            stream.writeComment( "rounded rect" );
            stream.appendShape( new RoundRectangle2D.Double( toPdfX( x ), toPdfY( y + height ), twipsToPoints( width ),
                                                             twipsToPoints( height ), twipsToPoints( arcWidth ),
                                                             twipsToPoints( arcHeight ) ) );
        }

    }

    /**
     * Adds a link annotation to the list of annotations in the current layer. The position is in twips.
     * 
     * @param x
     *            left position in twips
     * @param y
     *            top position in twips
     * @param width
     *            of the linked area in twips
     * @param height
     *            of the linked area in twips
     * @param link
     *            the URL of the linked object
     * @param target
     *            alternative text the hyperlink
     * @return link annotation
     */
    public LinkAnnotation addLink( int x, int y, int width, int height, String link, String target )
    {
        if ( target == null && pdfModel.getStructure() != null )
        {
            // link itself serves as alternative text
            target = link;
        }
        // The rectangle is passed as top-left, then bottom-right, in PDF points. It goes to the
        // current layer and reaches the page through registerElements.
        LinkAnnotation linkAnnotation = new LinkAnnotation( pdfModel, link, target, toPdfX( x ), toPdfY( y ),
                                                            toPdfX( x + width ), toPdfY( y + height ) );
        currentLayer.add( linkAnnotation );
        return linkAnnotation;
    }

    /**
     * Set the Line width for stroking operations.
     * 
     * @param adornment
     *            region the adornment containing information needed to stroke border
     */
    public void applyLineWidth( Adornment adornment )
    {
        // The 10-twip floor gives at least 0.5 pt. For example, line width 30 gives 1.5 pt.
        currentStream.setLineWidth( twipsToPoints( Math.max( adornment.getLineWidth(), 10 ) ) );
    }

    /**
     * Sets current stroke and fill color.
     * 
     * @param color
     *            new color as RGB value
     */
    public void applyColor( int color )
    {
        currentStream.setStrokeColor( color );
        currentStream.setFillColor( color );

        // Alpha is taken from the color value: 255 gives opacity 1.0, and 128 gives about 0.5. A
        // graphics state is registered on the page on every call. With no transparency configured,
        // no state is set and the alpha is not applied here.
        if ( !pdfModel.getConfig().isNoTransparency() )
        {
            int alpha = ColorUtils.getAlpha( color );

            BlendComposite blendMode = new BlendComposite( BlendComposite.BlendingMode.NORMAL, alpha / (float)255 );

            String refName = document.addGraphicsState( document.getDocument(), blendMode );

            currentStream.setExtGState( refName );
        }
    }

    /**
     * Applies the style as new dash pattern for line and border drawing.
     * 
     * @param lineStyle
     *            the style, like Adornment.BORDER_LINEAR, BORDER_LINEAR_DOTTED
     * @param adornment
     *            the Adornment with border width
     * @return true if a line may be drawn in that style.
     */
    public boolean applyLineStyle( int lineStyle, Adornment adornment )
    {
        // Style 1 is solid, and so is 2 (callers add the second line themselves). Style 3 uses
        // dashes five times the line width, and style 4 dashes equal to it. For example, line
        // width 20 twips gives 5 pt dashes for 3 and 1 pt for 4. Any other style, including 0,
        // returns false and changes nothing.
        switch ( lineStyle )
        {
            case 1:
                // default line style
                getStream().resetDash();
                return true;
            case 2:
                // default line style
                getStream().resetDash();
                return true;
            case 3:
                getStream().setDash( 0, new float[] { 5 * twipsToPoints( Math.max( adornment.getLineWidth(), 10 ) ) } );
                return true;
            case 4:
                getStream().setDash( 0, new float[] { twipsToPoints( Math.max( adornment.getLineWidth(), 10 ) ) } );
                return true;
            default:
                return false;
        }
    }

    /**
     * Creates Graphics to the current stream.
     * 
     * @param x
     *            left position in twips.
     * @param y
     *            top position in twips.
     * @param width
     *            width in twips
     * @param height
     *            height in twips
     * @return GraphicsPDF
     */
    public Graphics2D createGraphics( int x, int y, int width, int height )
    {
        // The height is negated because PDF y points up, while the area extends downward from its
        // top-left corner.
        return new GraphicsPDF( document, getStream(), toPdfX( x ), toPdfY( y ), twipsToPoints( width ),
                                -twipsToPoints( height ), this );
    }

    /**
     * Converting from twips to points which are the units used by PDF
     * 
     * @param twips
     *            the unit for the incoming size
     * @return PDF points
     */
    public static float twipsToPoints( int twips )
    {
        return twips / 20f;
    }

    /**
     * Converting from pixel to points
     * 
     * @param pixel
     *            the unit for the incoming size
     * @return PDF points
     */
    public static float pixelsToPoints( int pixel )
    {
        // This assumes 96 pixels per inch (72 / 96 = 0.75), so 100 px gives 75 pt.
        return pixel * 0.75f;
    }

    /**
     * Writes all layers of this canvas to the current stream of the given canvas and adds all annotations to its
     * current layer.
     * 
     * @param canvas
     *            the target canvas
     */
    public void mergeInto( PdfCanvas canvas )
    {
        // Annotations from every layer go into the target's current layer, not into matching
        // layers.
        writeLayers( canvas.getStream() );
        for ( Collection<PdfAnnotation> layer : layers )
        {
            for ( PdfAnnotation annotation : layer )
            {
                canvas.currentLayer.add( annotation );
            }
        }
    }

    /**
     * Merges all layers into one layer which then represents the page.
     * 
     * @param page
     *            the target page StrokeEnums.
     */
    public void writeLayers( StrokeEnums page )
    {
        // Layers are written in index order, so later layers paint over earlier ones.
        for ( StrokeEnums layer : streams )
        {
            page.writeComment( "## LAYER ##" );
            layer.writeTo( page );
        }
    }

    /**
     * Register annotations to document
     */
    public void registerElements()
    {
        // Every annotation of every layer is registered with the page, in layer order.
        for ( Collection<PdfAnnotation> layer : layers )
        {
            for ( PdfAnnotation annotation : layer )
            {
                document.addAnnotation( annotation );
            }
        }
    }

    public void drawImage( PdfImage image, Rectangle imageArea )
    {
        // An empty area writes nothing, not even the save and restore of the state.
        if ( imageArea.isEmpty() )
        {
            return;
        }

        currentStream.writeComment( "drawImage [[ " );
        currentStream.saveState();

        // An image XObject is painted into the unit square. This matrix scales it to the area in
        // points and moves it to its lower-left corner, which after the y flip is the bottom edge.
        currentStream.concatMatrix( twipsToPoints( imageArea.width ), 0, 0, twipsToPoints( imageArea.height ),
                                    toPdfX( imageArea.x ), toPdfY( imageArea.y + imageArea.height ) );

        currentStream.drawXObject( image.getKey() );

        currentStream.restoreState();
        currentStream.writeComment( "]] drawImage " );
    }

    public void drawLine( int x1, int y1, int x2, int y2, Adornment adornment )
    {
        currentStream.saveState();
        applyLineWidth( adornment );
        applyColor( adornment.getBorderColor() );

        int style = adornment.getLineStyle( y2 < 1 );

        if ( applyLineStyle( style, adornment ) )
        {

            // line width is on the center of x1/y1 and x2/y2
            int lineWidth = Math.max( adornment.getLineWidth(), 10 );
            // x2 and y2 are extents from (x1, y1), not end points. When y2 is below 1, the line is
            // horizontal and its start moves down by half the width; otherwise it is vertical and
            // moves right. This puts the stroke's edge on the given coordinate. For example,
            // lineWidth 20 moves the start by 10.
            if ( y2 < 1 )
            {
                y1 += lineWidth / 2;
            }
            else
            {
                x1 += lineWidth / 2;
            }
            currentStream.moveTo( toPdfX( x1 ), toPdfY( y1 ) );
            currentStream.lineTo( toPdfX( x1 + x2 ), toPdfY( y1 + y2 ) );
            currentStream.stroke();

            // The second line is placed 2 × lineWidth below a horizontal line or right of a
            // vertical one. For example, lineWidth 20 gives 40 twips.
            if ( style == 2 )
            {
                if ( y2 < 1 )
                {
                    currentStream.moveTo( toPdfX( x1 ), toPdfY( y1 + 2 * lineWidth ) );
                    currentStream.lineTo( toPdfX( x1 + x2 ), toPdfY( y1 + y2 + 2 * lineWidth ) );
                }
                else
                {
                    currentStream.moveTo( toPdfX( x1 + 2 * lineWidth ), toPdfY( y1 ) );
                    currentStream.lineTo( toPdfX( x1 + x2 + 2 * lineWidth ), toPdfY( y1 + y2 ) );
                }
                currentStream.stroke();
            }
        }
        currentStream.restoreState();
    }

    /**
     * Draw an ellipse to the PDF
     * 
     * @param x
     *            position in twips
     * @param y
     *            position in twips
     * @param width
     *            of the ellipse in twips
     * @param height
     *            in twips
     * @param color
     *            the RGB value to draw the line
     * @param lineWidth
     *            for the outline
     */
    public void drawEllipse( int x, int y, int width, int height, int color, double lineWidth )
    {
        // No state is saved, so the stroke color and width stay in effect for later drawing on
        // this stream. lineWidth is already in points.
        currentStream.setStrokeColor( color );
        currentStream.setLineWidth( lineWidth );
        currentStream.appendShape( new Ellipse2D.Double( toPdfX( x ), toPdfY( y + height ), twipsToPoints( width ),
                                                         twipsToPoints( height ) ) );
        currentStream.stroke();
    }

    /**
     * Fills an ellipse with the given color.
     * 
     * @param x
     *            position in twips
     * @param y
     *            position in twips
     * @param width
     *            of the ellipse in twips
     * @param height
     *            in twips
     * @param color
     *            the RGB value to fill the ellipse
     */
    public void fillEllipse( int x, int y, int width, int height, int color )
    {
        // No state is saved, so the fill color stays set after this call.
        currentStream.setFillColor( color );
        currentStream.appendShape( new Ellipse2D.Double( toPdfX( x ), toPdfY( y + height ), twipsToPoints( width ),
                                                         twipsToPoints( height ) ) );
        currentStream.fill( false );
    }

    /**
     * Fills a rectangle with the given color.
     * 
     * @param x
     *            position in twips
     * @param y
     *            position in twips
     * @param width
     *            of the rectangle in twips
     * @param height
     *            in twips
     * @param color
     *            the RGB value to fill the rectangle
     */
    public void fillRect( int x, int y, int width, int height, int color )
    {
        currentStream.setFillColor( color );
        // Starting at the bottom edge with a positive height covers the same area as the top-left
        // corner with a negative height.
        currentStream.appendRect( toPdfX( x ), toPdfY( y + height ), twipsToPoints( width ), twipsToPoints( height ) );
        currentStream.fill( false );
    }

    public void clipRect( int x, int y, int width, int height )
    {
        currentStream.writeComment( "clip " + x + "/" + y + " " + width + "/" + height + " [[" );
        // The clip intersects any earlier clip and lasts until the caller restores a saved state.
        // endPath discards the rectangle without painting it.
        currentStream.appendRect( toPdfX( x ), toPdfY( y ), twipsToPoints( width ), -twipsToPoints( height ) );
        currentStream.clip();
        currentStream.endPath();
        currentStream.writeComment( "]] clip" );
    }

    /**
     * Updates the position offset for following actions.
     * 
     * @param offsetX
     *            offsett in twips
     * @param offsetY
     *            offsett in twips
     */
    public void setOffset( int offsetX, int offsetY )
    {
        // This affects all later conversions, including toUserX and toUserY, but does not move
        // anything already drawn.
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Strokes a rectangle with the given color.
     * 
     * @param x
     *            position in twips
     * @param y
     *            position in twips
     * @param width
     *            of the rectangle in twips
     * @param height
     *            in twips
     * @param color
     *            the RGB value to draw the line
     * @param lineWidth
     *            of the outline in points
     */
    public void drawRectangle( int x, int y, int width, int height, int color, double lineWidth )
    {
        // Like drawEllipse, no state is saved, so the stroke color and width stay in effect.
        currentStream.setStrokeColor( color );
        currentStream.setLineWidth( lineWidth );
        currentStream.appendRect( toPdfX( x ), toPdfY( y + height ), twipsToPoints( width ), twipsToPoints( height ) );
        currentStream.stroke();
    }

    /**
     * Draws a text from its start point on the baseline. The font must be in the resources of the page.
     * 
     * @param text
     *            the text
     * @param font
     *            the font that writes the text
     * @param size
     *            the font size in twips
     * @param color
     *            the RGB value of the text
     * @param x
     *            start of the text in twips
     * @param y
     *            baseline of the text in twips
     * @param rotation
     *            counterclockwise rotation of the text in degrees
     */
    public void drawText( String text, BaseFont font, int size, int color, int x, int y, int rotation )
    {
        double angle = Math.toRadians( rotation );
        double cos = Math.cos( angle );
        double sin = Math.sin( angle );
        currentStream.saveState();
        applyColor( color );
        currentStream.beginText();
        currentStream.setFont( font.getKey(), size );
        currentStream.setTextMatrix( cos, sin, -sin, cos, toPdfX( x ), toPdfY( y ) );
        currentStream.showText( text, font );
        currentStream.endText();
        currentStream.restoreState();
    }

    /**
     * Adds an annotation element to the currently selected layer.
     * 
     * @param annotation
     *            the annotation
     */
    public void addElement( PdfAnnotation annotation )
    {
        currentLayer.add( annotation );
    }

}

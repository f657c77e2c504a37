package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * A grouped shape.
 *
 */
class GroupShape extends AbstractShape {

    private Collection<AbstractDrawElement> children = new ArrayList<>();

    private String title;

    private int xOffset;

    private int yOffset;

    private int zIndex = 0;

    private int width;

    private int height;

    private final int originY;

    private final int originX;

    private final int x;

    private final int y;

    private final String href;

    /**
     * Creates new group.
     *
     * @param context  The render context
     * @param originX The x origin.
     * @param originY The y origin.
     * @param width The width.
     * @param height The height.
     * @param x The x coordinate.
     * @param y The y coordinate.
     * @param href The target URL.
     * @param zIndex The z order.
     */
    GroupShape( OdsRenderContext context, int originX, int originY, int width, int height, int x, int y, String href, int zIndex ) {
        super( context );
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
        this.href = href;
        this.zIndex = zIndex;
        initBounds();
    }

    /**
     * Adds an invisible rectangle that spans the bounds of this group.
     */
    private void initBounds() {
        OdsRenderContext context = getContext();
        // The bounds are converted from report units to document lengths before they are stored.
        Rectangle2D bounds = new Rectangle2D.Float( com.inet.report.renderer.od.ColorBlend.convertLength( x ), com.inet.report.renderer.od.ColorBlend.convertLength( y ),
                com.inet.report.renderer.od.ColorBlend.convertLength( width ), com.inet.report.renderer.od.ColorBlend.convertLength( height ) );
        // A style with zero line width is used so that the rectangle only defines the group's
        // extent and draws no visible border.
        GraphicStyle style = context.createDrawStyle( 1.0F, 0 );
        style.setLineWidth( 0.0F );
        style = context.intern( style );
        // This is added from the constructor, so the bounds rectangle is always the first child
        // and is drawn below the others.
        addChild( new RectangleShape( context, style, bounds, bounds.getBounds(), null ) );
    }

    @Override
    void writeStart( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeXml( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException {
        // With an href, the whole group is wrapped in draw:a so that the entire area acts as a
        // link; both end tags must be balanced by the same check.
        if( href != null ) {
            writer.writeStartElement( "draw:a" );
            writer.writeAttribute( "xlink:type", "simple" );
            writer.writeAttribute( "xlink:href", href );
        }
        writer.writeStartElement( "draw:g" );
        writer.writeAttribute( "draw:z-index", com.inet.report.renderer.od.ColorBlend.formatInteger( zIndex ) );
        for( AbstractDrawElement child : children ) {
            child.writeElement( writer );
        }
        writer.writeEndElement();
        if( href != null ) {
            writer.writeEndElement();
        }
    }

    /**
     * @param title The title.
     */
    void setTitle( String title ) {
        this.title = title;
    }

    /**
     * @param child The child.
     */
    void addChild( AbstractDrawElement child ) {
        this.children.add( child );
    }

    /**
     * @param xOffset The x offset.
     */
    void setXOffset( int xOffset ) {
        this.xOffset = xOffset;
    }

    /**
     * @param yOffset The y offset.
     */
    void setYOffset( int yOffset ) {
        this.yOffset = yOffset;
    }

    /**
     * @return the x coordinate
     */
    int getX() {
        return x;
    }

    /**
     * @return the y coordinate
     */
    int getY() {
        return y;
    }

    /**
     * @return the width in twips
     */
    int getWidth() {
        return width;
    }

    /**
     * @return the height in twips
     */
    int getHeight() {
        return height;
    }
}

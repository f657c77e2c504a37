// Small working replacement for the graphics library's BufferedGraphicsCommand: one recorded call on a buffered
// graphics, with the id of the graphics it was made on, and its replay.
package com.inet.graphics.buffered;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedString;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A recorded call.
 */
public class BufferedGraphicsCommand {

    /**
     * The recorded methods. The parameters of each are listed.
     */
    public enum MethodNames {
        /** Color */
        SET_COLOR,
        /** Paint */
        SET_PAINT,
        /** Color */
        SET_BACKGROUND,
        /** Composite */
        SET_COMPOSITE,
        /** Stroke */
        SET_STROKE,
        /** Font */
        SET_FONT,
        /** RenderingHints.Key, Object */
        SET_RENDERING_HINT,
        /** Map of all hints */
        SET_RENDERING_HINTS,
        /** AffineTransform */
        SET_TRANSFORM,
        /** AffineTransform to concatenate */
        TRANSFORM,
        /** Shape in user space or null */
        SET_CLIP,
        /** Shape in user space */
        CLIP,
        /** no parameter */
        SET_PAINT_MODE,
        /** Color */
        SET_XOR_MODE,
        /** Integer id of the new graphics */
        CREATE,
        /** no parameter */
        DISPOSE,
        /** Shape */
        DRAW,
        /** Shape */
        FILL,
        /** x1, y1, x2, y2 */
        DRAW_LINE,
        /** x, y, width, height */
        FILL_RECT,
        /** x, y, width, height */
        CLEAR_RECT,
        /** x, y, width, height, dx, dy */
        COPY_AREA,
        /** String, Integer x, Integer y */
        DRAW_STRING_WITH_INT,
        /** String, Float x, Float y */
        DRAW_STRING_WITH_FLOAT,
        /** AttributedString, Float x, Float y */
        DRAW_ATTRIBUTED_STRING,
        /** GlyphVector, Float x, Float y */
        DRAW_GLYPH_VECTOR,
        /** Image, AffineTransform */
        DRAW_IMAGE_WITH_TRANSFORM,
        /** Image, x, y, width, height, Color background or null */
        DRAW_IMAGE,
        /** Image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, Color background or null */
        DRAW_IMAGE_PART,
        /** BufferedImage, BufferedImageOp, x, y */
        DRAW_IMAGE_WITH_OP,
        /** RenderedImage, AffineTransform */
        DRAW_RENDERED_IMAGE,
        /** RenderableImage, AffineTransform */
        DRAW_RENDERABLE_IMAGE
    }

    private final int id;

    private final MethodNames name;

    private final Object[] parameters;

    /**
     * Creates a command.
     * @param id the id of the graphics the call was made on
     * @param name the method
     * @param parameters the parameters
     */
    public BufferedGraphicsCommand( int id, @Nonnull MethodNames name, @Nonnull Object[] parameters ) {
        this.id = id;
        this.name = name;
        this.parameters = parameters;
    }

    /**
     * Returns the id of the graphics the call was made on.
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * Returns the method.
     * @return the method
     */
    public MethodNames getName() {
        return name;
    }

    /**
     * Returns the parameters.
     * @return the parameters
     */
    public Object[] getParameters() {
        return parameters;
    }

    private int i( int index ) {
        return ( (Number)parameters[index] ).intValue();
    }

    private float f( int index ) {
        return ( (Number)parameters[index] ).floatValue();
    }

    /**
     * Makes the recorded call on a graphics as it was recorded. CREATE and DISPOSE are handled by the caller, who
     * knows the graphics of each id; the caller may also place SET_TRANSFORM and SET_CLIP relative to its target.
     * @param g the graphics
     */
    @SuppressWarnings( "unchecked" )
    public void replay( Graphics2D g ) {
        Object[] p = parameters;
        switch( name ) {
            case SET_COLOR:
                g.setColor( (Color)p[0] );
                break;
            case SET_PAINT:
                g.setPaint( (Paint)p[0] );
                break;
            case SET_BACKGROUND:
                g.setBackground( (Color)p[0] );
                break;
            case SET_COMPOSITE:
                g.setComposite( (Composite)p[0] );
                break;
            case SET_STROKE:
                g.setStroke( (Stroke)p[0] );
                break;
            case SET_FONT:
                g.setFont( (Font)p[0] );
                break;
            case SET_RENDERING_HINT:
                g.setRenderingHint( (RenderingHints.Key)p[0], p[1] );
                break;
            case SET_RENDERING_HINTS:
                g.setRenderingHints( (Map<?, ?>)p[0] );
                break;
            case SET_TRANSFORM:
                g.setTransform( (AffineTransform)p[0] );
                break;
            case TRANSFORM:
                g.transform( (AffineTransform)p[0] );
                break;
            case SET_CLIP:
                g.setClip( (Shape)p[0] );
                break;
            case CLIP:
                g.clip( (Shape)p[0] );
                break;
            case SET_PAINT_MODE:
                g.setPaintMode();
                break;
            case SET_XOR_MODE:
                g.setXORMode( (Color)p[0] );
                break;
            case DRAW:
                g.draw( (Shape)p[0] );
                break;
            case FILL:
                g.fill( (Shape)p[0] );
                break;
            case DRAW_LINE:
                g.drawLine( i( 0 ), i( 1 ), i( 2 ), i( 3 ) );
                break;
            case FILL_RECT:
                g.fillRect( i( 0 ), i( 1 ), i( 2 ), i( 3 ) );
                break;
            case CLEAR_RECT:
                g.clearRect( i( 0 ), i( 1 ), i( 2 ), i( 3 ) );
                break;
            case COPY_AREA:
                g.copyArea( i( 0 ), i( 1 ), i( 2 ), i( 3 ), i( 4 ), i( 5 ) );
                break;
            case DRAW_STRING_WITH_INT:
                g.drawString( (String)p[0], i( 1 ), i( 2 ) );
                break;
            case DRAW_STRING_WITH_FLOAT:
                g.drawString( (String)p[0], f( 1 ), f( 2 ) );
                break;
            case DRAW_ATTRIBUTED_STRING:
                g.drawString( ( (AttributedString)p[0] ).getIterator(), f( 1 ), f( 2 ) );
                break;
            case DRAW_GLYPH_VECTOR:
                g.drawGlyphVector( (GlyphVector)p[0], f( 1 ), f( 2 ) );
                break;
            case DRAW_IMAGE_WITH_TRANSFORM:
                g.drawImage( (Image)p[0], (AffineTransform)p[1], null );
                break;
            case DRAW_IMAGE:
                g.drawImage( (Image)p[0], i( 1 ), i( 2 ), i( 3 ), i( 4 ), (Color)p[5], null );
                break;
            case DRAW_IMAGE_PART:
                g.drawImage( (Image)p[0], i( 1 ), i( 2 ), i( 3 ), i( 4 ), i( 5 ), i( 6 ), i( 7 ), i( 8 ), (Color)p[9], null );
                break;
            case DRAW_IMAGE_WITH_OP:
                g.drawImage( (BufferedImage)p[0], (BufferedImageOp)p[1], i( 2 ), i( 3 ) );
                break;
            case DRAW_RENDERED_IMAGE:
                g.drawRenderedImage( (RenderedImage)p[0], (AffineTransform)p[1] );
                break;
            case DRAW_RENDERABLE_IMAGE:
                g.drawRenderableImage( (RenderableImage)p[0], (AffineTransform)p[1] );
                break;
            default:
                throw new IllegalStateException( name + " is replayed by the caller" );
        }
    }

    @Override
    public String toString() {
        return id + ":" + name;
    }
}

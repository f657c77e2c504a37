package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.renderer.opendocument.ColorBlend;

import java.awt.Color;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A radial gradient (draw:gradient with style "radial"). The center is given in percent of the painted bounds.
 */
class RadialGradientStyle extends GradientStyle
{

    private final int centerColor;

    private final int outerColor;

    private final int cx;

    private final int cy;

    /**
     * @param context the render context
     * @param paint the paint
     * @param paintScalingBounds the bounds of the painted shape
     */
    RadialGradientStyle( OdsRenderContext context, RadialGradientPaint paint, Rectangle2D paintScalingBounds )
    {
        super( context );
        // Only the first color (center) and the last color (edge) are kept; a RadialGradientPaint
        // always has at least two colors. Inner stops, radius and focus are not written.
        Color[] colors = paint.getColors();
        centerColor = ColorBlend.toRgbInt( colors[0] );
        outerColor = ColorBlend.toRgbInt( colors[colors.length - 1] );
        Point2D center = paint.getCenterPoint();
        // The center becomes a percentage of the bounds: center (60,30) in bounds x 10, y 10,
        // width 200, height 40 gives cx 25 and cy 50. A center outside the bounds gives values
        // below 0 or above 100.
        if( paintScalingBounds != null && paintScalingBounds.getWidth() > 0 && paintScalingBounds.getHeight() > 0 )
        {
            cx = (int)Math.round( ( center.getX() - paintScalingBounds.getX() ) * 100 / paintScalingBounds.getWidth() );
            cy = (int)Math.round( ( center.getY() - paintScalingBounds.getY() ) * 100 / paintScalingBounds.getHeight() );
        }
        else
        {
            // Missing or empty bounds would divide by zero, so the center falls back to the
            // middle.
            cx = 50;
            cy = 50;
        }
    }

    @Override
    void writeStart( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        writer.writeStartElement( "draw:gradient" );
        writer.writeAttribute( "draw:name", getName() );
        writer.writeAttribute( "draw:display-name", getDisplayName() );
        writer.writeAttribute( "draw:style", "radial" );
        writer.writeAttribute( "draw:cx", cx + "%" );
        writer.writeAttribute( "draw:cy", cy + "%" );
        // the start color is the outer color of a radial gradient
        writer.writeAttribute( "draw:start-color", ColorBlend.toHexColor( outerColor ) );
        writer.writeAttribute( "draw:end-color", ColorBlend.toHexColor( centerColor ) );
        writer.writeAttribute( "draw:border", "0%" );
    }

    @Override
    void writeXml( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        writer.writeEndElement();
    }

    @Override
    public int hashCode()
    {
        // Equality uses only the written values, so paints that give the same colors and rounded
        // percentages share one style.
        return Objects.hash( Integer.valueOf( centerColor ), Integer.valueOf( outerColor ), Integer.valueOf( cx ), Integer.valueOf( cy ) );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof RadialGradientStyle ) )
        {
            return false;
        }
        RadialGradientStyle other = (RadialGradientStyle)obj;
        return centerColor == other.centerColor && outerColor == other.outerColor && cx == other.cx && cy == other.cy;
    }
}

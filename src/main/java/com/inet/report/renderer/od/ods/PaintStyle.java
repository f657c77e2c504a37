package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.renderer.opendocument.ColorBlend;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A linear gradient (draw:gradient) of a paint. A plain color gives a gradient with the same start and end color.
 */
class PaintStyle extends GradientStyle
{

    private final int startColor;

    private final int endColor;

    private final int angle;

    /**
     * @param context the render context
     * @param paint the paint
     */
    PaintStyle( OdsRenderContext context, Paint paint )
    {
        super( context );
        Color start;
        Color end;
        Point2D p1 = null;
        Point2D p2 = null;
        if( paint instanceof GradientPaint )
        {
            GradientPaint gp = (GradientPaint)paint;
            start = gp.getColor1();
            end = gp.getColor2();
            p1 = gp.getPoint1();
            p2 = gp.getPoint2();
        }
        else if( paint instanceof LinearGradientPaint )
        {
            // A LinearGradientPaint always holds at least two colors, so both indexes exist; the
            // stops between the first and last color are dropped.
            LinearGradientPaint lp = (LinearGradientPaint)paint;
            Color[] colors = ( (MultipleGradientPaint)lp ).getColors();
            start = colors[0];
            end = colors[colors.length - 1];
            p1 = lp.getStartPoint();
            p2 = lp.getEndPoint();
        }
        else if( paint instanceof Color )
        {
            start = end = (Color)paint;
        }
        else
        {
            // Any other paint, for example a RadialGradientPaint or a TexturePaint, becomes a
            // plain gray gradient.
            start = end = Color.GRAY;
        }
        startColor = ColorBlend.toRgbInt( start );
        endColor = ColorBlend.toRgbInt( end );
        // Without two points, as for a plain color, the angle stays 0.
        if( p1 != null && p2 != null )
        {
            // draw:angle counts in tenths of a degree, counterclockwise, 0 is from top to bottom
            double degrees = Math.toDegrees( Math.atan2( p2.getX() - p1.getX(), p2.getY() - p1.getY() ) );
            // The remainder is shifted into 0..360 before scaling: a vector from (0,0) to (-10,0)
            // gives atan2 -90°, normalized 270°, written 2700. Equal points give 0, and a value
            // just below 360 can round to 3600.
            angle = (int)Math.round( ( ( degrees % 360 ) + 360 ) % 360 * 10 );
        }
        else
        {
            angle = 0;
        }
    }

    @Override
    void writeStart( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        writer.writeStartElement( "draw:gradient" );
        writer.writeAttribute( "draw:name", getName() );
        writer.writeAttribute( "draw:display-name", getDisplayName() );
        writer.writeAttribute( "draw:style", "linear" );
        writer.writeAttribute( "draw:start-color", ColorBlend.toHexColor( startColor ) );
        writer.writeAttribute( "draw:end-color", ColorBlend.toHexColor( endColor ) );
        writer.writeAttribute( "draw:angle", String.valueOf( angle ) );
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
        // Only colors and angle decide equality, so gradients with other points but the same
        // direction share one style.
        return Objects.hash( Integer.valueOf( startColor ), Integer.valueOf( endColor ), Integer.valueOf( angle ) );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof PaintStyle ) )
        {
            return false;
        }
        PaintStyle other = (PaintStyle)obj;
        return startColor == other.startColor && endColor == other.endColor && angle == other.angle;
    }
}

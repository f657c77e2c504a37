/*
 * Describes one dash pattern for ODF strokes, derived from a border line style and a line width.
 * The constructor fixes the geometry, applyIndex gives the style its name, and writeDefinition
 * emits it as a draw:stroke-dash element; writeContent writes nothing. equals and hashCode compare
 * the geometry together with the name, so the name has to be assigned before instances are
 * compared or hashed.
 */
package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.renderer.od.ods.OdsBorder.BorderLineStyle;

import java.io.IOException;

import javax.annotation.Nonnull;

class DashStyle extends NamedStyle
{

    enum CornerStyle
    {
        Rect,
        Round;
    }

    /**
     * Always Round, so writeDefinition writes draw:style="round".
     */
    private final CornerStyle cornerStyle = CornerStyle.Round;

    /**
     * Each dash pattern repeats one dot of the first kind and one of the second.
     */
    private final int dots1 = 1;

    private final float dots1Length;

    private final int dots2 = 1;

    private final float dots2Length;

    private final float distance;

    DashStyle( OdsRenderContext renderContext, BorderLineStyle style, float lineWidth )
    {
        // Passes null to the superclass; the name is set later by applyIndex.
        super( renderContext, null );

        // Every length scales with the line width: DASHED with width 2 gives dots and gap of 10
        // each, DOTTED with width 2 gives 2 each, and any other style gives 0.
        if( style == BorderLineStyle.DASHED )
        {
            dots1Length = lineWidth * 5;
            dots2Length = lineWidth * 5;
            distance = lineWidth * 5;
        }
        else if( style == BorderLineStyle.DOTTED )
        {
            dots1Length = lineWidth;
            dots2Length = lineWidth;
            distance = lineWidth;
        }
        else
        {
            dots1Length = 0;
            dots2Length = 0;
            distance = 0;
        }
    }

    @Override
    void applyIndex( int id )
    {
        // The index is the only part of the name that varies, so two styles with the same index
        // get the same name.
        setName( "Dash_" + id );
    }

    @Override
    void writeContent( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
    }

    /**
     * Attribute order follows the fields: name, corner style, the two dot groups and then the gap,
     * with every length formatted by ColorBlend.formatScaledCmFloat.
     */
    @Override
    void writeDefinition( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        writer.writeStartElement( "draw:stroke-dash" );
        writer.writeAttribute( "draw:name", getName() );
        writer.writeAttribute( "draw:display-name", getName() );

        if( cornerStyle == CornerStyle.Round )
        {
            writer.writeAttribute( "draw:style", "round" );
        }
        else if( cornerStyle == CornerStyle.Rect )
        {
            writer.writeAttribute( "draw:style", "rect" );
        }
        writer.writeAttribute( "draw:dots1", String.valueOf( dots1 ) );
        writer.writeAttribute( "draw:dots1-length", com.inet.report.renderer.opendocument.ColorBlend.formatScaledCmFloat( dots1Length ) );
        writer.writeAttribute( "draw:dots2", String.valueOf( dots2 ) );
        writer.writeAttribute( "draw:dots2-length", com.inet.report.renderer.opendocument.ColorBlend.formatScaledCmFloat( dots2Length ) );
        writer.writeAttribute( "draw:distance", com.inet.report.renderer.opendocument.ColorBlend.formatScaledCmFloat( distance ) );

        writer.writeEndElement();
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // Floats are hashed by their bit pattern, matching the floatToIntBits comparisons in
        // equals so that equal objects hash alike.
        result = prime * result + Float.floatToIntBits( distance );
        result = prime * result + dots1;
        result = prime * result + Float.floatToIntBits( dots1Length );
        result = prime * result + dots2;
        result = prime * result + Float.floatToIntBits( dots2Length );
        result = prime * result + ( ( cornerStyle == null ) ? 0 : cornerStyle.hashCode() );
        result = prime * result + ( ( getName() == null ) ? 0 : getName().hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( !super.equals( obj ) )
        {
            return false;
        }
        // The exact class has to match, so an instance of a subclass is never equal to a
        // DashStyle.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        DashStyle other = (DashStyle)obj;
        // Compared by bit pattern, so 0.0f and -0.0f count as different lengths.
        if( Float.floatToIntBits( distance ) != Float.floatToIntBits( other.distance ) )
        {
            return false;
        }
        if( dots1 != other.dots1 )
        {
            return false;
        }
        if( Float.floatToIntBits( dots1Length ) != Float.floatToIntBits( other.dots1Length ) )
        {
            return false;
        }
        if( dots2 != other.dots2 )
        {
            return false;
        }
        if( Float.floatToIntBits( dots2Length ) != Float.floatToIntBits( other.dots2Length ) )
        {
            return false;
        }
        if( cornerStyle != other.cornerStyle )
        {
            return false;
        }
        if( getName() == null )
        {
            if( other.getName() != null )
            {
                return false;
            }
        }
        else if( !getName().equals( other.getName() ) )
        {
            return false;
        }
        return true;
    }
}

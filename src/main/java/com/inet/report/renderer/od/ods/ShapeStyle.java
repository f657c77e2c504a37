package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * The graphic style of shape containers: no line and no fill of their own, in front of the cells and without text
 * flow around them.
 */
class ShapeStyle extends NamedStyle
{

    /**
     * @param context the render context
     */
    ShapeStyle( OdsRenderContext context )
    {
        super( context, "graphic" );
    }

    @Override
    void applyIndex( int index )
    {
        // Index 2 gives the name "sh2".
        setName( "sh" + index );
    }

    @Override
    void writeContent( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        writer.writeStartElement( "style:graphic-properties" );
        // The container paints neither line nor fill; the shapes inside it carry their own graphic
        // styles.
        writer.writeAttribute( "draw:stroke", "none" );
        writer.writeAttribute( "draw:fill", "none" );
        // Keeps the shape in front of the cells without pushing any text aside.
        writer.writeAttribute( "style:run-through", "foreground" );
        writer.writeAttribute( "style:wrap", "run-through" );
        writer.writeEndElement();
    }
}

/*
 * Writes a straight line as a draw:line element. The shape has no cell content, and all of its
 * output comes from writeLine, which takes the style name from the element's style and its
 * endpoints from the stored Line2D.
 */
package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import javax.annotation.Nonnull;

class LineElement extends AbstractDrawElement
{
    private final Line2D line;

    LineElement( OdsRenderContext renderContext, GraphicStyle graphicStyle, Line2D line, Rectangle2D clip, AffineTransform transform )
    {
        super( renderContext, graphicStyle, clip, transform );
        this.line = line;
    }

    @Override
    void writeContent( FastXmlUtf8Writer writer ) throws ReportException
    {
    }

    @Override
    void writeLine( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        // getStyle supplies the name for draw:style-name, so a style must be set before this is
        // called.
        NamedStyle graphicStyle = getStyle();
        writer.writeStartElement( "draw:line" );//$NON-NLS-1$
        writer.writeAttribute( "draw:style-name", graphicStyle.getName() );//$NON-NLS-1$
        // Each coordinate of the two endpoints passes through ColorBlend.formatScaledCm on its
        // own, in the order x1, y1, x2, y2.
        writer.writeAttribute( "svg:x1", com.inet.report.renderer.opendocument.ColorBlend.formatScaledCm( line.getX1() ) ); //$NON-NLS-1$
        writer.writeAttribute( "svg:y1", com.inet.report.renderer.opendocument.ColorBlend.formatScaledCm( line.getY1() ) ); //$NON-NLS-1$
        writer.writeAttribute( "svg:x2", com.inet.report.renderer.opendocument.ColorBlend.formatScaledCm( line.getX2() ) ); //$NON-NLS-1$
        writer.writeAttribute( "svg:y2", com.inet.report.renderer.opendocument.ColorBlend.formatScaledCm( line.getY2() ) ); //$NON-NLS-1$
        // Called before the element is closed, so whatever writeTransform writes becomes part of
        // this draw:line element.
        writeTransform( writer );
        writer.writeEndElement();
    }
}

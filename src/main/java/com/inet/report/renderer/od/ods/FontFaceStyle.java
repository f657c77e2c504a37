package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Font Face Style.
 *
 */
class FontFaceStyle extends AbstractStyle {
    private final String styleName;

    private final String fontFamily;

    /**
     * @param context The render context.
     * @param styleName The name of the font.
     * @param fontFamily The name of the font family.
     */
    FontFaceStyle( OdsRenderContext context, String styleName, String fontFamily ) {
        // The base class is given the family as its name, but getName returns styleName, which is
        // what other styles refer to.
        super( context, fontFamily );
        this.styleName = styleName;
        this.fontFamily = fontFamily;
    }

    @Override
    String getName() {
        return styleName;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    void writeStart( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException {
        // The whole font-face element is written in writeStart, so writeXml has nothing left to
        // do.
        writer.writeStartElement( "style:font-face" );
        writer.writeAttribute( "style:name", styleName );
        writer.writeAttribute( "svg:font-family", com.inet.report.renderer.od.ColorBlend.formatFontFamily( fontFamily ) );
        writer.writeEndElement();
    }

    /**
    * {@inheritDoc}
    */
    @Override
    void writeXml( FastXmlUtf8Writer writer ) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void applyIndex( int index ) {
        // nothing to do.
    }

}

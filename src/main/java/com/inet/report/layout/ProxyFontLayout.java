package com.inet.report.layout;

import com.inet.font.layout.FontLayout;

import javax.annotation.Nonnull;

/**
 * A font layout that stands in for a font under its name, style and size but takes all metrics from the layout of
 * another font, for example if the requested font is not installed.
 */
public class ProxyFontLayout extends FontLayout {

    private final FontLayout base;

    /**
     * Creates the proxy.
     *
     * @param name the name of the requested font
     * @param style the style of the requested font
     * @param sizeTwips the size of the requested font in twips
     * @param base the layout of the font that gives the metrics
     */
    public ProxyFontLayout( @Nonnull String name, int style, int sizeTwips, @Nonnull FontLayout base ) {
        // Name, style and size are those requested. All metrics and canDisplay are delegated to
        // base.
        super( name, style, sizeTwips );
        this.base = base;
    }

    /**
     * Returns the layout of the font that gives the metrics.
     *
     * @return the base layout
     */
    public FontLayout getBaseLayout() {
        return base;
    }

    /**
     * Widths come from the base font, so measured text matches the font that supplies the metrics.
     */
    @Override
    public int charWidth( int c ) {
        return base.charWidth( c );
    }

    @Override
    public int stringWidthSpecial( String str ) {
        return base.stringWidthSpecial( str );
    }

    @Override
    public int getAscent() {
        return base.getAscent();
    }

    @Override
    public int getDescent() {
        return base.getDescent();
    }

    @Override
    public int getLeading() {
        return base.getLeading();
    }

    @Override
    public boolean canDisplay( char c ) {
        return base.canDisplay( c );
    }
}

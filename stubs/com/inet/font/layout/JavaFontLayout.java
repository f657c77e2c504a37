// Small working replacement for the font library's JavaFontLayout: text metrics of a java.awt.Font, measured with
// fractional metrics at 1000 units per em and scaled to the size of the layout.
package com.inet.font.layout;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import com.inet.font.CharMetricsProvider;
import com.inet.font.HasFontInfo;
import com.inet.shared.utils.MemoryStream;

/**
 * A font layout that measures with a Java font.
 */
public class JavaFontLayout extends FontLayout implements CharMetricsProvider, HasFontInfo {

    private static final FontRenderContext FRC = new FontRenderContext( null, true, true );

    private static final Map<String, EmMetrics> METRICS = new ConcurrentHashMap<>();

    private final Font font;

    private final EmMetrics em;

    /**
     * The metrics of a font at 1000 units per em, shared by all sizes.
     */
    private static class EmMetrics {

        private final Font font1000;

        private final float ascent, descent, leading;

        private final int[] widths = new int[0x10000];

        EmMetrics( Font font ) {
            font1000 = font.deriveFont( 1000f );
            LineMetrics lm = font1000.getLineMetrics( "Xg", FRC );
            ascent = lm.getAscent();
            descent = lm.getDescent();
            leading = lm.getLeading();
            Arrays.fill( widths, -1 );
        }

        int width( int c ) {
            if( c >= 0 && c < widths.length ) {
                int w = widths[c];
                if( w < 0 ) {
                    w = measure( c );
                    widths[c] = w;
                }
                return w;
            }
            return measure( c );
        }

        private int measure( int c ) {
            return (int)Math.round( font1000.getStringBounds( new String( Character.toChars( c ) ), FRC ).getWidth() );
        }
    }

    /**
     * Creates a layout for a Java font.
     * @param font the font; its size does not matter
     * @param name the font name of the layout
     * @param sizeTwips the size in twips
     */
    public JavaFontLayout( @Nonnull Font font, @Nonnull String name, int sizeTwips ) {
        super( name, font.getStyle(), sizeTwips );
        this.font = font;
        em = METRICS.computeIfAbsent( font.getFontName() + '\0' + font.getStyle(), k -> new EmMetrics( font ) );
    }

    /**
     * Returns the render context that all Java font layouts measure with: no transform, anti-aliased, fractional
     * metrics.
     * @return the render context
     */
    public static FontRenderContext getFontRenderContext() {
        return FRC;
    }

    /**
     * Returns the Java font.
     * @return the font
     */
    public Font getFont() {
        return font;
    }

    @Override
    public Font getJavaFont() {
        return font.getSize2D() * 20 == getSizeTwips() ? font : font.deriveFont( getSizeTwips() / 20f );
    }

    private int scale( float em1000 ) {
        return Math.round( em1000 * getSizeTwips() / 1000f );
    }

    @Override
    public int charWidth( int c ) {
        return scale( em.width( c ) );
    }

    @Override
    public int getAscent() {
        return scale( em.ascent );
    }

    @Override
    public int getDescent() {
        return scale( em.descent );
    }

    @Override
    public int getLeading() {
        return scale( em.leading );
    }

    @Override
    public boolean canDisplay( char c ) {
        return font.canDisplay( c );
    }

    @Override
    public int getCharWidth1000( char c ) {
        return em.width( c );
    }

    /**
     * Returns the widths of the codes 32 to 255 of the WinAnsi encoding in 1/1000 em, separated by spaces.
     * @return the widths
     */
    public MemoryStream getWidthsStream() {
        Charset cp1252 = Charset.forName( "Cp1252" );
        MemoryStream out = new MemoryStream();
        for( int code = 32; code <= 255; code++ ) {
            char c = new String( new byte[] { (byte)code }, cp1252 ).charAt( 0 );
            out.writeIntAsString( em.width( c ) );
            out.write( ' ' );
        }
        return out;
    }

    // ---- HasFontInfo, in twips of the size of this layout like all metrics of a layout; at 1000 twips these are
    // the 1/1000 em of a PDF font descriptor

    @Override
    public int getFlags() {
        int flags = font.canDisplay( 'a' ) ? 32 : 4;
        if( font.isItalic() ) {
            flags |= 64;
        }
        return flags;
    }

    @Override
    public int getCapHeight() {
        return scale( (float)em.font1000.createGlyphVector( FRC, "H" ).getVisualBounds().getHeight() );
    }

    private Rectangle2D bbox() {
        return em.font1000.getMaxCharBounds( FRC );
    }

    @Override
    public int getBBoxXMin() {
        return scale( (float)bbox().getMinX() );
    }

    @Override
    public int getBBoxYMin() {
        return -scale( (float)bbox().getMaxY() );
    }

    @Override
    public int getBBoxXMax() {
        return scale( (float)bbox().getMaxX() );
    }

    @Override
    public int getBBoxYMax() {
        return -scale( (float)bbox().getMinY() );
    }

    @Override
    public int getStemV() {
        return scale( font.isBold() ? 140 : 80 );
    }
}

// Small working replacement for the font library's Type1CEFont: the encoding, widths and ToUnicode map of a
// standard Type 1 font family that is not embedded (serif, sans serif, courier), measured with the Java logical
// font of the same family type.
package com.inet.font.layout;

import java.awt.Font;

import com.inet.shared.utils.MemoryStream;

/**
 * A not embedded Type 1 font with an encoding for Central European text.
 */
public class Type1CEFont extends FontEncoder {

    private static final String[] LOGICAL_FAMILIES = { Font.SERIF, Font.SANS_SERIF, Font.MONOSPACED };

    private final String fontName;

    private final Font font;

    /**
     * Creates the encoding of a standard font.
     * @param fontName the font name
     * @param styleIdx the style: 0 plain, 1 bold, 2 italic, 3 bold italic
     * @param familyIndex the family: 0 serif, 1 sans serif, 2 courier
     */
    public Type1CEFont( String fontName, int styleIdx, int familyIndex ) {
        this( fontName, new Font( LOGICAL_FAMILIES[familyIndex], styleIdx & 3, 12 ) );
    }

    private Type1CEFont( String fontName, Font font ) {
        super( new JavaFontLayout( font, fontName, 1000 ) );
        this.fontName = fontName;
        this.font = font;
    }

    /**
     * Returns a layout of the font.
     * @param size the size in twips; at 1000 twips the metrics are in 1/1000 em
     * @return the layout
     */
    public JavaFontLayout getLayout( int size ) {
        return new JavaFontLayout( font, fontName, size );
    }

    /**
     * Returns the ToUnicode CMap of the codes from the first to the last char.
     * @return the CMap program
     */
    public MemoryStream getMappingStream() {
        StringBuilder entries = new StringBuilder();
        int count = 0;
        int max = getMaxChar();
        for( int code = getMinChar(); code <= max; code++ ) {
            char c = getCharOfCode( code );
            if( c != 0 ) {
                entries.append( String.format( "<%02X> <%04X>\n", code, (int)c ) );
                count++;
            }
        }
        MemoryStream out = new MemoryStream();
        out.writeASCII( "/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n" );
        out.writeASCII( "/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n" );
        out.writeASCII( "/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n" );
        out.writeASCII( "1 begincodespacerange\n<00> <FF>\nendcodespacerange\n" );
        String[] lines = entries.toString().split( "\n" );
        for( int i = 0; i < count; i += 100 ) {
            int n = Math.min( 100, count - i );
            out.writeASCII( n + " beginbfchar\n" );
            for( int j = i; j < i + n; j++ ) {
                out.writeASCII( lines[j] + '\n' );
            }
            out.writeASCII( "endbfchar\n" );
        }
        out.writeASCII( "endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n" );
        return out;
    }
}

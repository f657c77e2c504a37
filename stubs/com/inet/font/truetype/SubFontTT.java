// Small working replacement for the font library's SubFontTT: a TrueType face together with the glyphs a document
// uses of it, for the subset that the PDF, PostScript and viewer writers embed.
package com.inet.font.truetype;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.DeflaterOutputStream;

import javax.annotation.Nonnull;

import com.inet.font.HasFontInfo;
import com.inet.shared.utils.MemoryStream;

/**
 * A face and the glyphs used of it. Glyph ids are used as CIDs, so the subset keeps the glyph numbering.
 */
public class SubFontTT implements HasFontInfo {

    /** marks a glyph slot that is not used */
    private static final int UNUSED = 0xffff;

    private final TTFont font;

    private final int[] charsUsed;

    private int charCount;

    private String cidFontName;

    /**
     * Creates a sub font with no glyphs used yet.
     * @param font the face
     */
    public SubFontTT( @Nonnull TTFont font ) {
        this.font = font;
        charsUsed = new int[Math.max( font.getNumGlyphs(), 1 )];
        Arrays.fill( charsUsed, UNUSED );
    }

    /**
     * Returns the face.
     * @return the face
     */
    public TTFont getTTFont() {
        return font;
    }

    /**
     * Returns the glyph id of a character and marks the glyph as used.
     * @param codePoint the character
     * @return the glyph id, which is the CID
     */
    public synchronized char getCharCID( int codePoint ) {
        int gid = font.getGlyph( codePoint );
        if( gid < charsUsed.length && charsUsed[gid] == UNUSED ) {
            charsUsed[gid] = gid == 0 ? 0 : codePoint;
            charCount++;
        }
        return (char)gid;
    }

    /**
     * Returns the width of a character in 1/1000 em with the PDF text spacing added, and marks its glyph as used.
     * @param ch the character
     * @param charSpacing spacing added to every character, in 1/1000 em
     * @param wordSpacing spacing added to a space, in 1/1000 em
     * @return the width
     */
    public int getCharFullWidthTT( char ch, int charSpacing, int wordSpacing ) {
        int gid = getCharCID( ch );
        return font.getWidth1000( gid ) + charSpacing + ( ch == ' ' ? wordSpacing : 0 );
    }

    /**
     * Returns the width of a glyph in 1/1000 em.
     * @param cid the glyph id
     * @return the width
     */
    public int getGlyphWidth( char cid ) {
        return font.getWidth1000( cid );
    }

    /**
     * Returns the used characters indexed by glyph id; 0xffff marks a glyph that is not used.
     * @return the characters by glyph
     */
    public int[] getCharsUsed() {
        return charsUsed;
    }

    /**
     * Returns the number of used glyphs.
     * @return the count
     */
    public synchronized int getCharCount() {
        return charCount;
    }

    /**
     * Returns the PDF CIDSet: one bit per CID up to the highest used, the first CID in the high bit. CID 0 is
     * always set.
     * @return the stream
     */
    public synchronized MemoryStream getCidSetStream() {
        int max = 0;
        for( int i = 0; i < charsUsed.length; i++ ) {
            if( charsUsed[i] != UNUSED ) {
                max = i;
            }
        }
        byte[] bits = new byte[max / 8 + 1];
        bits[0] |= (byte)0x80;
        for( int i = 0; i <= max; i++ ) {
            if( charsUsed[i] != UNUSED ) {
                bits[i / 8] |= (byte)( 0x80 >> ( i % 8 ) );
            }
        }
        MemoryStream out = new MemoryStream();
        out.write( bits );
        return out;
    }

    /**
     * Sets the name under which the subset is written; the subset's font program carries it in its name table.
     * @param name the CID font name
     */
    public void setCidFontName( String name ) {
        cidFontName = name;
    }

    /**
     * Returns whether the licence of the font allows embedding.
     * @return true if it may be embedded
     */
    public boolean isEmbedded() {
        return font.isEmbeddable();
    }

    /**
     * Returns the file of the face.
     * @return the file name
     */
    public String filenameOfTTFont() {
        return font.f_name;
    }

    /**
     * Returns the used glyph ids.
     * @return the ids
     */
    synchronized Set<Integer> getUsedGlyphs() {
        Set<Integer> used = new TreeSet<>();
        for( int i = 0; i < charsUsed.length; i++ ) {
            if( charsUsed[i] != UNUSED ) {
                used.add( i );
            }
        }
        return used;
    }

    /**
     * Returns the font program.
     * @param compress true to deflate the program
     * @param subset true for the used glyphs only, false for the whole face
     * @return the program
     * @throws IOException if the font file can not be read
     */
    public byte[] toByteArray( boolean compress, boolean subset ) throws IOException {
        byte[] program;
        try {
            program = font.getFontProgram( subset ? getUsedGlyphs() : null, subset ? cidFontName : null );
        } catch( java.io.UncheckedIOException e ) {
            throw e.getCause();
        }
        if( !compress ) {
            return program;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream( program.length / 2 );
        try( DeflaterOutputStream deflater = new DeflaterOutputStream( out ) ) {
            deflater.write( program );
        }
        return out.toByteArray();
    }

    /**
     * Returns the PostScript program of the given glyphs: a composite font with 8/8 mapping whose descendants are
     * Type 42 fonts of 256 glyphs each. The two byte code of a glyph is its index in the list.
     * @param name the font name; spaces and parentheses are dropped
     * @param glyphs the glyph ids (Numbers)
     * @return the program
     */
    public String toType42( String name, Object[] glyphs ) {
        String psName = name.replace( " ", "" ).replace( "(", "" ).replace( ")", "" );
        byte[] program = font.getFontProgram( getUsedGlyphs( glyphs ), psName );
        StringBuilder sfnts = new StringBuilder( "[" );
        for( int p = 0; p < program.length; p += 32000 ) {
            sfnts.append( "\n<" );
            for( int i = p; i < Math.min( p + 32000, program.length ); i++ ) {
                if( ( i - p ) % 40 == 39 ) {
                    sfnts.append( '\n' );
                }
                sfnts.append( Character.forDigit( ( program[i] >> 4 ) & 0xF, 16 ) ).append( Character.forDigit( program[i] & 0xF, 16 ) );
            }
            sfnts.append( "00>" );
        }
        sfnts.append( "\n]" );
        int[] bbox = font.getBBox();
        StringBuilder ps = new StringBuilder();
        int parts = ( glyphs.length + 255 ) / 256;
        for( int part = 0; part < parts; part++ ) {
            ps.append( "11 dict begin\n/FontName /" ).append( psName ).append( '_' ).append( part ).append( " def\n" );
            ps.append( "/FontType 42 def\n/PaintType 0 def\n/FontMatrix [1 0 0 1 0 0] def\n" );
            float em = font.getUnitsPerEm();
            ps.append( "/FontBBox [" ).append( bbox[0] / em ).append( ' ' ).append( bbox[1] / em ).append( ' ' ).append( bbox[2] / em ).append( ' ' ).append( bbox[3] / em ).append( "] def\n" );
            ps.append( "/Encoding 256 array def\n0 1 255 { Encoding exch /.notdef put } for\n" );
            int end = Math.min( glyphs.length, ( part + 1 ) * 256 );
            ps.append( "/CharStrings " ).append( end - part * 256 + 1 ).append( " dict dup begin\n/.notdef 0 def\n" );
            StringBuilder encoding = new StringBuilder();
            for( int i = part * 256; i < end; i++ ) {
                int gid = ( (Number)glyphs[i] ).intValue();
                ps.append( "/g" ).append( gid ).append( ' ' ).append( gid ).append( " def\n" );
                encoding.append( "Encoding " ).append( i % 256 ).append( " /g" ).append( gid ).append( " put\n" );
            }
            ps.append( "end def\n" ).append( encoding );
            ps.append( "/sfnts " ).append( sfnts ).append( " def\n" );
            ps.append( "FontName currentdict end definefont pop\n" );
        }
        ps.append( "8 dict begin\n/FontName /" ).append( psName ).append( " def\n/FontType 0 def\n/FMapType 2 def\n" );
        ps.append( "/FontMatrix [1 0 0 1 0 0] def\n/Encoding [" );
        for( int part = 0; part < parts; part++ ) {
            ps.append( ' ' ).append( part );
        }
        ps.append( " ] def\n/FDepVector [" );
        for( int part = 0; part < parts; part++ ) {
            ps.append( " /" ).append( psName ).append( '_' ).append( part ).append( " findfont" );
        }
        ps.append( " ] def\nFontName currentdict end definefont pop" );
        return ps.toString();
    }

    private static Set<Integer> getUsedGlyphs( Object[] glyphs ) {
        Set<Integer> used = new TreeSet<>();
        for( Object g : glyphs ) {
            used.add( ( (Number)g ).intValue() );
        }
        return used;
    }

    // ---- HasFontInfo, in 1/1000 em

    @Override
    public int getAscent() {
        return font.to1000( font.getAscent() );
    }

    @Override
    public int getDescent() {
        return -font.to1000( font.getDescent() );
    }

    @Override
    public int getCapHeight() {
        return font.to1000( font.getCapHeight() );
    }

    @Override
    public int getFlags() {
        int flags = font.isSymbol() ? 4 : 32;
        if( ( font.getStyle() & java.awt.Font.ITALIC ) != 0 ) {
            flags |= 64;
        }
        return flags;
    }

    @Override
    public int getBBoxXMin() {
        return font.to1000( font.getBBox()[0] );
    }

    @Override
    public int getBBoxYMin() {
        return font.to1000( font.getBBox()[1] );
    }

    @Override
    public int getBBoxXMax() {
        return font.to1000( font.getBBox()[2] );
    }

    @Override
    public int getBBoxYMax() {
        return font.to1000( font.getBBox()[3] );
    }

    @Override
    public int getStemV() {
        // the usual estimate of the stem width from the weight class
        return 10 + 220 * ( Math.max( font.getWeight(), 50 ) - 50 ) / 900;
    }
}

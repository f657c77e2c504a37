// Small working replacement for the font library's TrueType face: reads the tables of one face of a TrueType or
// OpenType file that metrics, glyph lookup and embedding need (head, hhea, hmtx, maxp, cmap, name, OS/2, post, loca,
// glyf) and writes glyph subsets of it.
package com.inet.font.truetype;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One face of a font file.
 */
public class TTFont {

    /** the path of the font file */
    public final String f_name;

    private final FontCollection collection;

    private final Map<String, int[]> tables = new TreeMap<>();

    private String family = "";

    private String subfamily = "";

    private String fullName = "";

    private String psName;

    private int style;

    private int fsType;

    private int weight = 400;

    private int widthClass = 5;

    private int unitsPerEm = 1000;

    private int xMin, yMin, xMax, yMax;

    private int ascent, descent, lineGap;

    private int capHeight;

    private int italicAngle;

    private int numGlyphs;

    private int numHMetrics;

    private boolean longLoca;

    private boolean symbolCmap;

    private int[] advances;

    private char[] bmpToGlyph;

    private Map<Integer, Integer> suppToGlyph;

    /**
     * Reads the header tables of a face.
     * @param collection the file
     * @param data the content of the file
     * @param offset the offset of the table directory of this face
     */
    TTFont( @Nonnull FontCollection collection, @Nonnull byte[] data, int offset ) {
        this.collection = collection;
        this.f_name = collection.getFile().getPath();
        int count = readUShort( data, offset + 4 );
        for( int i = 0; i < count; i++ ) {
            int rec = offset + 12 + 16 * i;
            String tag = new String( data, rec, 4, StandardCharsets.ISO_8859_1 );
            tables.put( tag, new int[] { readInt( data, rec + 8 ), readInt( data, rec + 12 ) } );
        }
        int head = offset( "head" );
        if( head >= 0 ) {
            unitsPerEm = readUShort( data, head + 18 );
            xMin = readShort( data, head + 36 );
            yMin = readShort( data, head + 38 );
            xMax = readShort( data, head + 40 );
            yMax = readShort( data, head + 42 );
            style = readUShort( data, head + 44 ) & 3; // macStyle: bit 0 bold, bit 1 italic as java.awt.Font
            longLoca = readShort( data, head + 50 ) != 0;
        }
        int hhea = offset( "hhea" );
        if( hhea >= 0 ) {
            ascent = readShort( data, hhea + 4 );
            descent = -readShort( data, hhea + 6 );
            lineGap = readShort( data, hhea + 8 );
            numHMetrics = readUShort( data, hhea + 34 );
        }
        int maxp = offset( "maxp" );
        if( maxp >= 0 ) {
            numGlyphs = readUShort( data, maxp + 4 );
        }
        capHeight = ascent;
        int os2 = offset( "OS/2" );
        if( os2 >= 0 ) {
            weight = readUShort( data, os2 + 4 );
            widthClass = readUShort( data, os2 + 6 );
            fsType = readUShort( data, os2 + 8 );
            int fsSelection = readUShort( data, os2 + 62 );
            style = ( ( fsSelection & 0x20 ) != 0 || weight >= 600 ? Font.BOLD : 0 ) | ( ( fsSelection & 0x201 ) != 0 ? Font.ITALIC : 0 );
            if( readUShort( data, os2 ) >= 2 && tables.get( "OS/2" )[1] >= 90 ) {
                capHeight = readShort( data, os2 + 88 );
            }
        }
        int post = offset( "post" );
        if( post >= 0 ) {
            italicAngle = readShort( data, post + 4 );
        }
        readNames( data );
        if( family.isEmpty() ) {
            family = new java.io.File( f_name ).getName().replaceFirst( "\\.[^.]*$", "" );
        }
    }

    private int offset( String tag ) {
        int[] t = tables.get( tag );
        return t == null ? -1 : t[0];
    }

    /**
     * Checks whether the face has a table.
     * @param tag the table tag
     * @return true if present
     */
    boolean hasTable( String tag ) {
        return tables.containsKey( tag );
    }

    private void readNames( byte[] data ) {
        int name = offset( "name" );
        if( name < 0 ) {
            return;
        }
        int count = readUShort( data, name + 2 );
        int strings = name + readUShort( data, name + 4 );
        Map<Integer, String> found = new HashMap<>();
        for( int i = 0; i < count; i++ ) {
            int rec = name + 6 + 12 * i;
            int platform = readUShort( data, rec );
            int language = readUShort( data, rec + 4 );
            int id = readUShort( data, rec + 6 );
            int len = readUShort( data, rec + 8 );
            int off = strings + readUShort( data, rec + 10 );
            String value;
            if( platform == 3 || platform == 0 ) {
                value = new String( data, off, len, StandardCharsets.UTF_16BE );
            } else if( platform == 1 ) {
                value = new String( data, off, len, StandardCharsets.ISO_8859_1 );
            } else {
                continue;
            }
            // English names of the Windows platform win over the others
            boolean preferred = platform == 3 && language == 0x409;
            if( preferred || !found.containsKey( id ) ) {
                found.put( id, value );
            }
        }
        family = found.getOrDefault( 16, found.getOrDefault( 1, "" ) );
        subfamily = found.getOrDefault( 17, found.getOrDefault( 2, "" ) );
        fullName = found.getOrDefault( 4, family );
        psName = found.get( 6 );
    }

    /**
     * Returns the file this face belongs to.
     * @return the collection
     */
    public FontCollection getFontCollection() {
        return collection;
    }

    /**
     * Returns the PostScript name of the face.
     * @return the name or null if the font has none
     */
    @Nullable
    public String getPSName() {
        return psName;
    }

    /**
     * Returns additional mappings from glyph slots to character sequences (for ligatures). This reader knows no
     * ligature tables, so the map is empty.
     * @return the additional mappings
     */
    public Map<Character, char[]> getCmapAddition() {
        return Collections.emptyMap();
    }

    /**
     * Returns the style of the face, a combination of java.awt.Font.BOLD and ITALIC.
     * @return the style
     */
    public int getStyle() {
        return style;
    }

    /**
     * Returns the typographic family name.
     * @return the family name
     */
    public String getFamilyName() {
        return family;
    }

    /**
     * Returns the style name, e.g. "Bold Oblique".
     * @return the subfamily
     */
    public String getSubfamilyName() {
        return subfamily;
    }

    /**
     * Returns the full name of the face.
     * @return the full name
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * Returns whether the licence of the font allows embedding (OS/2 fsType without the restricted bit).
     * @return true if embeddable
     */
    public boolean isEmbeddable() {
        return ( fsType & 0x000F ) != 0x0002;
    }

    /**
     * Returns the weight class, 400 is regular and 700 bold.
     * @return the weight
     */
    public int getWeight() {
        return weight;
    }

    /**
     * Returns the width class, 5 is normal, lower values are condensed.
     * @return the width class
     */
    public int getWidthClass() {
        return widthClass;
    }

    /**
     * Returns the units per em.
     * @return the units per em
     */
    public int getUnitsPerEm() {
        return unitsPerEm;
    }

    /**
     * Returns the typographic ascent in font units.
     * @return the ascent
     */
    public int getAscent() {
        return ascent;
    }

    /**
     * Returns the typographic descent in font units, positive below the baseline.
     * @return the descent
     */
    public int getDescent() {
        return descent;
    }

    /**
     * Returns the line gap in font units.
     * @return the line gap
     */
    public int getLineGap() {
        return lineGap;
    }

    /**
     * Returns the height of capitals in font units.
     * @return the cap height
     */
    public int getCapHeight() {
        return capHeight;
    }

    /**
     * Returns the italic angle in degrees.
     * @return the angle
     */
    public int getItalicAngle() {
        return italicAngle;
    }

    /**
     * Returns the bounding box of all glyphs in font units.
     * @return xMin, yMin, xMax, yMax
     */
    public int[] getBBox() {
        return new int[] { xMin, yMin, xMax, yMax };
    }

    /**
     * Returns the number of glyphs.
     * @return the count
     */
    public int getNumGlyphs() {
        return numGlyphs;
    }

    /**
     * Returns true if the cmap is a symbol cmap (characters in the range 0xF000 to 0xF0FF).
     * @return true for symbol fonts
     */
    public boolean isSymbol() {
        loadMetrics();
        return symbolCmap;
    }

    /**
     * Returns the glyph id of a character.
     * @param codePoint the character
     * @return the glyph id, 0 if the font has no glyph for it
     */
    public int getGlyph( int codePoint ) {
        loadMetrics();
        int gid;
        if( codePoint <= 0xFFFF ) {
            gid = bmpToGlyph[codePoint];
            if( gid == 0 && symbolCmap && codePoint <= 0xFF ) {
                gid = bmpToGlyph[0xF000 + codePoint];
            }
        } else {
            Integer g = suppToGlyph.get( codePoint );
            gid = g == null ? 0 : g;
        }
        return gid;
    }

    /**
     * Returns true if the font has a glyph for the character.
     * @param codePoint the character
     * @return true if displayable
     */
    public boolean canDisplay( int codePoint ) {
        return getGlyph( codePoint ) != 0;
    }

    /**
     * Returns the advance width of a glyph in font units.
     * @param gid the glyph id
     * @return the advance
     */
    public int getAdvance( int gid ) {
        loadMetrics();
        if( advances.length == 0 ) {
            return 0;
        }
        return advances[Math.min( Math.max( gid, 0 ), advances.length - 1 )];
    }

    /**
     * Returns the advance width of a glyph in 1/1000 em.
     * @param gid the glyph id
     * @return the width
     */
    public int getWidth1000( int gid ) {
        return Math.round( getAdvance( gid ) * 1000f / unitsPerEm );
    }

    /**
     * Converts font units to 1/1000 em.
     * @param units value in font units
     * @return value in 1/1000 em
     */
    public int to1000( int units ) {
        return Math.round( units * 1000f / unitsPerEm );
    }

    private synchronized void loadMetrics() {
        if( advances != null ) {
            return;
        }
        byte[] data = data();
        int[] adv = new int[Math.max( numGlyphs, numHMetrics )];
        int hmtx = offset( "hmtx" );
        int last = 0;
        for( int i = 0; i < adv.length && hmtx >= 0; i++ ) {
            if( i < numHMetrics ) {
                last = readUShort( data, hmtx + 4 * i );
            }
            adv[i] = last;
        }
        char[] bmp = new char[0x10000];
        Map<Integer, Integer> supp = new HashMap<>();
        readCmap( data, bmp, supp );
        suppToGlyph = supp;
        bmpToGlyph = bmp;
        advances = adv;
    }

    private void readCmap( byte[] data, char[] bmp, Map<Integer, Integer> supp ) {
        int cmap = offset( "cmap" );
        if( cmap < 0 ) {
            return;
        }
        int count = readUShort( data, cmap + 2 );
        int best = -1;
        int bestRank = 0;
        for( int i = 0; i < count; i++ ) {
            int rec = cmap + 4 + 8 * i;
            int platform = readUShort( data, rec );
            int encoding = readUShort( data, rec + 2 );
            int sub = cmap + readInt( data, rec + 4 );
            int format = readUShort( data, sub );
            int rank = 0;
            if( format == 12 && ( platform == 3 && encoding == 10 || platform == 0 ) ) {
                rank = 4;
            } else if( format == 4 && platform == 3 && encoding == 1 ) {
                rank = 3;
            } else if( format == 4 && platform == 0 ) {
                rank = 2;
            } else if( format == 4 && platform == 3 && encoding == 0 ) {
                rank = 1;
                symbolCmap = true;
            }
            if( rank > bestRank ) {
                bestRank = rank;
                best = sub;
            }
        }
        if( bestRank > 1 ) {
            symbolCmap = false;
        }
        if( best < 0 ) {
            return;
        }
        if( readUShort( data, best ) == 12 ) {
            int groups = readInt( data, best + 12 );
            for( int g = 0; g < groups; g++ ) {
                int p = best + 16 + 12 * g;
                int start = readInt( data, p );
                int end = readInt( data, p + 4 );
                int gid = readInt( data, p + 8 );
                for( int c = start; c <= end && c <= 0x10FFFF; c++, gid++ ) {
                    if( c <= 0xFFFF ) {
                        bmp[c] = (char)gid;
                    } else {
                        supp.put( c, gid );
                    }
                }
            }
        } else {
            int segX2 = readUShort( data, best + 6 );
            int ends = best + 14;
            int starts = ends + segX2 + 2;
            int deltas = starts + segX2;
            int rangeOffsets = deltas + segX2;
            for( int s = 0; s < segX2 / 2; s++ ) {
                int end = readUShort( data, ends + 2 * s );
                int start = readUShort( data, starts + 2 * s );
                int delta = readShort( data, deltas + 2 * s );
                int ro = readUShort( data, rangeOffsets + 2 * s );
                for( int c = start; c <= end && c != 0xFFFF; c++ ) {
                    int gid;
                    if( ro == 0 ) {
                        gid = ( c + delta ) & 0xFFFF;
                    } else {
                        int p = rangeOffsets + 2 * s + ro + 2 * ( c - start );
                        gid = readUShort( data, p );
                        if( gid != 0 ) {
                            gid = ( gid + delta ) & 0xFFFF;
                        }
                    }
                    bmp[c] = (char)gid;
                }
            }
        }
    }

    private byte[] data() {
        try {
            return collection.getData();
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Returns the font program of this face. For TrueType outlines with a subset the glyph data of all glyphs not
     * listed (and not used by a listed composite glyph) is dropped, the glyph ids stay the same. For CFF outlines
     * the CFF table is returned.
     * @param glyphs the glyph ids to keep, null for the whole face
     * @param subsetName the name of a subset, written into its name table; null for none
     * @return the font program
     */
    public byte[] getFontProgram( @Nullable Set<Integer> glyphs, @Nullable String subsetName ) {
        byte[] data = data();
        if( collection.isType1() ) {
            int[] cff = tables.get( "CFF " );
            byte[] out = new byte[cff[1]];
            System.arraycopy( data, cff[0], out, 0, cff[1] );
            return out;
        }
        Map<String, byte[]> out = new TreeMap<>();
        String[] keep = glyphs == null ? tables.keySet().toArray( new String[0] )
                        : new String[] { "head", "hhea", "hmtx", "maxp", "cvt ", "fpgm", "prep" };
        for( String tag : keep ) {
            int[] t = tables.get( tag );
            if( t != null ) {
                byte[] b = new byte[t[1]];
                System.arraycopy( data, t[0], b, 0, t[1] );
                out.put( tag, b );
            }
        }
        if( glyphs != null && subsetName != null ) {
            out.put( "name", nameTable( subsetName ) );
        }
        if( tables.containsKey( "glyf" ) && tables.containsKey( "loca" ) ) {
            int glyf = offset( "glyf" );
            int loca = offset( "loca" );
            Set<Integer> used = null;
            if( glyphs != null ) {
                used = new TreeSet<>( glyphs );
                used.add( 0 );
                addComponents( data, glyf, loca, used );
            }
            ByteArrayOutputStream glyfOut = new ByteArrayOutputStream();
            byte[] locaOut = new byte[4 * ( numGlyphs + 1 )];
            for( int g = 0; g < numGlyphs; g++ ) {
                writeInt( locaOut, 4 * g, glyfOut.size() );
                if( used == null || used.contains( g ) ) {
                    int start = glyphOffset( data, loca, g );
                    int end = glyphOffset( data, loca, g + 1 );
                    if( end > start ) {
                        glyfOut.write( data, glyf + start, end - start );
                        while( glyfOut.size() % 4 != 0 ) {
                            glyfOut.write( 0 );
                        }
                    }
                }
            }
            writeInt( locaOut, 4 * numGlyphs, glyfOut.size() );
            out.put( "glyf", glyfOut.toByteArray() );
            out.put( "loca", locaOut );
            byte[] head = out.get( "head" );
            if( head != null ) {
                head[50] = 0;
                head[51] = 1; // long loca offsets
                head[8] = head[9] = head[10] = head[11] = 0; // checksum adjustment
            }
        }
        return writeFont( out );
    }

    /**
     * Creates a name table with the family, full and PostScript name of a subset (Windows platform, Unicode).
     */
    private static byte[] nameTable( String name ) {
        String psName = name.replaceAll( "[^!-~]|[\\[\\](){}<>/%]", "" );
        String[] values = { name, name, psName };
        int[] ids = { 1, 4, 6 };
        byte[][] encoded = new byte[3][];
        int stringsLength = 0;
        for( int i = 0; i < 3; i++ ) {
            encoded[i] = values[i].getBytes( StandardCharsets.UTF_16BE );
            stringsLength += encoded[i].length;
        }
        int stringsOffset = 6 + 12 * 3;
        byte[] table = new byte[stringsOffset + stringsLength];
        writeShort( table, 2, 3 );
        writeShort( table, 4, stringsOffset );
        int offset = 0;
        for( int i = 0; i < 3; i++ ) {
            int rec = 6 + 12 * i;
            writeShort( table, rec, 3 );
            writeShort( table, rec + 2, 1 );
            writeShort( table, rec + 4, 0x409 );
            writeShort( table, rec + 6, ids[i] );
            writeShort( table, rec + 8, encoded[i].length );
            writeShort( table, rec + 10, offset );
            System.arraycopy( encoded[i], 0, table, stringsOffset + offset, encoded[i].length );
            offset += encoded[i].length;
        }
        return table;
    }

    private int glyphOffset( byte[] data, int loca, int gid ) {
        return longLoca ? readInt( data, loca + 4 * gid ) : readUShort( data, loca + 2 * gid ) * 2;
    }

    /**
     * Adds the components of composite glyphs to the set, recursively.
     */
    private void addComponents( byte[] data, int glyf, int loca, Set<Integer> used ) {
        TreeSet<Integer> todo = new TreeSet<>( used );
        while( !todo.isEmpty() ) {
            int g = todo.pollFirst();
            if( g >= numGlyphs ) {
                continue;
            }
            int start = glyphOffset( data, loca, g );
            int end = glyphOffset( data, loca, g + 1 );
            if( end <= start || readShort( data, glyf + start ) >= 0 ) {
                continue;
            }
            int p = glyf + start + 10;
            int flags;
            do {
                flags = readUShort( data, p );
                int component = readUShort( data, p + 2 );
                if( used.add( component ) ) {
                    todo.add( component );
                }
                p += 4 + ( ( flags & 1 ) != 0 ? 4 : 2 );
                if( ( flags & 8 ) != 0 ) {
                    p += 2;
                } else if( ( flags & 0x40 ) != 0 ) {
                    p += 4;
                } else if( ( flags & 0x80 ) != 0 ) {
                    p += 8;
                }
            } while( ( flags & 0x20 ) != 0 );
        }
    }

    /**
     * Writes an sfnt file from the given tables.
     */
    private static byte[] writeFont( Map<String, byte[]> tables ) {
        int count = tables.size();
        int entrySelector = 31 - Integer.numberOfLeadingZeros( Math.max( count, 1 ) );
        int searchRange = 16 << entrySelector;
        int size = 12 + 16 * count;
        for( byte[] t : tables.values() ) {
            size += ( t.length + 3 ) & ~3;
        }
        byte[] out = new byte[size];
        writeInt( out, 0, 0x00010000 );
        writeShort( out, 4, count );
        writeShort( out, 6, searchRange );
        writeShort( out, 8, entrySelector );
        writeShort( out, 10, count * 16 - searchRange );
        int dir = 12;
        int pos = 12 + 16 * count;
        for( Map.Entry<String, byte[]> e : tables.entrySet() ) {
            byte[] t = e.getValue();
            System.arraycopy( e.getKey().getBytes( StandardCharsets.ISO_8859_1 ), 0, out, dir, 4 );
            System.arraycopy( t, 0, out, pos, t.length );
            int sum = 0;
            for( int i = 0; i < t.length; i += 4 ) {
                sum += readInt( out, pos + i );
            }
            writeInt( out, dir + 4, sum );
            writeInt( out, dir + 8, pos );
            writeInt( out, dir + 12, t.length );
            dir += 16;
            pos += ( t.length + 3 ) & ~3;
        }
        return out;
    }

    static int readInt( byte[] b, int p ) {
        return ( ( b[p] & 0xFF ) << 24 ) | ( ( b[p + 1] & 0xFF ) << 16 ) | ( ( b[p + 2] & 0xFF ) << 8 ) | ( b[p + 3] & 0xFF );
    }

    static int readUShort( byte[] b, int p ) {
        return ( ( b[p] & 0xFF ) << 8 ) | ( b[p + 1] & 0xFF );
    }

    static int readShort( byte[] b, int p ) {
        return (short)readUShort( b, p );
    }

    private static void writeInt( byte[] b, int p, int v ) {
        b[p] = (byte)( v >>> 24 );
        b[p + 1] = (byte)( v >>> 16 );
        b[p + 2] = (byte)( v >>> 8 );
        b[p + 3] = (byte)v;
    }

    private static void writeShort( byte[] b, int p, int v ) {
        b[p] = (byte)( v >>> 8 );
        b[p + 1] = (byte)v;
    }
}

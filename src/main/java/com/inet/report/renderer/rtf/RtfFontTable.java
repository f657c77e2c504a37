package com.inet.report.renderer.rtf;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.font.FontConstants;
import com.inet.font.cache.FontCacheLocator;
import com.inet.font.layout.FontLayout;
import com.inet.lib.util.SecurityUtils;
import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps track of the RTF font table and creates FontLayout objects using
 * RTF fallback fonts.
 */
class RtfFontTable {
    /** RTF fonttable tag */
    private static final byte[] fontTableTag = BaseUtils.getBytes( "{\\fonttbl" );

    /**
     * These settings give the fonts used for the logical serif, sans-serif and monospaced names.
     */
    private static final ConfigValue<String> serifFontMapping =
            new ConfigValue( ConfigKey.FONTMAPPING_DOCUMENT_SERIF );
    private static final ConfigValue<String> sansSerifFontMapping =
            new ConfigValue( ConfigKey.FONTMAPPING_DOCUMENT_SANSSERIF );
    private static final ConfigValue<String> monospacedFontMapping =
            new ConfigValue( ConfigKey.FONTMAPPING_DOCUMENT_MONOSPACED );

    /**
     * The array is static and shared by all instances. Each constructor overwrites it, and
     * mapLogicalFont reads it by index into FontConstants.LOGICAL_FONT_NAMES.
     */
    private static final String[] documentFontNames = new String[3];

    /**
     * This name is upper case because isUnicodeFont compares against an upper-cased name.
     */
    private static final String[] unicodeFontNames = { "ARIAL UNICODE MS" };

    /** RTF font pitch tag contents */
    private static final byte[][] fontPitchTags = {
            BaseUtils.getBytes( "\\fpqr0" ), BaseUtils.getBytes( "\\fpqr1" ), BaseUtils.getBytes( "\\fpqr2" ) };

    /** RTF font family tag contents */
    private static final byte[][] fontFamilyTags = {
            BaseUtils.getBytes( "ftech" ), BaseUtils.getBytes( "froman" ), BaseUtils.getBytes( "fswiss" ),
            BaseUtils.getBytes( "fmodern" ), BaseUtils.getBytes( "fscript" ), BaseUtils.getBytes( "fdecor" ),
            BaseUtils.getBytes( "fbidi" ), BaseUtils.getBytes( "fnil" ) };

    /** Default Windows fonts by font family */
    private static final String[] defaultFontNames =
        { "Times New Roman", "Arial", "Courier New", "Symbol", "MS Mincho", "MS Sans Serif", "Pica",
          "Palatino", "Zapf", "Cursive", "Miriam", "Tahoma", "Century", "" };

    /** index to fontFamilyTag array by font family */
    private static final int[] familyTagIndexes = { 1, 2, 3, 0, 1, 2, 3, 1, 5, 4, 6, 2, 1, 1 };

    /** index to fontPitchTag array by font family */
    private static final int[] pitchTagIndexes = { 2, 2, 1, 2, 0, 2, 1, 2, 2, 2, 1, 2, 2, 2 };

    /** RTF charset index by (unicode) script type */
    private static final int[] fontCharsetValues = { 0, 0, 0, 0, 0, 11, 10, 0, 4 };

    /** Java code page name suffixes by (unicode) script type */
    private static final String[] codePageSuffixes = { "", " CE", " Cyr", " Greek", " Tur", " Hebrew", " Arabic", " Baltic", "" };

    /** RTF charset tags */
    private static final byte[][] charsetTags = {
            BaseUtils.getBytes( "\\fcharset0" ), BaseUtils.getBytes( "\\fcharset238" ), BaseUtils.getBytes( "\\fcharset204" ),
            BaseUtils.getBytes( "\\fcharset161" ), BaseUtils.getBytes( "\\fcharset162" ), BaseUtils.getBytes( "\\fcharset177" ),
            BaseUtils.getBytes( "\\fcharset178" ), BaseUtils.getBytes( "\\fcharset186" ), BaseUtils.getBytes( "\\fcharset128" ),
            BaseUtils.getBytes( "\\fcharset134" ), BaseUtils.getBytes( "\\fcharset136" ) };

    /** Java code page names */
    private static final String[] javaCodePages = {
        "Cp1252", "Cp1250", "Cp1251", "Cp1253", "Cp1254", "Cp1255", "Cp1256", "Cp1257", "Cp932" };

    /** index into charsetTags for default fonts */
    private static final int[] charsetTagIndexes = { 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 6, 5, 0, 0 };

    /** RTF output stream */
    private MemoryStream stream;

    /** list of RTF font names used so far */
    private ArrayList<String> fontNames;

    /** The number of the next font to be written */
    private int fontCount;

    /**
     * The name is static and shared by all instances. The index is per instance.
     */
    private static String codePageName;
    private int codePageIndex;

    /**
     * Maps a FontLayout to its font table number for getFontIndex.
     */
    private final HashMap fontIndexes;


    /**
     * Create a new table of fonts and write out a header.
     * @param buf output stream
     */
    RtfFontTable( MemoryStream buf ) {
        // The configured mappings are read again on every construction, so a changed setting
        // affects the next table.
        documentFontNames[0] = serifFontMapping.get();
        documentFontNames[1] = sansSerifFontMapping.get();
        documentFontNames[2] = monospacedFontMapping.get();

        this.stream = null;
        this.fontNames = null;
        this.fontCount = 0;
        // -1 marks the code page as not yet determined and lets initCodePage run.
        this.codePageIndex = -1;

        this.stream = buf;
        fontNames = new ArrayList<String>();
        fontCount = 0;

        fontIndexes = new HashMap();

        // The code page is determined before any font entries are written.
        initCodePage();
        writeFontTable();
    }

    /**
     * Determine the code page index from the system file encoding,
     * code page 1252 is used if the encoding is unknown.
     */
    private void initCodePage() {
        if( codePageIndex != -1 ) {
            return;
        }
        try {
            codePageName = SecurityUtils.getSystemProperty( "file.encoding" );
            // The loop ends at javaCodePages.length when the encoding is unknown. Any failure
            // reading the property also falls through to Cp1252.
            for( codePageIndex = 0; codePageIndex < javaCodePages.length; codePageIndex++ ) {
                if( javaCodePages[codePageIndex].equals( codePageName ) ) {
                    break;
                }
            }
            if( codePageIndex < javaCodePages.length ) {
                return;
            }
        } catch( Throwable t ) {
            // ignore
        }
        BaseUtils.info( "File encoding not found: " +
                             "default code page 1252 will be used" );

        codePageName = "Cp1252";
        codePageIndex = 0;
    }

    /**
     * Write out RTF fonttable tag and default fonts
     */
    private void writeFontTable() {
        // The default font number is written with fontCount, which is 0, before the font table
        // opens.
        stream.write( RtfUtils.defaultFontCode);
        stream.writeIntAsString(fontCount);
        stream.write( fontTableTag );
        // Only the first five default fonts are written, as numbers 0 to 4. They go into fontNames
        // in the same order, so list positions equal RTF font numbers.
        for( int i = 0; i < 5; i++ ) {
            stream.write( RtfUtils.fontGroupStartCode );
            stream.writeIntAsString( i );
            stream.write('\\');
            // For example, i = 4 writes \froman\fcharset128\fpqr0 MS Mincho.
            stream.write( fontFamilyTags[familyTagIndexes[i]] );
            stream.write( charsetTags[charsetTagIndexes[i]] );
            stream.write( fontPitchTags[pitchTagIndexes[i]] );
            stream.write(' ');
            stream.write( BaseUtils.getBytes( defaultFontNames[i]));
            stream.write( RtfUtils.fontGroupEndCode );
            fontNames.add( defaultFontNames[i] );
        }
    }

    /**
     * Return FontLayout for the standard variants
     * @param face standard font name SERIF, SANSSERIF, or MONOSPACED
     * @param style [PLAIN, BOLD, ITALIC] (or BOLD + ITALIC)
     * @param size font size in points
     * @param language not used
     * @return the font layout, registered in the font table
     */
    public FontLayout getFontLayout( String face, int style, int size, String language ) {
        // Only the bold and italic bits are kept.
        style &= 3; // keep only the bold and italic bits

        // Fonts registered here always use script 0.
        int script = 0;

        face = mapLogicalFont( face );
        FontLayout fl = FontCacheLocator.get().getFontCache().getFontLayout( face, style, size, false );

        // A Unicode font that reports no leading gets extra leading of 17.
        if( isUnicodeFont( face ) && fl.getLeading() == 0 ) {
            fl.setExtraLeading( 17 );
        }

        int fontindex = registerFont( face, script );
        // Keyed by the layout object, so a later equal layout replaces the stored index.
        fontIndexes.put( fl, new Integer( fontindex ) );
        return fl;
    }

    private boolean isUnicodeFont( String fontname ) {
        fontname = fontname.toUpperCase();
        for( int i = 0; i < unicodeFontNames.length; i++ ) {
            if( unicodeFontNames[i].equals( fontname ) ) {
                return true;
            }
        }
        return false;
    }

    static String mapLogicalFont( String facename ) {
        // Matching ignores case. Names that are not logical are returned unchanged.
        String upperName = facename.toUpperCase();
        for( int i = 0; i < FontConstants.LOGICAL_FONT_NAMES.length; i++ ) {
            if( FontConstants.LOGICAL_FONT_NAMES[i].equals( upperName ) ) {
                facename = documentFontNames[i];
                break;
            }
        }
        return facename;
    }

    /**
     * Convert a logical font face name into a real value
     * For every new face name a tag line is written into the output stream
     * @param fontface
     * @param type script type
     * @return font table index
     */
    int registerFont( String fontface, int type ) {
        // Names are compared after mapping, so a logical name and its mapped font share one entry.
        String facename = mapLogicalFont( fontface );

        // The lookup is case sensitive. A new name takes the next free number, which is the
        // current list size; the first added font is \f5.
        int fontIndex = fontNames.indexOf( facename );
        if( fontIndex == -1 ) {
            int codePage = RtfFontLookup.getCharsetIndex( facename );
            // For an unknown charset, CJK names use charset index 10 (\fcharset136) and others use
            // 0.
            if( codePage == -1 ) {
                if( RtfUtils.containsCjk( facename ) ) {
                    codePage = 10;
                } else {
                    codePage = 0;
                }
            }

            fontIndex = fontNames.size();
            fontNames.add( facename );

            stream.write( RtfUtils.fontGroupStartCode );
            stream.writeIntAsString( fontIndex );

            // add charset tag
            if( codePage > 0 ) {
                stream.write( charsetTags[codePage] );
            }
            stream.write( ' ' );
            // Encode the name with the converter for code page 136
            if( codePage == 10 ) {
                StringBuilder buf = new StringBuilder();
                CodePageConverter fontNameConverter = CodePageConverter.getConverter( 136 );
                for( int i = 0; i < facename.length(); i++ ) {
                    char ch = facename.charAt( i );
                    int c = fontNameConverter.convert( ch );
                    String hexValue = Integer.toHexString( c );
                    int i1 = hexValue.length();
                    for( int i2 = 0; i2 < i1 - 1; i2 += 2 ) {
                        buf.append( "\\'" );
                        buf.append( hexValue.substring( i2, i2 + 2 ) );
                    }
                }
                stream.write( BaseUtils.getBytes( buf.toString() ) );
            } else {
                stream.write( BaseUtils.getBytes( facename ) );
            }
            stream.write( RtfUtils.fontGroupEndCode );
        }
        return fontIndex;
    }

    /**
     * Return the font table index for the given font layout
     * @param fl font layout
     * @return the index or 0
     * @see #registerFont(String, int)
     */
    int getFontIndex( FontLayout fl ) {
        Integer lastFI;
        int fontIndex = 0;
        // A null or unregistered layout gives 0, the first default font. The writers hand out wrapped layouts.
        if( fl != null ) {
            lastFI = (Integer)fontIndexes.get( fl.unwrap() );
            if( lastFI != null ) {
                fontIndex = lastFI.intValue();
            }
        }
        return fontIndex;
    }

    /**
     * Return the code page index
     * @return the index into the known code pages
     */
    int getCodePageIndex() {
        return codePageIndex;
    }
}

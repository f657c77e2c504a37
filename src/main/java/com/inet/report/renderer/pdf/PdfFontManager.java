package com.inet.report.renderer.pdf;

import com.inet.font.FontConstants;
import com.inet.font.FontFamily;
import com.inet.font.FontPool;
import com.inet.font.FontUtils;
import com.inet.font.cache.FontNameProcessor;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.SoftFontLayoutMap;
import com.inet.font.layout.TTFontLayout;
import com.inet.font.truetype.InstalledFontTT;
import com.inet.font.truetype.ReplacingFontFinder;
import com.inet.font.truetype.SubFontTT;
import com.inet.font.unicode.UnicodeCharBlock;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.report.ValueExceptions;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.renderer.doc.DocumentSettings;
import com.inet.report.renderer.pdf.font.PdfFontUtils;
import com.inet.report.renderer.pdf.model.BaseFont;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.ResourceDictionary;
import com.inet.report.renderer.pdf.model.font.CompositeFont;
import com.inet.report.renderer.pdf.model.font.FontFallbackTable;
import com.inet.report.renderer.pdf.model.font.JavaTrueTypeFont;
import com.inet.report.renderer.pdf.model.font.StandardFont;
import com.inet.report.renderer.pdf.model.font.Type0Font;
import com.inet.report.renderer.pdf.model.font.Type1Font;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tracks embedded fonts, i.e. fonts used in the PDF document model.
 */
public class PdfFontManager implements FormulaUtils
{

    private final PdfContext document;

    private final List<BaseFont> fonts;

    private String lastResourceName;

    /**
     * Holds the key from the last computeFontKey call, which createFont reads after computing it.
     * -1 is the shared key for ZapfDingbats.
     */
    private transient long fontKey = -1;

    /**
     * Maps a composite name to its font. A null value caches a failed lookup, so containsKey is
     * needed to tell "known missing" from "not asked yet".
     */
    private Map<String, Type0Font> fontsByCompositeName = new HashMap<>();

    /**
     * Finds installed fonts by name and style and replacement font families.
     */
    private ReplacingFontFinder fontFinder = new ReplacingFontFinder( new SoftFontLayoutMap(), new Hashtable<>(),
                                                                     null, ReplacingFontFinder.EMB_FONT_CONSUMER.PDF );

    private FontLayout currentLayout;

    /**
     * One table per logical font type, indexed like FontConstants.LOGICAL_FONT_NAMES. The entries
     * stay null unless loadPreferredFonts ran.
     */
    private FontFallbackTable[] fallbackTables = new FontFallbackTable[3];

    private boolean replaceNotEmbeddedFonts;

    /**
     * Creates a new instance.
     * 
     * @param document The PDF document.
     */
    public PdfFontManager( PdfContext document )
    {
        this.document = document;
        fonts = new ArrayList<BaseFont>( 10 );
    }


    /**
     * Must run before the first getFont call. Until it does, replaceNotEmbeddedFonts is false and
     * no fallback tables exist.
     */
    void prepareOutput()
    {
        replaceNotEmbeddedFonts = document.getConfig().isReplaceNotEmbeddedFonts();
        if( replaceNotEmbeddedFonts )
            loadPreferredFonts();
    }


    private void loadPreferredFonts()
    {
        // The order of these lists must match FontConstants.LOGICAL_FONT_NAMES, because the same
        // index selects the table and the expected type name.
        List<String>[] listOfPreferredFonts = new List[]
        {
            document.getConfig().getListOfPreferredSerifFontNames(),
            document.getConfig().getListOfPreferredSansSerifFontNames(),
            document.getConfig().getListOfPreferredMonospacedFontNames()
        };
        for( int i = 0; i < listOfPreferredFonts.length; i++ )
        {
            fallbackTables[i] = new FontFallbackTable();
            if( listOfPreferredFonts[i] == null )
                listOfPreferredFonts[i] = new ArrayList<String>();
        }
        int logicalFontTypes = listOfPreferredFonts.length;
        for( int type = 0; type < logicalFontTypes; type++ )
        {
            List<String> typeList = listOfPreferredFonts[type];
            // The configured order sets priority: the first family covering a block owns it, and
            // later families are only listed in getFamilies for the per-character search.
            for( String name : typeList )
            {
                FontFamily preferredFontFamily = findInstalledFamily( name );
                if( preferredFontFamily != null )
                {
                    String fontFamilyType = preferredFontFamily.getFontType();
                    // A type mismatch is only logged. The family is still added to this type's
                    // table.
                    if( fontFamilyType != FontConstants.LOGICAL_FONT_NAMES[type] )
                    {
                        Logger logger = LogManager.getConfigLogger();
                        if( logger.isWarning() )
                            logger.warn( "Font type " + fontFamilyType + " of font " + name + " does not match type "
                                + FontConstants.LOGICAL_FONT_NAMES[type] );
                    }
                    FontFallbackTable fft = fallbackTables[type];
                    fft.getFamilies().add( preferredFontFamily );
                    List<UnicodeCharBlock> cbList = (List<UnicodeCharBlock>)(List)preferredFontFamily.getUnicodeCharBlocks();
                    for( UnicodeCharBlock b : cbList )
                    {
                        if( fft.getFamily( b ) == null )
                        {
                            // only block where font is configured as first.
                            fft.putFamily( b, preferredFontFamily );
                        }
                    }
                }
                else
                {
                    Logger logger = LogManager.getConfigLogger();
                    if( logger.isError() )
                        logger.error( "Font configuration: Replacing embedded font " + name + " not found" );
                }
            }
        }
    }


    /**
     * Get the described {@link BaseFont font}. If not embedded fonts are replaced, an installed font is searched for
     * the text first. The font is registered and added to the resources of the page.
     * 
     * @param name The font name.
     * @param style The font style, see {@link FontNameProcessor#getCompositeName(String, int)}.
     * @param flags The flags for the specified font.
     * @param text the text to find the correct font and to check the font compatibility
     * @param page The current sheet to add the font, can be null
     * @return The font.
     */
    public BaseFont getFont( String name, int style, int flags, @Nonnull String text, PdfPage page )
    {
        // An installed font with this name and style is always preferred, whether or not
        // replacement is enabled.
        BaseFont toAdd = getInstalledFont( name, style, page );
        if( toAdd == null )
        {
            if( replaceNotEmbeddedFonts )
            {
                // If no replacement is found, PDF/A and PDF/UA output fails here. Other output
                // falls back to createFont.
                toAdd = ( findReplacementFont( name, style, text, page ) );
                if( toAdd != null )
                {
                    registerFont( toAdd );
                    addFontResource( toAdd, page );
                    return toAdd;
                }
                else if( document.getConfig().getPdfA() != null || document.getConfig().getPdfUA() != null )
                {
                    throw ValueExceptions.create( ReportErrorCode.PDFA_CantReplaceFont, name );
                }
            }
            toAdd = createFont( name, style, flags, text, page );
        }
        toAdd.isCompatible( text );
        registerFont( toAdd );
        addFontResource( toAdd, page );
        return toAdd;
    }


    /**
     * Results are cached by composite name, including misses. Only a cached hit adds the font to
     * the page here; new fonts are added by the caller.
     */
    private @Nullable Type0Font getInstalledFont( @Nonnull String name, int style, @Nonnull PdfPage page )
    {
        String composedName = FontNameProcessor.getCompositeName( name, style );
        Type0Font type0 = fontsByCompositeName.get( composedName );
        if( type0 != null )
        {
            addFontResource( type0, page );
            return type0;
        }
        else if( fontsByCompositeName.containsKey( composedName ) )
            return null;
        InstalledFontTT installedFont1 = fontFinder.getInstalledFontByNameAndStyle( name, style );
        if( installedFont1 == null )
        {
            // A missing style also marks the styles it contains as missing. Bold italic marks
            // bold, italic and plain; bold or italic marks plain. The fall through is intended.
            fontsByCompositeName.put( composedName, null );
            // mark the styles contained in this style as not installed too
            switch( style )
            {
                case Font.BOLD | Font.ITALIC:
                    composedName = FontNameProcessor.getCompositeName( name, Font.BOLD );
                    fontsByCompositeName.put( composedName, null );
                    composedName = FontNameProcessor.getCompositeName( name, Font.ITALIC );
                    fontsByCompositeName.put( composedName, null );
                    // fall through
                case Font.BOLD:
                case Font.ITALIC:
                    composedName = FontNameProcessor.getCompositeName( name, Font.PLAIN );
                    fontsByCompositeName.put( composedName, null );
                    break;
                default:
                    break;
            }
            return null;
        }
        // check for existing compositefont with subfont
        int sfStyle = installedFont1.getTTFont().getStyle();
        // These are the requested style bits the installed font lacks. For example, BOLD|ITALIC
        // (3) requested on an installed BOLD (1) face gives 2, ITALIC.
        int flags = style & ~sfStyle;
        // An installed font already wrapped under another name is reused through deriveVariant.
        // This keeps a single font per installed font, matched by identity.
        for( Type0Font prevFont : fontsByCompositeName.values() )
        {
            if( prevFont != null && prevFont.getSubFont() == installedFont1 )
            {
                // reuse subfont in another compositefont
                Type0Font type0Font = (Type0Font)prevFont.deriveVariant( name, flags );
                fontsByCompositeName.put( composedName, type0Font );
                return type0Font;
            }
        }
        // create a new font for the installed font
        Type0Font type0Font = new Type0Font( document, style, nextResourceName(), name, (SubFontTT)(Object)installedFont1, fontFinder );
        if( style != sfStyle )
            type0Font.setFlags( flags );
        fontsByCompositeName.put( composedName, type0Font );
        return type0Font;
    }


    /**
     * Counts code points per Unicode block. usedChar is the code point at which the current
     * leading block took the lead. For "ab€€€", Basic Latin leads at 'a' with 2 counts, then the
     * euro's block takes over at the third '€' with 3.
     */
    private @Nullable Type0Font findReplacementFont( String name, int style, String text, PdfPage page )
    {
        UnicodeCharBlock mostFrequent = null;
        int maxNum = 0;
        int usedChar = ' ';
        int[] numUse = UnicodeCharBlock.getArrayForOrdinalCount();
        int length = text.length();
        int p = 0;
        // Sized by char length. p counts code points, so it stays at or below length when
        // surrogate pairs occur.
        int[] uc = new int[length];
        UnicodeCharBlock[] ucb = new UnicodeCharBlock[length];
        for( int i = 0; i < length; )
        {
            int codePoint = text.codePointAt( i );
            uc[p] = codePoint;
            UnicodeCharBlock unicodeBlock = UnicodeCharBlock.getUnicodeBlock( codePoint );
            ucb[p++] = unicodeBlock;
            int thisN = ++numUse[unicodeBlock.ordinal()];
            if( thisN > maxNum )
            {
                if( mostFrequent != unicodeBlock )
                {
                    mostFrequent = unicodeBlock;
                    usedChar = codePoint;
                }
                maxNum = thisN;
            }
            i += Character.charCount( codePoint );
        }
        // Empty text finds no block, so Basic Latin is searched with a space as the character.
        if( mostFrequent == null )
        {
            mostFrequent = UnicodeCharBlock.BASIC_LATIN;
        }
        Type0Font pdfFont = null;
        // This ID indexes fallbackTables, so it must lie in 0..2.
        int ordinal = FontUtils.getFontFamilyTypeID( name );
        // search a font for the most frequent block first, then for the other characters
        pdfFont = findFallbackFont( ordinal, mostFrequent, style, page, usedChar );
        if( pdfFont == null )
        {
            for( int i = 0; i < p; i++ )
            {
                int chr = uc[i];
                // Each remaining character is tried in text order, and the first font found wins.
                // Characters equal to usedChar are skipped because they were already tried.
                if( chr != usedChar )
                {
                    pdfFont = findFallbackFont( ordinal, ucb[i], style, page, chr );
                    if( pdfFont != null )
                        return pdfFont;
                }
            }
        }
        return pdfFont;
    }


    /**
     * Searches an installed font for the given block: first in the configured fallback table, then a family of the
     * table that can display the character, and finally a replacing font family of the font finder.
     * 
     * @param e the font family type (serif, sans serif or monospaced)
     * @param ucb block of the used Unicode character in the string
     * @param style the font style
     * @param page pdf page where font is used
     * @param chr the character that should be displayed
     * @return the font or null if none was found
     */
    private Type0Font findFallbackFont( int e, UnicodeCharBlock ucb, int style, PdfPage page,
                                        int chr )
    {
        FontFamily ff = null;
        FontFallbackTable fallBackTable = fallbackTables[e];
        if( fallBackTable != null )
        {
            ff = fallBackTable.getFamily( ucb );
        }
        if( ff == null && fallBackTable != null )
        {
            List<FontFamily> family = fallBackTable.getFamilies();
            for( FontFamily fam : family )
            {
                InstalledFontTT ifont = fontFinder.getInstalledFontByNameAndStyle( fam.getName(), style );
                if( ifont != null && ifont.canDisplay( chr ) )
                {
                    ff = fam;
                    break;
                }
            }
        }
        if( ff == null )
        {
            ff = fontFinder.getReplacingFontFamily( ucb, FontConstants.LOGICAL_FONT_NAMES[e], style, chr );
            // For these blocks only, a second search uses NON_PLAIN_0 before giving up.
            if( ff == null && ucb != null && ( ucb.getBlockGroupID() == 59 || ucb.getUniqueBlockID() == 327739 ) )
            {
                ff = fontFinder.getReplacingFontFamily( UnicodeCharBlock.NON_PLAIN_0,
                                                        FontConstants.LOGICAL_FONT_NAMES[e], style, chr );
            }
            if( ff == null )
                return null;
        }
        // Resolving through getInstalledFont caches the replacement under its own composite name.
        return getInstalledFont( ff.getName(), style, page );
    }


    /**
     * An existing font is reused when it has the alias and the same bold/italic bits (style & 3).
     * ZapfDingbats ignores the text. Other fonts also need the same text-and-name key and
     * compatibility.
     */
    private @Nonnull BaseFont createFont( String name, int style, int flags, @Nonnull String text, PdfPage page )
    {
        // Determine existing font
        int sizeFonts = fonts.size();
        for( int i = 0; i < sizeFonts; i++ )
        {
            BaseFont cFont = fonts.get( i );
            if( ( cFont.hasAlias( name, false ) ) && ( ( ( cFont.getStyle() & 3 ) == ( style & 3 ) ) ) )
            {
                if( "ZapfDingbats".equals( name ) )
                {
                    return cFont;
                }
                else
                {
                    long hash = computeFontKey( text, name );
                    if( hash == cFont.getId() && cFont.isCompatible( text ) )
                    {
                        return cFont;
                    }
                }
            }
        }

        // Recomputed because the loop may not have run or may have left the key of a different
        // font. The code below reads the fontKey field.
        computeFontKey( text, name );
        int fonttype;
        // Symbol is always Type 1. Names that are not standard and unmapped always become Java
        // TrueType fonts (7).
        if( document.getConfig().isMapAdobeFonts() || PdfFontUtils.isStandardFontName( name ) )
        {
            if( "Symbol".equals( name ) )
            {
                fonttype = 1;
            }
            else
            {
                // get the font type
                fonttype = PdfFontUtils.getFontType( fontKey );
            }
        }
        else
        {
            fonttype = 7;
        }

        BaseFont cFont;
        switch( fonttype )
        {
            case 1:
                // create a new Type 1 font
                String baseMapName = PdfFontUtils.getFontFileName( name, style, fontKey );
                String encoding = "WinAnsiEncoding";
                if( "ZapfDingbats".equals( name ) )
                {
                    encoding = null;
                    // ZapfDingbats gets no encoding and a fixed key, so all its uses share one
                    // font regardless of text.
                    fontKey = -1;
                }

                // check if the font isn't stored yet
                cFont = findExistingFont( fonttype, style, fontKey, baseMapName );
                if( cFont == null )
                {
                    cFont = createType1Font( baseMapName, encoding, fontKey, style, name );
                }
                else
                {
                    cFont.addAlias( name );
                }
                break;
            case 3:
                // check if the font isn't stored yet
                cFont = findExistingFont( fonttype, style, fontKey, name );
                if( cFont == null )
                {
                    cFont = new StandardFont( document, fontKey, style, name, flags );
                }
                else
                {
                    cFont.addAlias( name );
                }
                break;
            case 4:
                throw new RuntimeException( "invalid font type: FONTTYPE_TT_LONG" );
            case 5:
                // check if the font isn't stored yet
                cFont = findExistingFont( fonttype, style, fontKey, null );
                if( cFont == null )
                {
                    cFont = new CompositeFont( document, fontKey, style, name );
                }
                else
                {
                    cFont.addAlias( name );
                }
                break;
            case 7:
                cFont = new JavaTrueTypeFont( document, fontKey, style, name, flags, document.getObjectRegistry() );
                break;
            default:
                throw new UnsupportedOperationException( "Unknown type '" + fonttype + "' found by font " + name );
        }
        return cFont;
    }


    /**
     * Relies on the composed name ending in exactly one style digit. The rest is compared with the
     * lowercased family name. If no family in the getNext chain has that style, the first family
     * is returned.
     */
    private @Nullable FontFamily findInstalledFamily( String name )
    {
        String composedName = FontNameProcessor.getComposedName( name, 0 );
        int l = composedName.length();
        String familyName = composedName.substring( 0, l - 1 );
        int style = Integer.parseInt( composedName.substring( l - 1 ) );

        List<?> fontList = FontPool.getFontInstalled();
        for( int i = 0; i < fontList.size(); i++ )
        {
            FontFamily fontFamily = (FontFamily)fontList.get( i );

            if( familyName.equals( fontFamily.getName().toLowerCase() ) )
            {
                if( fontFamily.getStyle() != style )
                {
                    FontFamily curFontFamily = fontFamily;
                    while( ( curFontFamily = curFontFamily.getNext() ) != null )
                    {
                        if( curFontFamily.getStyle() == style )
                        {
                            fontFamily = curFontFamily;
                            break;
                        }
                    }
                }
                return fontFamily;
            }
        }

        return null;
    }


    /**
     * Add a font to the text document and assigns an index value.
     * 
     * @param font The font.
     */
    private void registerFont( BaseFont font )
    {
        // Keys are F1, F2, ... in registration order. A font already in the list keeps its key.
        if( !fonts.contains( font ) )
        {
            fonts.add( font );
            font.setKey( "F" + ( fonts.size() ) );
        }
    }


    /**
     * Add a font to the font resources of the page.
     * 
     * @param font The font.
     * @param page The page, can be null
     */
    public void addFontResource( BaseFont font, PdfPage page )
    {
        if( page != null )
        {
            // Assumes every page's resources already contain a "Font" dictionary.
            ResourceDictionary fonts = (ResourceDictionary)page.getResources().getResource( "Font" );
            fonts.putResource( font.getKey(), font );
        }
    }


    /**
     * Get a FontLayout object for a certain font
     * 
     * @param name The font name
     * @param style Font style
     * @param flags The flags for the specified font.
     * @param text the text to render, in order to determine correct embedded font
     * @param page The current sheet to add the font, can be null
     * @return The newly created FontLayout object
     */
    public FontLayout getFontLayout( @Nonnull String name, int style, int flags, @Nonnull String text,
                                     @Nullable PdfPage page )
    {
        // Only a TrueType layout is cached. When name, style and flags match it is returned
        // without consulting text or page.
        if( currentLayout instanceof TTFontLayout )
        {
            if( currentLayout.equals( name, style, flags ) )
                return currentLayout;
        }
        BaseFont font = getFont( name, style, flags, text, page );
        if( replaceNotEmbeddedFonts )
            name = font.getFontName();
        currentLayout = font.layoutText( name, flags );
        return currentLayout;
    }


    /**
     * Counts through A–Z like an odometer: AAAAAA, AAAAAB, ..., AAAAAZ, AAAABA. After 26^6 =
     * 308,915,776 names, ZZZZZZ wraps back to AAAAAA.
     */
    private String nextResourceName()
    {
        if( lastResourceName != null )
        {
            char[] all = lastResourceName.toCharArray();
            for( int i = lastResourceName.length() - 1; i >= 0; i-- )
            {
                char ch = all[i];
                if( ch < 'Z' )
                {
                    all[i] = (char)( ch + 1 );
                    break;
                }
                else
                {
                    all[i] = 'A';
                }
            }
            lastResourceName = new String( all );
        }
        else
        {
            lastResourceName = "AAAAAA";
        }

        return lastResourceName;
    }


    /**
     * Also stores the key in fontKey, which createFont relies on.
     */
    private long computeFontKey( String text, String name )
    {
        fontKey = PdfFontUtils.hashFontKey( text, name );
        return fontKey;
    }


    private BaseFont createType1Font( String baseMapName, String encoding, long fontKey, int style, String name )
    {
        return new Type1Font( document, fontKey, style, baseMapName, encoding, name );
    }


    /**
     * Type, full style and ID must all match. Type 5 needs nothing more, type 1 also compares the
     * base font name, and type 3 compares the family index. Only these types may be passed.
     */
    private BaseFont findExistingFont( int fonttype, int style, long id, String stdFamilie )
    {
        for( BaseFont font : fonts )
        {
            if( font.getType() == fonttype )
            {
                if( font.getStyle() == style )
                {
                    if( font.getId() == id )
                    {
                        switch( fonttype )
                        {
                            case 1:
                                String basename = ( (Type1Font)font ).getBaseFontName();
                                if( stdFamilie.equals( basename ) )
                                {
                                    return font;
                                }
                                break;
                            case 5:
                                return font;
                            case 3:
                                int index = PdfFontUtils.getStandardFamilyIndex( stdFamilie, id );
                                if( ( (StandardFont)font ).getFamilyIndex() == index )
                                {
                                    return font;
                                }
                                break;
                            default:
                                throw new IllegalArgumentException( "This method cannot be used for fonttype "
                                    + fonttype );
                        }
                    }
                }
            }
        }
        return null;
    }


    @Override
    public FontLayout createFontLayout( @Nonnull String name, int style, int sizeInTwips, @Nonnull String text, @Nullable DocumentSettings fontOptions )
    {
        // Measuring uses the same PDF font as drawing, so the widths match the written glyphs.
        return getFontLayout( name, style, sizeInTwips, text, null );
    }

    @Override
    public @Nonnull DocumentSettings createTextChunkSplitter( boolean splitTextChunks )
    {
        return createDocFontFinder( splitTextChunks );
    }

    /**
     * Creates the document settings with the font finder of this manager.
     * 
     * @param embeddedFonts whether fonts are embedded
     * @return the document settings
     */
    @Nonnull
    DocumentSettings createDocFontFinder( boolean embeddedFonts )
    {
        // The settings share this manager's font finder and its replacement state.
        return new DocumentSettings( embeddedFonts, fontFinder );
    }

}

package com.inet.report.renderer.java;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.font.FontUtils;
import com.inet.font.cache.FontCacheLocator;
import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.SubFontTTInfo;
import com.inet.font.layout.TTFontLayout;
import com.inet.font.truetype.ReplacingFontFinder;
import com.inet.font.truetype.SubFontTT;
import com.inet.report.BaseUtils;
import com.inet.report.ParameterApplier;
import com.inet.report.layout.FontLayoutWrapper;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.NativeFontRegistry;
import com.inet.report.renderer.doc.Adornment;
import com.inet.shared.utils.MemoryStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writer for the font and adornment data of a report stream.
 */
public class FontCacheWriter {

    /**
     * Flag to activate the ttf compression of embedded fonts for the viewer.
     */
    private static final ConfigValue<Boolean> compressFontViewer = new ConfigValue<Boolean>(ConfigKey.COMPRESS_FONT_VIEWER);

    /**
     * Caches one info per font object so each embedded font is stored once and only re-sent when
     * more characters are needed.
     */
    private Map<SubFontTT, SubFontTTInfo> subFontInfos = new HashMap<SubFontTT, SubFontTTInfo>();

    private ArrayList<Adornment> adornments = new ArrayList<>();

    private List<FontContext> fontContexts = new ArrayList<>();

    private HashMap<String, Integer> fontContextIndices = new HashMap<>();

    private HashMap<String, SubFontTTInfo> fontInfosByName = new HashMap<>();

    private NativeFontRegistry renderer;

    private ReplacingFontFinder fontFinder;

    private int idCounter;

    /**
     * Creates a new instance.
     *
     * @param capabilities
     *            provides the native font registry and the font finder.
     */
    public FontCacheWriter( JavaWriterCapabilities capabilities ) {
        renderer = capabilities.nativeFontRegistry;
        fontFinder = capabilities.fontFinder;
    }

    /**
     * Get the index (within the current frame) of the given {@link Adornment}.
     * <p>
     * If the adornment was not seen yet in the current frame, it will created to
     * be persistent.
     *
     * @param adornment
     *            The adornment which has the required index.
     * @return The index of the adornment, or the next (new) index.
     */
    int indexOfAdornment( Adornment adornment ) {
        // Searches from the end, so the most recently added equal adornment is found first;
        // equality, not identity, decides reuse.
        for( int i = adornments.size() - 1; i >= 0; i-- ) {
            Adornment adornment2 = adornments.get( i );
            if( adornment2.equals( adornment ) ) {
                return i;
            }
        }
        adornments.add( adornment );
        return adornments.size() - 1;
    }

    final int getFontContextIndex( String name, int newStyle, int newSizeTwips ) {
        // Name and style are joined without a separator, so for example "Arial1" with style 2 and
        // "Arial" with style 12 both give "Arial12 ..." and share one index.
        String key = name + newStyle + ' ' + newSizeTwips;
        Integer index = fontContextIndices.get( key );
        if( index != null ) {
            return index.intValue();
        }

        // Only a cache miss resolves a layout; the new context starts with 0 as its second
        // argument and the requested style.
        final FontLayout fl = getFontLayout2( name, newStyle, newSizeTwips, null );
        fontContexts.add( new FontContext( fl, 0, newStyle ) );
        int index2 = fontContexts.size() - 1;
        fontContextIndices.put( key, index2 );
        return index2;
    }

    /**
     * Get the index (within the current frame) of the given
     * {@link FontContext}.
     * <p>
     * If the font context was not seen yet in the current frame, it will created
     * to be persistent.
     *
     * @param fontContext
     *            The font context which has the required index.
     * @return The index of the font context, or the next (new) index.
     */
    int indexOfFontContext( FontContext fontContext ) {
        FontLayout font = fontContext.getFontLayout();

        // Uses the same key format as getFontContextIndex, so both methods share one index table
        // and a context added by either is found by the other.
        String key = font.getName() + fontContext.getCcStyle() + ' '
                + font.getSizeTwips();
        Integer index = fontContextIndices.get(key);
        if( index != null ) {
            return index.intValue();
        }

        fontContexts.add( fontContext );
        int index2 = fontContexts.size() - 1;
        fontContextIndices.put( key, new Integer( index2 ) );
        return index2;
    }

    /**
     * Get the {@link FontLayout} that is completely initialized.
     *
     * @param name
     *            The name of the font.
     * @param style
     *            The style for the font
     * @param twip
     *            A number of twip encoded as int.
     * @param defFontName
     *            a default name.
     * @return A complete {@link FontLayout}
     */
    public FontLayout getFontLayout2( String name, int style, int twip, String defFontName ) {
        boolean useAwtIfNotEmbedded = false;
        // An embedded TrueType layout from the cache wins at once; a non-embedded one only sets
        // the flag passed on to the final lookup.
        TTFontLayout fl = FontCacheLocator.get().getFontCache().getTTFontLayout(name, style, twip, fontFinder );
        if( fl != null ) {
            if( fl.isEmbedded() ) {
                return fl;
            }
            useAwtIfNotEmbedded = true;
        }
        // Native fonts are registered under the requested name; otherwise the name is replaced by
        // its configured mapping before the lookup.
        if( ParameterApplier.isUseNativeFonts() ) {
            renderer.addNativeFont( name );
        } else {
            name = FontUtils.getFontMapping( name );
        }
        return FontCacheLocator.get().getFontCache().getFontLayout( name, style, twip, useAwtIfNotEmbedded );
    }

    /**
     * @return the next free id (will start with 1).
     */
    public int nextId() {
        // Pre-increment, so the first call returns 1 and 0 is never handed out.
        return ++idCounter;
    }

    /**
     * Write the font contexts and the adornments.
     *
     * @param out
     *            write the data in this MemoryStream
     * @param info
     *            used document help
     */
    public void writeFontData( MemoryStream out, DocumentOutput info ) {
        writeFontContexts( fontContexts, info, out );

        // Each block is written as a tag, then content, then its byte length inserted at the
        // remembered offset, so the length covers only the content written after the tag.
        out.writeUTF8Int( 12 );
        int token = out.size();

        for( int i = 0; i < adornments.size(); i++ ) {
            Adornment a = adornments.get( i );

            int lineW = a.getLineWidth();
            // An adornment with no border style on any side and no width is written with width 20
            // instead of 0.
            if( a.getLeftStyle() == 0 && a.getRightStyle() == 0
                    && a.getTopStyle() == 0 && a.getBottomStyle() == 0
                    && lineW == 0 ) {
                lineW = 20;
            }
            out.writeUTF8Int( 15 );
            int token2 = out.size();
            out.writeUTF8Int( a.getLeftStyle() );
            out.writeUTF8Int( a.getRightStyle() );
            out.writeUTF8Int( a.getTopStyle() );
            out.writeUTF8Int( a.getBottomStyle() );
            out.writeUTF8Int( lineW );
            out.writeUTF8Int( a.getRoundingWidth() );
            out.writeUTF8Int( a.getRoundingHeight() );
            // The shadow flag is sent as 4 or 0 rather than as a boolean.
            out.writeUTF8Int( a.isShadow() ? 4 : 0 );
            out.insertUTF8Int( token2, out.size() - token2 );
        }
        out.insertUTF8Int( token, out.size() - token );

        // reset adornment table
        adornments.clear();
    }

    // character caching

    /**
     * Extract all necessary information from the font.
     *
     * @param subFontTT
     *            The font.
     * @param fontName
     *            The font name within the print job.
     * @param usedChars
     *            The characters that are needed for this font.
     * @param doc
     *            The document in which the information will be send to the
     *            viewer.
     * @return The font info which can also be searched by font name in the
     *         cache.
     * @throws IOException
     *             If an io exception occurs during storing the font data.
     */
    SubFontTTInfo getSubFontInfo( SubFontTT subFontTT, String fontName, int usedChars, DocumentOutput doc ) throws IOException {
        // Looks up by name first and then by font object, so either match reuses the existing id.
        SubFontTTInfo info = fontInfosByName.get(fontName);
        if( info == null ) {
            info = subFontInfos.get( subFontTT );
        }
        if( info == null ) {
            // Ids start at 1 and follow insertion order, which lets setFontData address the slot
            // as id - 1.
            int id = fontInfosByName.size()+1;
            info = new SubFontTTInfo( subFontTT, id, usedChars );
            fontInfosByName.put(fontName, info);
            doc.addFontData( toFontBytes( info ) );
            subFontInfos.put( subFontTT, info );
        } else if( info.charCount < usedChars ) {
            info.charCount = usedChars;
            doc.setFontData( toFontBytes( info ), info.id - 1 );
        }
        return info;
    }

    /**
     * Calculate the complete byte array of an embedded font.
     *
     * @param info
     *            to store
     * @return byte array
     * @throws IOException
     *             sub stream
     */
    private byte[] toFontBytes( SubFontTTInfo info ) throws IOException {
        // The initial capacity of 500 bytes per character is only a size hint; with 0 characters
        // the stream starts empty.
        MemoryStream out = new MemoryStream( info.charCount * 500 );
        ReportEnvelopeWriter.writeHeader( out );
        out.writeUTF8Int( 0x34 );
        int token = out.size();
        out.writeUTF8Int( info.id );
        out.insertUTF8Int( token, out.size() - token );

        out.writeUTF8Int( 0x35 );
        token = out.size();
        out.writeUTF8Int( info.charCount );
        out.insertUTF8Int( token, out.size() - token );

        out.writeUTF8Int( 0x36 );
        token = out.size();
        // The flag is written before the font bytes, so the reader knows how to decode the data
        // that follows.
        boolean compress = compressFontViewer.get().booleanValue(); // if compression is activated for embedded font for viewer
        out.writeUTF8Boolean( compress );
        byte[] fontBytes = info.subFontTT.toByteArray( compress, false );
        out.writeUTF8Int( fontBytes.length );
        out.write( fontBytes );
        out.insertUTF8Int( token, out.size() - token );

        ReportEnvelopeWriter.writeChecksum( out );
        return out.toByteArray();
    }

    /**
     * Write a list with all used fontContexts in the normal streaming section.
     *
     * @param fontContextList
     *            list with {@link FontContext} instances.
     * @param doc
     *            the information to send data to the viewer.
     * @param out
     *            write the data in this MemoryStream
     */
    void writeFontContexts( List<FontContext> fontContextList, DocumentOutput doc, MemoryStream out ) {
        out.writeUTF8Int( 0xA );
        int token2 = out.size();

        for( FontContext fontContext : fontContextList ) {
            int embeddedId = 0;
            int charCount = 0;

            int style = fontContext.getCcStyle();
            FontLayout fontOriginal = unwrapLayout( fontContext );
            FontLayout font = fontOriginal.unwrap();
            if( font instanceof TTFontLayout && ((TTFontLayout) font).isEmbedded() ) {
                try {
                    // The style is part of the key, so the bold and regular faces of one family
                    // get separate embedded ids.
                    String fontName = font.getName()+style; // consider also style in key
                    SubFontTT script = (SubFontTT) (Object) ((TTFontLayout) font).getInstalledFontTT();
                    charCount = script.getCharCount();
                    // A font with no used characters is written as not embedded, with id 0.
                    if( charCount > 0 ) {
                        embeddedId = getSubFontInfo( script, fontName, charCount, doc ).id;

                        // remove the style that the embedded font already provides
                        style = style & (~((TTFontLayout) font ).getNativeStyle() );
                    }
                } catch( Throwable e ) {
                    BaseUtils.error( "problem while creating embedded font '" + font.getName() + "':" );
                    BaseUtils.error( e );
                    embeddedId = 0;
                    charCount = 0;
                }
            }

            out.writeUTF8Int( 0xD );
            int token = out.size();
            out.writeStringJava2( font.getName() );
            out.writeUTF8Int( style );
            out.writeUTF8Int( font.getSizeTwips() );
            out.writeUTF8Int( embeddedId );
            out.writeUTF8Int( charCount );
            out.insertUTF8Int( token, out.size() - token );
        }

        out.insertUTF8Int( token2, out.size() - token2 );
    }

    private static FontLayout unwrapLayout( FontContext fontContext ) {
        // Strips up to two wrapper layers: the generic unwrap and then a FontLayoutWrapper's base
        // layout. The caller unwraps once more.
        FontLayout fontOriginal = fontContext.getFontLayout().unwrap();
        if( fontOriginal instanceof FontLayoutWrapper ) {
            return ((FontLayoutWrapper)fontOriginal).getBaseLayout();
        }
        return fontOriginal;
    }
}

package com.inet.report.renderer.postscript;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.font.FontPool;
import com.inet.font.FontUtils;
import com.inet.font.IRendererPostscript;
import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.SoftFontLayoutMap;
import com.inet.font.truetype.ReplacingFontFinder;
import com.inet.font.truetype.SubFontTT;
import com.inet.report.BaseUtils;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.layout.FontLayoutWrapper;
import com.inet.shared.utils.MemoryStream;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Manages the font writing part of the postscript renderer.<br>
 * It holds methods which write out chunk related font data (font objects,
 * font size, underline, strike out).
 */
class PostscriptFontWriter implements IRendererPostscript {

    private transient Font currentFont;

    /**
     * buffer the current FontMetric to speed up conversions.
     */
    private transient FontMetrics currentFontMetrics;

    /**
     * <code>styleSuffixes</code> are added to fontnames to build the key of a font
     * with its style, e.g. "MyFontA" with "bold" becomes "MyFontA Bold"
     */
    final static String[] styleSuffixes = { "", " Bold", " Italic",
        " Bold Italic" };

    private static final ConfigValue<String> serifFontMapping =
            new ConfigValue<>(ConfigKey.FONTMAPPING_PS_SERIF);

    private static final ConfigValue<String> sansSerifFontMapping =
            new ConfigValue<>(ConfigKey.FONTMAPPING_PS_SANSSERIF);

    private static final ConfigValue<String> monospacedFontMapping =
            new ConfigValue<>(ConfigKey.FONTMAPPING_PS_MONOSPACED);

    /**
     * file names of the registered embedded fonts
     */
    private ArrayList<String> fontFiles;

    /**
     * styles of the registered embedded fonts
     */
    private ArrayList<Integer> fontStyles;

    /**
     * keys (font name with style suffix) of the registered embedded fonts
     */
    private ArrayList<String> fontKeys;

    private ArrayList<ArrayList<Integer>> usedCharCodes;

    private ArrayList<ArrayList<String>> usedCharEncodings;

    private ArrayList<Boolean> fontEmulatedItalic;

    private ReplacingFontFinder fontFinder = new ReplacingFontFinder(new SoftFontLayoutMap(), new Hashtable<>(), null,
            ReplacingFontFinder.EMB_FONT_CONSUMER.PS);

    /**
     * String holding TrueType tables during font embedding process
     */
    private String ttTablesData = "";

    /**
     * An Array of Chars used in current font
     */
    private Object[] usedChars;

    /**
     * Level of generated PostScript
     */
    private int psLevel = 1;

    /**
     * Creates an instance of a PostscriptFontWriter
     *
     * @param psLevel Level of generated Postscript
     */
    PostscriptFontWriter(int psLevel) {
        this.psLevel = psLevel;
        // Below level 3 the lists stay null until registerEmbeddedFont is called, and it returns
        // before creating them in that case.
        if (psLevel >= 3) {
            fontFiles = new ArrayList<>();
            fontStyles = new ArrayList<>();
            fontKeys = new ArrayList<>();
            usedCharCodes = new ArrayList<>();
            usedCharEncodings = new ArrayList<>();
            fontEmulatedItalic = new ArrayList<>();
        }
    }

    /**
     * Returns the currently selected font
     *
     * @return Font
     */
    Font getFont() {
        if (currentFont == null) {
            // Arial, plain, 150 is the default when no font has been set.
            Font font = new Font("Arial", Font.PLAIN, 150);
            // The metrics are resolved before currentFont is assigned. resolveFontMetrics returns
            // the cached metrics when the font equals currentFont, which here would still be null.
            currentFontMetrics = resolveFontMetrics(font);
            currentFont = font;
        }
        return currentFont;
    }

    /**
     * returns the <code>FontMetrics</code> of the specified font.
     *
     * @param font - the font for which the <code>FontMetrics</code> should be
     *        returned
     * @return the <code>FontMetrics</code> of the specified font
     */
    private final FontMetrics resolveFontMetrics(Font font) {
        // Metrics come from the font that getFont(String, int, int) maps to, so they describe the
        // embedded or standard font actually printed. The call may also register the font as
        // embedded.
        return !font.equals(currentFont) ? FontPool.getFontMetrics(getFont(font.getName(), font.getStyle(),
                font.getSize())) : currentFontMetrics;
    }

    /**
     * Writes the font selection, underline and strike out of a chunk
     *
     * @param currentChunk Chunk for which font is determined
     * @param mode Current Layout mode
     * @param stream Stream to which font should be written
     * @throws IllegalArgumentException If the chunk is neither a text nor a bullet chunk
     */
    void writeChunkFont(Chunk currentChunk, int mode, MemoryStream stream) throws IllegalArgumentException {
        boolean embedded = false; // flag that indicates if font was embedded in psLevel==3
        FontContext fc;
        String fontname;
        int fontsizeTwips;
        switch (currentChunk.getChunkType()) {
        case 1: // text chunk
            fc = ((TextChunk) currentChunk).getFontContext();
            break;
        case 3: // bullet chunk
            fc = ((BulletChunk) currentChunk).getFontContext();
            break;
        default:
            // The message holds only the numeric chunk type.
            throw new IllegalArgumentException("" + currentChunk.getChunkType());
        }
        FontLayout fontLayout = fc.getFontLayout().unwrap();
        fontname = fontLayout.getName();
        // Only the bold and italic bits are kept, giving 0..3, which is a valid index into
        // styleSuffixes.
        int style = fc.getCcStyle() & 3;
        fontsizeTwips = fontLayout.getSizeTwips();
        if (psLevel >= 3) {
            // write font in document itself
            String mappedName = mapFontFamily(fontname);
            registerEmbeddedFont(mappedName, style);
            // The key must be built from the mapped name, the same name registerEmbeddedFont was
            // given. Otherwise indexOf would miss the font just registered, and the chunk would
            // fall back to a standard font.
            String fontKey = mappedName + styleSuffixes[style];
            int idx = fontKeys.indexOf(fontKey);
            if (idx != -1) {
                // The result of this call is not used; the name actually written is derived from
                // the font key on the next line, so the selected name matches the one in the font
                // resource and the resource comments.
                toPsFontName(fontFiles.get(idx));

                writeFontDefinition(stream, toPsFontName(fontKey), fontsizeTwips);
                embedded = true;
            }
        }
        // A standard font is used for PostScript below level 3, or when the font could not be
        // embedded.
        if (!embedded) {
            writeFontDefinition(stream, resolvePsFontName(fontname, style), fontsizeTwips);
        }
        int inetFontHeightTwips = fontsizeTwips;
        if (!(fontLayout instanceof FontLayoutWrapper)) {
            // In mode 4, underline and strike out are skipped when one of the style bits 0xc is
            // set.
            if (mode != 4 || (fc.getCcStyle() & 0xc) <= 0) {
                if (fc.isUnderline()) {
                    stream.writeASCII(" [ ] 0 d ");
                    if (embedded) {
                        // Integer division of the font height: 240 twips gives "24 ul3", and
                        // strikethrough below gives "80 sk3".
                        stream.writeASCII(" " + inetFontHeightTwips / 10 + " ul3 ");
                    } else {
                        stream.writeASCII(" ul ");
                    }
                }
                if (fc.isStrikethrough()) {
                    stream.writeASCII(" [ ] 0 d ");
                    if (embedded) {
                        stream.writeASCII(" " + inetFontHeightTwips / 3 + " sk3 ");
                    } else {
                        stream.writeASCII(" sk ");
                    }
                }
            }
        }
    }

    /**
     * sets the current <code>Font</code>
     *
     * @param f0 - the new font
     */
    void setFont(Font f0) {
        if (!f0.equals(currentFont)) {
            // Same order as in getFont(): assigning currentFont first would make
            // resolveFontMetrics return the old metrics.
            currentFontMetrics = resolveFontMetrics(f0);
            currentFont = f0;
        }
    }

    /**
     * Resolves a java font name to a font usable for the postscript output.<br>
     * The generic names serif, sans-serif (and dialog) and monospaced are mapped to the standard postscript
     * fonts. Else the method tries to register the font as embedded font. If this fails a standard sans-serif
     * postscript font is used.
     *
     * @param fontnameJava the java name of the font
     * @param javaStyle the style
     * @param size The size of the font
     * @return the font
     */
    Font getFont(String fontnameJava, int javaStyle, int size) {
        // 1 = serif, 2 = sans serif, 3 = monospaced, 4 = embedded
        int mode;
        if (fontnameJava.equalsIgnoreCase("SERIF")) {
            mode = 1;
        } else if (fontnameJava.equalsIgnoreCase("SANSSERIF")) {
            mode = 2;
        } else if (fontnameJava.equalsIgnoreCase("dialog")) {
            mode = 2;
        } else if (fontnameJava.equalsIgnoreCase("MONOSPACED")) {
            mode = 3;
        } else {
            // This could be an embedded or a "System" font:
            // the call to registerEmbeddedFont adds this font
            // to the list of embedded fonts if possible.
            mode = registerEmbeddedFont(fontnameJava, javaStyle);
            if (mode != 4) {
                // Font embedding failed, so we stick with standard fonts
                javaStyle = 0;
            }
        }
        if (mode == 4) {
            String psFontName = fontnameJava + styleSuffixes[javaStyle];
            // mode is 4 only after registerEmbeddedFont succeeded or found the key, which means
            // psLevel >= 3 and fontKeys is not null.
            int idx = fontKeys.indexOf(psFontName);
            if (idx != -1) {
                // the font is registered, use it
                return FontPool.getFont(fontnameJava, javaStyle, size);
            }
        }
        // Standard fonts are taken
        return FontPool.getFont(standardPsFontName(mode, javaStyle), javaStyle, size);
    }

    /**
     * Is used in writeChunkFont and getFont(String, int, int) to turn a certain font into an embedded one
     * if not there already.
     *
     * @param fontName the name of the font
     * @param style the style
     * @return 2 (sans serif) if the font could not be embedded,
     *         4 (embedded) if the font was added as embedded font or is already registered
     */
    private int registerEmbeddedFont(String fontName, int style) {
        if (psLevel < 3) {
            // Postscript level 2 has no font embedding
            return 2;
        }
        if (fontFiles == null) {
            fontFiles = new ArrayList<>();
            fontStyles = new ArrayList<>();
            fontKeys = new ArrayList<>();
            usedCharCodes = new ArrayList<>();
            usedCharEncodings = new ArrayList<>();
            fontEmulatedItalic = new ArrayList<>();
        }
        boolean emuItalic;
        String fontKey = fontName + styleSuffixes[style];
        // A key that is already registered is reported as embedded without adding a second entry,
        // so each key appears once in the parallel lists.
        if (fontKeys.contains(fontKey)) {
            // Font with name already registered, is taken
            return 4;
        }
        try {
            SubFontTT aTrueTypeFont = FontPool.getInstalledFont(fontName, style, null, fontFinder);
            // Only fonts that report isEmbedded are registered; all others fall back to sans serif
            // with a warning.
            if (aTrueTypeFont != null && aTrueTypeFont.isEmbedded()) {
                SubFontTT tempTrueTypeFont = aTrueTypeFont;
                Integer tempFontStyle = Integer.valueOf(style);
                fontFiles.add(tempTrueTypeFont.filenameOfTTFont());
                // italic has to be emulated if only a plain font file is available
                emuItalic =
                        tempTrueTypeFont.getTTFont().getStyle() == Font.PLAIN && (style & Font.ITALIC) != 0 ? true
                                : false;
                fontEmulatedItalic.add(Boolean.valueOf(emuItalic));
                fontStyles.add(tempFontStyle);
                // fontFiles, fontStyles, fontKeys, fontEmulatedItalic, usedCharCodes and
                // usedCharEncodings are parallel lists: entry i of each describes the same
                // registered font. Callers rely on fontKeys.indexOf to address the others.
                fontKeys.add(fontKey);
                // get some place where to store used chars, starting with char code 0
                ArrayList<Integer> aUsedCharCodeArray = new ArrayList<>();
                // Char code 0 is registered first with encoding "0000", so index 0 of both
                // per-font lists always holds it. The first real character then gets encoding
                // "0001".
                Integer thisNotoDef = Integer.valueOf(0);
                aUsedCharCodeArray.add(thisNotoDef);
                usedCharCodes.add(aUsedCharCodeArray);
                // same for the encodings
                ArrayList<String> aUsedCharEncodingArray = new ArrayList<>();
                aUsedCharEncodingArray.add("0000");
                usedCharEncodings.add(aUsedCharEncodingArray);
            } else {
                if (BaseUtils.isWarning()) {
                    BaseUtils.warning("Following font not available for PS export: " + fontName);
                }
                return 2;
            }
        } catch (Exception ex) {
            // Any failure while looking up the font leads to the sans-serif fallback.
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(ex);
            }
            return 2;
        }
        return 4;
    }

    /**
     * Returns the name postscript file of the font for the specified parameters
     *
     * @param mode Java FontLayout style to be resolved
     * @param fontName the java name of the font
     * @return postscript font name
     */
    private static final String resolvePsFontName(String fontName, int mode) {
        String ruleName;
        int resultMode;
        // Symbol is checked before the family mapping and always gets its own font.
        if (fontName.equalsIgnoreCase("Symbol")) {
            return "fSymbol";
        }
        ruleName = FontUtils.getFontMapping(fontName);
        if (ruleName == "SERIF") {
            resultMode = 1;
        } else if (ruleName == "SANSSERIF") {
            resultMode = 2;
        } else if (ruleName.toLowerCase().equalsIgnoreCase("dialog")) {
            resultMode = 2;
        } else if (ruleName == "MONOSPACED") {
            resultMode = 3;
        } else {
            // Any font whose mapping is not a known generic family falls back to sans serif.
            resultMode = 2;
        }

        return standardPsFontName(resultMode, mode);
    }

    /**
     * Returns the standard postscript font for the font family and style
     *
     * @param mode font family: 2 = sans serif, 3 = monospaced, anything else = serif
     * @param inStyle the style of the java font
     * @return postscript font name
     */
    private static final String standardPsFontName(int mode, int inStyle) {
        // Every branch below overwrites this value.
        String result = " ";
        switch (mode) {
        case 2:
            switch (inStyle) {
            case java.awt.Font.BOLD:
                result = "fHelvetica-Bold";
                break;
            case java.awt.Font.ITALIC:
                result = "fHelvetica-Oblique";
                break;
            case java.awt.Font.BOLD | java.awt.Font.ITALIC:
                result = "fHelvetica-BoldOblique";
                break;
            default:
                result = "fHelvetica";
                break;
            }
            break;
        case 3:
            switch (inStyle) {
            case java.awt.Font.BOLD:
                result = "fCourier-Bold";
                break;
            case java.awt.Font.ITALIC:
                result = "fCourier-Oblique";
                break;
            case java.awt.Font.BOLD | java.awt.Font.ITALIC:
                result = "fCourier-BoldOblique";
                break;
            default:
                result = "fCourier";
                break;
            }
            break;
        // Mode 1 and every mode other than 2 or 3 select Times. A style outside 0..3 selects the
        // regular face.
        default:
            switch (inStyle) {
            case java.awt.Font.BOLD:
                result = "fTimes-Bold";
                break;
            case java.awt.Font.ITALIC:
                result = "fTimes-Italic";
                break;
            case java.awt.Font.BOLD | java.awt.Font.ITALIC:
                result = "fTimes-BoldItalic";
                break;
            default:
                result = "fTimes-Roman";
                break;
            }
            break;
        }
        return result;
    }

    /**
     * Writes embedded fonts to Stream if PS-Level >= 3
     *
     * @param stream The MemoryStream to which the TrueType font should be written
     */
    void writeEmbeddedFontResources(MemoryStream stream) {
        if (psLevel < 3) return;
        if (fontFiles == null || fontFiles.isEmpty()) return;
        for (int idx = 0; idx < fontFiles.size(); idx++) {
            String confFontName = fontFiles.get(idx);

            // empty String holding the result (if it keeps empty that means that embedding failed!)
            ttTablesData = "";

            try {
                ArrayList<Integer> usedShorts = usedCharCodes.get(idx);
                int usedCharCount = usedShorts.size();
                if (usedCharCount == 0) {
                    // Nothing to do here
                    continue;
                }

                // save used Chars to the usedChars array of this class
                usedChars = new Object[usedCharCount];

                for (int i2 = 0; i2 < usedCharCount; i2++) {
                    usedChars[i2] = usedShorts.get(i2);
                }

                // the font fetches the used chars and passes its tables back via setTTTables
                FontPool.getInstalledFont(confFontName, fontStyles.get(idx).intValue(), this,
                        fontFinder);
            } catch (Exception ex) {
            }
            // Fonts whose table data is empty or blank are not written, and the exception above is
            // ignored, so a failing font is simply omitted.
            if (ttTablesData.trim().length() == 0) {
                continue;
            }

            String currentFontKey = fontKeys.get(idx);
            // replace any occurrence of the font file name with the font key
            StringBuilder newTablesString = new StringBuilder();
            int oldIndex = 0, newIndex = 0, oldLength = 0;
            // Replaces every occurrence of the file name with the key, both in PostScript form.
            // For example, "MyFontA" becomes "MyFontABold" for the key "MyFontA Bold". The search
            // resumes after each match, so replaced text is not scanned again.
            if (!confFontName.equals(currentFontKey)) {
                oldIndex = newIndex;
                confFontName = toPsFontName(confFontName);
                currentFontKey = toPsFontName(currentFontKey);
                oldLength = confFontName.length();
                while (newIndex != -1) {
                    newIndex = ttTablesData.indexOf(confFontName, oldIndex);
                    if (newIndex != -1) {
                        newTablesString.append(ttTablesData.substring(oldIndex, newIndex));
                        newTablesString.append(currentFontKey);
                        oldIndex = newIndex + oldLength;
                    } else {
                        newTablesString.append(ttTablesData.substring(oldIndex));
                    }
                }
                ttTablesData = newTablesString.toString();
            }
            // toPsFontName only removes characters, so applying it to an already converted key
            // changes nothing.
            currentFontKey = toPsFontName(currentFontKey);
            stream.writeASCII("%%BeginResource: font " + currentFontKey + "\n");
            stream.writeASCII(ttTablesData + "\n");
            stream.writeASCII("%%EndResource\n");
        }
    }

    /**
     * @return array that contains the chars used for the current font
     */
    public Object[] getUsedChars() {
        return usedChars;
    }

    /**
     * @param stringT String containing the font data
     */
    public void setTTTables(String stringT) {
        this.ttTablesData = stringT;
    }

    /**
     * Writes comments that tell which fonts will be added in same doc
     *
     * @param stream The MemoryStream to write to
     */
    void writeResourceComments(MemoryStream stream) {
        if (psLevel < 3) return;
        if (fontFiles == null || fontFiles.isEmpty()) return;
        stream.writeASCII("%%DocumentSuppliedResources:\n");
        for (int pos = 0; pos < fontFiles.size(); pos++) {
            // These names must equal the ones written in %%BeginResource and in the font
            // selection; all are built with toPsFontName from the font key.
            stream.writeASCII("%%+ font " + toPsFontName(fontKeys.get(pos)) + "\n");
        }
    }

    /**
     * Converts a Java font name to postscript font name.
     *
     * @param fontName font to be converted
     * @return converted postscript name
     */
    static String toPsFontName(String fontName) {
        // Drops spaces and parentheses, so "MyFontA Bold Italic" becomes "MyFontABoldItalic".
        // Other characters are kept unchanged.
        StringBuilder tempstr = new StringBuilder(fontName);
        StringBuilder tempresult = new StringBuilder();
        for (int pos = 0; pos < tempstr.length(); pos++) {
            if (tempstr.charAt(pos) != ' ' && tempstr.charAt(pos) != '(' && tempstr.charAt(pos) != ')') {
                tempresult.append(tempstr.charAt(pos));
            }
        }
        return new String(tempresult);
    }

    /**
     * Returns the hex encoding of a char code, registering the char code with a new encoding if it is not yet known.
     *
     * @param charCode the char code
     * @param usedCharCodeArray the char codes already used
     * @param usedCharEncodingArray the encodings of the used char codes
     * @return the encoding of the char code
     */
    static String encodeCharIndex(int charCode, ArrayList<Integer> usedCharCodeArray,
            ArrayList<String> usedCharEncodingArray) {
        Integer charCodeInteger = Integer.valueOf(charCode);
        int idx = usedCharCodeArray.indexOf(charCodeInteger);
        String aGlyphCode;
        if (idx != -1) {
            aGlyphCode = usedCharEncodingArray.get(idx);
        } else {
            usedCharCodeArray.add(charCodeInteger);
            idx = usedCharEncodingArray.size();
            // The encoding is the position in the encoding list, split into two bytes. For
            // example, position 300 gives high 1 and low 44, written as two hex bytes. high stays
            // below 256 only while fewer than 65536 codes are registered. Both lists must keep the
            // same length, since the code's index in one is used to read the other.
            int high = (idx) / 256;
            int low = (idx) % 256;
            StringBuilder sbGCode = new StringBuilder();
            PsStreamUtils.appendHexByte(sbGCode, high);
            PsStreamUtils.appendHexByte(sbGCode, low);
            aGlyphCode = sbGCode.toString();
            usedCharEncodingArray.add(aGlyphCode);
        }
        return aGlyphCode;
    }

    /**
     * @return the fontFiles
     */
    protected ArrayList<String> getFontFiles() {
        return fontFiles;
    }

    /**
     * @return the fontKeys
     */
    protected ArrayList<String> getFontKeys() {
        return fontKeys;
    }

    /**
     * get the fontEmulatedItalic
     *
     * @return the fontEmulatedItalic
     */
    protected ArrayList<Boolean> getFontEmulatedItalic() {
        return fontEmulatedItalic;
    }

    /**
     * get the usedCharCodes
     *
     * @return the usedCharCodes
     */
    protected ArrayList<ArrayList<Integer>> getUsedCharCodes() {
        return usedCharCodes;
    }

    /**
     * @return the usedCharEncodings
     */
    protected ArrayList<ArrayList<String>> getUsedCharEncodings() {
        return usedCharEncodings;
    }

    /**
     * Matching is case-insensitive. The generic families are replaced by the configured font
     * names; any other name is returned unchanged.
     */
    static String mapFontFamily(String fontName) {
        switch (fontName.toUpperCase()) {
        case "SERIF":
            return serifFontMapping.get();
        case "SANSSERIF":
            return sansSerifFontMapping.get();
        case "MONOSPACED":
            return monospacedFontMapping.get();
        default:
            return fontName;
        }
    }

    /**
     * Writes the selection of a font with its size. The style is not written since the bold and oblique fonts
     * are used instead.
     *
     * @param stream the stream to write to
     * @param fontName the postscript font name
     * @param fontsizeTwips the font size in twips
     * @return always 0
     */
    static int writeFontDefinition(MemoryStream stream, String fontName, int fontsizeTwips) {
        // For example, "fHelvetica" at 240 twips writes "/fHelvetica FF 240 F ".
        stream.writeASCII("/" + fontName + " FF ");
        stream.writeASCII(fontsizeTwips + " F ");
        return 0;
    }
}

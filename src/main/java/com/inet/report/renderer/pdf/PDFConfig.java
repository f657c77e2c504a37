package com.inet.report.renderer.pdf;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Configuration settings for the {@link PDFDocumentWriter}.
 *
 */
@InternalApi
public class PDFConfig {

    private static final ConfigValue<Boolean> replaceNotEmbeddedFontsValue =
            new ConfigValue<>(ConfigKey.PDF_REPLACE_NOT_EMBEDDED_FONTS);

    private static final ConfigValue<Boolean> taggedPdfValue = new ConfigValue<>(ConfigKey.TAGGED_PDF);

    private boolean      noTransparency           = false;

    private boolean      linear                   = false;

    /**
     * Read from the configuration once, when the instance is created, so a later configuration
     * change does not reach an existing PDFConfig. The same holds for createStructure.
     */
    private boolean      replaceNotEmbeddedFonts  = replaceNotEmbeddedFontsValue.get();

    private PdfALevel    pdfA;

    private PdfUALevel   pdfUA;

    private boolean      createStructure          = taggedPdfValue.get();

    /**
     * Returns whether transparency must not be used.
     *
     * @return true if transparency is disabled.
     */
    public boolean isNoTransparency() {
        return noTransparency;
    }

    /**
     * Set the level for PDF/A.
     *
     * @param pdfA the PDF/A level to set, or null to disable PDF/A
     */
    public void setPdfA(@Nullable PdfALevel pdfA) {
        this.pdfA = pdfA;
        // Passing null only clears the level. The font replacement and noTransparency flags stay
        // as they were, so an earlier PDF/A call keeps its effect.
        if (pdfA != null) {
            replaceNotEmbeddedFonts = true;
            if (pdfA == PdfALevel.A_1B) {
                noTransparency = true; // not needed for level 2 and 3
            }
        }
    }

    /**
     * Returns the level of PDF/A, or null if no PDF/A is requested
     *
     * @return the PDF/A level to write
     */
    public @Nullable PdfALevel getPdfA() {
        return pdfA;
    }

    /**
     * Set the level for PDF/UA.
     *
     * @param pdfUA the PDF/UA level to set, or null to disable PDF/UA
     */
    public void setPdfUA(@Nullable PdfUALevel pdfUA) {
        this.pdfUA = pdfUA;
        // PDF/UA needs replaced fonts and a tag tree, so both are switched on. A later
        // setCreateStructure(false) still turns the tag tree off, and null leaves both flags
        // unchanged.
        if (pdfUA != null) {
            replaceNotEmbeddedFonts = true;
            createStructure = true;
        }
    }

    /**
     * Returns the level of PDF/UA, or null if no PDF/UA is requested
     *
     * @return the PDF/UA level to write
     */
    public @Nullable PdfUALevel getPdfUA() {
        return pdfUA;
    }

    /**
     * Set to <code>true</code> if the pdf document should be optimized for fast web view.
     *
     * @param linear <code>true</code> if linearization is requested
     */
    public void setLinear(boolean linear) {
        this.linear = linear;
    }

    /**
     * Check if the pdf document should be optimized for fast web view.
     *
     * @return <code>true</code> if linearization is requested
     */
    public boolean isLinear() {
        return linear;
    }

    /**
     * @return <code>true</code> if the signature has to be generated
     */
    public boolean isSignatureEnabled() {
        // Fixed answer. This class has no setter for signing, missing-char replacement,
        // compression or Adobe font mapping.
        return false;
    }

    /**
     * @return <code>true</code> if all unknown chars should be replaced
     */
    public boolean isReplaceMissingChars() {
        return true;
    }

    /**
     * @return <code>true</code> if the PDF should be compressed
     */
    public boolean isCompression() {
        return false;
    }

    /**
     * @return <code>true</code> if the adobe fonts should be mapped to the full
     *         opentype version and included in the PDF. The size of the PDF may
     *         increase significantly.
     */
    public boolean isMapAdobeFonts() {
        return true;
    }

    /**
     * @return the asian encoding codepage used as fallback for missing characters.
     */
    public int getAsianEncodingCodePage() {
        return 932; //Japanese - Shift-JIS
    }

    /**
     * @param setStructure {@code true} to enable the pdf tags tree
     */
    public void setCreateStructure(boolean setStructure) {
        this.createStructure = setStructure;
    }

    /**
     * @return {@code true} if the pdf tags tree should be created
     */
    public boolean isCreateStructure() {
        return createStructure;
    }

    /**
     * @return {@code true}, if (physical) not embedded fonts should be replaced.
     */
    public boolean isReplaceNotEmbeddedFonts() {
        return replaceNotEmbeddedFonts;
    }

    /**
     * @return the Serif fonts. Every string is the name of a font to choose,
     *         the first font is the first preferred.
     */
    public @Nullable List<String> getListOfPreferredSerifFontNames() {
        // Read and parsed again on every call from the current configuration, falling back to the
        // key's default. The value must be a JSON array of strings: a two-entry array gives a
        // two-entry list with the first name preferred. The list is fixed-size, so callers cannot
        // add or remove entries.
        String jsonString = ConfigurationManager.getInstance().getCurrent().get(ConfigKey.PDF_SERIF_FONT_LIST.getKey(),
                                                                                ConfigKey.PDF_SERIF_FONT_LIST.getDefault());
        return Arrays.asList(new Json().fromJson(jsonString, String[].class));
    }

    /**
     * @return the SansSerif fonts. Every string is the name of a font to
     *         choose, the first font is the first preferred.
     */
    public @Nullable List<String> getListOfPreferredSansSerifFontNames() {
        // Same rules as the Serif list.
        String jsonString = ConfigurationManager.getInstance().getCurrent().get(ConfigKey.PDF_SANSSERIF_FONT_LIST.getKey(),
                                                                                ConfigKey.PDF_SANSSERIF_FONT_LIST.getDefault());
        return Arrays.asList(new Json().fromJson(jsonString, String[].class));
    }

    /**
     * @return the monospaced fonts. Every string is the name of a font
     *         to choose, the first font is the first preferred.
     */
    public @Nullable List<String> getListOfPreferredMonospacedFontNames() {
        // Same rules as the Serif list.
        String jsonString = ConfigurationManager.getInstance().getCurrent().get(ConfigKey.PDF_MONOSPACED_FONT_LIST.getKey(),
                                                                                ConfigKey.PDF_MONOSPACED_FONT_LIST.getDefault());
        return Arrays.asList(new Json().fromJson(jsonString, String[].class));
    }

}

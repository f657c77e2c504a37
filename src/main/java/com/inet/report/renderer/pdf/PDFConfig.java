package com.inet.report.renderer.pdf;

import com.inet.annotations.InternalApi;
import com.inet.cache.image.SerializableImage;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.pdf.model.DctImage;
import com.inet.report.renderer.pdf.model.FlateImage;
import com.inet.report.renderer.pdf.model.JpxImage;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfImage;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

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

    /**
     * Array order is the order in which encodings are tried.
     */
    private static final String[] defaultFormats = new String[]{ "JPG", "PNG" };

    private static final String[] pngFirstFormats = new String[]{ "PNG", "JPG" };

    /**
     * Whether the source bytes of opaque images with an indexed color model of three components are passed through.
     */
    public static boolean passThroughJpeg = true;

    /**
     * Whether PNG data with a palette is written as an indexed PDF image instead of being encoded again.
     */
    public static boolean indexedImagesEnabled = true;

    /**
     * Returns the designated image formats.
     * The order determines which format should be used first.
     * JPG: jpeg format.
     * PNG: png format.
     *
     * @param image not null
     * @return file formats for encoding. not null
     */
    public String[] getCandidateFormats(RenderedImage image) {
        String[] types;
        // The original format is only known for SerializableImage. PNG, BMP and GIF sources are
        // encoded PNG first; everything else JPG first.
        String imgFormat = image instanceof SerializableImage ? ((SerializableImage)image).getOriginalFormat() : null;
        if (imgFormat == null) {
            types = defaultFormats;
        } else {
            switch (imgFormat) {
                case "png":
                case "bmp":
                case "gif":
                    types = pngFirstFormats;
                    break;
                default:
                    types = defaultFormats;
            }
        }
        return types;
    }


    /**
     * Creates the PDF image object for an image.
     *
     * @param context pdf document for context like object registry or configuration
     * @param image the platform image
     * @param srcData source bytes of image, possibly to pass through. Can be null and will be encoded if needed
     * @param width width of the image
     * @param height height of the image
     * @param resolution resolution of the image
     * @return the image object, never null
     */
    PdfImage createImageObject(PdfContext context, Image image, @Nullable byte[] srcData, int width, int height, int resolution) {
        ColorModel colorModel = null;
        boolean hasAlpha = true; // without a color model the image is treated as transparent and indexed
        boolean hasIndexModel = true;
        PdfImage pdfImage = null;
        RenderedImage rasterImage;
        if (image instanceof RenderedImage) {
            rasterImage = (RenderedImage)image;
            colorModel = rasterImage.getColorModel();

            hasAlpha = colorModel.hasAlpha();
            hasIndexModel = colorModel instanceof IndexColorModel;
        } else {
            rasterImage = null;
        }

        if (hasAlpha || hasIndexModel) {
            if (colorModel != null) {
                int numComponents = colorModel.getNumComponents();
                // Source bytes pass through only for opaque indexed images with three components.
                // Bytes without a JPEG header are handed over as PNG. A null result falls through
                // to the fallbacks below.
                if (!hasAlpha && hasIndexModel && numComponents == 3) {
                    if (srcData != null && passThroughJpeg) {
                        pdfImage = createImageFromBytes(context, srcData, width, height, isJpeg(srcData) ? "JPG" : "PNG");
                    }
                }
            }
        } else if (srcData != null) {
            // pass through the source bytes of opaque, non-indexed images
            String format = detectFormat(srcData);
            // Tiny JPEGs are not passed through. For example, 30×40×3 = 3600 goes to PdfImage,
            // while 40×40×3 = 4800 passes through.
            if ("JPG".equals(format) && ((width * height * 3) < 3800)) {
                return new PdfImage(context, image);
            }
            pdfImage = createImageFromBytes(context, srcData, width, height, format);
            if (pdfImage != null) {
                return pdfImage;
            }
        } else {
            // Only RenderedImage reaches this branch, because any other image keeps hasAlpha true.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            String[] formats = getCandidateFormats(rasterImage);
            // A format that throws IOException is skipped and the next candidate is tried.
            for (String f : formats) {
                try {
                    ImageIO.write(rasterImage, f, os);
                    srcData = os.toByteArray();
                    pdfImage = createImageFromBytes(context, srcData, width, height, f);
                    if (pdfImage != null) {
                        return pdfImage; // success
                    }
                } catch (IOException e) {
                    // this format can not be written, try the next one
                }
            }
        }
        // srcData may be the caller's bytes or bytes encoded above. Only JPEG 2000 data is retried
        // here.
        if (srcData != null) {
            String format = detectFormat(srcData);
            if ("JPEG2000".equals(format)) {
                pdfImage = createImageFromBytes(context, srcData, width, height, format);
            }
        }
        if (pdfImage == null) {
            // Any failure leaves pdfImage null, so the generic PdfImage below is used and the
            // result is never null.
            try {
                pdfImage = FlateImage.createFromImage(context, image, resolution);
            } catch (Exception nout) {
            }
        }
        if (pdfImage == null) {
            pdfImage = new PdfImage(context, image);
        }
        return pdfImage;
    }


    /**
     * Creates an image object from encoded image bytes.
     *
     * @param context pdf document
     * @param srcData the encoded image bytes
     * @param width width of the image
     * @param height height of the image
     * @param format the format of the bytes: "JPG", "PNG" or "JPEG2000"
     * @return the image object or null if the format is unsupported or the image could not be created
     */
    public static @Nullable PdfImage createImageFromBytes(PdfContext context, @Nonnull byte[] srcData, int width, int height,
                                                 String format) {
        PdfImage pdfImage = null;
        switch (format) {
            case "JPG":
                pdfImage = DctImage.fromJpegData(context, srcData, width, height);
                break;
            case "PNG":
                try {
                    pdfImage = FlateImage.createFromPng(context, srcData, width, height);
                } catch (PdfImage.UnsupportedImageException e) {
                    BaseUtils.printStackTrace(e);
                }
                break;
            case "JPEG2000":
                pdfImage = new JpxImage(context, srcData, width, height);
                break;
            default:
                break;
        }
        return pdfImage;
    }


    /**
     * Needs more than 10 bytes. Short, null or unrecognised data always yields "JPG". JPEG 2000 is
     * recognised by bytes 3 to 5 only.
     */
    private @Nullable String detectFormat(byte[] srcData) {
        if (srcData != null && srcData.length > 10) {
            if (srcData[0] == (byte)0xFF && srcData[1] == (byte)0xD8 && srcData[2] == (byte)0xFF) {
                return "JPG";
            }
            if (srcData[0] == (byte)0x89 && //
                srcData[1] == (byte)0x50 && // PNG header
                srcData[2] == (byte)0x4E && //
                srcData[3] == (byte)0x47) {
                return "PNG";
            }
            if (srcData[3] == (byte)0x0c &&//
                srcData[4] == (byte)0x6a &&//
                srcData[5] == (byte)0x50//
           ) {
                return "JPEG2000";
            }
        }
        return "JPG";
    }


    /**
     * Checks the bytes for a JPEG header.
     *
     * @param srcData the image bytes, can be null
     * @return true if the bytes start with a JPEG header
     */
    private boolean isJpeg(byte[] srcData) {
        // Same header test as detectFormat, but short or null data gives false instead of
        // defaulting to JPEG.
        boolean isJpeg = srcData != null && srcData.length > 10 && srcData[0] == (byte)0xFF && //
            srcData[1] == (byte)0xD8 && //
            srcData[2] == (byte)0xFF;
        return isJpeg;
    }
}

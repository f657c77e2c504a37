/*
 * Holds shared byte sequences of PDF syntax, each converted once with FontUtils.getBytes so that
 * writers can copy them straight into the output. They cover file headers for versions 1.7 and
 * 2.0, object and reference framing, dictionary and stream delimiters, keys for the catalog, page
 * tree, outline, font and info dictionary, text operators, and the pieces of the cross-reference
 * table and trailer. Most keys carry leading or trailing spaces, so callers can place them
 * directly next to numbers or names. There is also a per-thread ten-digit number format for xref
 * offsets and a fixed shear transform.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.font.FontUtils;

import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;

/**
 * Storage for PDF structural keywords and delimiters.
 */
public class PdfTokens
{
    public static final byte[] header17 = FontUtils.getBytes( "%PDF-1.7\n" );
    public static final byte[] header20 = FontUtils.getBytes( "%PDF-2.0\n" );
    /**
     * Meant to follow the header as a comment line of characters outside ASCII, the usual PDF
     * marker of binary content.
     */
    public static final byte[] binaryComment = FontUtils.getBytes( "%«©±ê\n" );
    /**
     * Reference suffixes for generation 0, written after the object number: 12 followed by
     * refSuffix gives "12 0 R", and refSpaced also adds a trailing space for lists.
     */
    public static final byte[] refSpaced = FontUtils.getBytes( " 0 R " );
    public static final byte[] refSuffix = FontUtils.getBytes( " 0 R" );
    /**
     * Written after an object number to open an indirect object, for example "5 0 obj".
     */
    public static final byte[] objStart = FontUtils.getBytes( " 0 obj\n" );
    /**
     * Starts with a newline, so an object body need not end with one.
     */
    public static final byte[] objEnd = FontUtils.getBytes( "\nendobj\n" );
    public static final byte[] lengthKey = FontUtils.getBytes( "/Length " );
    public static final byte[] dictStart = FontUtils.getBytes( "<< " );
    /**
     * Starts with a space, so a body ending in a value needs no separator before ">>".
     */
    public static final byte[] dictEnd = FontUtils.getBytes( " >>" );
    public static final byte[] catalogStart = FontUtils.getBytes( "/Type /Catalog /Pages " );
    public static final byte[] pageModeOutlines = FontUtils.getBytes( "/PageMode/UseOutlines" );
    public static final byte[] pageModeThumbs = FontUtils.getBytes( "/PageMode/UseThumbs" );
    public static final byte[] outlinesKey = FontUtils.getBytes( "/Outlines " );
    public static final byte[] firstKey = FontUtils.getBytes( " /First " );
    public static final byte[] lastKey = FontUtils.getBytes( " /Last " );
    public static final byte[] countKey = FontUtils.getBytes( " /Count " );
    public static final byte[] parentKey = FontUtils.getBytes( " /Parent " );
    public static final byte[] nextKey = FontUtils.getBytes( " /Next " );
    public static final byte[] prevKey = FontUtils.getBytes( " /Prev " );
    /**
     * The caller fills the destination array between this opener and destEnd, which appends " 0]"
     * and a newline.
     */
    public static final byte[] destKey = FontUtils.getBytes( " /Dest [" );
    public static final byte[] destEnd = FontUtils.getBytes( " 0]\n" );
    public static final byte[] titleKey = FontUtils.getBytes( " /Title " );
    public static final byte[] outlinesType = FontUtils.getBytes( "/Type /Outlines /Count " );
    public static final byte[] pagesType = FontUtils.getBytes( "/Type /Pages /Count " );
    public static final byte[] kidsKey = FontUtils.getBytes( " /Kids [" );
    /**
     * Opens the page box at origin 0 0; the caller appends the remaining values.
     */
    public static final byte[] mediaBoxKey = FontUtils.getBytes( " /MediaBox [0 0 " );
    public static final byte[] streamStart = FontUtils.getBytes( "stream\n" );
    public static final byte[] streamEnd = FontUtils.getBytes( "\nendstream" );
    public static final byte[] inUseFlag = FontUtils.getBytes( "n" );
    public static final byte[] fontType = FontUtils.getBytes( " /Type /Font " );
    public static final byte[] baseFontKey = FontUtils.getBytes( " /BaseFont /" );
    public static final byte[] subtypeKey = FontUtils.getBytes( " /Subtype /" );
    public static final byte[] encodingKey = FontUtils.getBytes( " /Encoding /" );
    public static final byte[] pageType = FontUtils.getBytes( "/Type /Page /Parent " );
    public static final byte[] contentsKey = FontUtils.getBytes( " /Contents " );
    public static final byte[] resourcesKey = FontUtils.getBytes( " /Resources " );
    public static final byte[] authorKey = FontUtils.getBytes( " /Author " );
    public static final byte[] producerKey = FontUtils.getBytes( " /Producer " );
    public static final byte[] creationDateKey = FontUtils.getBytes( " /CreationDate " );
    public static final byte[] modDateKey = FontUtils.getBytes( " /ModDate " );
    /**
     * Same bytes as titleKey, kept under its own name for the info dictionary.
     */
    public static final byte[] titleInfoKey = FontUtils.getBytes( " /Title " );
    public static final byte[] subjectKey = FontUtils.getBytes( " /Subject " );
    public static final byte[] keywordsKey = FontUtils.getBytes( " /Keywords " );
    public static final byte[] textBegin = FontUtils.getBytes( "BT\n" );
    public static final byte[] textEnd = FontUtils.getBytes( "ET\n" );
    public static final byte[] fontSelect = FontUtils.getBytes( " Tf\n" );
    public static final byte[] textMatrix = FontUtils.getBytes( " Tm\n" );
    public static final byte[] showText = FontUtils.getBytes( " Tj\n" );
    public static final byte[] flateFilter = FontUtils.getBytes( "/Filter /FlateDecode " );
    public static final byte[] xrefHeader = FontUtils.getBytes( "xref\n0 " );
    /**
     * Free entry for object 0 with generation 65535, exactly 20 bytes after its leading newline.
     * That newline lets it follow the object count written after xrefHeader.
     */
    public static final byte[] freeEntry = FontUtils.getBytes( "\n0000000000 65535 f \n" );
    /**
     * ThreadLocal because DecimalFormat is not thread-safe. Each thread gets its own instance,
     * which zero-pads to ten digits, so offset 1234 formats as 0000001234.
     */
    public static final ThreadLocal<DecimalFormat> decimalFormat = new ThreadLocal<DecimalFormat>() {

        protected DecimalFormat createDecimalFormat() {
            return new DecimalFormat( "0000000000" );
        }

        @Override
        protected DecimalFormat initialValue() {
            // Called on the first get() in each thread to build that thread's instance.
            return createDecimalFormat();
        }
    };
    /**
     * Follows a ten-digit offset to complete an in-use xref entry of 20 bytes, for example
     * "0000001234 00000 n " plus a newline.
     */
    public static final byte[] usedEntry = FontUtils.getBytes( " 00000 n \n" );
    public static final byte[] trailerStart = FontUtils.getBytes( "trailer\n<<" );
    public static final byte[] sizeKey = FontUtils.getBytes( "/Size " );
    public static final byte[] infoKey = FontUtils.getBytes( "/Info " );
    public static final byte[] encryptKey = FontUtils.getBytes( "/Encrypt " );
    public static final byte[] idKey = FontUtils.getBytes( "/ID " );
    public static final byte[] rootKey = FontUtils.getBytes( " /Root " );
    /**
     * Closes the trailer dictionary and opens the startxref section; the xref byte offset comes
     * next, then eofMarker.
     */
    public static final byte[] startXref = FontUtils.getBytes( ">>\nstartxref\n" );
    public static final byte[] eofMarker = FontUtils.getBytes( "\n%%EOF\n" );
    public static final byte[] newlineBytes = FontUtils.getBytes( "\n" );

    /**
     * Horizontal shear by sin(π/12), about 0.259, so a point (x, y) maps to (x + 0.259·y, y).
     */
    public static final AffineTransform italicShear = AffineTransform.getShearInstance( Math.sin( Math.PI / 12.0 ), 0.0 );

}

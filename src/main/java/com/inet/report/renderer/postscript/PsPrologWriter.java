package com.inet.report.renderer.postscript;

import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.shared.utils.MemoryStream;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Nullable;

/**
 * Writes the document structure of the PostScript output: the header with the comments, the procedures that the
 * page content uses and the fonts, the page setup and the trailer. Below language level 2 no document header is
 * written, so the first page then carries the procedures itself.
 */
class PsPrologWriter {

    /**
     * The procedures that the page content uses. The page content works in twips with y pointing down.
     */
    private static final String PROCEDURES = "/m {moveto} bind def\n" //
        + "/l {lineto} bind def\n" //
        + "/c {curveto} bind def\n" //
        + "/h {closepath} bind def\n" //
        + "/n {newpath} bind def\n" //
        + "/S {stroke} bind def\n" //
        + "/f {fill} bind def\n" //
        + "/f* {eofill} bind def\n" //
        + "/q {gsave} bind def\n" //
        + "/Q {grestore} bind def\n" //
        + "/w {setlinewidth} bind def\n" //
        + "/d {setdash} bind def\n" //
        + "/W {clip} bind def\n" //
        + "/W* {eoclip} bind def\n" //
        + "/rg {setrgbcolor} bind def\n" //
        + "/ex {exch} bind def\n" //
        + "/++ {dup load 1 add def} bind def\n" //
        + "/FF {findfont} bind def\n" //
        + "/F {scalefont setfont} bind def\n" //
        // underline and strikethrough are drawn as lines by the page content, the font markers only take their size
        + "/ul {} def\n" //
        + "/sk {} def\n" //
        + "/ul3 {pop} bind def\n" //
        + "/sk3 {pop} bind def\n" //
        + "/ellipse {7 dict begin /ea exch def /sa exch def /ry exch def /rx exch def /y exch def /x exch def\n" //
        + " /sm matrix currentmatrix def x y translate rx ry scale 0 0 1 sa ea arc sm setmatrix end} bind def\n" //
        + "/SP {pgsave restore showpage} bind def\n" //
        + "/RE {findfont dup length dict begin {1 index /FID ne {def} {pop pop} ifelse} forall\n" //
        + " /Encoding ISOLatin1Encoding def currentdict end definefont pop} bind def\n";

    /**
     * The standard fonts under the names the page content selects, with Latin-1 encoding.
     */
    private static final String[][] STANDARD_FONTS = { { "fTimes-Roman", "Times-Roman" }, { "fTimes-Bold", "Times-Bold" },
                    { "fTimes-Italic", "Times-Italic" }, { "fTimes-BoldItalic", "Times-BoldItalic" }, { "fHelvetica", "Helvetica" },
                    { "fHelvetica-Bold", "Helvetica-Bold" }, { "fHelvetica-Oblique", "Helvetica-Oblique" },
                    { "fHelvetica-BoldOblique", "Helvetica-BoldOblique" }, { "fCourier", "Courier" }, { "fCourier-Bold", "Courier-Bold" },
                    { "fCourier-Oblique", "Courier-Oblique" }, { "fCourier-BoldOblique", "Courier-BoldOblique" } };

    private final PostScriptDocumentWriter context;

    /**
     * Counts the pages started by writePageHeader; the trailer reports this number, so one writer
     * serves exactly one document.
     */
    private int pageCount;

    /**
     * Creates the writer.
     *
     * @param context the document writer
     */
    PsPrologWriter( PostScriptDocumentWriter context ) {
        this.context = context;
    }

    /**
     * Writes the header of the document: comments, procedures and fonts.
     *
     * @param stream the target
     * @param metaData the information about the document, can be null
     */
    void writeDocumentHeader( MemoryStream stream, @Nullable DocumentMetaData metaData ) {
        // The DSC version line must be the very first line of the file.
        stream.writeASCII( "%!PS-Adobe-3.0\n" );
        if( metaData != null ) {
            writeComment( stream, "Creator", metaData.getCreator() );
            writeComment( stream, "Title", metaData.getTitle() );
            writeComment( stream, "For", metaData.getAuthor() );
            Date printTime = metaData.getPrintTime();
            if( printTime != null ) {
                // The date is formatted in the default time zone of the JVM.
                writeComment( stream, "CreationDate", new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( printTime ) );
            }
        }
        // The page count is deferred to the trailer, so writeDocumentTrailer must run after the
        // last writePageHeader.
        stream.writeASCII( "%%Pages: (atend)\n" );
        // The box is in whole points, for example 12240 x 15840 twips gives 0 0 612 792.
        stream.writeASCII( "%%BoundingBox: 0 0 " + toPoints( context.getPageWidth() ) + " " + toPoints( context.getPageHeight() ) + "\n" );
        stream.writeASCII( "%%Orientation: " + ( context.isLandscape() ? "Landscape" : "Portrait" ) + "\n" );
        stream.writeASCII( "%%LanguageLevel: " + context.getLevel() + "\n" );
        // Resource comments belong to the header, so they must come before %%EndComments.
        context.getResourceWriter().writeResourceComments( stream );
        stream.writeASCII( "%%EndComments\n" );
        stream.writeASCII( "%%BeginProlog\n" );
        stream.writeASCII( PROCEDURES );
        stream.writeASCII( "%%EndProlog\n" );
        stream.writeASCII( "%%BeginSetup\n" );
        // The fonts use the RE procedure, so PROCEDURES must be written before them.
        writeFonts( stream );
        context.getResourceWriter().writeEmbeddedFontResources( stream );
        stream.writeASCII( "%%EndSetup\n" );
    }

    /**
     * Writes the start of a page: the page comment, the page size and the coordinate system of the page content.
     *
     * @param metaData the information about the document, can be null
     * @param stream the target
     */
    void writePageHeader( @Nullable DocumentMetaData metaData, MemoryStream stream ) {
        // Incremented first so that pages are numbered from 1.
        pageCount++;
        // The procedures and fonts come before the page save, so the restore in SP keeps them for
        // all later pages. That is why only the first page carries them.
        if( context.getLevel() < 2 && pageCount == 1 ) {
            // without a document header the first page defines what the pages use
            stream.writeASCII( "%!PS-Adobe-3.0\n" );
            stream.writeASCII( PROCEDURES );
            writeFonts( stream );
        }
        stream.writeASCII( "%%Page: " + pageCount + " " + pageCount + "\n" );
        stream.writeASCII( "%%BeginPageSetup\n" );
        // setpagedevice is a level 2 operator, so lower levels keep the device page size.
        if( context.getLevel() >= 2 ) {
            stream.writeASCII( "<< /PageSize [" + toPoints( context.getPageWidth() ) + " " + toPoints( context.getPageHeight() )
                               + "] >> setpagedevice\n" );
        }
        // SP restores this save before showpage, which discards the page's coordinate system and
        // graphics state.
        stream.writeASCII( "/pgsave save def\n" );
        stream.writeASCII( "%%EndPageSetup\n" );
        // This comes after the save so that the twips, y-down transform is undone by SP and does
        // not build up from page to page.
        PsStreamUtils.writeScaleAndTranslate( context.getPageHeight(), stream );
    }

    /**
     * Writes the end of the document.
     *
     * @param stream the target
     */
    void writeDocumentTrailer( MemoryStream stream ) {
        stream.writeASCII( "%%Trailer\n" );
        stream.writeASCII( "%%Pages: " + pageCount + "\n" );
        stream.writeASCII( "%%EOF\n" );
    }

    /**
     * Defines the standard fonts with Latin-1 encoding under the names the page content uses.
     */
    private static void writeFonts( MemoryStream stream ) {
        for( String[] font : STANDARD_FONTS ) {
            // For example "/fHelvetica /Helvetica RE" copies Helvetica without its FID, sets
            // Latin-1 and defines it as fHelvetica.
            stream.writeASCII( "/" + font[0] + " /" + font[1] + " RE\n" );
        }
        // the symbol font keeps its own encoding
        stream.writeASCII( "/fSymbol /Symbol findfont definefont pop\n" );
    }

    /**
     * Writes a header comment if the value is not empty; line breaks are replaced by spaces.
     */
    private static void writeComment( MemoryStream stream, String key, @Nullable String value ) {
        // Null and empty values write no comment line at all.
        if( value != null && !value.isEmpty() ) {
            StringBuilder text = new StringBuilder();
            for( int i = 0; i < value.length(); i++ ) {
                char ch = value.charAt( i );
                // Anything outside printable ASCII becomes a space, including line breaks, tabs
                // and non-ASCII letters. This keeps the comment on one line and in ASCII, so
                // "Q1\nReport" becomes "Q1 Report".
                text.append( ch < 32 || ch > 126 ? ' ' : ch );
            }
            stream.writeASCII( "%%" + key + ": " + text + "\n" );
        }
    }

    /**
     * @return the twips as whole points
     */
    private static int toPoints( int twips ) {
        // Half points round up: 15 twips gives 0.75 and so 1, 10 twips gives exactly 0.5 and so 1.
        return Math.round( twips / 20f );
    }
}

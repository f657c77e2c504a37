package com.inet.report.renderer.docx.files;

import com.inet.lib.io.UTF8StreamWriter;
import com.inet.report.util.zip.ZipArchiveOutput;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Writes the theme of the document (word/theme/theme1.xml): the office colors, the Arial font scheme and
 * plain fill, line and effect styles.
 */
public class ThemePart {

    private static final String[][] COLORS = { { "dk1", "000000" }, { "lt1", "FFFFFF" }, { "dk2", "44546A" }, { "lt2", "E7E6E6" },
        { "accent1", "4472C4" }, { "accent2", "ED7D31" }, { "accent3", "A5A5A5" }, { "accent4", "FFC000" }, { "accent5", "5B9BD5" },
        { "accent6", "70AD47" }, { "hlink", "0563C1" }, { "folHlink", "954F72" } };

    /**
     * Writes the theme part.
     *
     * @param archive the ZIP archive used for output
     * @throws IOException there was an output error
     */
    public static void create( @Nonnull ZipArchiveOutput archive ) throws IOException {
        UTF8StreamWriter writer = new UTF8StreamWriter( archive.createEntry( "word/theme/theme1.xml" ) );
        writer.write( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" );
        writer.write( "<a:theme xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" name=\"Report\"><a:themeElements>" );
        writer.write( "<a:clrScheme name=\"Report\">" );
        for( String[] color : COLORS ) {
            writer.write( "<a:" + color[0] + "><a:srgbClr val=\"" + color[1] + "\"/></a:" + color[0] + ">" );
        }
        writer.write( "</a:clrScheme>" );
        writer.write( "<a:fontScheme name=\"Report\">" );
        for( String font : new String[] { "majorFont", "minorFont" } ) {
            writer.write( "<a:" + font + "><a:latin typeface=\"Arial\"/><a:ea typeface=\"\"/><a:cs typeface=\"\"/></a:" + font + ">" );
        }
        writer.write( "</a:fontScheme>" );
        writer.write( "<a:fmtScheme name=\"Report\"><a:fillStyleLst>" );
        for( int i = 0; i < 3; i++ ) {
            writer.write( "<a:solidFill><a:schemeClr val=\"phClr\"/></a:solidFill>" );
        }
        writer.write( "</a:fillStyleLst><a:lnStyleLst>" );
        for( int width : new int[] { 6350, 12700, 19050 } ) {
            writer.write( "<a:ln w=\"" + width + "\"><a:solidFill><a:schemeClr val=\"phClr\"/></a:solidFill></a:ln>" );
        }
        writer.write( "</a:lnStyleLst><a:effectStyleLst>" );
        for( int i = 0; i < 3; i++ ) {
            writer.write( "<a:effectStyle><a:effectLst/></a:effectStyle>" );
        }
        writer.write( "</a:effectStyleLst><a:bgFillStyleLst>" );
        for( int i = 0; i < 3; i++ ) {
            writer.write( "<a:solidFill><a:schemeClr val=\"phClr\"/></a:solidFill>" );
        }
        writer.write( "</a:bgFillStyleLst></a:fmtScheme>" );
        writer.write( "</a:themeElements></a:theme>" );
        writer.close();
    }
}

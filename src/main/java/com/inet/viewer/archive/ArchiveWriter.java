package com.inet.viewer.archive;

import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

/**
 * Writes a report archive (jra): a ZIP with all pages, fonts and the group tree of a report in the binary
 * format of the viewer, so that a viewer shows the report later without the server. The entries are
 * "report.properties" (title, location, count of pages and fonts), "page/1" to "page/n", "font/1" to
 * "font/m" and "grouptree".
 */
public class ArchiveWriter {

    /**
     * The entry with the description of the archive.
     */
    public static final String PROPERTIES_ENTRY = "report.properties";

    /**
     * The folder of the pages.
     */
    public static final String PAGE_FOLDER      = "page/";

    /**
     * The folder of the fonts.
     */
    public static final String FONT_FOLDER      = "font/";

    /**
     * The entry of the group tree.
     */
    public static final String GROUPTREE_ENTRY  = "grouptree";

    /**
     * Writes the archive of a report. The report is rendered if it is not yet.
     *
     * @param out the target, stays open
     * @param renderData the source of the report
     * @throws IOException if writing fails
     * @throws ViewerException if the report fails
     */
    public static void write( @Nonnull OutputStream out, @Nonnull RenderData renderData ) throws IOException, ViewerException {
        // The zip is only finished at the end, never closed, so the caller's stream stays open.
        ZipOutputStream zip = new ZipOutputStream( out );
        // The page count comes after the rendering is finished, so every page from 1 to the count
        // can be read.
        int pageCount = renderData.getPageCount();
        for( int i = 1; i <= pageCount; i++ ) {
            writeEntry( zip, PAGE_FOLDER + i, renderData.getPageData( i ) );
        }
        // the fonts are numbered from 1; the first id without data ends them
        int fontCount = 0;
        // A null or empty font ends the loop. If ids 1 to 3 have data and 4 has none, the count is
        // 3 and font/1 to font/3 are written. Ids after such a gap are never written.
        for( byte[] font; ( font = renderData.getFontData( fontCount + 1 ) ) != null && font.length > 0; ) {
            fontCount++;
            writeEntry( zip, FONT_FOLDER + fontCount, font );
        }
        // A null group tree is written as an empty entry.
        writeEntry( zip, GROUPTREE_ENTRY, renderData.getGroupTree() );

        // The properties entry comes last, because it needs the font count that the loop above
        // determines.
        Properties props = new Properties();
        props.setProperty( "pages", Integer.toString( pageCount ) );
        props.setProperty( "fonts", Integer.toString( fontCount ) );
        props.setProperty( "pagelimitexceeded", Boolean.toString( renderData.isPageLimitExceeded() ) );
        if( renderData.getReportTitle() != null ) {
            props.setProperty( "title", renderData.getReportTitle() );
        }
        if( renderData.getReportLocation() != null ) {
            props.setProperty( "location", renderData.getReportLocation() );
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        props.store( text, null );
        writeEntry( zip, PROPERTIES_ENTRY, text.toByteArray() );
        // finish writes the ZIP central directory. Without it the archive can't be read.
        zip.finish();
    }

    /**
     * Writes one entry.
     *
     * @param zip the archive
     * @param name the name of the entry
     * @param data the content, null for an empty entry
     * @throws IOException if writing fails
     */
    private static void writeEntry( ZipOutputStream zip, String name, byte[] data ) throws IOException {
        zip.putNextEntry( new ZipEntry( name ) );
        if( data != null ) {
            zip.write( data );
        }
        zip.closeEntry();
    }
}

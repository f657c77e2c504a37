package com.inet.report.util.zip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import com.inet.report.output.MemoryOutput;

/**
 * The archive of the office formats, written in blocks to the pages of the output.
 */
public class ZipArchiveOutputTest {

    @Test
    public void entriesClosedInAnyOrderFormOneArchive() throws Exception {
        MemoryOutput pages = new MemoryOutput();
        ZipArchiveOutput archive = new ZipArchiveOutput( pages );
        // ODF wants the mimetype entry first and stored uncompressed; the reader below checks
        // both.
        try( OutputStream mimetype = archive.createEntryStream( "mimetype", ZipEntry.STORED ) ) {
            mimetype.write( "application/vnd.oasis.opendocument.text".getBytes( StandardCharsets.UTF_8 ) );
        }
        // Both entries are open at the same time, and styles.xml is closed first.
        OutputStream content = archive.createEntry( "content.xml" );
        OutputStream styles = archive.createEntry( "styles.xml" );
        styles.write( "<styles/>".getBytes( StandardCharsets.UTF_8 ) );
        content.write( "<content/>".getBytes( StandardCharsets.UTF_8 ) );
        styles.close();
        content.close();
        archive.close();

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Pages are numbered from 1; joined in order, they form the whole zip file.
        for( int i = 1; i <= pages.getPageCount(); i++ ) {
            all.write( pages.getPageData( i ) );
        }
        try( ZipInputStream zip = new ZipInputStream( new ByteArrayInputStream( all.toByteArray() ) ) ) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals( "mimetype", entry.getName() );
            assertEquals( ZipEntry.STORED, entry.getMethod() );
            assertEquals( "application/vnd.oasis.opendocument.text", new String( zip.readAllBytes(), StandardCharsets.UTF_8 ) );
            // Entries appear in the order they were closed, not the order they were created, so
            // styles.xml comes before content.xml.
            assertEquals( "styles.xml", zip.getNextEntry().getName() );
            assertEquals( "<styles/>", new String( zip.readAllBytes(), StandardCharsets.UTF_8 ) );
            assertEquals( "content.xml", zip.getNextEntry().getName() );
            assertEquals( "<content/>", new String( zip.readAllBytes(), StandardCharsets.UTF_8 ) );
            assertNull( zip.getNextEntry() );
        }
    }
}

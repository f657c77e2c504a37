/*
 * Writes the package's core metadata part as one XML entry in the output archive, filling the
 * Dublin Core and core-properties elements from a DocumentProperties object. Each text value is
 * XML-encoded before it is written. A single UTC timestamp, derived from the creation time, serves
 * as both the created and the modified date.
 */
package com.inet.report.renderer.docx.files;

import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.util.StringFunctions;
import com.inet.report.renderer.docx.models.DocumentProperties;
import com.inet.report.util.zip.ZipArchiveOutput;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javax.annotation.Nonnull;

/**
 * Creates the docProps/core.xml file.
 */
public class CoreProperties {

    /**
     * Writes the core properties.
     *
     * @param properties the properties
     * @param archive the ZIP archive used for output
     * @throws IOException there was an output error
     */
    public static void writeCoreProperties( @Nonnull DocumentProperties properties, @Nonnull ZipArchiveOutput archive ) throws IOException {
        // The entry is opened, fully written and closed within this one call; no writer is handed
        // in or returned.
        UTF8StreamWriter writer = new UTF8StreamWriter( archive.createEntry( "docProps/core.xml" ) );
        writer.write( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" );
        writer.write( "<cp:coreProperties" );
        writer.write( " xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\"" );
        writer.write( " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"" );
        writer.write( " xmlns:dcterms=\"http://purl.org/dc/terms/\"" );
        writer.write( " xmlns:dcmitype=\"http://purl.org/dc/dcmitype/\"" );
        writer.write( " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" );
        writer.write( ">" );
        writer.write( "<dc:title>" );
        writer.write( StringFunctions.encodeXML( properties.getTitle() ) );
        writer.write( "</dc:title>" );
        writer.write( "<dc:subject>" );
        writer.write( StringFunctions.encodeXML( properties.getSubject() ) );
        writer.write( "</dc:subject>" );
        writer.write( "<dc:creator>" );
        writer.write( StringFunctions.encodeXML( properties.getAuthor() ) );
        writer.write( "</dc:creator>" );
        writer.write( "<cp:keywords>" );
        writer.write( StringFunctions.encodeXML( properties.getKeywords() ) );
        writer.write( "</cp:keywords>" );
        writer.write( "<dc:description>" );
        writer.write( StringFunctions.encodeXML( properties.getComments() ) );
        writer.write( "</dc:description>" );
        // The author value is reused here, so creator and last-modified-by are always equal.
        writer.write( "<cp:lastModifiedBy>" );
        writer.write( StringFunctions.encodeXML( properties.getAuthor() ) );
        writer.write( "</cp:lastModifiedBy>" );
        // Converts epoch milliseconds to a UTC wall-clock string with no fractional seconds and
        // appends Z, the W3CDTF form declared by the xsi:type below; for example 1500 becomes
        // 1970-01-01T00:00:01Z, because withNano(0) drops the half second rather than rounding it.
        String dateText = Instant.ofEpochMilli( properties.getCreationTime() )
            .atZone( ZoneId.of( "UTC" ) )
            .toLocalDateTime()
            .withNano( 0 )
            .format( DateTimeFormatter.ISO_LOCAL_DATE_TIME ) + "Z";
        writer.write( "<dcterms:created xsi:type=\"dcterms:W3CDTF\">" );
        writer.write( dateText );
        writer.write( "</dcterms:created>" );
        // The same timestamp is written again, so the modified date always equals the created
        // date.
        writer.write( "<dcterms:modified xsi:type=\"dcterms:W3CDTF\">" );
        writer.write( dateText );
        writer.write( "</dcterms:modified>" );
        writer.write( "</cp:coreProperties>" );
        // Closing the writer finishes the archive entry, so the closing root tag above must
        // already be written.
        writer.close();
    }

}

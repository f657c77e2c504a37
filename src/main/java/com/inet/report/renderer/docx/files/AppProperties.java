package com.inet.report.renderer.docx.files;

import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.util.StringFunctions;
import com.inet.report.util.zip.ZipArchiveOutput;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Creates the docProps/app.xml file.
 */
public class AppProperties {

    /**
     * Writes the application properties.
     *
     * @param appName the name of the creating application
     * @param archive the ZIP archive used for output
     * @throws IOException there was an output error
     */
    public static void writeAppProperties( @Nonnull String appName, @Nonnull ZipArchiveOutput archive ) throws IOException {
        UTF8StreamWriter writer = new UTF8StreamWriter( archive.createEntry( "docProps/app.xml" ) );
        writer.write( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" );
        writer.write( "<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/extended-properties\"" );
        writer.write( " xmlns:vt=\"http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes\">" );
        writer.write( "<Application>" );
        writer.write( StringFunctions.encodeXML( appName ) );
        writer.write( "</Application>" );
        writer.write( "<DocSecurity>0</DocSecurity>" );
        writer.write( "</Properties>" );
        writer.close();
    }
}

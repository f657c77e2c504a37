package com.inet.report.renderer.docx.files;

import com.inet.lib.io.UTF8StreamWriter;
import com.inet.report.util.zip.ZipArchiveOutput;

import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Writes the document settings (word/settings.xml): the default tab stop, the compatibility mode and the
 * character spacing control.
 */
public class StylesPart {

    private final OutputStream output;

    /**
     * Create a new part.
     *
     * @param output the stream of the entry
     */
    private StylesPart( @Nonnull OutputStream output ) {
        this.output = output;
    }

    /**
     * Create a new part.
     *
     * @param archive the ZIP archive used for output
     * @return the part
     */
    public static StylesPart create( @Nonnull ZipArchiveOutput archive ) {
        return new StylesPart( archive.createEntry( "word/settings.xml" ) );
    }

    /**
     * Writes the settings.
     *
     * @throws IOException there was an output error
     */
    public void finish() throws IOException {
        UTF8StreamWriter writer = new UTF8StreamWriter( output );
        writer.write( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" );
        writer.write( "<w:settings xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">" );
        writer.write( "<w:defaultTabStop w:val=\"720\"/>" );
        writer.write( "<w:characterSpacingControl w:val=\"doNotCompress\"/>" );
        writer.write( "<w:compat><w:compatSetting w:name=\"compatibilityMode\" w:uri=\"http://schemas.microsoft.com/office/word\" w:val=\"15\"/></w:compat>" );
        writer.write( "</w:settings>" );
        writer.close();
    }
}

/*
 * Defines the "data" export, which renders through a DataRenderer while reporting "csv" as the
 * engine export format. It offers no settings dialog, no display name and no DocumentWriter. It
 * uses the CSV MIME type, with the charset chosen from the settings or the JVM.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.DataRenderer;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.ReportRenderer;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DataRendererFactory extends ExportAllCmd implements RendererFactory
{


    @Override
    @Nonnull
    public String getExtensionName()
    {
        return "data";
    }

    @Nullable
    public String getDisplayName()
    {
        return null;
    }

    @Override
    @Nonnull
    public RendererFormatCategory getCategoryName()
    {
        return new RendererFormatCategory( "renderer.category.data" );
    }

    @Nonnull
    public ReportRenderer<?> getRendererDocument( @Nonnull Engine engine, @Nonnull String format )
    {
        // A new DataRenderer is made for the given engine on each call, whatever the format.
        return new DataRenderer( engine );
    }

    @Nonnull
    public String getEngineExportFormat( @Nonnull String format )
    {
        // The engine format "csv" differs from the extension name "data".
        return "csv";
    }

    @Nullable
    public DocumentWriter getDocumentWriter( @Nonnull String format )
    {
        return null;
    }

    @Nonnull
    public String getMimeType()
    {
        return "text/x-comma-separated-values";
    }

    public void decodeContentTypeAndFormat( @Nonnull String exportFormat, @Nonnull Properties settings )
            throws ReportException
    {
        // The charset is the "encoding" setting if present, else file.encoding, else ISO-8859-1.
        // For example, with no encoding and file.encoding UTF-8, the result is
        // "text/x-comma-separated-values; charset=UTF-8".
        settings.put( "content", getMimeType() + "; charset=" + settings.getProperty( "encoding",
                Objects.requireNonNullElse( System.getProperty( "file.encoding" ), StandardCharsets.ISO_8859_1.toString() ) ) );
    }

}

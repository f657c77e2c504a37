/*
 * Defines the "database_report_data" export, which renders with DatabaseReportData.DataRenderer
 * and asks the engine for the "data" format. It returns null for the display name, the init format
 * and the document writer. Its content type is the CSV MIME type plus a charset taken from the
 * settings or the JVM.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.DatabaseReportData;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.ReportRenderer;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Export to db report data.
 */
public class DatabaseReportDataRendererFactory extends ExportAllCmd implements RendererFactory
{

    @Override
    @Nonnull
    public String getExtensionName()
    {
        return "database_report_data";
    }

    @Nullable
    public String getDisplayName()
    {
        return null;
    }

    @Nonnull
    public ReportRenderer<?> getRendererDocument( @Nonnull Engine engine, @Nonnull String format )
    {
        // A new nested DataRenderer is built for the engine on each call.
        return new DatabaseReportData.DataRenderer( engine );
    }

    @Nonnull
    public String getEngineExportFormat( @Nonnull String format )
    {
        // The engine format "data" differs from the extension name "database_report_data".
        return "data";
    }

    @Nullable
    public String getInitFormat( @Nonnull String format )
    {
        return null;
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
        // The charset falls back from the "encoding" setting to file.encoding and then to
        // ISO-8859-1. For example, encoding UTF-8 gives "text/x-comma-separated-values;
        // charset=UTF-8".
        settings.put( "content", getMimeType() + "; charset=" + settings.getProperty( "encoding",
                Objects.requireNonNullElse( System.getProperty( "file.encoding" ), StandardCharsets.ISO_8859_1.toString() ) ) );
    }

}

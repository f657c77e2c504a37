/*
 * Factory for the "java", "font" and "rfsh" formats. It has no display name and uses a
 * JavaDocumentWriter. The factory is also the command sent to the client, because it extends
 * PageDataCommand and returns itself from getToClientCmd. Content-type decoding accepts only
 * requests whose "viewer" parameter is "java2".
 */
package com.inet.report.renderer.api.implementation;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.renderer.api.commands.PageDataCommand;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.java.JavaDocumentWriter;

import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides required data for java and java2 renderer
 */
public class JavaRendererFactory extends PageDataCommand implements RendererFactory {

    @Override
    public @Nonnull String getExtensionName() {
        return "java";
    }

    @Override
    public List<String> getSupportedFormats() {
        return List.of( "java", "font", "rfsh");
    }

    @Override
    public @Nullable String getDisplayName() {
        // A null display name is returned for every format this factory serves.
        return null;
    }

    @Override
    public @Nonnull DocumentWriter getDocumentWriter( @Nonnull String exportFormat ) {
        return new JavaDocumentWriter();
    }

    @Override
    public void decodeContentTypeAndFormat( @Nonnull String contentType, @Nonnull Properties parameters ) throws ReportException {
        // A missing "viewer" parameter counts as empty, so a request without it takes the
        // unknown-export-format branch.
        String viewer = parameters.getProperty( "viewer", "" );
        if( !viewer.isEmpty() ) {
            if( !"java2".equals( viewer ) ) {
                // Any non-empty viewer other than "java2" is reported as an unknown viewer format,
                // for example "java" or "JAVA2".
                throw ReportExceptionFactory.createReportException( ReportErrorCode.Unknown_viewer_format, viewer);
            }
        } else {
            // Without a viewer, the error reports the content type that was given, not the viewer.
            throw ReportExceptionFactory.createReportException( ReportErrorCode.Unknown_export_format, contentType );
        }
    }

    @Override
    public @Nullable ToClientCmd getToClientCmd( @Nonnull String exportFormat ) {
        // The factory itself is the PageDataCommand, so the same instance is returned for every
        // format.
        return this;
    }

}

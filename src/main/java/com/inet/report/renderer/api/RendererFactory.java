package com.inet.report.renderer.api;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.lib.ui.UIBuilder;
import com.inet.plugin.NamedExtension;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.ReportRenderer;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.doc.controller.DocumentReportRenderer;

import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This interface is used to create all needed objects for a specific format.
 *
 */
@InternalApi
public interface RendererFactory extends NamedExtension, ToClientCmd.Extension
{

    /**
     * I18n messages for the localized display names
     */
    @Nonnull
    public static final I18nMessages EXPORT_DIALOG_MSG = new I18nMessages( "com.inet.report.exportdialog.i18n.LanguageResources", RendererFactory.class );

    /**
     * @return all formats this factory supports.
     */
    default List<String> getSupportedFormats(){
        // By default a factory supports only one format, its extension name. The manager registers
        // each listed format and rejects a format that is already registered.
        return List.of(getExtensionName());
    }

    /**
     * @param exportFormat export format this UI belongs to
     * @param viewerEngine Engine for viewer exports or {@code null}
     * @return UIBuilder which should contain all the UI element for a specific export format.
     */
    default @Nullable UIBuilder getExportSettings( @Nonnull String exportFormat, @Nullable Engine viewerEngine )
    {
        return null;
    }

    /**
     * @return the name for display in export combobox.
     */
    default @Nullable String getDisplayName()
    {
        // The upper-cased extension name, so "pdf" is shown as "PDF".
        return getExtensionName().toUpperCase();
    }

    /**
     * @return the name for display in export combobox.
     */
    default @Nullable String getDisplayName( String exportFormat )
    {
        return getDisplayName();
    }

    /**
     * @return a definition of a category of formats that this RendererFactory belongs to.
     */
    default @Nullable RendererFormatCategory getCategoryName()
    {
        return null;
    }

    /**
     * @param exportFormat the export format
     * @return {@code true} if this formats used for interactive data
     */
    default boolean isViewer( String exportFormat )
    {
        return false;
    }

    /**
     * @return true if a requested format may also be matched by one of this factory's formats as its prefix
     */
    default boolean allowsPartialFormatMatching()
    {
        // When an exact lookup fails, the manager tries only the formats of factories that return
        // true here as prefixes.
        return false;
    }

    /**
     * Used to send the initial format also for partial matches
     *
     * @return The actual format, that should be send to the user
     */
    default @Nullable String getInitFormat( @Nonnull String exportFormat )
    {
        // A null or empty result makes the manager skip this format when it maps a report file
        // ending to an init format.
        return exportFormat;
    }

    /**
     * Used to get the format that is passed to the Engine for the export.
     *
     * @param exportFormat The export format from the client
     * @return The export format that is used for the Engine export
     */
    default @Nonnull String getEngineExportFormat( @Nonnull String exportFormat )
    {
        return exportFormat;
    }

    /**
     * Get a ReportRenderer for the prepared document.
     *
     * @param engine the current Engine
     * @param exportFormat the selected export format
     * @return a ReportRenderer
     */
    default @Nonnull ReportRenderer<?> getRendererDocument( @Nonnull Engine engine, @Nonnull String exportFormat )
    {
        // By default the export format is handed to the generic document renderer, and the engine
        // is not used.
        return new DocumentReportRenderer( exportFormat );
    }

    /**
     * @param exportFormat the export format this document writer writes
     * @return the {@link DocumentWriter} or null if it is not a document
     */
    @Nullable
    DocumentWriter getDocumentWriter( @Nonnull String exportFormat );

    /**
     * Returns the format mime type used to export.
     *
     * @param exportFormat the selected export format
     * @return the mime type string
     */
    default @Nonnull String getMimeType( @Nonnull String exportFormat )
    {
        // Falls back to the format-independent mime type from ToClientCmd.Extension, which is
        // "application/crystalclear" unless overridden.
        return getMimeType();
    }

    /**
     * Decode the export format and sets the content type for the export
     *
     * @param exportFormat the output format
     * @param props the properties for client commands
     * @throws ReportException thrown if the export setup failed
     */
    default void decodeContentTypeAndFormat( @Nonnull String exportFormat, @Nonnull Properties props )
        throws ReportException
    {
        // ExportAllCmd reads the "content" key as the response content type, in preference to its
        // own mime type.
        props.put( "content", getMimeType( exportFormat ) );
    }

    /**
     * Returns the error data that will be sent to client.
     *
     * @param error the exception that is thrown
     * @param props the request properties
     * @return the error to send to the client as bytes array
     */
    default byte @Nullable [] getErrorData( Throwable error, Properties props )
    {
        return null;
    }
}

/*
 * JSON export that has its own renderer document in place of a document writer.
 * getRendererDocument always builds a JsonRendererDocument, and getDocumentWriter returns null.
 * The factory is its own ExportAllCmd, and it offers an empty settings dialog only for the "json"
 * format.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.lib.ui.UIBuilder;
import com.inet.report.Engine;
import com.inet.report.ReportRenderer;
import com.inet.report.JsonRendererDocument;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides some write operations of a IRDocumentWriter to export a document to json format
 */
@SuppressWarnings("serial")
public class JsonRendererFactory extends ExportAllCmd implements RendererFactory
{

    @Override
    public @Nonnull String getExtensionName()
    {
        return "json";
    }

    @SuppressWarnings("unused")
    @Override
    public UIBuilder getExportSettings( @Nonnull String format, Engine engine )
    {
        // Only "json" gets a dialog, and that dialog is an empty UIBuilder. Other formats get
        // null.
        if( !"json".equals( format ) )
        {
            return null;
        }

        // no settings
        return new UIBuilder();
    }

    @Override
    public @Nonnull RendererFormatCategory getCategoryName()
    {
        return new RendererFormatCategory( "renderer.category.dat" );
    }

    @Override
    public @Nonnull ReportRenderer<?> getRendererDocument( @Nonnull Engine parentEngine, @Nonnull String exportFormat )
    {
        // The exportFormat argument is not used: every request gets a JsonRendererDocument for the
        // given engine.
        return new JsonRendererDocument( parentEngine );
    }

    @Nullable
    @Override
    public DocumentWriter getDocumentWriter( @Nonnull String exportformat )
    {
        // Output comes from the JsonRendererDocument above, so no DocumentWriter is provided for
        // any format.
        return null;
    }

    @Override
    public @Nonnull String getMimeType()
    {
        // The MIME type includes the charset, so clients decode the output as UTF-8.
        return "application/json; charset=utf-8";
    }
}

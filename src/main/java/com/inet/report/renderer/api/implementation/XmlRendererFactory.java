/*
 * Supplies the XML export in the data category. It has no options and a fixed display name, and it
 * renders through an XmlRendererDocument rather than a DocumentWriter.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.lib.ui.UIBuilder;
import com.inet.report.Engine;
import com.inet.report.ReportRenderer;
import com.inet.report.XmlRendererDocument;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link RendererFactory} implementation for page exports to XML.
 *
 */
public class XmlRendererFactory extends ExportAllCmd implements RendererFactory
{

    @Nonnull
    @Override
    public String getExtensionName()
    {
        return "xml";
    }

    @Override
    public UIBuilder getExportSettings( @Nonnull String exportFormat, Engine engine )
    {
        // Only "xml" gets a dialog, an empty builder with no options; other formats return null.
        if( !"xml".equals( exportFormat ) )
        {
            return null;
        }

        return new UIBuilder();
    }

    @Override
    @Nonnull
    public RendererFormatCategory getCategoryName()
    {
        return new RendererFormatCategory( "renderer.category.dat" );
    }

    @Override
    @Nullable
    public String getDisplayName()
    {
        // A fixed label, not looked up in ReportingServerPlugin.MSG as the other formats' names
        // are.
        return "XML";
    }

    @Override
    @Nullable
    public DocumentWriter getDocumentWriter( @Nonnull String exportFormat )
    {
        // Returns null because output comes from the XmlRendererDocument returned by
        // getRendererDocument.
        return null;
    }

    @Override
    @Nonnull
    public ReportRenderer<?> getRendererDocument( @Nonnull Engine parentEngine, @Nonnull String exportFormat )
    {
        return new XmlRendererDocument( parentEngine );
    }

    @Override
    @Nonnull
    public String getMimeType()
    {
        return "text/xml; charset=utf-8";
    }
}

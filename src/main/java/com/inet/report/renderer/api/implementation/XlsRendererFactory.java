/*
 * Supplies the legacy Excel export in the table category. It shows the same dialog as the XLSX
 * export through XlsxRendererFactory.buildXlsxSettings, but it renders through an
 * XlsRendererDocument instead of a DocumentWriter.
 */
package com.inet.report.renderer.api.implementation;

import com.inet.lib.ui.UIBuilder;
import com.inet.report.Engine;
import com.inet.report.ReportRenderer;
import com.inet.report.XlsRendererDocument;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFormatCategory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link RendererFactory} implementation for page exports to Excel.
 *
 */
public class XlsRendererFactory extends ExportAllCmd implements RendererFactory
{

    @Nonnull
    @Override
    public String getExtensionName()
    {
        return "xls";
    }

    @Override
    public UIBuilder getExportSettings( @Nonnull String exportFormat, Engine engine )
    {
        // Only "xls" gets settings; other formats return null.
        if( !"xls".equals( exportFormat ) )
        {
            return null;
        }

        // The dialog is shared with XLSX, so option changes there apply here too, including the
        // converter's removal of "default" values.
        return XlsxRendererFactory.buildXlsxSettings();
    }

    @Override
    @Nonnull
    public RendererFormatCategory getCategoryName()
    {
        return new RendererFormatCategory( "renderer.category.tab" );
    }

    @Override
    @Nullable
    public String getDisplayName()
    {
        return ReportingServerPlugin.MSG.getMsg( "renderer.format.xls" );
    }

    @Override
    @Nonnull
    public ReportRenderer<?> getRendererDocument( @Nonnull Engine parentEngine, @Nonnull String exportFormat )
    {
        return new XlsRendererDocument( parentEngine );
    }

    @Override
    @Nullable
    public DocumentWriter getDocumentWriter( @Nonnull String exportFormat )
    {
        // Returns null because output comes from the XlsRendererDocument created in
        // getRendererDocument.
        return null;
    }

    @Override
    @Nonnull
    public String getMimeType()
    {
        return "application/vnd.ms-excel";
    }
}

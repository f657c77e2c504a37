// Stand-in for the invoice plug-in of the server platform: its renderer factory of the invoice formats and its registration.
package com.inet.plugin.invoice;

import java.util.List;

import javax.annotation.Nonnull;

import com.inet.plugin.ServerPluginManager;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.factur.InvoiceProvider;
import com.inet.report.renderer.pdf.PDFDocumentWriter;
import com.inet.report.renderer.pdf.PdfExportOptions;

/**
 * The invoice formats "facturx" and "peppol": a PDF with the invoice data of the report as attachment. The report
 * renderer asks for the {@link InvoiceProvider} of the format and embeds what its writer builds.
 */
public class InvoiceRendererFactory extends ExportAllCmd implements RendererFactory {

    /** the formats of the invoice plug-in */
    private static final List<String> FORMATS = List.of( "facturx", "peppol" );

    /**
     * Registers the renderer factory and an invoice provider for each format, as the invoice plug-in does.
     * @param manager the plug-in manager
     */
    public static void register( @Nonnull ServerPluginManager manager ) {
        manager.register( RendererFactory.class, new InvoiceRendererFactory() );
        for( String format : FORMATS ) {
            manager.register( InvoiceProvider.class, new InvoiceXmlProvider( format ) );
        }
    }

    @Override
    public @Nonnull String getExtensionName() {
        return "facturx";
    }

    @Override
    public List<String> getSupportedFormats() {
        return FORMATS;
    }

    @Override
    public String getDisplayName( String exportFormat ) {
        return "peppol".equals( exportFormat ) ? "PEPPOL" : "Factur-X";
    }

    @Override
    public @Nonnull DocumentWriter getDocumentWriter( @Nonnull String exportFormat ) {
        return new PDFDocumentWriter( new PdfExportOptions() );
    }

    @Override
    public @Nonnull String getMimeType() {
        return "application/pdf";
    }
}

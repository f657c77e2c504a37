// Stand-in for the invoice plug-in of the server platform: the invoice provider of one invoice format.
package com.inet.plugin.invoice;

import javax.annotation.Nonnull;

import com.inet.report.FacturXSettings;
import com.inet.report.renderer.factur.FacturWriter;
import com.inet.report.renderer.factur.FieldManager;
import com.inet.report.renderer.factur.InvoiceProvider;

/**
 * Gives the writer of the invoice XML of a format; it is found by the name of the format.
 */
public class InvoiceXmlProvider implements InvoiceProvider {

    @Nonnull
    private final String format;

    /**
     * Creates the provider of a format.
     * @param format the format, "facturx" or "peppol"
     */
    public InvoiceXmlProvider( @Nonnull String format ) {
        this.format = format;
    }

    @Override
    public @Nonnull String getExtensionName() {
        return format;
    }

    @Override
    public FacturWriter createInstance( @Nonnull FacturXSettings settings, @Nonnull FieldManager fieldManager, boolean isValidating ) {
        return new InvoiceXmlWriter( settings, fieldManager );
    }
}

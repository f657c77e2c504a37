package com.inet.report.renderer.factur;

import com.inet.annotations.InternalApi;
import com.inet.plugin.NamedExtension;
import com.inet.report.FacturXSettings;
import com.inet.report.ReportException;

import javax.annotation.Nonnull;

/**
 * A provider for factur invoice objects to create PDF/A-4f files.
 */
@InternalApi
public interface InvoiceProvider extends NamedExtension {

  /**
   * Creates a invoice object for a group.
   *
   * @param settings the XRechnungSettings object from the report service description
   * @param fieldManager field reader
   * @param isValidating if the specification should be validated
   * @return a object to create transform the data of the group to a PDF/A-4f data stream
   * @throws ReportException This can happen if no definitions are available.
   */
  FacturWriter createInstance( @Nonnull FacturXSettings settings, @Nonnull FieldManager fieldManager, boolean isValidating ) throws ReportException;

}

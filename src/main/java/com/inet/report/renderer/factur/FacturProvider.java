package com.inet.report.renderer.factur;

import com.inet.annotations.InternalApi;
import com.inet.report.FacturXSettings;
import com.inet.report.ReportException;

import javax.annotation.Nonnull;

/**
 * Interface for a ZUGFeRD implementation.
 */
@InternalApi
public interface FacturProvider {
  /**
   * Creates the writer for one export; settings must be non-null, and failures raise
   * ReportException.
   */
  FacturWriter createInstance(@Nonnull final FacturXSettings settings, FieldManager fields, boolean pdfCreation) throws ReportException;
  FacturModelProvider getModelProvider();
}

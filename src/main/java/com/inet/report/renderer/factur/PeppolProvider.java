package com.inet.report.renderer.factur;

import com.inet.annotations.InternalApi;
import com.inet.report.FacturXSettings;
import com.inet.report.ReportException;

import javax.annotation.Nonnull;

/**
 * Interface for a UBL implementation.
 */
@InternalApi
public interface PeppolProvider {
  /**
   * Same signature as FacturProvider.createInstance, but this interface offers no model provider.
   */
  FacturWriter createInstance(@Nonnull final FacturXSettings settings, FieldManager fields, boolean pdfCreation) throws ReportException;
}

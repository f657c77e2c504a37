package com.inet.report.renderer.factur;

import com.inet.annotations.InternalApi;
import com.inet.report.ReportException;

import javax.annotation.Nonnull;

/**
 * The interface to add data to a generated ZUGFeRD invoice file.
 */
@InternalApi
public interface FacturWriter {

  /**
   * key to set XRechnungSettings#showErroDialogDeactivate
   */
  String ERRORDEACTIVATE = "facturerror";

  /**
   * Goes to the next row.
   *
   * @throws ReportException reading the column data may throw exceptions.
   */
  void nextRow() throws ReportException;

  /**
   * Builds the invoice from the submitted data.
   *
   * @return The invoice as a PDF/A-4f data stream.
   * @throws ReportException If there are errors reading or writing data.
   */
  byte @Nonnull [] build() throws ReportException;

  /**
   * Returns the used data level.
   *
   * @return the used data level.
   */
  int dataGroup();
}

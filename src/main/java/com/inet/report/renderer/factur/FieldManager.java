package com.inet.report.renderer.factur;

import com.inet.annotations.InternalApi;
import com.inet.report.Field;
import com.inet.report.ReportException;

import javax.annotation.Nonnull;

/**
 * Defines the interface to read the field data of a group. Usually this interface is implemented by the ZUGFeRD
 * renderer. It gives access to all values of the group.
 */
@InternalApi
public interface FieldManager {

  /**
   * Get a value of a DataDefinition field with the current group data.
   *
   * @param asText if true get the database value otherwise the formatted value
   * @param field the field value
   * @return a field value or null if the field does not exist.
   * @throws ReportException read data may throw errors
   */
  Object getFieldValueByField( boolean asText, @Nonnull Field field ) throws ReportException;

  /**
   * Get a value of a DataDefinition field with the raw data (database format) of the current group.
   *
   * @param field the field value
   * @return a field value or null if the field does not exist.
   * @throws ReportException read data may throw errors
   */
  Object getFieldText( @Nonnull Field field ) throws ReportException;

  /**
   * Get the column index of a field. The column index is only available for a DataEntryFetcher of the group. If the
   * group uses a database then all fields are available.
   *
   * @param field the field value
   * @return the index or -1 if the index is not available. An index >= 1 can be use to call the methods
   *         {@link #getFieldValueByField(boolean, Field)} or {@link #getFieldText(Field)}
   * @throws ReportException May throw a ReportException if the field is not member of the current group or if the field
   *             is not available
   */
  int getFieldIndex( @Nonnull Field field ) throws ReportException;

}

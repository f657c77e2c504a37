package com.inet.report.beans;

import com.inet.report.Field;

import java.util.Map;

/**
 * This interface gives access to the DataHandler of the ReportEngine which is used for all fields (including formulas and
 * parameters) of the report on which this bean is used.
 * @see IDataHandlerSupport
 */
public interface IDataHandlerFactory
{

  /**
   * Return the value of a field. The field must be accessible for the ReportEngine. If the field is invalid or cannot be
   * calculated, null is returned.
   * 
   * @param fieldName The fieldName with '@', '#', '$', '?' or '{Table.Field}'
   * @return The value of the field or null. This value depends on the current internal dataset of the ReportEngine.
   */
  public Object getFieldValue( String fieldName );

  /**
   * Get the access to all the fields of this dataset. This map does not contain formulas, runningtotals, summaryfields and
   * specialfields. To get all values including this fields please use getFieldValue
   * 
   * @return a Map of fieldnames with the Field object.
   */
  public Map<String, Field> getFieldsMap();
}

package com.inet.report.beans;

/**
 * This interface can be implemented by bean classes, if they need access to the DataHandler of the ReportEngine which is
 * used.
 */
public interface IDataHandlerSupport
{

  /**
   * This method is called to set the DataHandler
   * 
   * @param dataHandlerFactory {@link IDataHandlerFactory}
   */
  public void setDataHandlerFactory( IDataHandlerFactory dataHandlerFactory );
}

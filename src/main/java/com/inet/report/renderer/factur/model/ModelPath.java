package com.inet.report.renderer.factur.model;

import com.inet.annotations.InternalApi;

/**
 * The inner path of an xml node
 */
@InternalApi
public interface ModelPath {

  /**
   * Encodes the path of the object in a string without hash sign (anchor).
   * 
   * @return an encoded path. Never null!
   */
  public String getNoHashName();

}

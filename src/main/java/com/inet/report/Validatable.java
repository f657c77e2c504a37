package com.inet.report;

import com.inet.annotations.PublicApi;

/**
 * This interface is implemented by elements that can be validated.
 */
@PublicApi
public interface Validatable
{

  /**
   * Validate this component for consistency.
   * 
   * @return state of this component
   */
  public Validity validate();

}

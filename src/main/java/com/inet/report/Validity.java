package com.inet.report;

import com.inet.annotations.PublicApi;

import java.io.Serializable;

/**
 * This class holds the validation state.
 */
@PublicApi
public class Validity implements Serializable
{

  /**
   * All valid states
   */
  public enum States
  {
    VALID, WARNING, ERROR, DEPENDING_ERROR, UNKNOWN
  }

  private final States state;
  private final Object errorData;

  /**
   * Create new instance with given values.
   * 
   * @param state the state, must not be null
   * @param data the error data
   */
  public Validity( States state, Object data )
  {
    // Rejecting null keeps getState non-null, while the error data may be null.
    if( state == null )
    {
      throw new IllegalArgumentException( "Argument state is null." );
    }
    this.state = state;
    errorData = data;
  }

  /**
   * Getter for state attribute.
   * 
   * @return the state
   */
  public States getState()
  {
    return state;
  }

  /**
   * Getter for errorData attribute.
   * 
   * @return the errorData
   */
  public Object getErrorData()
  {
    return errorData;
  }

  /**
   * Checks if the validity has one of the given states.
   * 
   * @param states the state to check
   * @return <code>true</code> if the state attribute is contained in the given array, <code>false</code> otherwise.
   */
  public boolean hasState( States... states )
  {
    // With no states given nothing can match, so the answer is false.
    if( states == null || states.length == 0 )
    {
      return false;
    }
    for( States s : states )
    {
      // Enum constants are singletons, so an identity check is enough.
      if( s == state )
      {
        return true;
      }
    }
    return false;
  }
}

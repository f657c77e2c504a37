package com.inet.report;

import com.inet.annotations.PublicApi;

import java.io.Serializable;

@PublicApi
public class Trigger implements Serializable
{
  private FormulaField formula;

  /**
   * Separates "never evaluated" from "evaluated to null", because result alone cannot tell these
   * apart.
   */
  private boolean hasValue;

  private Object result;

  Trigger()
  {
  }

  /**
   * Set the formula of the Trigger
   * 
   * @param formula The FormulaField
   */
  public void setFormula( FormulaField formula )
  {
    this.formula = formula;
  }

  /**
   * Get the formula of the Trigger
   * 
   * @return The FormulaField or null
   */
  public FormulaField getFormula()
  {
    return formula;
  }

  /**
   * Get the result of the trigger. If trigger was not evaluated the value will be null
   * 
   * @return The result of the evaluation
   */
  public Boolean getValue()
  {
    if( !hasValue )
    {
      return null;
    }
    // Once evaluated, any non-Boolean result, including null, counts as false.
    if( result instanceof Boolean )
    {
      return (Boolean)result;
    }
    return Boolean.FALSE;
  }

  /**
   * Return the result of the formula as object. If formula was not evaluated it is null.
   * 
   * @return the result of the formula
   */
  public Object getResult()
  {
    return result;
  }

  /**
   * Sets the result of the formula and marks the trigger as evaluated
   * 
   * @param result the result of the formula
   */
  void setResult( Object result )
  {
    hasValue = true;
    this.result = result;
  }
}

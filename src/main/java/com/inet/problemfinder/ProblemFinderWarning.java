package com.inet.problemfinder;

import com.inet.annotations.PublicApi;
import com.inet.problemfinder.rules.ProblemFinderRule;

import java.util.List;

import javax.swing.AbstractAction;

/**
 * The object which describes one detected problem
 */
@PublicApi
public interface ProblemFinderWarning extends Comparable<ProblemFinderWarning> {

  /**
   * The warning type
   */
  public enum Type {
    /**
     * The declaration order, errors first, drives the sort order in compareTo.
     */
    ERROR, WARNING, INFO;

    @Override
    public String toString() {
      // Prints the lower-case name, for example "error".
      return name().toLowerCase();
    }
  };

  /**
   * The warning source
   */
  public enum Sources {
    DATATABLE, DATABASE, FACTURX;
  };

  /**
   * Returns true if actions to fix this warning automatically are set.
   * 
   * @return true if the fix actions are set
   */
  public boolean canAutoFix();

  /**
   * Returns the List of actions to fix this error automatically.
   * 
   * @return the actions (never null)
   */
  public List<AbstractAction> getAutoFixActions();

  /**
   * The warning type e.g. error
   * 
   * @return the WarningType
   */
  public Type getWarningType();

  /**
   * The message of this warning
   * 
   * @return the message
   */
  public String getMessage();

  /**
   * @return the rule which triggers this warning
   */
  public ProblemFinderRule getTriggeringRule();

  /**
   * the object, which is associated with this warning
   * 
   * @return the source object
   */
  public Object getSource();
  
  /**
   * Returns the source message of this warning
   * @return the source message
   */
  public String getSourceMessage();

  /**
   * Compare for sort
   */
  @Override
  public abstract int compareTo( ProblemFinderWarning o );

}

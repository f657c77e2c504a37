package com.inet.problemfinder;

import com.inet.problemfinder.rules.ProblemFinderRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Warnings are compared by type, rule class and message. Equality also covers source, source
 * message and the auto-fix flag.
 */
public class ProblemFinderWarningImpl implements ProblemFinderWarning {

  private boolean autoFixable;

  private List<AbstractAction> autoFixActions = new ArrayList<AbstractAction>( 2 );

  private String message;
  
  private String sourceMessage;

  private ProblemFinderRule triggeringRule;

  private Type warningType;

  private Object source;

  /**
   * Create an instance
   * 
   * @param source The source of the warning
   * @param warningType the WarningType
   * @param problemFinderRule the rule, which triggers this warning
   * @param message the message of this warning
   * @param sourceMessage The Source Message associated with this Problem
   * @param autoFixAction the automated action to execute to fix this warning. Allowed null!
   */
  public ProblemFinderWarningImpl( Object source, Type warningType, ProblemFinderRule problemFinderRule,
                                   String message, String sourceMessage, AbstractAction... autoFixAction ) {
    // A call with no varargs passes an empty array, not null; canAutoFix is false for it as for an
    // explicit null.
    this.autoFixable = autoFixAction != null && autoFixAction.length > 0;
    if( autoFixable ) {
      autoFixActions.addAll( Arrays.asList( autoFixAction ) );
    }
    this.message = message;
    this.sourceMessage = sourceMessage;
    this.triggeringRule = problemFinderRule;
    this.warningType = warningType;
    this.source = source;
  }

  /**
   * Returns true if fix actions were passed to the constructor.
   * 
   * @return true if the fix actions are set
   */
  public boolean canAutoFix() {
    return autoFixable;
  }

  /**
   * Returns the List of actions to fix this error automatically.
   * 
   * @return the actions (never null)
   */
  public List<AbstractAction> getAutoFixActions() {
    return autoFixActions;
  }

  /**
   * Get the error message
   * 
   * @return the message
   */
  public String getMessage() {
    return message;
  }

  /**
   * @return the rule which triggers this warning
   */
  public ProblemFinderRule getTriggeringRule() {
    return triggeringRule;
  }

  /**
   * @return the WarningType
   */
  public Type getWarningType() {
    return warningType;
  }

  /**
   * The object, which is associated with this warning
   * 
   * @return the source object
   * @see ProblemFinderWarning#getSource()
   */
  public Object getSource() {
    return source;
  }
  
  /**
   * @return The Source Message
   */
  public String getSourceMessage() {
    return sourceMessage;
  }

  @Override
  public String toString() {
    return "ProblemFinder-" + warningType + ": " + this.message//
        + " (source is " + source + ")";
  }

  /**
   * Compare for sort by warning type, class name of the rule and then the error message
   */
  @Override
  public int compareTo( ProblemFinderWarning action ) {
    // Types sort in enum declaration order: ERROR, WARNING, INFO.
    if( !this.getWarningType().equals( action.getWarningType() ) ) {
      return this.getWarningType().compareTo( action.getWarningType() );
    }
    // Different rule instances of the same class compare their class names, get 0, and then fall
    // through to the message.
    if( !this.getTriggeringRule().equals( action.getTriggeringRule() ) ) {
      int ruleCompare = this.getTriggeringRule().getClass().getName().compareTo( action.getTriggeringRule().getClass().getName() );
      if( ruleCompare != 0 ) {
        return ruleCompare;
      }
    }
    // Throws a NullPointerException if this warning's message is null.
    return this.getMessage().compareTo( action.getMessage() );
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode() */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // The constants 1231 and 1237 are Boolean.hashCode's values for true and false.
    result = prime * result + ( autoFixable ? 1231 : 1237 );
    result = prime * result + ( ( message == null ) ? 0 : message.hashCode() );
    // This hashes the rule class name, matching equals, which compares only rule class names.
    result = prime * result + ( ( triggeringRule == null ) ? 0 : triggeringRule.getClass().getName().hashCode() );
    result = prime * result + ( ( source == null ) ? 0 : source.hashCode() );
    result = prime * result + ( ( sourceMessage == null ) ? 0 : sourceMessage.hashCode() );
    result = prime * result + ( ( warningType == null ) ? 0 : warningType.hashCode() );
    return result;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object) */
  @Override
  public boolean equals( Object obj ) {
    if( this == obj ) {
      return true;
    }
    if( obj == null ) {
      return false;
    }
    if( getClass() != obj.getClass() ) {
      return false;
    }
    ProblemFinderWarningImpl other = ( ProblemFinderWarningImpl )obj;
    if( autoFixable != other.autoFixable ) {
      return false;
    }
    if( message == null ) {
      if( other.message != null ) {
        return false;
      }
    } else if( !message.equals( other.message ) ) {
      return false;
    }
    if( triggeringRule == null ) {
      if( other.triggeringRule != null ) {
        return false;
      }
    } else if( other.triggeringRule == null
        || !triggeringRule.getClass().getName().equals( other.triggeringRule.getClass().getName() ) ) {
      return false;
    }
    if( source == null ) {
      if( other.source != null ) {
        return false;
      }
    } else if( !source.equals( other.source ) ) {
      return false;
    }    
    if( sourceMessage == null ) {
      if( other.sourceMessage != null ) {
        return false;
      }
    } else if( !sourceMessage.equals( other.sourceMessage ) ) {
      return false;
    }
    if( warningType != other.warningType ) {
      return false;
    }
    return true;
  }
}

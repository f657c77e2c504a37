package com.inet.problemfinder.rules;

import java.util.LinkedList;
import java.util.List;

import com.inet.problemfinder.ProblemFinder;
import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.Fields;
import com.inet.report.ReportException;

/**
 * A rule that checks each field of the types given by {@link #getFieldType()}.
 */
public abstract class AbstractRuleField extends ProblemFinderRule {

  /**
   * The field types this rule checks, a combination of ProblemFinder.CHECK_FIELD_FORMULA,
   * CHECK_FIELD_SQL, CHECK_FIELD_SUMMARY and CHECK_FIELD_PROMPT.
   * 
   * @return the field types, all fields by default
   */
  public int getFieldType() {
    return ProblemFinder.CHECK_FIELDS;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ProblemFinderWarning> findErrors( Engine engine ) {
    List<ProblemFinderWarning> list = new LinkedList<ProblemFinderWarning>();
    // No engine means no warnings; null is kept for an interrupted run.
    if( engine == null ) {
      return list;
    }
    try {
      Fields fields = engine.getFields();
      int type = getFieldType();
      // All fields are gathered before any check runs, in the order formula, SQL expression,
      // summary, prompt; that is the order of the warnings.
      List<Field> checked = new LinkedList<Field>();
      // Each bit adds one kind of field; a type without any of these bits checks nothing and
      // returns an empty list.
      if( ( type & ProblemFinder.CHECK_FIELD_FORMULA ) != 0 ) {
        for( int i = 0; i < fields.getFormulaFieldsCount(); i++ ) {
          checked.add( fields.getFormulaField( i ) );
        }
      }
      if( ( type & ProblemFinder.CHECK_FIELD_SQL ) != 0 ) {
        for( int i = 0; i < fields.getSQLExpressionFieldsCount(); i++ ) {
          checked.add( fields.getSQLExpressionField( i ) );
        }
      }
      if( ( type & ProblemFinder.CHECK_FIELD_SUMMARY ) != 0 ) {
        for( int i = 0; i < fields.getSummaryFieldsCount(); i++ ) {
          checked.add( fields.getSummaryField( i ) );
        }
      }
      if( ( type & ProblemFinder.CHECK_FIELD_PROMPT ) != 0 ) {
        for( int i = 0; i < fields.getPromptFieldsCount(); i++ ) {
          checked.add( fields.getPromptField( i ) );
        }
      }
      for( Field field : checked ) {
        // Interrupts are seen only while checking, not while gathering. An interrupt returns null,
        // not the warnings so far.
        if( Thread.currentThread().isInterrupted() ) {
          return null;
        }
        ProblemFinderWarning warn = check( engine, field );
        if( warn != null ) {
          list.add( warn );
        }
      }
    } catch( ReportException e ) {
      // A ReportException while gathering returns an empty list; one while checking keeps the
      // warnings found so far. Either is logged only in debug mode.
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug( e );
      }
    }
    return list;
  }

  /**
   * Check one field.
   * 
   * @param engine the engine of the field
   * @param field the field
   * @return the warning or null if there is no problem
   */
  protected abstract ProblemFinderWarning check( Engine engine, Field field );
}

package com.inet.problemfinder.rules;

import java.util.LinkedList;
import java.util.List;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.Section;

/**
 * A rule that checks each element of each section of the report.
 */
public abstract class AbstractRuleElement extends ProblemFinderRule {

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ProblemFinderWarning> findErrors( Engine engine ) {
    List<ProblemFinderWarning> list = new LinkedList<ProblemFinderWarning>();
    // No engine means no warnings, not null; null is kept for an interrupted run.
    if( engine == null ) {
      return list;
    }
    try {
      for( Section section : engine.getSections() ) {
        for( Element element : section.getElements() ) {
          // Checked before each element. An interrupt returns null, not the warnings so far, so
          // callers can tell a cancelled run from one without problems.
          if( Thread.currentThread().isInterrupted() ) {
            return null;
          }
          ProblemFinderWarning warn = check( engine, element );
          if( warn != null ) {
            list.add( warn );
          }
        }
      }
    } catch( ReportException e ) {
      // A ReportException ends the walk but keeps the warnings found before it; it is logged only
      // in debug mode.
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug( e );
      }
    }
    return list;
  }

  /**
   * Check one element.
   * 
   * @param engine the engine of the element
   * @param element the element
   * @return the warning or null if there is no problem
   */
  protected abstract ProblemFinderWarning check( Engine engine, Element element );
}

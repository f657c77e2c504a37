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
 * A rule that checks each pair of elements of the same section.
 */
public abstract class AbstractRuleTwoElements extends ProblemFinderRule {

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ProblemFinderWarning> findErrors( Engine engine ) {
    List<ProblemFinderWarning> list = new LinkedList<ProblemFinderWarning>();
    if( engine == null ) {
      return list;
    }
    try {
      for( Section section : engine.getSections() ) {
        Element[] elements = section.getElements();
        for( int i = 0; i < elements.length; i++ ) {
          if( Thread.currentThread().isInterrupted() ) {
            // Returns null instead of the partial list so the caller can tell an interrupted check
            // from a finished one. isInterrupted() leaves the interrupt flag set.
            return null;
          }
          // Starting at i + 1 checks each unordered pair exactly once and never pairs an element
          // with itself.
          for( int j = i + 1; j < elements.length; j++ ) {
            ProblemFinderWarning warn = check( engine, elements[i], elements[j] );
            if( warn != null ) {
              list.add( warn );
            }
          }
        }
      }
    } catch( ReportException e ) {
      // A ReportException ends the whole scan, but the warnings found up to that point are still
      // returned.
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug( e );
      }
    }
    return list;
  }

  /**
   * Check two elements of the same section.
   * 
   * @param engine the engine of the elements
   * @param e1 the first element
   * @param e2 the second element
   * @return the warning or null if there is no problem
   */
  protected abstract ProblemFinderWarning check( Engine engine, Element e1, Element e2 );
}

package com.inet.problemfinder.rules;

import java.util.LinkedList;
import java.util.List;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.Section;

/**
 * A rule that checks each section of the report.
 */
public abstract class AbstractRuleSection extends ProblemFinderRule {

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
      for( Section section : engine.getSections() ) {
        // Checked before each section; an interrupt returns null, not the warnings so far.
        if( Thread.currentThread().isInterrupted() ) {
          return null;
        }
        ProblemFinderWarning warn = check( engine, section );
        if( warn != null ) {
          list.add( warn );
        }
      }
    } catch( ReportException e ) {
      if( BaseUtils.isDebug() ) {
        // A ReportException ends the walk but keeps the warnings found before it; it is logged
        // only in debug mode.
        BaseUtils.debug( e );
      }
    }
    return list;
  }

  /**
   * Check one section.
   * 
   * @param engine the engine of the section
   * @param section the section
   * @return the warning or null if there is no problem
   */
  protected abstract ProblemFinderWarning check( Engine engine, Section section );
}

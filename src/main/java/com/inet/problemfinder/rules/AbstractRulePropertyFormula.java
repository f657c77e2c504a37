package com.inet.problemfinder.rules;

import java.util.LinkedList;
import java.util.List;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FormulaField;
import com.inet.report.ReportComponent;
import com.inet.report.ReportException;
import com.inet.report.Section;

/**
 * A rule that checks each property formula of the areas, sections and elements of the report.
 */
public abstract class AbstractRulePropertyFormula extends ProblemFinderRule {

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
      for( int i = 0; i < engine.getAreaCount(); i++ ) {
        Area area = engine.getArea( i );
        // Each area is checked before its sections, each section before its elements, so warnings
        // come in that order.
        if( !checkComponent( engine, area, list ) ) {
          return null;
        }
        for( Section section : area.getSubComponents() ) {
          if( !checkComponent( engine, section, list ) ) {
            return null;
          }
          for( Element element : section.getElements() ) {
            if( !checkComponent( engine, element, list ) ) {
              return null;
            }
          }
        }
      }
    } catch( ReportException e ) {
      // A ReportException ends the walk but keeps the warnings found so far; it is logged only in
      // debug mode.
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug( e );
      }
    }
    return list;
  }

  /**
   * Checks the property formulas of one component and adds the warnings to the list.
   * 
   * @return false if the thread was interrupted
   */
  private boolean checkComponent( Engine engine, ReportComponent owner, List<ProblemFinderWarning> list ) {
    // Interrupts are tested once per component, before its formulas, so all formulas of one
    // component are checked together.
    if( Thread.currentThread().isInterrupted() ) {
      return false;
    }
    for( FormulaField formula : owner.getPropertyFormulas() ) {
      // The list may hold null for properties without a formula; those are skipped.
      if( formula != null ) {
        ProblemFinderWarning warn = check( engine, formula, owner );
        if( warn != null ) {
          list.add( warn );
        }
      }
    }
    return true;
  }

  /**
   * Check one property formula.
   * 
   * @param engine the engine of the formula
   * @param formula the property formula
   * @param owner the area, section or element that holds the formula
   * @return the warning or null if there is no problem
   */
  protected abstract ProblemFinderWarning check( Engine engine, FormulaField formula, Object owner );
}

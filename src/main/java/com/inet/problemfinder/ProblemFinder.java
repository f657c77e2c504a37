/*
 * Runs a list of report-checking rules against an Engine and keeps their results in one shared
 * instance. check picks rule groups by a bit mask. checkRules then runs each matching rule on the
 * main report and on every subreport, replacing that rule's earlier warnings so repeated checks
 * don't pile up duplicates. Main-report warnings sit in one list and subreport warnings in a map
 * keyed by subreport engine. Both are handed out live and emptied only by clearAll.
 */
package com.inet.problemfinder;

import com.inet.annotations.PublicApi;
import com.inet.problemfinder.rules.AbstractRuleElement;
import com.inet.problemfinder.rules.AbstractRuleField;
import com.inet.problemfinder.rules.AbstractRulePropertyFormula;
import com.inet.problemfinder.rules.AbstractRuleReport;
import com.inet.problemfinder.rules.AbstractRuleSection;
import com.inet.problemfinder.rules.AbstractRuleTwoElements;
import com.inet.problemfinder.rules.ProblemFinderRule;
import com.inet.problemfinder.rules.RuleElementFont;
import com.inet.problemfinder.rules.RuleElementOutOfSection;
import com.inet.problemfinder.rules.RuleElementSignature;
import com.inet.problemfinder.rules.RuleElementSignatureInDetail;
import com.inet.problemfinder.rules.RuleElementToSmall;
import com.inet.problemfinder.rules.RuleElementsOverlap;
import com.inet.problemfinder.rules.RuleEmptyDetailSection;
import com.inet.problemfinder.rules.RuleFieldValid;
import com.inet.problemfinder.rules.RuleFormulaEmpty;
import com.inet.problemfinder.rules.RuleFormulaPrintsArray;
import com.inet.problemfinder.rules.RuleGrowingPagefooterElements;
import com.inet.problemfinder.rules.RuleInvalidJavaBean;
import com.inet.problemfinder.rules.RuleMSOWithUnderlayfollow;
import com.inet.problemfinder.rules.RulePageHeaderFooterTooLarge;
import com.inet.problemfinder.rules.RulePromptFormulaValid;
import com.inet.problemfinder.rules.RulePropertyFormulaEmpty;
import com.inet.problemfinder.rules.RulePropertyFormulaValid;
import com.inet.problemfinder.rules.RuleSectionTooLarge;
import com.inet.problemfinder.rules.RuleSubreportInPageHeader;
import com.inet.problemfinder.rules.RuleSubreportLinking;
import com.inet.problemfinder.rules.RuleSubreportSize;
import com.inet.problemfinder.rules.RuleUnlinkedTables;
import com.inet.problemfinder.rules.RuleUnusedFields;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

@PublicApi
public class ProblemFinder {

  /**
   * Check all formula fields of the engine
   */
  public static final int CHECK_FIELD_FORMULA = 0x01;

  /**
   * Check all sql fields of the engine
   */
  public static final int CHECK_FIELD_SQL = 0x02;

  /**
   * Check all summary fields of the engine
   */
  public static final int CHECK_FIELD_SUMMARY = 0x04;

  /**
   * Check all parameter fields of the engine
   */
  public static final int CHECK_FIELD_PROMPT = 0x08;

  /**
   * Check all fields of the engine
   */
  public static final int CHECK_FIELDS = CHECK_FIELD_FORMULA | CHECK_FIELD_SQL | CHECK_FIELD_SUMMARY
      | CHECK_FIELD_PROMPT;

  /**
   * Check all report elements
   */
  public static final int CHECK_ELEMENT = 0x10;

  /**
   * Check all report sections
   */
  public static final int CHECK_SECTION = 0x20;

  /**
   * Check all property formulas
   */
  public static final int CHECK_PROPERTYFORMULA = 0x40;

  /**
   * Check all report properties
   */
  public static final int CHECK_REPORT = 0x80;

  /**
   * Run all checks
   */
  public static final int CHECK_ALL = CHECK_FIELDS | CHECK_ELEMENT | CHECK_SECTION | CHECK_PROPERTYFORMULA | CHECK_REPORT;

  /**
   * The instance is created when the class loads, and getInstance always returns it, so rules,
   * warnings and user properties are shared by all callers.
   */
  private static ProblemFinder instance = new ProblemFinder();

  /**
   * checkRules walks this list front to back, so the defaults run in the order added below and
   * rules from addRules run after them.
   */
  private ArrayList<ProblemFinderRule> rules = new ArrayList<ProblemFinderRule>();

  private List<ProblemFinderWarning> warnings = new LinkedList<ProblemFinderWarning>();

  /**
   * Entries are created when a subreport is first checked and pruned when the report has fewer
   * subreports than keys.
   */
  private HashMap<Engine, List<ProblemFinderWarning>> subreportWarnings = new HashMap<Engine, List<ProblemFinderWarning>>();

  /**
   * This value is passed unchanged to every findErrors call and stays null until setUserProperties
   * is called.
   */
  private Properties userProperties = null;

  /**
   * Creates the list of default rules
   */
  private ProblemFinder() {
    rules.add( new RuleElementOutOfSection() );
    rules.add( new RuleElementToSmall() );
    rules.add( new RuleFieldValid() );
    rules.add( new RuleFormulaEmpty() );
    rules.add( new RuleFormulaPrintsArray() );
    rules.add( new RuleUnusedFields() );
    rules.add( new RulePropertyFormulaEmpty() );
    rules.add( new RulePropertyFormulaValid() );
    rules.add( new RuleElementFont() );
    rules.add( new RuleGrowingPagefooterElements() );
    rules.add( new RuleSectionTooLarge() );
    rules.add( new RulePageHeaderFooterTooLarge() );
    rules.add( new RuleSubreportLinking() );
    rules.add( new RuleSubreportSize() );
    rules.add( new RuleUnlinkedTables() );
    rules.add( new RuleInvalidJavaBean() );
    rules.add( new RuleSubreportInPageHeader() );
    rules.add( new RuleElementSignature() );
    rules.add( new RuleElementSignatureInDetail() );
    rules.add( new RulePromptFormulaValid() );
    rules.add( new RuleEmptyDetailSection() );
    rules.add( new RuleMSOWithUnderlayfollow() );
    rules.add( new RuleElementsOverlap() );
  }

  /**
   * Get the instance of the problem finder
   * 
   * @return the instance of ProblemFinder
   */
  public static ProblemFinder getInstance() {
    return instance;
  }

  /**
   * Add a problem finder rule. It is appended after the existing rules.
   * 
   * @param rule the problem finder rule
   */
  public void addRules( ProblemFinderRule rule ) {
    // A rule only ever runs if it extends one of the group classes that check tests. Adding the
    // same rule twice makes it run twice.
    rules.add( rule );
  }

  /**
   * @param userProperties the userProperties to set. Can be null
   */
  public void setUserProperties( Properties userProperties ) {
    this.userProperties = userProperties;
  }

  /**
   * Clear all warnings
   */
  public void clearAll() {
    // Both collections are cleared in place, so a list or map obtained earlier from the getters
    // becomes empty too.
    warnings.clear();
    subreportWarnings.clear();
  }

  /**
   * Check the engine with the rules of the given check types.
   * 
   * @param engine the engine
   * @param checkType one or more check types
   * @return false if the engine is null or a rule could not check it, true otherwise
   */
  public boolean check( Engine engine, int checkType ) {
    // Groups run in a fixed order: fields, property formulas, elements, sections, report. The
    // first failing group returns false at once and skips the rest, while warnings already
    // replaced by earlier rules stay.
    if( ( checkType & CHECK_FIELDS ) != 0 ) {
      // Only field rules get the mask, so they can filter by field type; the other groups pass 0.
      boolean check = checkRules( AbstractRuleField.class, engine, checkType );
      if( !check ) {
        return check;
      }
    }
    if( ( checkType & CHECK_PROPERTYFORMULA ) != 0 ) {
      boolean check = checkRules( AbstractRulePropertyFormula.class, engine, 0 );
      if( !check ) {
        return check;
      }
    }
    if( ( checkType & CHECK_ELEMENT ) != 0 ) {
      // Because of &&, two-element rules run only when all single-element rules succeeded.
      boolean check = checkRules( AbstractRuleElement.class, engine, 0 ) && checkRules( AbstractRuleTwoElements.class, engine, 0 );
      if( !check ) {
        return check;
      }
    }
    if( ( checkType & CHECK_SECTION ) != 0 ) {
      boolean check = checkRules( AbstractRuleSection.class, engine, 0 );
      if( !check ) {
        return check;
      }
    }
    if( ( checkType & CHECK_REPORT ) != 0 ) {
      boolean check = checkRules( AbstractRuleReport.class, engine, 0 );
      if( !check ) {
        return check;
      }
    }
    return true;
  }

  /**
   * Returns false for a null engine or as soon as any rule returns null. A ReportException during
   * the subreport pass is logged only in debug mode, and the loop moves on to the next rule.
   */
  private boolean checkRules( Class<? extends ProblemFinderRule> clazz, Engine engine, int checkType ) {
    if( engine != null ) {
      for( ProblemFinderRule rule : rules ) {
        if( clazz.isAssignableFrom( rule.getClass() ) ) {
          if( rule instanceof AbstractRuleField ) {
            // A field rule runs only if its type shares a bit with the mask. For example, mask
            // 0x09 (formula and prompt) runs a rule of type 0x08 but skips one of type 0x02,
            // including its subreport pass.
            if( ( ( ( AbstractRuleField )rule ).getFieldType() & checkType ) != 0 ) {
              List<ProblemFinderWarning> errors = rule.findErrors( engine, userProperties );
              if( errors == null ) {
                return false;
              }
              // Old entries are removed only after findErrors succeeded, so a null result leaves
              // this rule's previous warnings in place.
              removeRuleWarnings( rule, warnings );
              warnings.addAll( errors );
            } else {
              continue;
            }
          } else {
            List<ProblemFinderWarning> errors = rule.findErrors( engine, userProperties );
            if( errors == null ) {
              return false;
            }
            removeRuleWarnings( rule, warnings );
            warnings.addAll( errors );
          }
          try {
            // Pruning happens only when the count dropped. For example, 3 keys and 2 subreports
            // keep just the entries of those 2; with equal or larger counts no key is dropped.
            if( engine.getSubReportCount() < subreportWarnings.size() ) {
              // subreports got removed
              HashMap<Engine, List<ProblemFinderWarning>> oldWarnings = new HashMap<Engine, List<ProblemFinderWarning>>();
              for( int i = 0; i < engine.getSubReportCount(); i++ ) {
                Engine key = engine.getSubReport( i );
                if( subreportWarnings.containsKey( key ) ) {
                  oldWarnings.put( key, subreportWarnings.get( key ) );
                }
              }
              subreportWarnings.clear();
              subreportWarnings.putAll( oldWarnings );
            }

            // Each matching rule also runs on every subreport, and its results go to that
            // subreport's list, not to the main list.
            for( int i = 0; i < engine.getSubReportCount(); i++ ) {
              Engine subreport = engine.getSubReport( i );
              List<ProblemFinderWarning> srWarnings = subreportWarnings.get( subreport );
              // A subreport seen for the first time gets an empty list, which the later lookup in
              // removeSubreportRuleWarnings depends on.
              if( srWarnings == null ) {
                srWarnings = new LinkedList<ProblemFinderWarning>();
                subreportWarnings.put( subreport, srWarnings );
              }
              List<ProblemFinderWarning> errors = rule.findErrors( subreport, userProperties );
              if( errors == null ) {
                return false;
              }
              removeSubreportRuleWarnings( rule, subreport );
              srWarnings.addAll( errors );
            }
          } catch( ReportException e ) {
            if( BaseUtils.isDebug() ) {
              BaseUtils.debug( e );
            }
          }
        }
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Copies out the warnings whose triggering rule doesn't equal the given rule, then refills the
   * same list object, so holders of the list see the change.
   */
  private void removeRuleWarnings( ProblemFinderRule rule, List<ProblemFinderWarning> warningList ) {
    List<ProblemFinderWarning> writers = new LinkedList<ProblemFinderWarning>();
    for( ProblemFinderWarning problemFinderWarning : warningList ) {
      if( !problemFinderWarning.getTriggeringRule().equals( rule ) ) {
        writers.add( problemFinderWarning );
      }
    }
    warningList.clear();
    warningList.addAll( writers );
  }

  private void removeSubreportRuleWarnings( ProblemFinderRule rule, Engine subreport ) {
    List<ProblemFinderWarning> warnings = subreportWarnings.get( subreport );
    removeRuleWarnings( rule, warnings );
  }

  /**
   * Get the list of Warnings
   * 
   * @return List of warnings
   */
  public List<ProblemFinderWarning> getWarningList() {
    // Returns the internal list itself, so later checks and clearAll change what the caller holds.
    return warnings;
  }

  /**
   * Get the map of subreport warnings
   * 
   * @return Map of warnings
   */
  public HashMap<Engine, List<ProblemFinderWarning>> getSubreportWarningMap() {
    // Returns the internal map itself, kept up to date by later checks in the same way as the
    // warning list.
    return subreportWarnings;
  }

}

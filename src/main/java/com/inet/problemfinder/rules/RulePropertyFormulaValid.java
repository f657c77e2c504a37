/*
 * Validates each formula attached to a property by compiling it with FormulaField.checkFormula,
 * passing the property's default value and, when the owner is an Element, that element's field. A
 * thrown FormulaException, ReportException or StackOverflowError is turned into a Validity state,
 * which then becomes a warning or an error. A successful compile whose return type differs from
 * the property's required type yields an INFO entry instead. At most one result is returned per
 * formula.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.PropertyConstants;
import com.inet.report.ReportException;
import com.inet.report.Validity;
import com.inet.report.formula.FormulaException;

/**
 * All formulas used in properties are valid.
 */
public class RulePropertyFormulaValid extends AbstractRulePropertyFormula {

  /**
   * {@inheritDoc}
   */
  @Override
  protected ProblemFinderWarning check( Engine engine, FormulaField formula, Object owner ) {
    ProblemFinderWarning result = null;
    // The state stays VALID unless a catch block changes it, so a successful compile never leads
    // to a warning or error below.
    Validity.States ev = Validity.States.VALID;
    Element de = null;
    if( owner instanceof Element ) {
      de = (Element)owner;
    }
    try {
      Field field = null;
      if( de != null ) {
        field = de.getField();
      }
      boolean specialSyntax = formula.getSyntax() == 1002;
      Object value = PropertyConstants.getPropertyDefault(formula);
      int fieldType = FormulaField.checkFormula(formula.getFormula(), specialSyntax, engine, field, value, 3, formula
          .getNullBehavior());
      int s = PropertyConstants.getRequiredValueType(formula);
      // An empty formula or a required type of -1 skips the return-type check; example: a required
      // type of 6 with a computed type of 8 gives the INFO entry.
      if (!formula.isEmpty() && s != -1) {
        if (fieldType != s) {
          String name = formula.getName();
          String message = Msg.getMsg("ProblemFinder.The_formula_does_not_have_the_required_return_type", Msg
              .getValueTypeString(s).toLowerCase());
          result = new ProblemFinderWarningImpl(formula, ProblemFinderWarning.Type.INFO, this, message, name);
        }
      }
    }
    catch( FormulaException ex ) {
      int type = ex.getErrorCode();
      // Negative error codes count as warnings and zero or positive codes as errors; a named
      // causing formula overrides both with DEPENDING_ERROR.
      ev = type < 0 ? Validity.States.WARNING : Validity.States.ERROR;
      if (ex.getCausingFormulaName() != null) {
        ev = Validity.States.DEPENDING_ERROR;
      }
    }
    catch( ReportException ex ) {
      ev = Validity.States.WARNING;
    }
    catch( java.lang.StackOverflowError ex ) {
      // Catching the overflow keeps a single runaway formula from ending the whole check; it is
      // reported as a warning.
      ev = Validity.States.WARNING;
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug(Msg.getMsg("FormulaEditor.Endless_cycle_detected"));
      }
    }
    String name = formula.getName();
    String message = Msg.getMsg("ProblemFinder.Rule.PropertyFormulaValid.warn", name);
    // These branches run only when a catch changed ev; otherwise the INFO result from the type
    // check, or null, is returned unchanged.
    if( ev == Validity.States.WARNING ) {
      result = new ProblemFinderWarningImpl(formula, ProblemFinderWarning.Type.WARNING, this, message, name);
    }
    else if( ev == Validity.States.ERROR || ev == Validity.States.DEPENDING_ERROR ) {
      result = new ProblemFinderWarningImpl(formula, ProblemFinderWarning.Type.ERROR, this, message, name);
    }
    return result;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getRuleLabel() {
    return Msg.getMsg("ProblemFinder.Rule.PropertyFormulaValid.label");
  }
}

/*
 * Validates the formula-based default values of prompt fields. For each FormulaDefaultValue it
 * takes the underlying formula field and checks, in order, its validation state, whether its
 * evaluate time is non-zero, and whether its value type matches the type the prompt expects. The
 * first default value that fails any check sets the result and ends the loop. Prompts whose
 * defaults come from an SQLValueProvider are skipped entirely.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.DefaultValue;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaDefaultValue;
import com.inet.report.FormulaField;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.SQLValueProvider;
import com.inet.report.Validity;

/**
 * The content of prompt formulas are valid.
 */
public class RulePromptFormulaValid extends AbstractRuleField {

  /**
   * {@inheritDoc}
   */
  @Override
  protected ProblemFinderWarning check( Engine engine, Field f ) {
    ProblemFinderWarning result = null;
    if (f instanceof PromptField) {
      Validity ev = null;
      // This return happens before the default values are read, so none of their formulas are
      // checked.
      if( ((PromptField)f).getDefaultValueProvider() instanceof SQLValueProvider) {
        return null;
      }
      DefaultValue[] defVals = ((PromptField)f).getDefaultValues();
      if( defVals != null ) {
        for (DefaultValue defVal : defVals) {
          if (defVal instanceof FormulaDefaultValue) {
            FormulaField ff = ((FormulaDefaultValue)defVal).getUnderlyingFormulaField();
            String name = Msg.getFieldDisplayName(f);
            String msgTxt = Msg.getMsg("ProblemFinder.Rule.PromptFormula.warn", name);
            // A null validity skips the state check and falls through to the evaluate-time and
            // type checks.
            ev = ff.validate();
            if (ev != null) {
              Validity.States states = ev.getState();
              // WARNING maps to a warning, and both ERROR and DEPENDING_ERROR map to an error; any
              // other state goes on to the following checks.
              if (states == Validity.States.WARNING) {
                result = new ProblemFinderWarningImpl(f, ProblemFinderWarning.Type.WARNING, this, msgTxt, name);
                break;
              }
              else if (states == Validity.States.ERROR || states == Validity.States.DEPENDING_ERROR) {
                result = new ProblemFinderWarningImpl(f, ProblemFinderWarning.Type.ERROR, this, msgTxt, name);
                break;
              }
            }
            try {
              // Any evaluate time other than 0 is reported as a warning; if reading it throws, the
              // exception is ignored and the type check still runs.
              if( ff.getEvaluateTime() != 0 ) {
                result = new ProblemFinderWarningImpl(f, ProblemFinderWarning.Type.WARNING, this, msgTxt, name);
                break;
              }
            } catch( ReportException ex ) {
            }
            int fieldValueType = defVal.getType();
            int dOrRType = ((PromptField)f).getDiscreteOrRangeType();
            // Example: a default value type of 6 on a range prompt becomes 6 | 0x80 = 134, and the
            // formula's value type must equal 134 exactly.
            if( dOrRType == 1 ) {
              // range prompt: the formula must return a range type
              fieldValueType |= 0x80;
            }
            if (fieldValueType != ff.getValueType()) { // check for valid field type
              result = new ProblemFinderWarningImpl(f, ProblemFinderWarning.Type.WARNING, this, msgTxt, name);
              break;
            }
          }
        }
      }
    }
    // Null when f is not a prompt, has no default values, or every formula default passes; default
    // values that are not formulas are never checked.
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getRuleLabel() {
    return Msg.getMsg("ProblemFinder.Rule.PromptFormula.label", Msg.getMsg("prompt.field"));
  }
}

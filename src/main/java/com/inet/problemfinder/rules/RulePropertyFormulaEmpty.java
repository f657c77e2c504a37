/*
 * Reports property formulas for which isEmpty() is true while their trimmed text is not blank, as
 * an INFO entry with an autofix that sets the formula to null.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.Engine;
import com.inet.report.FormulaField;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Formulas are not "empty". If they are "empty" they shuld not be part of the property. An empty string may be intended.
 */
public class RulePropertyFormulaEmpty extends AbstractRulePropertyFormula {

  /**
   * {@inheritDoc}
   */
  @Override
  protected ProblemFinderWarning check( Engine engine, final FormulaField formula, Object owner ) {
    // Both conditions must hold: text that trims to nothing is not reported, so a deliberately
    // empty string is left alone.
    if (formula.isEmpty() && !"".equals(formula.getFormula().trim())) {
      AbstractAction autofix = new AbstractAction(Msg.getMsg("ProblemFinder.Rule.PropertyFormulaEmpty.AutofixDetail")) {
        public void actionPerformed( ActionEvent e ) {
          // The text is set to null rather than to a blank string.
          formula.setFormula(null);
        }
      };
      String formulaName = formula.getName();
      String message = Msg.getMsg("ProblemFinder.Rule.FormulaEmpty.warn", formulaName);
      return new ProblemFinderWarningImpl(formula, ProblemFinderWarning.Type.INFO, this, message, formulaName, autofix);
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getRuleLabel() {
    return Msg.getMsg("ProblemFinder.Rule.PropertyFormulaEmpty.label");
  }
}

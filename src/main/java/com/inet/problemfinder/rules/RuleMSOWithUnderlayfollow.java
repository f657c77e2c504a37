/*
 * Flags line elements that span several sections when the start section has underlay follow
 * switched on, by flag or formula, and the line's first Y is greater than its second Y. check
 * keeps only multi-section AbstractLineElement instances, takes the start section from the parent
 * and the end section from getEndSection, and returns a warning with an autofix that clears both
 * the flag and the formula. The warning becomes an error when the end section's index in the
 * engine's section list is exactly one past the start section's index.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.AbstractLineElement;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.Section;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Line objects which have start and end point in different sections and "underlay follow" enabled.
 */
public class RuleMSOWithUnderlayfollow extends AbstractRuleElement {

  /**
   * {@inheritDoc}
   */
  @Override
  public String getRuleLabel() {
    return Msg.getMsg("ProblemFinder.Rule.MSOWithUnderlayfollow.label");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected ProblemFinderWarning check( Engine engine, Element element ) {
    if (!(element instanceof AbstractLineElement) || !((AbstractLineElement)element).isMultiSectionElement() ) {
      return null;
    }

    AbstractLineElement multiSecElement = ((AbstractLineElement)element);
    final Section firstSection = (Section)multiSecElement.getParent();
    final Section lastSection = multiSecElement.getEndSection();

    // Any non-null formula counts as enabled here, even one whose text is empty.
    if (firstSection.getUnderlayFollow() || firstSection.getUnderlayFollowFormula() != null) {
      // The section is detail underlay follow enabled.
      int lineY1 = multiSecElement.getY();
      int lineY2 = multiSecElement.getY2();

      // Only a line whose first Y is greater than its second Y is reported: Y=400 and Y2=100
      // triggers, while Y=100 and Y2=400 falls through to null.
      if (lineY1 > lineY2) {
        AbstractAction autofix = new AbstractAction(Msg.getMsg("ProblemFinder.Rule.MSOWithUnderlayfollow.AutofixDetail")) {
          public void actionPerformed( ActionEvent e ) {
            // Both must be cleared because either the flag or the formula alone enables underlay
            // follow; only the start section is changed.
            firstSection.setUnderlayFollow(false);
            firstSection.setUnderlayFollowFormula(null);
          }
        };

        ProblemFinderWarning.Type type = ProblemFinderWarning.Type.WARNING;
        String elementName = Msg.getElementDisplayName(element);
        String message = Msg.getMsg("ProblemFinder.Rule.MSOWithUnderlayfollow.warn", elementName);
        // the end section directly follows the start section: raise to error
        try {
          List<Section> sections = engine.getSections();
          // Example: start section at index 3 and end section at index 4 gives an error, while an
          // end section at index 5 stays a warning.
          if (sections.indexOf(firstSection) + 1 ==  sections.indexOf(lastSection)) {
            type = ProblemFinderWarning.Type.ERROR;
            message = Msg.getMsg("ProblemFinder.Rule.MSOWithUnderlayfollow.error", elementName);
          }
        } catch (ReportException ex) {
          // If the section list cannot be read, the result keeps its WARNING type and warning
          // message.
          BaseUtils.warning(ex);
        }
        
        return new ProblemFinderWarningImpl(element, type, this, message, elementName, autofix);
      }
    }

    return null;
  }
}

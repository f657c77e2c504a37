/*
 * Compares the height a subreport element offers with the summed height of the subreport's
 * non-suppressed sections. A fixed-height subreport offers its own height. A growing subreport is
 * checked only inside a section of type 4, where it offers the space from its Y down to the
 * section's bottom. When the sections need more space, a warning is returned with an autofix that
 * sets the element height to that sum. Outside type 4 sections the warning also carries a second
 * autofix that turns can-grow on.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Subreport;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * The height available for a subreport is smaller than the common height of the subreport's visible sections.
 */
public class RuleSubreportSize extends AbstractRuleElement {

  /**
   * {@inheritDoc}
   */
  @Override
  protected ProblemFinderWarning check(final Engine engine, final Element element ) {
    if( element instanceof Subreport ) {
      try {
        Subreport subreport = (Subreport)element;
        if( subreport.isOnDemand() ) {
          return null;
        }
        int height;
        if( !subreport.isCanGrow() ) {
          height = subreport.getHeight();
        } else if( ((Section)subreport.getParent()).getType() == 4 ) {
          // Example: a section height of 2000 with the subreport at Y 500 gives 1500 available.
          height = (((Section)subreport.getParent()).getHeight() - subreport.getY());
        } else {
          // a growing subreport is only checked in this section type
          return null;
        }
        List<Section> sectionsList = subreport.getEngine().getSections();
        int usedHeight = 0;
        for( int i = 0; i < sectionsList.size(); i++ ) {
          Section sec = sectionsList.get(i);
          // Only the suppress flag is checked here; a suppress formula does not exclude a section.
          if( sec.isSuppress() ) {
            continue;
          }
          usedHeight += sec.getHeight();
        }   
        // Example: sections of 800, 600 and 400 sum to 1800, which exceeds 1500 and raises the
        // warning; an available height of 1800 or more returns null.
        if( usedHeight <= height ) {
          return null;
        }
        // The sum is held in a final local that the autofix captures, so the fix sets the element
        // height to the full need, 1800 in the example.
        final int heightToSet = usedHeight;
        String reportName = subreport.getEngine().getReportTitle();
        String message = Msg.getMsg("ProblemFinder.Rule.SubreportSize.warn", reportName);
        AbstractAction autofix = new AbstractAction(Msg.getMsg("ProblemFinder.Rule.SubreportSize.AutofixDetail")) {
          public void actionPerformed( ActionEvent e ) {
            element.setHeight(heightToSet);
          }
        };
        AbstractAction autofix2 = new AbstractAction(Msg.getMsg("ProblemFinder.Rule.ElementFont.AutofixDetail2")) {
          public void actionPerformed( ActionEvent e ) {
            element.setCanGrow(true);
          }
        };
        ProblemFinderWarning ret;
        // A growing subreport reaches this point only when its section is type 4, so the can-grow
        // option is offered only to fixed-height subreports outside such sections.
        if (((Section)element.getParent()).getType() != 4) {
          ret = new ProblemFinderWarningImpl(element, ProblemFinderWarning.Type.WARNING, this, message, reportName, autofix, autofix2);
        } else {
          ret = new ProblemFinderWarningImpl(element, ProblemFinderWarning.Type.WARNING, this, message, reportName, autofix);
        }
        return ret;
      } 
      catch (ReportException ex) {
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug(ex);
        }
      }
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getRuleLabel() {
    return Msg.getMsg("ProblemFinder.Rule.SubreportSize.label");
  }
}

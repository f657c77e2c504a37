/*
 * Warns about a subreport in a section of type 1 when the subreport can grow, is not on demand,
 * and its own engine has at least one available database column. The warning names the subreport's
 * report title and its section, and the autofix turns can-grow off for the element.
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

import javax.swing.AbstractAction;

/**
 * Subreport in page header
 */
public class RuleSubreportInPageHeader extends AbstractRuleElement {

  /**
   * {@inheritDoc}
   */
  @Override
  public String getRuleLabel() {
    return Msg.getMsg("ProblemFinder.Rule.SubreportInPageHeader.label");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected ProblemFinderWarning check(final Engine engine, final Element element ) {
    if( element instanceof Subreport ) {
      try {
        Subreport subreport = (Subreport)element;
        // Each early return below exempts one case: on-demand subreports, fixed-height subreports,
        // subreports in any other section type, and subreports without database columns.
        if( subreport.isOnDemand() ) {
          return null;
        }
        if( !subreport.isCanGrow() ) {
          return null;
        }
        if( ((Section)subreport.getParent()).getType() != 1 ) {
          return null;
        }
        if ( subreport.getEngine().getDatabaseTables().getAllAvailableColumns().length == 0) {
          // subreports without any database columns are skipped
          return null;
        }
        AbstractAction autofix = new AbstractAction(Msg.getMsg("ProblemFinder.Rule.PageFooterCanGrow.AutofixDetail")) {
          public void actionPerformed( ActionEvent e ) {
            // With can-grow off, the can-grow condition fails, so running this check again returns
            // null for the element.
            element.setCanGrow(false);
          }
        };
        
        String reportName = subreport.getEngine().getReportTitle();
        String message = Msg.getMsg("ProblemFinder.Rule.SubreportInPageHeader.warn", reportName, Msg.getSectionName((Section)subreport
            .getParent()));
        return new ProblemFinderWarningImpl(element, ProblemFinderWarning.Type.WARNING, this, message, reportName, autofix);
      }
      catch( ReportException ex ) {
        // A failure while reading the subreport yields no warning; the exception is only logged in
        // debug mode.
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug(ex);
        }
      }
    }
    return null;
  }
}

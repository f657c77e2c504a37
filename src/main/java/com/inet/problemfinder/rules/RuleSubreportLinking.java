/*
 * Checks each link of a subreport and warns on the first link whose main field value type matches
 * neither the subfield's type nor the prompt field's type. A missing field counts as type -1, so
 * it matches another missing field. Only Subreport elements are examined; any other element
 * returns null.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.ReportException;
import com.inet.report.Subreport;
import com.inet.report.SubreportLink;

/**
 * The subreport linking have the same source and target type.
 */
public class RuleSubreportLinking extends AbstractRuleElement {

  /**
   * {@inheritDoc}
   */
  @Override
  protected ProblemFinderWarning check(final Engine engine, final Element element ) {
    ProblemFinderWarning result = null;
    try {
      if (element instanceof Subreport) {
        Subreport subreport = (Subreport)element;
        // The loop stops at the first mismatching link, so each subreport gets at most one
        // warning.
        for(int i = 0; i < subreport.getSubreportLinkCount(); i++) {
          SubreportLink link = subreport.getSubreportLink(i);
          if (link == null) {
            continue;
          }
          Field mainField = link.getMainField();
          Field subField = link.getSubField();
          Field promptField = link.getPromptField();
          int mainFieldType   = mainField != null ? mainField.getValueType() : -1;
          int subFieldType    = subField != null ? subField.getValueType() : -1;
          int promptFieldType = promptField != null ? promptField.getValueType() : -1;
          
          // Example: main type 6, subfield type 6 and prompt type 8 pass because one side matches,
          // while main type 6 with no subfield and no prompt field warns.
          if( mainFieldType != subFieldType  && mainFieldType != promptFieldType ) {
            String message = Msg.getMsg("ProblemFinder.Rule.SubreportLinking.warn");
            String name = Msg.getElementDisplayName(element) + " (" + subreport.getEngine().getReportTitle() + ")";
            //note that the name parameter is actually a meaningful text description here.
            result = new ProblemFinderWarningImpl(element, ProblemFinderWarning.Type.WARNING, this, name, message);
            return result;
          }
        }
      }
    } catch( ReportException ex ) {
      // If reading a link or the title fails, null is returned, since result is set only just
      // before the return inside the loop.
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug(ex);
      }
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getRuleLabel() {
    return Msg.getMsg("ProblemFinder.Rule.SubreportLinking.label");
  }
}

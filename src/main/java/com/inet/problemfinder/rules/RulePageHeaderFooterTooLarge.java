/*
 * Checks that the sections of areas 1 and 4 together fit the printable page height, which is the
 * paper height minus the top and bottom margins. findErrors replaces the per-section pass. It
 * collects each section that neither uses underlay follow nor is suppressed, by flag or by a
 * non-empty formula. It sums their heights, and if the sum is larger it returns a single error
 * attached to area 1. check only throws because findErrors does all the work.
 */
package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;
import com.inet.report.Section;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * report sections are not to large for the paper size
 */
public class RulePageHeaderFooterTooLarge extends AbstractRuleSection {

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ProblemFinderWarning> findErrors( Engine engine ) {
    List<ProblemFinderWarning> warnings = new LinkedList<ProblemFinderWarning>();
    if (engine == null) {
      return warnings;
    }
    try {
      ReportProperties rpt = engine.getReportProperties();
      // Example: paper height 16840 with margins of 1000 and 1000 leaves 14840.
      final int availableHeight = rpt.getPaperHeight() - rpt.getMarginBottom() - rpt.getMarginTop();

      int usedHeight = 0;
      List<Section> sectionsList = new ArrayList<Section>();
      List<Area> areas = new ArrayList<Area>();
      areas.add(engine.getArea(1));
      areas.add(engine.getArea(4));

      for (Area area : areas) {
        // A missing area is skipped, so a report that has neither area produces no warning.
        if (area == null) {
          continue;
        }
        for (int secIdx = 0; secIdx < area.getSectionCount(); secIdx++) {
          Section section = area.getSection(secIdx);
          // A formula counts only when it is non-null and not empty; such sections share the space
          // with the next section and so add no height of their own to the sum.
          if ((section.getUnderlayFollowFormula() != null && !section.getUnderlayFollowFormula().isEmpty())
              || section.getUnderlayFollow()) {
            continue;
          }
          if ((section.getSuppressFormula() != null && !section.getSuppressFormula().isEmpty()) || section.isSuppress()) {
            continue;
          }
          sectionsList.add(section);
        }
      }
      for (Section section : sectionsList) {
        usedHeight += section.getHeight();
      }
      // Example: visible sections of 8000 and 7000 sum to 15000, which exceeds 14840 and produces
      // the error.
      if (usedHeight > availableHeight) {
        warnings.add(new ProblemFinderWarningImpl(engine.getArea(1), ProblemFinderWarning.Type.ERROR, this, Msg
            .getMsg("ProblemFinder.Rule.PageHeaderFooterTooLarge.warn"), ""));
      }
    }
    catch (ReportException ex) {
      // The list is still empty here, because the only add is the last step of the try block; the
      // exception is logged only in debug mode.
      if (BaseUtils.isDebug()) {
        BaseUtils.debug(ex);
      }
    }
    return warnings;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getRuleLabel() {
    return "";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ProblemFinderWarning check( Engine engine, Section section ) {
    throw new UnsupportedOperationException("single section check not used here, as findEroors is overridden.");
  }
}

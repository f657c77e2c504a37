package com.inet.problemfinder.rules;

import com.inet.problemfinder.ProblemFinderWarning;
import com.inet.problemfinder.ProblemFinderWarningImpl;
import com.inet.problemfinder.i18n.Msg;
import com.inet.report.Area;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;
import com.inet.report.Section;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Different rules regarding the size of sections
 * - Sections must be smaller than the report paper (for detail this is the remaining height). 
 * - Prevent too big header and footer.
 */
public class RuleSectionTooLarge extends AbstractRuleSection {
  
  /**
   * Holds the printable height minus the non-suppressed sections of areas 1 and 4. It is set by
   * findErrors and read by the per-section checks, so it reflects the last engine passed to
   * findErrors.
   */
  private int availableHeight; 

  @Override
  public List<ProblemFinderWarning> findErrors( Engine engine ) {
    try {
      ReportProperties rpt = engine.getReportProperties();
      // A printable height of 15000 minus visible sections of 1000 and 800 leaves 13200.
      availableHeight = rpt.getPaperHeight() - rpt.getMarginBottom() - rpt.getMarginTop();

      // subtract the height of the visible page header and page footer sections
      List<Section> sectionsList = new ArrayList<Section>();
      List<Area> areas = new ArrayList<Area>();
      areas.add(engine.getArea(1));
      areas.add(engine.getArea(4));

      for (Area area : areas) {
        if (area == null) {
          continue;
        }
        for (int secIdx = 0; secIdx < area.getSectionCount(); secIdx++) {
          Section sec = area.getSection(secIdx);
          // Unlike the header/footer rule, sections with underlay follow are subtracted too. Only
          // suppressed sections (the flag or a non-empty formula) are left out.
          if ((sec.getSuppressFormula() != null && !sec.getSuppressFormula().isEmpty()) || sec.isSuppress()) {
            continue;
          }
          sectionsList.add(sec);
        }
      }
      for (Section section : sectionsList) {
        availableHeight -= section.getHeight();
      }

      // This must run after the subtraction, because the per-section checks read the field.
      return super.findErrors( engine );
    }
    catch (ReportException ex) {
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug(ex);
      }
    }
    // On a ReportException no warnings are returned at all.
    return new LinkedList<ProblemFinderWarning>();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ProblemFinderWarning check( final Engine engine, final Section section ) {
    try {
      // The full-page check runs first, and the content check runs only when it found nothing, so
      // each section gets at most one warning.
      ProblemFinderWarning warning = checkSectionTooLarge(engine, section);
      if(warning != null) {
        return warning;
      }
      return checkContentSectionTooLarge(engine, section);
    } 
    catch (ReportException ex) {
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug(ex);
      }
      return null;
    }
  }

  /**
   * Compares sections of types 2, 5 and 6 with the height left after areas 1 and 4.
   */
  private ProblemFinderWarning checkContentSectionTooLarge( final Engine engine, final Section section ) {
    // the remaining space for these sections: page height minus the visible page header and footer sections
    if (section.getType() != 2 && section.getType() != 5 && section.getType() != 6) {
      return null;
    }
    // Only the suppress flag is honoured here. A section with just a suppress formula is still
    // checked.
    if (section.isSuppress()) {
      return null;
    }
    if (section.getHeight() > availableHeight) {
      try {
        int optimalHeight = getMaximumUsedHeightSection(section);
        // With 13200 available: content reaching 12000 gives 13200, content reaching 14000 in a
        // 15000 section gives 14000, and content reaching 15500 in a 15000 section gives 0.
        int newHeight = optimalHeight  <= availableHeight ? availableHeight : optimalHeight < section.getHeight() ? optimalHeight : 0;
        
        AbstractAction autofix = new AbstractAction(Msg.getMsg("ProblemFinder.Rule.ContentSectionTooLarge.AutofixDetail")) {
          public void actionPerformed( ActionEvent e ) {
            section.setHeight(newHeight);
          }
        };

        String sectionNameFull = Msg.getSectionName(section);
        String message = Msg.getMsg("ProblemFinder.Rule.ContentSectionTooLarge.warn", sectionNameFull);        
                
        // no autofix available. 
        if(newHeight >= section.getHeight() || newHeight <= 0) {
          return new ProblemFinderWarningImpl(section, ProblemFinderWarning.Type.WARNING, this, message, sectionNameFull);          
        }
                
        return new ProblemFinderWarningImpl(section, ProblemFinderWarning.Type.WARNING, this, message, sectionNameFull, autofix);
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
   * This method check the size of the section, if it higher than the page height.
   * 
   * @param engine
   * @param section
   * @return a problem finder warning for the section size, null otherwise
   * @throws ReportException
   */
  private ProblemFinderWarning checkSectionTooLarge( final Engine engine, Section section ) throws ReportException {
    ReportProperties rpt = engine.getReportProperties();
    // This local shadows the field and starts at the full printable height.
    int availableHeight = rpt.getPaperHeight() - rpt.getMarginBottom() - rpt.getMarginTop();
    
    if (section.getHeight() > availableHeight) {
      // these section types are limited to the height remaining after page header and footer
      if (section.getType() == 2 || section.getType() == 6
          || section.getType() == 1) {
        // Types 2, 6 and 1 switch to the reduced height, but only after exceeding the full
        // printable height.
        availableHeight = this.availableHeight;
      }
      
      int optimalHeight = getMaximumUsedHeightSection(section);
      // 0 means the elements reach to or past the section's own height, so there is no height to
      // offer.
      int newHeight = optimalHeight  <= availableHeight ? availableHeight : optimalHeight < section.getHeight() ? optimalHeight : 0;

      String sectionNameFull = Msg.getSectionName(section);
      String message = Msg.getMsg("ProblemFinder.Rule.SectionTooLarge.warn", sectionNameFull);

      // check if autofix is possible
      if (newHeight > 0) {
        // The captured newHeight is positive here, so the fix shrinks or fits the section.
        AbstractAction action = new AbstractAction(Msg.getMsg("ProblemFinder.Rule.SectionTooLarge.AutofixDetail")) {
          public void actionPerformed( ActionEvent e ) {
            section.setHeight(newHeight);
          }
        };
        return new ProblemFinderWarningImpl(section, ProblemFinderWarning.Type.WARNING, this, message, sectionNameFull, action);        
      }
      return new ProblemFinderWarningImpl(section, ProblemFinderWarning.Type.WARNING, this, message, sectionNameFull);
    }
    return null;
  }

  /**
   * @param section to calculate maximum used height
   * @return the section height counted from the beginning of the section
   */
  public static int getMaximumUsedHeightSection(Section section) {
    // This is the lowest element bottom edge. Elements at y 100 with height 200 and at y 500 with
    // height 50 give 550. A section without elements gives 0.
    int minHeight = 0;
    for (Element element : section.getElements()) {
      int newPos = element.getY() + element.getHeight();
      if (newPos > minHeight) {
        minHeight = newPos;
      }
    }

    return minHeight;
    
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getRuleLabel() {
    return Msg.getMsg("ProblemFinder.Rule.ContentSectionTooLarge.label");
  }
}

package com.inet.report.renderer.doc.layout.report;

import com.inet.report.AbstractLineElement;
import com.inet.report.Area;
import com.inet.report.Box;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FieldElement;
import com.inet.report.Group;
import com.inet.report.Line;
import com.inet.report.ParameterApplier;
import com.inet.report.Region;
import com.inet.report.ReportBase;
import com.inet.report.ReportProperties;
import com.inet.report.ReportRenderer;
import com.inet.report.Section;
import com.inet.report.Subreport;
import com.inet.report.Text;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.layout.LayoutNode;
import com.inet.report.renderer.doc.layout.LayoutTree;
import com.inet.report.renderer.doc.layout.PageLayoutTree;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a layout tree from the sections of every group header and footer. Each subreport is built
 * by its own builder. Building changes the report: group indentation, crosstab options and element
 * sizes.
 */
public class ReportLayoutBuilder {

    private ReportBase report;

    /**
     * If we are building a subreport, then subreport points to that subreport. If we are building the whole main
     * report, then this is null.
     */
    private Subreport subreport;

    private final boolean drillDownEngine;

    private int horizontal;

    private int labelWidth;

    private boolean formatWithMultipleColumns;

    private CellDistribution cellDistribution;

    private boolean includeLayoutNodes;

    /**
     * The first crosstab found; the following crosstabs are snapped to it.
     */
    private CrossTab firstCrossTab;

    public ReportLayoutBuilder(ReportBase report, CellDistribution cellDistribution, boolean includeLayoutNodes) {
        this.report = report;
        // Selects which suppress properties isVisible checks.
        drillDownEngine = report.getEngine().isDrillDownEngine();
        ReportProperties prop = report.getReportProperties();
        horizontal = prop.getHorizontal();
        labelWidth = prop.getLabelWidth();
        formatWithMultipleColumns = prop.isFormatWithMultipleColumns();
        this.cellDistribution = cellDistribution;
        this.includeLayoutNodes = includeLayoutNodes;
    }

    public ReportLayoutBuilder(Subreport subreport, CellDistribution sampleWhichColumns, boolean includeLayoutNodes) {
        // The layout is built from the engine state of the subreport's engine.
        this(getReport(subreport.getEngine()), sampleWhichColumns, includeLayoutNodes);
        this.subreport = subreport;
    }

    /**
     * Builds the layout tree of the report page.
     */
    public LayoutTree buildLayout() {
        ReportPageLayout page = new ReportPageLayout(report);
        // Children are null when the report has no groups.
        page.setChildren(buildGroupLayouts(page));
        return new PageLayoutTree(page, cellDistribution);
    }

    /**
     * Builds the layout of the subreport below the given parent.
     */
    SubreportLayout buildSubreportLayout(LayoutNode parent) {
        SubreportLayout layout = new SubreportLayout(parent, subreport);
        layout.setChildren(buildGroupLayouts(layout));
        return layout;
    }

    /**
     * @param parent the parent of the created layouts
     * @return the layouts of the sections of all group headers and footers, plus the watermark band of the
     * main report; null if the report has no groups
     */
    List<LayoutNode> buildGroupLayouts(LayoutNode parent) {
        Group[] groups = report.getGroups();
        if (groups == null) {
            return null;
        }
        List<LayoutNode> layouts = new ArrayList<>();
        for (int i = 0; i < groups.length; i++) {
            Group g = groups[i];
            g.setIndentation(0);
            addAreaLayouts(parent, layouts, g.getHeader());
            addAreaLayouts(parent, layouts, g.getFooter());
        }
        // The cast requires the main report to be a ReportRenderer.
        if (LicenseKeyInfo.getCurrent().getWaterMark() != null && report.isMainReport()) {
            // the watermark band is only added for the main report
            addAreaLayouts(parent, layouts, ((ReportRenderer)report).getWaterMarkBand().getArea());
        }
        return layouts;
    }

    private void addAreaLayouts(LayoutNode parent, List<LayoutNode> layouts, Area area) {
        if (area == null) {
            return;
        }
        boolean isAreaVisible = isVisible(area);
        // Offsets restart at 0 for every area. Sections are stacked downward and X stays 0.
        int offsetX = 0;
        int offsetY = 0;
        for (int i = 0; i < area.getSectionCount(); i++) {
            Section section = area.getSection(i);
            addSectionLayout(parent, layouts, section, offsetX, offsetY, isAreaVisible);
            // Skipped sections still advance offsetY, so the sections below them keep their
            // designed position.
            offsetY += section.getHeight();
        }
    }

    private void addSectionLayout(LayoutNode parent, List<LayoutNode> layouts, Section section, int offsetX, int offsetY, boolean isAreaVisible) {
        if (section == null) {
            return;
        }
        boolean containsMultiSectionElements = hasMultiSectionElement(section);
        boolean sectionVisible = isAreaVisible && isVisible(section);
        // A hidden section is kept only if it holds a multi-section box or line, so that element
        // can still span sections.
        if (!sectionVisible && !containsMultiSectionElements) { // only included if MSE
            return;
        }
        LayoutNode sl;
        int type = section.getType();
        // For these section types with multiple-column formatting, the section is laid out as a
        // label of labelWidth. It is repeated with the horizontal gap.
        if (formatWithMultipleColumns && (type == 2 || type == 5 || type == 6)) {
            sl = new SectionLayout(parent, section, offsetX, offsetY, labelWidth, section.getHeight(), horizontal);
        } else {
            sl = new SectionLayout2(parent, section, offsetX, offsetY, section.getWidth(), section.getHeight());
        }
        layouts.add(sl);
        addElementLayouts(sl, section.getElements(), sectionVisible);
    }

    private void addElementLayouts(LayoutNode parent, Element[] fe, boolean sectionVisible) {
        if (fe == null) {
            return;
        }
        for (int i = 0; i < fe.length; i++) {
            Element element = fe[i];
            // Ignore elements that are off-screen to the left
            if (element.getX() < 0) {
                continue;
            }
            // Ignore elements that are suppressed
            if (element.isSuppress() && element.getSuppressFormula() == null) {
                continue;
            }
            int type = element.getType();
            // in a hidden section only boxes and lines are laid out
            if (!sectionVisible && (type != 38 && type != 37)) {
                continue;
            }
            LayoutNode ch = null;
            switch (type) {
                case 35:
                    ch = new TextLayout2(parent, (Text)element);
                    break;
                case 38:
                    ch = new BoxLayout(parent, (Box)element);
                    break;
                case 36:
                    ch = new FieldElementLayout(parent, (FieldElement)element);
                    break;
                case 37:
                    ch = new LineLayout(parent, (Line)element);
                    break;
                case 39:
                    // build a separate layout for each subreport instance
                    ReportLayoutBuilder srglb = new ReportLayoutBuilder((Subreport)element, cellDistribution, includeLayoutNodes);
                    ch = srglb.buildSubreportLayout(parent);
                    break;
                case 49:
                    CrossTab crossTab = (CrossTab)element;
                    // The first crosstab gets no reference and is never snapped. All later
                    // crosstabs in this builder snap to it.
                    CrossTabLayout ctl = new CrossTabLayout(parent, crossTab, firstCrossTab);
                    if (firstCrossTab == null) {
                        firstCrossTab = crossTab;
                    }
                    CrossTabDescriptionSection cs = crossTab.getDescriptionSection();
                    CrossTabDescriptionLayout cdl = new CrossTabDescriptionLayout(ctl, cs);
                    // Create elements of the crosstab description layout.
                    addElementLayouts(cdl, cs.getElements(), sectionVisible);
                    ctl.addChild(cdl);
                    ch = ctl;
                    break;
                case 70:
                case 71:
                case 72:
                    // These types get no layout node.
                    break;
                case 42:
                case 46:
                case 48:
                case 68:
                    if (includeLayoutNodes) {
                        // Added only on request. These nodes apply Y2 changes but not X2 changes.
                        ch = new ElementLayout(parent, element, false, true);
                    }
                    break;
                default:
                    // Any other element type stops the whole build.
                    throw new IllegalArgumentException("Unhandled element! (" + element + ")");
            }
            if (ch != null) {
                parent.addChild(ch);
            }
        }
    }

    static boolean hasMultiSectionElement(Section section) {
        Element[] el = section.getElements();
        if (el != null) {
            for (Element element : el) {
                if (element.getType() == 38 || element.getType() == 37) {
                    // The types checked here are cast to AbstractLineElement.
                    AbstractLineElement lel = (AbstractLineElement)element;
                    if (lel.isMultiSectionElement()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Check the visibility of a region
     * 
     * @param region the region that should be checked
     * @return true if the region is visible
     */
    private boolean isVisible(Region region) {
        // A region counts as visible unless it is suppressed without a formula. In drill-down, the
        // drill-down suppress flag is used. Otherwise an empty suppress formula counts as no
        // formula.
        return (drillDownEngine) ? (!region.isSuppressOnDrillDown() || (region.getSuppressOnDrillDownFormula() != null)) : (!region.isSuppress() || ((region.getSuppressFormula() != null) && !region.getSuppressFormula().isEmpty()));
    }

    /**
     * Returns the report of the given engine.
     * 
     * @param e
     *            the engine
     * @return report the report
     */
    static ReportBase getReport(Engine e) {
        return ParameterApplier.getEngineState(e);
    }

}

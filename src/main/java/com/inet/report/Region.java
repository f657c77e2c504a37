package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.Area.AreaTag;

import java.util.List;

import javax.annotation.Nullable;

import org.xml.sax.Attributes;

/**
 * The common part of areas and sections: the page break properties, printing at the bottom of the page, the
 * suppression in drill down views and the type of the area.
 */
@PublicApi
public abstract class Region extends ReportComponent {

    private static final long serialVersionUID = 1L;

    /** new page before property */
    boolean newPageBefore;

    /** formula of the new page before property */
    FormulaField newPageBeforeFormula;

    /** new page after property */
    boolean newPageAfter;

    /** formula of the new page after property */
    FormulaField newPageAfterFormula;

    /** reset page number after property */
    boolean resetPageNumber;

    /** formula of the reset page number after property */
    FormulaField resetPageNumberFormula;

    /** print at bottom of page property */
    boolean atBottomOfPage;

    /** formula of the print at bottom of page property */
    FormulaField atBottomOfPageFormula;

    /** suppress in the drill down view */
    boolean suppressOnDrillDown;

    /** formula of the suppress in the drill down view */
    FormulaField drilldownFormula;

    /**
     * Creates a region.
     * @param type the area type
     * @param renderer the renderer of the report
     */
    Region( int type, RendererBase renderer ) {
        super( type, renderer );
    }

    /**
     * Returns the public type of the area: {@link Engine#REPORT_HEADER}, {@link Engine#PAGE_HEADER},
     * {@link Engine#DETAILS}, {@link Engine#REPORT_FOOTER}, {@link Engine#PAGE_FOOTER}, 5 for a group header and 6 for
     * a group footer.
     * @return the type
     */
    @Override
    public int getType() {
        // Maps the internal type codes to the public constants. Group header and footer have no
        // constant and return 5 and 6. Any other code is returned unchanged, so callers can get
        // values outside this set.
        switch( type ) {
            case 28:
                return Engine.REPORT_HEADER;
            case 25:
                return Engine.PAGE_HEADER;
            case 34:
                return Engine.DETAILS;
            case 29:
                return Engine.REPORT_FOOTER;
            case 26:
                return Engine.PAGE_FOOTER;
            case 31:
                return 5;
            case 32:
                return 6;
            default:
                return type;
        }
    }

    /**
     * Returns the name of the area type, as written in the report file.
     * @return the name of the type
     */
    public String getTypeAsString() {
        // An unknown code gives "unknown" and never an exception.
        switch( type ) {
            case 25:
                return "PageHeader";
            case 26:
                return "PageFooter";
            case 28:
                return "ReportHeader";
            case 29:
                return "ReportFooter";
            case 31:
                return "GroupHeader";
            case 32:
                return "GroupFooter";
            case 34:
                return "Detail";
            default:
                return "unknown";
        }
    }

    /**
     * Returns whether a new page starts before this region.
     * @return the new page before property
     */
    public boolean isNewPageBefore() {
        return newPageBefore;
    }

    /**
     * Sets whether a new page starts before this region.
     * @param newPageBefore the new page before property
     */
    public void setNewPageBefore( boolean newPageBefore ) {
        this.newPageBefore = newPageBefore;
    }

    /**
     * Returns the formula of the new page before property.
     * @return the formula or null
     */
    public FormulaField getNewPageBeforeFormula() {
        return PropertyConstants.setPropertyDefault( newPageBeforeFormula, Boolean.valueOf( newPageBefore ) );
    }

    /**
     * Sets the formula of the new page before property.
     * @param formula the formula or null
     */
    public void setNewPageBeforeFormula( @Nullable FormulaField formula ) {
        // The token must match its case in setFormulaField, which places the formulas read back
        // from the report file. With another token the formula would go to the superclass there.
        // The same holds for the other formula setters.
        newPageBeforeFormula = initPropertyFormula( formula, 1077, "new page before" );
    }

    /**
     * Returns whether a new page starts after this region.
     * @return the new page after property
     */
    public boolean isNewPageAfter() {
        return newPageAfter;
    }

    /**
     * Sets whether a new page starts after this region.
     * @param newPageAfter the new page after property
     */
    public void setNewPageAfter( boolean newPageAfter ) {
        this.newPageAfter = newPageAfter;
    }

    /**
     * Returns the formula of the new page after property.
     * @return the formula or null
     */
    public FormulaField getNewPageAfterFormula() {
        return PropertyConstants.setPropertyDefault( newPageAfterFormula, Boolean.valueOf( newPageAfter ) );
    }

    /**
     * Sets the formula of the new page after property.
     * @param formula the formula or null
     */
    public void setNewPageAfterFormula( @Nullable FormulaField formula ) {
        newPageAfterFormula = initPropertyFormula( formula, 1078, "new page after" );
    }

    /**
     * Returns whether the page number starts again after this region.
     * @return the reset page number property
     */
    public boolean isResetPageNumber() {
        return resetPageNumber;
    }

    /**
     * Sets whether the page number starts again after this region.
     * @param resetPageNumber the reset page number property
     */
    public void setResetPageNumber( boolean resetPageNumber ) {
        this.resetPageNumber = resetPageNumber;
    }

    /**
     * Returns the formula of the reset page number property.
     * @return the formula or null
     */
    public FormulaField getResetPageNumberFormula() {
        return PropertyConstants.setPropertyDefault( resetPageNumberFormula, Boolean.valueOf( resetPageNumber ) );
    }

    /**
     * Sets the formula of the reset page number property.
     * @param formula the formula or null
     */
    public void setResetPageNumberFormula( @Nullable FormulaField formula ) {
        resetPageNumberFormula = initPropertyFormula( formula, 1079, "reset page number after" );
    }

    /**
     * Returns whether this region is printed at the bottom of the page.
     * @return the print at bottom of page property
     */
    public boolean isAtBottomOfPage() {
        return atBottomOfPage;
    }

    /**
     * Sets whether this region is printed at the bottom of the page.
     * @param atBottomOfPage the print at bottom of page property
     */
    public void setAtBottomOfPage( boolean atBottomOfPage ) {
        this.atBottomOfPage = atBottomOfPage;
    }

    /**
     * Returns the formula of the print at bottom of page property.
     * @return the formula or null
     */
    public FormulaField getAtBottomOfPageFormula() {
        return PropertyConstants.setPropertyDefault( atBottomOfPageFormula, Boolean.valueOf( atBottomOfPage ) );
    }

    /**
     * Sets the formula of the print at bottom of page property.
     * @param formula the formula or null
     */
    public void setAtBottomOfPageFormula( @Nullable FormulaField formula ) {
        atBottomOfPageFormula = initPropertyFormula( formula, 1080, "print at bottom of page" );
    }

    /**
     * Returns whether this region is hidden in a drill down view.
     * @return the suppress on drill down property
     */
    public boolean isSuppressOnDrillDown() {
        return suppressOnDrillDown;
    }

    /**
     * Sets whether this region is hidden in a drill down view.
     * @param suppressOnDrillDown the suppress on drill down property
     */
    public void setSuppressOnDrillDown( boolean suppressOnDrillDown ) {
        this.suppressOnDrillDown = suppressOnDrillDown;
    }

    /**
     * Returns the formula of the suppress on drill down property.
     * @return the formula or null
     */
    public FormulaField getSuppressOnDrillDownFormula() {
        return PropertyConstants.setPropertyDefault( drilldownFormula, Boolean.valueOf( suppressOnDrillDown ) );
    }

    /**
     * Sets the formula of the suppress on drill down property.
     * @param formula the formula or null
     */
    public void setSuppressOnDrillDownFormula( @Nullable FormulaField formula ) {
        drilldownFormula = initPropertyFormula( formula, 1081, "suppress on drill down" );
    }

    /**
     * Evaluates the suppress property for the current record.
     * @param renderer the renderer
     * @return true if the region is suppressed
     */
    boolean isSuppressed( ReportRenderer<?> renderer ) {
        return FormulaEvaluator.evalBooleanProperty( suppressFormula, suppress, null );
    }

    /**
     * Evaluates the suppress on drill down property for the current record.
     * @param renderer the renderer
     * @return true if the region is hidden in the drill down view
     */
    boolean isSuppressedInDrillDown( ReportRenderer<?> renderer ) {
        return FormulaEvaluator.evalBooleanProperty( drilldownFormula, suppressOnDrillDown, null );
    }

    /**
     * Evaluates the keep together property for the current record.
     * @param renderer the renderer
     * @return true if the region should be kept together on one page
     */
    @Override
    boolean isKeepTogether( ReportRenderer<?> renderer ) {
        return FormulaEvaluator.evalBooleanProperty( keepTogetherFormula, keepTogether, null );
    }

    /**
     * Resets the render state of this region before it is rendered.
     */
    void prepare() {
        // Puts the render position back to the origin, so a region that is rendered again does not
        // start where the last pass ended.
        renderX = 0;
        renderY = 0;
    }

    /**
     * Makes this region ready for rendering after the report was read.
     */
    void initialize() {
        initSections();
    }

    /**
     * Makes the sections of this region ready. A region without sections has nothing to do.
     */
    void initSections() {
        // A region without sections only resets its render position here.
        prepare();
    }

    /**
     * Finishes the sections after rendering.
     * @throws ReportException if a section fails
     */
    void finishSections() throws ReportException {
        // A ReportException from the formulas is not caught here and reaches the caller.
        evalFormulasAfterReading();
    }

    /**
     * Applies a property of the area or section that was read from the report file.
     * @param tag the property tag
     * @param atts the attributes, the value is in the attribute "value"
     */
    void parseAttribute( AreaTag tag, Attributes atts ) {
        // A tag without a value attribute leaves the field as it was.
        String value = atts.getValue( "value" );
        if( value == null ) {
            return;
        }
        switch( tag ) {
            case Suppress:
                // Boolean.parseBoolean gives true only for "true" in any letter case. Any other
                // text, such as "1" or "yes", gives false.
                suppress = Boolean.parseBoolean( value );
                break;
            case KeepTogether:
                keepTogether = Boolean.parseBoolean( value );
                break;
            case PrintAtBottomOfPage:
                atBottomOfPage = Boolean.parseBoolean( value );
                break;
            case NewPageBefore:
                newPageBefore = Boolean.parseBoolean( value );
                break;
            case NewPageAfter:
                newPageAfter = Boolean.parseBoolean( value );
                break;
            case ResetPageNumberAfter:
                resetPageNumber = Boolean.parseBoolean( value );
                break;
            case DrillDown:
                suppressOnDrillDown = Boolean.parseBoolean( value );
                break;
            case BackgroundColor:
                // Integer.parseInt throws NumberFormatException for a value that is not a number.
                // It is not caught here, so it leaves this method.
                backColor = Integer.parseInt( value );
                break;
            case StructElem:
                structElem = value;
                break;
            default:
                // An unknown tag only logs a warning, so reading of the report goes on.
                BaseUtils.warning( "Unknown property " + tag + " of " + paramString() );
        }
    }

    /**
     * Appends the properties that do not have their default value as XML.
     * @param b the output
     * @param indent the indent level
     */
    void appendProperties( StringBuilder b, int indent ) {
        // Only true values are written. A false property leaves no element, and a missing element
        // is never parsed, so the field keeps its initial value.
        appendBoolean( b, indent, AreaTag.Suppress, suppress );
        appendBoolean( b, indent, AreaTag.KeepTogether, keepTogether );
        appendBoolean( b, indent, AreaTag.PrintAtBottomOfPage, atBottomOfPage );
        appendBoolean( b, indent, AreaTag.NewPageBefore, newPageBefore );
        appendBoolean( b, indent, AreaTag.NewPageAfter, newPageAfter );
        appendBoolean( b, indent, AreaTag.ResetPageNumberAfter, resetPageNumber );
        appendBoolean( b, indent, AreaTag.DrillDown, suppressOnDrillDown );
        // -1 is treated as no background color and is not written.
        if( backColor != -1 ) {
            ReportXmlWriter.appendValueElement( b, indent, AreaTag.BackgroundColor.name(), ReportXmlWriter.intToString( backColor ) );
        }
        if( structElem != null ) {
            ReportXmlWriter.appendValueElement( b, indent, AreaTag.StructElem.name(), structElem );
        }
        // The list can hold null for properties without a formula; those entries are skipped.
        List<FormulaField> formulas = getPropertyFormulas();
        for( FormulaField formula : formulas ) {
            if( formula != null ) {
                formula.appendPropertyXml( b, indent, formula.getName() );
            }
        }
    }

    /**
     * Appends a boolean property if it is set.
     * @param b the output
     * @param indent the indent level
     * @param tag the property
     * @param value the value
     */
    static void appendBoolean( StringBuilder b, int indent, AreaTag tag, boolean value ) {
        if( value ) {
            ReportXmlWriter.appendValueElement( b, indent, tag.name(), "true" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void setFormulaField( FormulaField formula ) {
        // Formulas read from the file arrive here keyed by their property token. The tokens are
        // the ones passed in the setters above. Tokens this class does not know go to the
        // superclass.
        switch( formula.propertyToken ) {
            case 1077:
                newPageBeforeFormula = formula;
                break;
            case 1078:
                newPageAfterFormula = formula;
                break;
            case 1079:
                resetPageNumberFormula = formula;
                break;
            case 1080:
                atBottomOfPageFormula = formula;
                break;
            case 1081:
                drilldownFormula = formula;
                break;
            default:
                super.setFormulaField( formula );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FormulaField> getPropertyFormulas() {
        // The list from the superclass must be modifiable, since the five formulas of this class
        // are appended to it after the formulas of the superclass.
        List<FormulaField> list = super.getPropertyFormulas();
        list.add( getNewPageBeforeFormula() );
        list.add( getNewPageAfterFormula() );
        list.add( getResetPageNumberFormula() );
        list.add( getAtBottomOfPageFormula() );
        list.add( getSuppressOnDrillDownFormula() );
        return list;
    }
}

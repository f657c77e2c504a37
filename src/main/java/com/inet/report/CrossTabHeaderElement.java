package com.inet.report;

import java.util.List;

/**
 * Deprecated element that delegates to a cross tab header.
 * 
 */
@Deprecated
class CrossTabHeaderElement extends Element {

    /**
     * Suppression, field, colours, position and size are all delegated to this header; the element
     * holds only the references.
     */
    private final CrossTabHeader headerCell;

    private final CrossTab crossTab;

    /**
     * @param headerCell the header this element delegates to
     * @param renderer the owing {@link ReportRenderer}
     * @param parentSection the related parent section as command holder
     * @param crossTab the cross tab of the header
     */
    CrossTabHeaderElement(CrossTabHeader headerCell, ReportRenderer renderer, Section parentSection, CrossTab crossTab) {
        // 52 is the element type passed to Element for cross tab header elements.
        super(52, renderer, parentSection);
        this.headerCell = headerCell;
        this.crossTab = crossTab;
    }

    /**
     * @return the suppress total formula of the header
     */
    @Deprecated
    private FormulaField getSuppressTotalFormula() {
        return headerCell.getSuppressTotalFormula();
    }

    /**
     * Set if the totals of this header are suppressed.
     * 
     * @param suppress
     *            true to suppress the totals
     */
    @Deprecated
    void setSuppressTotal(boolean suppress) {
        headerCell.setSuppressTotal(suppress);
    }

    /**
     * Set if the group label of this header is suppressed.
     * 
     * @param suppress
     *            true to suppress the group label
     */
    @Deprecated
    void setSuppressGroupLabel(boolean suppress) {
        headerCell.setSuppressGroupLabel(suppress);
    }

    /**
     * @return the suppress group label formula of the header
     */
    @Deprecated
    private FormulaField getSuppressGroupLabelFormula() {
        return headerCell.getSuppressGroupLabelFormula();
    }

    /**
     * Get the group of the header.
     * 
     * @return the Group that it is used for.
     */
    @Deprecated
    Group getGroup() {
        return headerCell.getGroup();
    }

    /**
     * Add a {@link Text} at the first position of the header.
     * 
     * @param textElement the text element.
     */
    void addTextElement(Text textElement) {
        // Index 0 inserts the text before any existing texts of the header.
        headerCell.addText(0, textElement);
    }

    /**
     * 
     * @return the displayed field
     */
    @Deprecated
    FieldElement getFieldElement() {
        return headerCell.getFieldElement();
    }

    /**
     * @param fieldElement the fieldElement to set
     */
    void setFieldElement(FieldElement fieldElement) {
        headerCell.setFieldElement(fieldElement);
    }

    /**
     * Not allowed.
     * {@inheritDoc}
     */
    @Override
    public void setX(int x) {
    }

    /**
     * Not allowed.
     * {@inheritDoc}
     */
    @Override
    public void setY(int y) {
    }

    /**
     * @param fieldIndexes the fieldIndezies to set
     */
    void setFieldIndexes(int... fieldIndexes) {
        headerCell.setFieldIndexes(fieldIndexes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void setBackColor(int backColor) {
        headerCell.setBackColor(backColor);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public int getBackColor() {
        return headerCell.getBackColor();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void setBackColorFormula(FormulaField formula) {
        headerCell.setBackColorFormula(formula);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public FormulaField getBackColorFormula() {
        return headerCell.getBackColorFormula();
    }

    /**
     * Returns the value of the header.
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public int getX() {
        return headerCell.getX();
    }

    /**
     * Returns the value of the header.
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public int getY() {
        return headerCell.getY();
    }

    /**
     * Returns the value of the header.
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public int getWidth() {
        return headerCell.getWidth();
    }

    /**
     * Returns the value of the header.
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public int getHeight() {
        return headerCell.getHeight();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends ReportComponent> getSubComponents() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public Field getField() {
        return headerCell.getField();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void setField(Field field) {
        headerCell.setField(field);
    }

    /**
     * Applies the suppress properties.
     * 
     * @param property the property id
     * @param value the value as string
     */
    void applyProperty(int property, String value) {
        switch(property) {
            case 451:
                // Boolean.valueOf returns false for any text except "true", ignoring case, so a
                // malformed value clears the flag.
                setSuppressGroupLabel(Boolean.valueOf(value));
                break;
            case 452:
                setSuppressTotal(Boolean.valueOf(value));
                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FormulaField> getPropertyFormulas() {
        // The header's suppress formulas are added to the inherited list, only where they are set.
        List<FormulaField> result = super.getPropertyFormulas();
        if(getSuppressTotalFormula() != null) {
            result.add(getSuppressTotalFormula());
        }
        if(getSuppressGroupLabelFormula() != null) {
            result.add(getSuppressGroupLabelFormula());
        }
        return result;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    void setFormulaField(FormulaField formulaField) {
        // Property ids 452, 451 and 1073 go to the header (suppress total, suppress group label,
        // back colour); all others keep the base element handling.
        switch(formulaField.propertyToken) {
            case 452:
                headerCell.setSuppressTotalFormula(formulaField);
                break;
            case 451:
                headerCell.setSuppressGroupLabelFormula(formulaField);
                break;
            case 1073:
                headerCell.setBackColorFormula(formulaField);
                break;
            default:
                super.setFormulaField(formulaField);
                break;
        }

    }

}

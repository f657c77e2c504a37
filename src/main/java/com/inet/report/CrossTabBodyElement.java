package com.inet.report;

import java.util.List;

/**
 * Deprecated element that delegates to a cross tab body cell.
 */
@Deprecated
class CrossTabBodyElement extends Element {

    /**
     * Position, size, field indexes and field elements come from this cell; the element keeps no
     * state of its own for them.
     */
    private final CrossTabBodyCell bodyCell;

    private final CrossTab crossTab;
    /**
     * @param bodyCell the body cell this element delegates to
     * @param renderer the owing {@link ReportRenderer}
     * @param parentSection the related parent section as command holder
     * @param crossTab the cross tab of the body cell
     */
    CrossTabBodyElement(CrossTabBodyCell bodyCell, ReportRenderer renderer, Section parentSection, CrossTab crossTab) {
        // 50 is the element type passed to Element for cross tab body elements.
        super(50, renderer, parentSection);
        this.crossTab = crossTab;
        this.bodyCell = bodyCell;
    }

    /**
     * @param index the index of the field element
     * @return the field element at the index
     */
    @Deprecated
    FieldElement getFieldElement(int index) {
        return bodyCell.getFieldElement(index);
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
        bodyCell.setFieldIndexes(fieldIndexes);
    }

    /**
     * Returns the value of the body cell.
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public int getX() {
        return bodyCell.getX();
    }

    /**
     * Returns the value of the body cell.
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public int getY() {
        return bodyCell.getY();
    }

    /**
     * Returns the value of the body cell.
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public int getWidth() {
        return bodyCell.getWidth();
    }

    /**
     * Returns the value of the body cell.
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public int getHeight() {
        return bodyCell.getHeight();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends ReportComponent> getSubComponents() {
        return null;
    }

    /**
     * @param fieldElement the fieldElement to add
     */
    @Deprecated
    void addFieldElement(FieldElement fieldElement) {
        bodyCell.addFieldElement(fieldElement);
    }

    /**
     * Sets the horizontal cell margin of the cross tab if this is the element of its first body cell.
     * 
     * @param x the horizontal cell margin
     */
    void setCellMarginX(int x) {
        // Only the first body cell's element writes the margin, because the margin is one option
        // for the whole cross tab.
        if(crossTab.getBody().getCell(0).getBodyElement() == this) {
            crossTab.getOptions().setCellMarginsX(x);
        }
    }

    /**
     * Sets the vertical cell margin of the cross tab if this is the element of its first body cell.
     * 
     * @param y the vertical cell margin
     */
    void setCellMarginY(int y) {
        if(crossTab.getBody().getCell(0).getBodyElement() == this) {
            crossTab.getOptions().setCellMarginsY(y);
        }
    }


    /**
     * Applies the cell margin properties.
     * 
     * @param property the property id
     * @param value the value as string
     */
    void applyProperty(int property, String value) {
        // Property 460 sets the horizontal margin and 461 the vertical one; other ids are ignored
        // and a non-numeric value throws NumberFormatException.
        switch(property) {
            case 460:
                setCellMarginX(Integer.parseInt(value));
                break;
            case 461:
                setCellMarginY(Integer.parseInt(value));
                break;
        }
    }
}

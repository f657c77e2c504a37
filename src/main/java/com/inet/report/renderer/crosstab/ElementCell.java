package com.inet.report.renderer.crosstab;

import com.inet.report.BorderProperties;
import com.inet.report.Element;
import com.inet.report.renderer.BorderMath;
import com.inet.report.renderer.RendererUtils;
import com.inet.report.renderer.base.CrossTabState;

import java.awt.Insets;
import java.awt.Rectangle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wrapper for a basic cell, which contains an element for the report.
 */
public class ElementCell extends CrossTabCell {

    /**
     * Null when the element ignores values, regardless of what was passed in.
     */
    @Nullable
    private final Object value;

    @Nonnull
    private final Element element;

    @Nonnull
    private CrossTabState state;

    private final int index;

    /**
     * Constructor for a basic cross tab cell.
     * This class only saves the value with its state and assigns it to the given element of the cell.
     *
     * @param value As value for labeling.
     * @param element which is assigned.
     * @param index the index passed to the state.
     * @param state CrossTabState which prepares the element of the cell
     */
    public ElementCell( @Nullable Object value, @Nonnull Element element, int index, @Nonnull CrossTabState state ) {
        this.index = index;
        this.element = element;
        this.state = state;
        // getElement runs here before the final value field is assigned, so the state prepares the
        // element with a null value at this point.
        if( RendererUtils.ignoresValue( getElement() ) ) {
            value = null;
        }
        this.value = value;
    }

    /**
     * Layouts the cross tab element wrapped in this cell.
     *
     * @param x Coordinate
     * @param y Coordinate
     * @param width Calculated with
     * @param height Calculated height in cell
     * @return The laid-out element
     */
    public Element layoutElement( int x, int y, int width, int height ) {
        // The given size is the outer cell size; insets are taken off, so a width of 100 with left
        // and right insets of 4 gives the element 92.
        Insets i = getInsets();
        Element el = getElement();
        el.setX( x );
        el.setY( y );
        el.setWidth( width - i.left - i.right );
        el.setHeight( height - i.top - i.bottom );
        return el;
    }

    /**
     * Gets the value of the summary.
     *
     * @return Object value
     */
    public Object getValue() {
        return value;
    }

    /**
     * Elements with dynamic height are measured by the renderer; all others report their fixed
     * height.
     */
    int measureHeight( @Nonnull CrossTabProcessor renderer ) {
        Element element = getElement();
        if( RendererUtils.hasDynamicHeight( element ) ) {
            return renderer.measureElement( element );
        }
        return element.getHeight();
    }

    /**
     * Changes the raw element directly, without going through the state.
     */
    void setElementHeight( int height ) {
        element.setHeight( height );
    }

    int getElementWidth() {
        return element.getWidth();
    }

    /**
     * Gets the element.
     *
     * @return Element which this cell represents
     */
    Element getElement() {
        // Each call passes the element through the state with this cell's value and index.
        return state.prepareElement( element, value, index );
    }

    /**
     * Gets the bounds of the cross tab element wrapped in this cell.
     *
     * @return The bounds of the element
     */
    public Rectangle getBounds() {
        return new Rectangle( element.getX(), element.getY(), element.getWidth(), element.getHeight() );
    }

    /**
     * Top and left edges never count a shadow; bottom and right pass the border's shadow flag when
     * adjusting the size. All four need a header with a context.
     */
    int topBorderSize( BorderProperties border ) {
        int borderSize = BorderMath.getTopWidth( border );
        return getHeader().getContext().adjustBorderSize( borderSize, false );
    }

    int leftBorderSize( BorderProperties border ) {
        int borderSize = BorderMath.getLeftWidth( border );
        return getHeader().getContext().adjustBorderSize( borderSize, false );
    }

    int bottomBorderSize( BorderProperties border ) {
        int borderSize = BorderMath.getBottomWidth( border );
        return getHeader().getContext().adjustBorderSize( borderSize, BorderMath.hasShadow( border ) );
    }

    int rightBorderSize( BorderProperties border ) {
        int borderSize = BorderMath.getRightWidth( border );
        return getHeader().getContext().adjustBorderSize( borderSize, BorderMath.hasShadow( border ) );
    }
}

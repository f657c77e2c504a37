package com.inet.report.renderer.base;

import com.inet.report.CrossTab;
import com.inet.report.Element;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.Group;
import com.inet.report.ParameterApplier;
import com.inet.report.PromptValue;
import com.inet.report.ReportRenderer;
import com.inet.report.crosstab.CrosstabRenderData;
import com.inet.report.crosstab.CrosstabSource;
import com.inet.report.renderer.crosstab.CrossTabProcessor;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * This renderer stores the state of a crosstab element.
 *
 */
public class CrossTabState extends ElementRenderer<CrossTab> {

    /**
     * The parent renderer.
     */
    private final ReportRenderer<?> renderer;

    /**
     * The source that is used to render the header and footer of a crosstab
     */
    private CrosstabRenderData crosstabSource;

    /**
     * The crosstab renderer. May be null to emulate unstarted state.
     */
    private CrossTabProcessor crosstabRenderer;

    /**
     * If the summary area has already been rendered.
     */
    private boolean headerRendered;

    /**
     * If the footer are has already been rendered.
     */
    private boolean footerRendered;

    /**
     * The next row that is to be rendered.
     */
    private int rowIndex;

    /**
     * The next column that is to be rendered.
     */
    private int columnIndex;

    /**
     * Reset not the states.
     */
    private boolean persistAcrossReset;

    /**
     * Repeat the header for each rendered page/chunk
     */
    private boolean headerRepeat;

    /**
     * Repeat the footer for each rendered page/chunk
     */
    private boolean footerRepeat;

    /**
     * The function to render borders in the crosstab.
     * The first argument is the border style, the second argument is the shadow flag.
     */
    private BiFunction<Integer, Boolean, Integer> borderThicknessFunction;

    /**
     * All rendered field elements. The key is the original field element and the value the cloned instance for rendering.
     */
    private final Map<FieldElement, FieldElement> fieldElementMap = new HashMap<FieldElement, FieldElement>();

    /**
     * The header and footer flags survive reset only for the root renderer, where
     * persistAcrossReset is true.
     */
    CrossTabState( SectionRenderer sensitionRender, CrossTab crossTab ) {
        super( sensitionRender, crossTab );
        this.renderer = ParameterApplier.getElementState( crossTab );
        this.persistAcrossReset = renderer.isRootRenderer();
    }

    /**
     * Get the crosstab source that represents the summary data of this crosstab. You can
     * access the data by using the source in the current session or entering a crosstab data row for each row.
     * 
     * @return the Crosstab source
     */
    public CrosstabRenderData getCrosstabSource() {
        // The source is created lazily and kept until setCrosstabRenderer(null) discards it.
        if( crosstabSource == null ) {
            // Create the source
            CrosstabSource source = new CrosstabSource( this );
            crosstabSource = new CrosstabRenderData( renderer, source, this );
        }
        return crosstabSource;
    }

    /**
     * Get the crosstab renderer. Returns null is the renderer is not available or in cleared state (see
     * {@link #reset()}).
     * 
     * @return the current crosstab renderer
     */
    public CrossTabProcessor getCrosstabRenderer() {
        return crosstabRenderer;
    }

    /**
     * Set the crosstab renderer.
     * 
     * @param crosstabRenderer
     */
    public void setCrosstabRenderer( CrossTabProcessor crosstabRenderer ) {
        this.crosstabRenderer = crosstabRenderer;
        // Clearing the renderer also drops the cached source and both rendered flags, whatever
        // persistAcrossReset says.
        if( crosstabRenderer == null ) {
            this.crosstabSource = null;
            headerRendered = false;
            footerRendered = false;
        }
    }

    /**
     * {@inheritDoc}
     * 
     * <p>
     * Set the CrosstabRenderer to null.
     * </p>
     * 
     * @see #setCrosstabRenderer(CrossTabProcessor)
     */
    @Override
    public void reset() {
        // super.reset() is kept first so behaviour added by the base class still runs.
        super.reset();
        // setCrosstabRenderer(null) clears the flags itself. So they are restored afterwards
        // when persistAcrossReset is set.
        if( crosstabRenderer != null ) {
            boolean header = headerRendered;
            boolean footer = footerRendered;
            // Reset the state immediately
            setCrosstabRenderer( (CrossTabProcessor)null );
            if( persistAcrossReset ) {
                this.headerRendered = header;
                this.footerRendered = footer;
            }
        }
        if( !persistAcrossReset ) {
            this.headerRendered = false;
            this.footerRendered = false;
        }
    }

    /**
     * Returns if the summary is already rendered.
     * 
     * @return true, if the summary is already rendered
     */
    public boolean isHeaderRendered() {
        return headerRendered;
    }

    /**
     * Used to set that the header is rendered.
     * 
     * @param headerRendered
     */
    public void setHeaderRendered( boolean headerRendered ) {
        this.headerRendered = headerRendered;
    }

    /**
     * Returns if footer is already rendered.
     * 
     * @return true, if footer is already rendered
     */
    public boolean isFooterRendered() {
        return footerRendered;
    }

    /**
     * Use to set that the footer is already rendered.
     * @param footerRendered
     */
    public void setFooterRendered( boolean footerRendered ) {
        this.footerRendered = footerRendered;
    }

    /**
     * Set the index of the next row that is to be rendered.
     * 
     * @param rowIndex
     */
    public void setRowIndex( int rowIndex ) {
        this.rowIndex = rowIndex;
    }

    /**
     * Get the index of the next row that is to be rendered.
     * 
     * @return the index of the next row that is to be rendered
     */
    public int getRowIndex() {
        return rowIndex;
    }

    /**
     * Set the index of the next column that is to be rendered.
     * 
     * @param columnIndex
     */
    public void setColumnIndex( int columnIndex ) {
        this.columnIndex = columnIndex;
    }

    /**
     * Get the index of the next column that is to be rendered.
     * 
     * @return the index of the next column that is to be rendered
     */
    public int getColumnIndex() {
        return columnIndex;
    }

    /**
     * Sets if the header is repeat automatically for existing rendered data.
     * 
     * @param headerRepeat Is true, if the header is repeat automatically.
     */
    public void setHeaderRepeat( boolean headerRepeat ) {
        this.headerRepeat = headerRepeat;
    }

    /**
     * Returns true, if the header is repeat automatically for existing rendered data.
     * 
     * @return true, if the header is repeat automatically for existing rendered data.
     */
    public boolean isHeaderRepeat() {
        return headerRepeat;
    }

    /**
     * Sets if the footer is repeat automatically for existing rendered data.
     * 
     * @param footerRepeat Is true, if the footer is repeat automatically.
     */
    public void setFooterRepeat( boolean footerRepeat ) {
        this.footerRepeat = footerRepeat;
    }

    /**
     * Returns if the footer is repeat automatically for existing rendered data.
     * 
     * @return true If the footer is repeat automatically.
     */
    public boolean isFooterRepeat() {
        return footerRepeat;
    }

    /**
     * Set the border thickness function.
     * @param function The crosstab border thickness lookup function. The first argument is the border style, the second argument the shadow flag. It returns the border thickness.
     */
    public void setBorderThicknessFunction( BiFunction<Integer, Boolean, Integer> function ) {
        borderThicknessFunction = function;
    }

    /**
     * Returns the crosstab border thickness depending on the border style.
     * @param style the border style to map.
     * @param shadow the shadow flag passed to the lookup function
     * @return the border thickness, or 0 if no function is set.
     */
    public int getBorderThickness( int style, boolean shadow ) {
        return borderThicknessFunction != null ? borderThicknessFunction.apply( style, shadow ) : 0;
    }

    /**
     * Create a copy of the element for the supplied field value and the position in the summary area.
     * 
     * @param el the element to render
     * @param value the value of the element
     * @param position the position of the element at data model area
     * @return the element with the value
     */
    public Element prepareElement( Element el, Object value, int position ) {
        // The row position is set for every element, including ones that are not field elements.
        getCrosstabSource().getRowSource().setRowPosition( position );
        if( el instanceof FieldElement ) {
            FieldElement fe = (FieldElement)el;
            // Each original field element gets one clone, reused on later calls. Repeated calls
            // for the same element return the same instance with a new value. That instance must
            // be used before the next call overwrites it.
            FieldElement newEl = fieldElementMap.get( fe );
            if( newEl == null ) {
                newEl = ParameterApplier.getElementContainer( fe );
                PromptValue promptValue = new PromptValue();
                Field field = fe.getField();
                promptValue.setValueType( field.getValueType() );
                // For this field type the prompt value is tied to the primary group of the field's
                // group. That group keeps its field: the next cross tab groups its records by it.
                if( field.getType() == 12 ) {
                    Group parentGroup = ParameterApplier.getGroupPrimary( field.getGroup() );
                    promptValue.setGroup( parentGroup );
                    promptValue.setFieldType( field.getType() );
                }
                newEl.setField( promptValue );
                fieldElementMap.put( fe, newEl );
            }
            ( (PromptValue)newEl.getField() ).setValue( value );
            el = newEl;
        }
        return el;
    }

    /**
     * @return the cross tab
     */
    public CrossTab getCrossTab() {
        return getElement();
    }
}

package com.inet.report.renderer.base;

import com.inet.font.layout.FontContext;
import com.inet.report.AbstractFontElement;
import com.inet.report.Element;
import com.inet.report.ElementHelper;
import com.inet.report.FormulaField;
import com.inet.report.renderer.doc.TableHeader;
import com.inet.report.renderer.doc.controller.ElementTag;
import com.inet.report.renderer.doc.controller.HtmlTag;
import com.inet.report.renderer.doc.controller.TableCellTag;
import com.inet.report.renderer.pdf.model.structure.StructType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This renderer stores the state of a report element e.g. application specific informations.
 *
 */
public class ElementRenderer<T extends Element> implements ElementRenderInfo<T> {

    private final SectionRenderer section;
    private final T element;
    private FontContext fontContext;

    /**
     * The tag structure used in tagged PDF
     */
    private ElementTag structure;

    
    /**
     * @param section The section state the element belongs to.
     * @param element The element that should be rendered.
     */
    ElementRenderer( SectionRenderer section, T element ) {
        this.section = section;
        this.element = element;
        // The structure is optional. An unparsable value leaves it null instead of failing
        // construction. A bad number throws NumberFormatException, which is also an
        // IllegalArgumentException, so it is caught here too.
        String structElem = element.getStructElem();
        if ( structElem != null ) {
            try {
                this.structure = parseStructure( structElem );
            } catch( IllegalArgumentException e ) {
                // do nothing, the structure is not set
            }
        }
    }

    /**
     * Parse the StructElem &lt;struct-elem&gt;
     * @param structElem the struct elem, never null 
     * @return the elment tag
     * @throws IllegalArgumentException if the tag cannot be parsed
     */
    public static @Nonnull ElementTag parseStructure( @Nonnull String structElem ) throws IllegalArgumentException {
        // The format is name[:length[:levelUp]], and both numbers default to 1. The limit of 3
        // keeps any further colons inside the last part, which then fails number parsing. Example:
        // "TD:2:1" gives a TD cell tag with length 2 and level up 1, while "Row" gives a TH tag
        // with scope Row, length 1 and level up 1.
        String[] elements = structElem.split( ":", 3 );
        int structLength = 1;
        int structUsedLevelUp = 1;
        if( elements.length >= 2 ) {
            structLength = Integer.valueOf( elements[1] );
        }
        if( elements.length >= 3 ) {
            structUsedLevelUp = Integer.valueOf( elements[2] );
        }
        switch( elements[0] ) {
            case "TD":
                // Only a bare "TD" yields HtmlTag.TD. "TD:1" yields a TableCellTag even though the
                // numbers equal the defaults.
                return elements.length == 1 ? HtmlTag.TD : new TableCellTag( StructType.TD, null, structLength, structUsedLevelUp );
            case "Row":
            case "Column":
            case "Both":
                // The name must match a Scope constant exactly. Otherwise valueOf throws
                // IllegalArgumentException.
                return new TableCellTag( StructType.TH, TableHeader.Scope.valueOf( elements[0] ), structLength,
                    structUsedLevelUp );
            default:
                throw new IllegalArgumentException( "Unsupported structure operation: " + structElem );
        }
    }

    /**
     * Get the element that is rendered by this state.
     * 
     * @return the element
     */
    @Override
    public T getElement() {
        return element;
    }

    /**
     * Copy the value in the element that might be calculated by the calculation engine.
     * 
     * @param value the value to set
     */
    public void setValue2( Object value ) {
        ElementHelper.setElementValue( element, value );
    }

    /**
     * Get the element value. This may be an intermediate calculated value. It may also change after rendering the element
     * again.
     * 
     * @return the element value
     */
    public Object getValue() {
        return ElementHelper.getElementValue( element );
    }

    /**
     * Clear the value in the element.
     */
    public void clearValue() {
        ElementHelper.commitElementValue( element );
    }

    /**
     * Reset the state to the initial state. After this call, the values of the ElementRenderer are not used.
     */
    public void reset() {
        // Do nothing. Can be changed in sub classes
    }

    /**
     * Return true if formula is null or empty.
     * 
     * @param formula The FormulaField that should be checked.
     * @return Returns true if formula is null or empty.
     */
    protected boolean isFormulaEmpty( FormulaField formula ) {
        return formula == null || formula.isEmpty();
    }

    /**
     * Returns the font context for the element. The context can be changed at runtime and based on the style
     * or the content of the element.
     * 
     * @return the font context or null if the element have no state or use static context
     */
    @Override
    public @Nullable FontContext getFontContext() {
        return fontContext;
    }

    /**
     * Apply the font context to this element rendering. It is only applied if the element has no font formulas.
     * 
     * @param fontContext the new font context
     */
    public void applyFontContext( FontContext fontContext ) {
        // The element must be an AbstractFontElement, or the cast throws ClassCastException. If
        // any font formula is set, the previous font context stays unchanged rather than being
        // cleared.
        if( isFormulaEmpty( ( (AbstractFontElement)element ).getFontColorFormula() ) &&
                        isFormulaEmpty( ( (AbstractFontElement)element ).getFontNameFormula() ) &&
                        isFormulaEmpty( ( (AbstractFontElement)element ).getFontSizeFormula() ) &&
                        isFormulaEmpty( ( (AbstractFontElement)element ).getFontStyleFormula() ) &&
                        isFormulaEmpty( ( (AbstractFontElement)element ).getUnderlineFormula() ) &&
                        isFormulaEmpty( ( (AbstractFontElement)element ).getStrikeoutFormula() ) ) {
            this.fontContext = fontContext;
        }
    }
    
    /**
     * Set the tag structure used in tagged PDF
     * @param structure the tag structure
     */
    public void setStructure(ElementTag structure) {
        this.structure = structure;
    }
    
    /**
     * Get the tag structure used in tagged PDF
     * @return the tag structure
     */
    public ElementTag getStructure() {
        return this.structure;
    }

    @Override
    public void setFontContext( FontContext fontContext ) {
        this.fontContext = fontContext;
    }

    @Override
    public @Nullable ElementTag getStructType() {
        return structure;
    }

    /**
     * @param formula a property formula, may be null
     * @return true if no formula is set
     */
    protected boolean hasNoFormula( FormulaField formula ) {
        return isFormulaEmpty( formula );
    }
}

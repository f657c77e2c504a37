package com.inet.report.renderer.json;

import com.inet.report.FieldElement;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Exported information about a field
 */
public class FieldData {

    private String name = "";

    private Object value;

    /**
     * Used only when no constructor value is given; the constructor always overwrites it.
     */
    private int valueType = 11;

    private boolean visible = true;

    // do not serialize the element information to JSON
    private transient List<FieldElement> elements = new ArrayList<>();

    /**
     * @param name a report field.
     * @param valueType the ValueType of the field, based on the original field.
     */
    FieldData( @Nonnull String name, int valueType ) {
        this.name = name;
        this.valueType = valueType;
    }

    /**
     * Get the name of the field.
     *
     * @return the name for this field.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the stored value in the report document of this field.
     *
     * @param value an object that contains the field value. The type and valid values depends on the field data type
     */
    public void setValue( Object value ) {
        this.value = value;
    }

    /**
     * Get the stored value in the report document.
     *
     * @return an object that contains the field value. The type and valid values depends on the field data type
     */
    public Object getValue() {
        return value;
    }

    /**
     * Get the visible parameter of the field.
     *
     * @return the visible parameter. Default is true.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Set the visible parameter of the field.
     *
     * @param visible the visible parameter of the field in the client application.
     */
    public void setVisible( boolean visible ) {
        this.visible = visible;
    }

    /**
     * Add a field element to the report data field. Elements are kept in descending order of their sort position.
     *
     * @param element the related report property for this field.
     */
    void addElement( @Nonnull FieldElement element ) {
        if( elements.contains( element ) ) {
            return;
        }
        // Inserts before the first element with a lower position, so equal positions keep their
        // insertion order. Every element must already have a SortKey, or the cast fails.
        if( elements.size() != 0 ) {
            int index = ((SortKey)element.getCustomData()).getPosition();
            for( int i = 0; i < elements.size(); i++ ) {
                if( index > ((SortKey)elements.get( i ).getCustomData()).getPosition() ) {
                    elements.add( i, element );
                    return;
                }
            }
        }
        elements.add( element );
    }

    /**
     * Get all field elements that use this field object.
     *
     * @return a List with {@link FieldElement} instances, sorted by descending sort position.
     */
    public List<FieldElement> getElements() {
        // Returns the live list, not a copy.
        return elements;
    }

}

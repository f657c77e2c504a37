package com.inet.viewer.print;

import javax.print.attribute.Attribute;
import javax.print.attribute.PrintRequestAttribute;

/**
 * The print attribute of a form print: the report is printed on pre-printed forms, so the printable area
 * keeps its size and only its position on the paper is set by the left and top margins.
 */
public final class FormPrint implements PrintRequestAttribute {

    private static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<? extends Attribute> getCategory() {
        // The category is the class itself, so a set holds at most one form print attribute, and
        // adding another replaces it.
        return FormPrint.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "form-print";
    }

    /**
     * All form print attributes are equal; the attribute has no value.
     *
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        return obj instanceof FormPrint;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The same for all instances, in line with equals.
        return FormPrint.class.getName().hashCode();
    }
}

// Stand-in for the platform's SelectOption: one choice of a selection field, a value and its label.
package com.inet.field;

import javax.annotation.Nonnull;

/**
 * One option of a selection: the value that is sent and the label that is shown.
 */
public class SelectOption {

    private final String value;

    private final String label;

    /**
     * Creates the option.
     * @param value the value
     * @param label the label
     */
    public SelectOption( @Nonnull String value, @Nonnull String label ) {
        this.value = value;
        this.label = label;
    }

    /**
     * Returns the value.
     * @return the value
     */
    @Nonnull
    public String getValue() {
        return value;
    }

    /**
     * Returns the label.
     * @return the label
     */
    @Nonnull
    public String getLabel() {
        return label;
    }
}

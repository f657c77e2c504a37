package com.inet.report.util;

/**
 * A name and a value, written to JSON as an object with the two properties.
 */
class NameValue {

    /**
     * Either part can be null; the constructor checks neither.
     */
    private final Object name;

    private final Object value;

    /**
     * @param name the name
     * @param value the value
     */
    NameValue( Object name, Object value ) {
        this.name = name;
        this.value = value;
    }
}

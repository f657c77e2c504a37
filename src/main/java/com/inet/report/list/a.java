package com.inet.report.list;

/**
 * The default values of the format properties of an element type, under the short name that some elements use.
 */
public class a extends PropertyMap {

    private static final long serialVersionUID = 1L;

    /**
     * Checks whether the given String value is the default of the property, the same as
     * {@link #isDefaultString(int, String)}.
     * @param key the property number
     * @param value the current value
     * @return true, if the value equals the default
     */
    public boolean B( int key, String value ) {
        return isDefaultString( key, value );
    }

    /**
     * Checks whether the given int value is the default of the property, the same as {@link #isDefaultInt(int, int)}.
     * @param key the property number
     * @param value the current value
     * @return true, if the value equals the default
     */
    public boolean ap( int key, int value ) {
        return isDefaultInt( key, value );
    }

    /**
     * Checks whether the given boolean value is the default of the property, the same as
     * {@link #isDefaultBoolean(int, boolean)}.
     * @param key the property number
     * @param value the current value
     * @return true, if the value equals the default
     */
    public boolean z( int key, boolean value ) {
        return isDefaultBoolean( key, value );
    }
}

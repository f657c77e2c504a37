package com.inet.report.list;

import java.util.HashMap;

/**
 * Holds the default values of format properties, keyed by the property number. A property that is not in the map
 * has the plain default of its kind: 0, false or an empty string. A writer uses it to leave out properties that
 * have their default value.
 */
public class PropertyMap extends HashMap<Integer, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * Checks whether the given int value is the default of the property.
     * @param key the property number
     * @param value the current value
     * @return true, if the value equals the default
     */
    public boolean isDefaultInt( int key, int value ) {
        Object def = get( Integer.valueOf( key ) );
        if( def instanceof Number ) {
            return ( (Number)def ).intValue() == value;
        }
        if( def instanceof Boolean ) {
            return ( ( (Boolean)def ).booleanValue() ? 1 : 0 ) == value;
        }
        return value == 0;
    }

    /**
     * Checks whether the given boolean value is the default of the property.
     * @param key the property number
     * @param value the current value
     * @return true, if the value equals the default
     */
    public boolean isDefaultBoolean( int key, boolean value ) {
        Object def = get( Integer.valueOf( key ) );
        if( def instanceof Boolean ) {
            return ( (Boolean)def ).booleanValue() == value;
        }
        if( def instanceof Number ) {
            return ( ( (Number)def ).intValue() != 0 ) == value;
        }
        return !value;
    }

    /**
     * Checks whether the given string value is the default of the property.
     * @param key the property number
     * @param value the current value, null counts as an empty string
     * @return true, if the value equals the default
     */
    public boolean isDefaultString( int key, String value ) {
        Object def = get( Integer.valueOf( key ) );
        String defString = def == null ? "" : def.toString();
        return defString.equals( value == null ? "" : value );
    }
}

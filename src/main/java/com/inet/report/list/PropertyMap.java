package com.inet.report.list;

import java.util.HashMap;

/**
 * Holds the default values of format properties, keyed by the property number. A property that is not in the map
 * has the plain default of its kind: 0, false or an empty string. A writer uses it to leave out properties that
 * have their default value.
 */
public class PropertyMap extends HashMap<Integer, Object> {

    /**
     * HashMap is Serializable, so the subclass fixes its own serial version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Checks whether the given int value is the default of the property.
     * @param key the property number
     * @param value the current value
     * @return true, if the value equals the default
     */
    public boolean isDefaultInt( int key, int value ) {
        Object def = get( Integer.valueOf( key ) );
        // A Number default is compared by intValue, so a fractional default is cut off first: a
        // default of 2.7 matches the value 2.
        if( def instanceof Number ) {
            return ( (Number)def ).intValue() == value;
        }
        // A Boolean default counts as 1 or 0, so isDefaultInt(key, 1) is true when the default is
        // true.
        if( def instanceof Boolean ) {
            return ( ( (Boolean)def ).booleanValue() ? 1 : 0 ) == value;
        }
        // No entry, or a default of any other type such as a String, means the default is 0.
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
        // A Number default counts as true when it is not 0: a default of 5 makes true the default
        // value.
        if( def instanceof Number ) {
            return ( ( (Number)def ).intValue() != 0 ) == value;
        }
        // No entry, or a default of another type, means only false is the default.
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
        // A missing default and a null value both become "", so null matches a missing entry.
        // Other defaults compare by toString: Integer 0 matches "0".
        String defString = def == null ? "" : def.toString();
        return defString.equals( value == null ? "" : value );
    }

    /**
     * Returns the default int value of a property.
     * @param key the property number
     * @return the value, 0 if the map has none
     */
    public int getInt( int key ) {
        Object def = get( Integer.valueOf( key ) );
        // A Boolean default gives 0 here, while isDefaultInt counts true as 1, so getInt(key) ==
        // value can differ from isDefaultInt.
        return def instanceof Number ? ( (Number)def ).intValue() : 0;
    }

    /**
     * Returns the default boolean value of a property.
     * @param key the property number
     * @return the value, false if the map has none
     */
    public boolean getBoolean( int key ) {
        Object def = get( Integer.valueOf( key ) );
        // A Number default gives false here, while isDefaultBoolean counts a non-zero number as
        // true.
        return def instanceof Boolean && ( (Boolean)def ).booleanValue();
    }

    /**
     * Returns the default String value of a property.
     * @param key the property number
     * @return the value, an empty string if the map has none
     */
    public String getString( int key ) {
        Object def = get( Integer.valueOf( key ) );
        return def == null ? "" : def.toString();
    }

    /**
     * Checks whether the given int value is the default of the property, the same as
     * {@link #isDefaultInt(int, int)}.
     * @param key the property number
     * @param value the current value
     * @return true, if the value equals the default
     */
    public boolean isDefaultValue( int key, int value ) {
        return isDefaultInt( key, value );
    }
}

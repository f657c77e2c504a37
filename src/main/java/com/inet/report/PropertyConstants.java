package com.inet.report;

import com.inet.annotations.InternalApi;
import com.inet.lib.list.StringIntMap;

import java.util.HashMap;

import javax.annotation.Nullable;

/**
 * The format properties that can be computed with a property formula. Each property has a token (its number), a
 * name that the report file writes as the property type of a formula and the value type that its formula must
 * return.
 */
@InternalApi
public class PropertyConstants {

    /** the names of the properties, mapped to their tokens */
    static final StringIntMap symbols = new StringIntMap();

    /** the value types of the properties, keyed by token */
    private static final HashMap<Integer, Integer> VALUE_TYPES = new HashMap<>();

    static {
        // Both maps are filled once when the class loads. The order of the calls does not matter,
        // because every entry is keyed by name or by token. A token used twice replaces its
        // earlier value type in VALUE_TYPES.
        add( 451, "suppressGroupLabel", Field.BOOLEAN );
        add( 452, "suppressGroupTotal", Field.BOOLEAN );
        add( 1001, "suppress", Field.BOOLEAN );
        add( 1002, "suppress if duplicated", Field.BOOLEAN );
        add( 1003, "horizontal align", Field.NUMBER );
        add( 1004, "can grow", Field.BOOLEAN );
        add( 1006, "keep together", Field.BOOLEAN );
        add( 1007, "close border on page break", Field.BOOLEAN );
        add( 1008, "quick info text", Field.STRING );
        add( 1009, "text rotation", Field.NUMBER );
        add( 1010, "manual format", Field.STRING );
        add( 1011, "font size", Field.NUMBER );
        add( 1012, "font name", Field.STRING );
        add( 1013, "font style", Field.NUMBER );
        add( 1014, "font color", Field.NUMBER );
        add( 1015, "strikeout", Field.BOOLEAN );
        add( 1016, "underline", Field.BOOLEAN );
        add( 1019, "suppress if zero", Field.BOOLEAN );
        add( 1020, "negative type", Field.NUMBER );
        add( 1021, "use thousand separators", Field.BOOLEAN );
        add( 1022, "use leading zero", Field.BOOLEAN );
        add( 1023, "n decimal places", Field.NUMBER );
        add( 1024, "rounding type", Field.NUMBER );
        add( 1025, "currency symbol type", Field.NUMBER );
        add( 1026, "use one currency symbol per page", Field.BOOLEAN );
        add( 1027, "currency position", Field.NUMBER );
        add( 1028, "thousand separators symbol", Field.STRING );
        add( 1029, "decimal separators symbol", Field.STRING );
        add( 1030, "currency symbol", Field.STRING );
        add( 1031, "allow field clipping", Field.BOOLEAN );
        add( 1032, "use reverse sign for display", Field.BOOLEAN );
        add( 1034, "date order", Field.NUMBER );
        add( 1035, "year type", Field.NUMBER );
        add( 1036, "month type", Field.NUMBER );
        add( 1037, "day type", Field.NUMBER );
        add( 1038, "day of week type", Field.NUMBER );
        add( 1039, "date windows default type", Field.NUMBER );
        add( 1040, "date era type", Field.NUMBER );
        add( 1041, "date calendar type", Field.NUMBER );
        add( 1042, "date zero separator", Field.STRING );
        add( 1043, "date first separator", Field.STRING );
        add( 1044, "date second separator", Field.STRING );
        add( 1045, "date third separator", Field.STRING );
        add( 1046, "day of week separator", Field.STRING );
        add( 1047, "day of week position", Field.NUMBER );
        add( 1048, "day of week enclosure", Field.NUMBER );
        add( 1049, "time base", Field.NUMBER );
        add( 1050, "am pm order", Field.NUMBER );
        add( 1051, "hour type", Field.NUMBER );
        add( 1052, "minute type", Field.NUMBER );
        add( 1053, "second type", Field.NUMBER );
        add( 1054, "hour minute separator", Field.STRING );
        add( 1055, "minute second separator", Field.STRING );
        add( 1056, "am string", Field.STRING );
        add( 1057, "pm string", Field.STRING );
        add( 1058, "date time order", Field.NUMBER );
        add( 1059, "date time separator", Field.STRING );
        add( 1060, "boolean output type", Field.NUMBER );
        add( 1069, "left border", Field.NUMBER );
        add( 1070, "right border", Field.NUMBER );
        add( 1071, "top border", Field.NUMBER );
        add( 1072, "bottom border", Field.NUMBER );
        add( 1073, "background color", Field.NUMBER );
        add( 1074, "border color", Field.NUMBER );
        add( 1075, "eng horizontal", Field.BOOLEAN );
        add( 1076, "drop shadow", Field.BOOLEAN );
        add( 1077, "new page before", Field.BOOLEAN );
        add( 1078, "new page after", Field.BOOLEAN );
        add( 1079, "reset page number after", Field.BOOLEAN );
        add( 1080, "print at bottom of page", Field.BOOLEAN );
        add( 1081, "suppress on drill down", Field.BOOLEAN );
        add( 1082, "suppress blank section", Field.BOOLEAN );
        add( 1083, "underlay following section", Field.BOOLEAN );
        add( 1062, "first line indent", Field.NUMBER );
        add( 1063, "left indent", Field.NUMBER );
        add( 1064, "right indent", Field.NUMBER );
        // Tokens need not be contiguous or ascending, because VALUE_TYPES is a hash map and large
        // numbers such as these are plain keys.
        add( 121212, "line spacing relative", Field.NUMBER );
        add( 121213, "line spacing absolute", Field.NUMBER );
        add( 1111, "text interpretation", Field.NUMBER );
        add( 1112, "base url", Field.STRING );
        add( 1084, "can shrink", Field.BOOLEAN );
        add( 1085, "on demand label", Field.STRING );
        add( 1086, "item labels", Field.STRING );
        add( 1097, "target", Field.STRING );
        add( 1110, "glyph orientation", Field.NUMBER );
        add( 1303, "currency separator", Field.STRING );
        add( 1806, "vertical align", Field.NUMBER );
        add( 2024, "rounding mode", Field.NUMBER );
        add( 1001039, "system default time type", Field.BOOLEAN );
        add( 1001040, "system default number type", Field.BOOLEAN );
    }

    /**
     * Registers a property.
     * @param token the number of the property
     * @param name the name of the property in the report file
     * @param valueType the value type of its formula
     */
    private static void add( int token, String name, int valueType ) {
        // The name and the token go into two separate maps that must stay in step.
        // getRequiredValueType reads the name map first and then the type map, so a property
        // registered in only one of them has no required type.
        symbols.put( name, token );
        VALUE_TYPES.put( Integer.valueOf( token ), Integer.valueOf( valueType ) );
    }

    /**
     * Returns the token of a property name.
     * @param name the name of the property as written in the report file
     * @return the token or -1 if the name is not a property
     */
    public static int toToken( String name ) {
        // A null name gets -1 here and never reaches the map.
        if( name == null ) {
            return -1;
        }
        return symbols.get( name );
    }

    /**
     * Returns the value type that a formula of the property must return.
     * @param token the token of the property
     * @return the value type or -1 if the property is not known
     */
    public static int getValueTypeForToken( int token ) {
        Integer type = VALUE_TYPES.get( Integer.valueOf( token ) );
        // An unregistered token gets -1, and so does the -1 that toToken returns for an unknown
        // name; -1 means any value type is allowed.
        return type == null ? -1 : type.intValue();
    }

    /**
     * Returns the value type that the given property formula must return.
     * @param formula the property formula
     * @return the value type or -1 if any type is allowed
     */
    public static int getRequiredValueType( FormulaField formula ) {
        // The formula's name is the property name. For example, "font size" maps to token 1011 and
        // so to Field.NUMBER, while an unregistered name ends in -1. The formula must not be null,
        // because getName is called on it.
        return getValueTypeForToken( toToken( formula.getName() ) );
    }

    /**
     * Returns the value that the property has when its formula does not give one.
     * @param formula the property formula
     * @return the default value, can be null
     */
    @Nullable
    public static Object getPropertyDefault( FormulaField formula ) {
        return formula.getDefaultAttribute();
    }

    /**
     * Sets the value of the property as default of its formula, so the formula can fall back to it.
     * @param formula the property formula, can be null
     * @param defaultValue the current value of the property
     * @return the formula
     */
    @Nullable
    public static FormulaField setPropertyDefault( @Nullable FormulaField formula, @Nullable Object defaultValue ) {
        // A null formula is returned unchanged and nothing is set.
        if( formula != null ) {
            formula.setDefaultAttribute( defaultValue );
        }
        return formula;
    }

    /**
     * Sets the value of the property as default of its formula and the value type that the formula returns if it
     * has none yet.
     * @param formula the property formula, can be null
     * @param defaultValue the current value of the property
     * @param valueType the value type of the property
     * @return the formula
     */
    @Nullable
    public static FormulaField setPropertyDefault( @Nullable FormulaField formula, @Nullable Object defaultValue, int valueType ) {
        if( formula != null ) {
            // The default is replaced on every call, even by null, so the last value passed here
            // wins.
            formula.setDefaultAttribute( defaultValue );
            // The value type is filled only while the formula has none (zero or negative). A type
            // set earlier is kept, even if it differs from valueType.
            if( formula.valueType <= 0 ) {
                formula.valueType = valueType;
            }
        }
        return formula;
    }
}

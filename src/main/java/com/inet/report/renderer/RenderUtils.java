package com.inet.report.renderer;

import com.inet.report.AbstractValueElement;

import java.util.Locale;

/**
 * Reads the value format settings of value elements.
 */
public final class RenderUtils {

    /**
     * Indexed by the boolean output type: each row holds the text for true, then the text for
     * false.
     */
    private static final String[][] BOOLEAN_TEXTS = { { "True", "False" }, { "T", "F" }, { "Yes", "No" }, { "Y", "N" }, { "1", "0" } };

    private RenderUtils() {
    }

    /**
     * @param element the value element
     * @return true if a zero is printed as empty text
     */
    public static boolean isZeroValueHidden( AbstractValueElement element ) {
        return element.getSuppressIfZero();
    }

    /**
     * The order of a date-time value: 0 date and time, 1 time and date, 2 date only, 3 time only, 4 as the locale does.
     * @param element the value element
     * @return the output mode
     */
    public static int getDateTimeOutputMode( AbstractValueElement element ) {
        return element.getDateTimeOrder();
    }

    /**
     * @param element the value element
     * @return the text between the date and the time part
     */
    public static String getDateTimeSeparator( AbstractValueElement element ) {
        String separator = element.getDateTimeSeparator();
        // A missing separator becomes one blank, so the date and the time never run together.
        return separator == null ? " " : separator;
    }

    /**
     * The boolean output: 0 True/False, 1 T/F, 2 Yes/No, 3 Y/N, 4 1/0.
     * @param element the value element
     * @return the output type
     */
    public static int getBooleanOutputType( AbstractValueElement element ) {
        return element.getBooleanFormatOutputType();
    }

    /**
     * The boolean output type that a field element hands to the document writer.
     * @param element the value element
     * @return the output type
     */
    public static int getFontVariant( AbstractValueElement element ) {
        // Same value as getBooleanOutputType.
        return element.getBooleanFormatOutputType();
    }

    /**
     * Formats a boolean with the given output type.
     * @param locale the locale of the report
     * @param type the output type, see {@link #getBooleanOutputType(AbstractValueElement)}
     * @param value the value
     * @return the text
     */
    public static String formatBoolean( Locale locale, int type, boolean value ) {
        // An output type outside 0 to 4 falls back to True/False instead of failing; e.g. type 7
        // with true gives "True".
        String[] texts = type >= 0 && type < BOOLEAN_TEXTS.length ? BOOLEAN_TEXTS[type] : BOOLEAN_TEXTS[0];
        // The texts are the same in every locale, as no message bundle holds them.
        return value ? texts[0] : texts[1];
    }
}

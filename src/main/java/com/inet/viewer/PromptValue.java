package com.inet.viewer;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.viewer.i18n.Messages;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The Class PromptValue describes one Prompt.
 */
@PublicApi
@JsonData
public abstract class PromptValue implements Serializable {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1414213562373095L;

    /** The formarter for the number type. */
    public static NumberFormat NUMBERFORMAT = NumberFormat.getInstance();

    /** The formarter for the number type in the English locale. */
    public static NumberFormat NUMBERFORMAT_ENGLISH = NumberFormat.getInstance( Locale.ENGLISH );

    /** The formarter for the date type. */
    public static final Format DATEFORMAT =
        new FormatSelector( new Format[] { //
            DateFormat.getDateInstance( DateFormat.SHORT ), //
            fourDigitYear( DateFormat.getDateInstance( DateFormat.SHORT ) ), //
            DateFormat.getDateInstance( DateFormat.MEDIUM ) },//
            fourDigitYear( DateFormat.getDateInstance( DateFormat.SHORT ) ) );

    /** The formarter for the datetime type with 4 digit year, time with seconds. */
    public static final Format DATETIME_FOUR_DIGIT_YEAR_WITH_SECONDS =
        fourDigitYear( DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM ) );

    /** The formarter for the datetime type with 4 digit year, time without seconds. */
    public static final Format DATETIME_FOUR_DIGIT_YEAR_NO_SECONDS =
        fourDigitYear( DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT ) );

    /** The formarter for the datetime type. */
    public static final Format DATETIMEFORMAT =
        new FormatSelector( new Format[] { //
            DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM ), //
            DATETIME_FOUR_DIGIT_YEAR_WITH_SECONDS, //
            DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT ), //
            DATETIME_FOUR_DIGIT_YEAR_NO_SECONDS, //
            DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT ), //
            DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM ), //
            DateFormat.getDateInstance( DateFormat.SHORT ), //
            fourDigitYear( DateFormat.getDateInstance( DateFormat.SHORT ) ), //
            DateFormat.getDateInstance( DateFormat.MEDIUM ) },//
            DATETIME_FOUR_DIGIT_YEAR_WITH_SECONDS );

    /** The formarter for the time type. */
    public static final Format TIMEFORMAT =
        new FormatSelector( new Format[] { //
            DateFormat.getTimeInstance( DateFormat.MEDIUM ), //
            DateFormat.getTimeInstance( DateFormat.SHORT ) },//
            DateFormat.getTimeInstance( DateFormat.MEDIUM ) );

    /** The description. */
    private String description = "";

    /** The technical type of this parameter. */
    private int type;

    /**
     * <code>true</code> if the prompt should only display the description on the client and the value separately in one line.
     */
    private boolean onlyDescription;

    /**
     * Constructor for the prompts. The initial value is set internal if possible.
     *
     * @param type
     *            the technical type of this parameter.
     */
    public PromptValue( int type ) {
        this.type = type;
        // Runs before any subclass field initializer or constructor body, so an override must
        // tolerate its own fields still being null or default.
        initValue();
        initFormats();
    }

    /**
     * Constructor for the prompts without the possibility to interprete the value for the selected type.
     *
     * @param description
     *            the description.
     * @param type
     *            the technical type of this parameter.
     */
    public PromptValue( String description, int type ) {
        // initValue is not called here, so the subclass value stays at whatever its own fields
        // hold.
        this.description = description;
        this.type = type;
        initFormats();
    }

    /**
     * If the dateFormat has a 2 digit year then this method patch the format to a 4 digit year.
     *
     * @param d update the year format of this date format if it has a 2 digit year.
     * @return the patched per time format.
     */
    static DateFormat fourDigitYear( DateFormat d ) {
        // Only a SimpleDateFormat exposes a pattern; any other DateFormat comes back unchanged.
        if( d instanceof SimpleDateFormat ) {
            SimpleDateFormat s = (SimpleDateFormat)d;
            String pattern = s.toPattern();
            // A pattern that already holds "yyyy" is left alone, so calling this twice never
            // widens the year to six letters.
            if( pattern.indexOf( "yyyy" ) == -1 ) {
                int index = pattern.indexOf( "yy" );
                if( index != -1 ) {
                    // Only the first "yy" is widened, e.g. "M/d/yy" becomes "M/d/yyyy" and
                    // "dd.MM.yy" becomes "dd.MM.yyyy".
                    pattern = pattern.substring( 0, index ) + "yyyy" + pattern.substring( index + 2 );
                    s.applyPattern( pattern );
                }
            }
        }
        // The same instance is returned after being changed in place, so callers must pass a fresh
        // format and not a shared one.
        return d;
    }

    /**
     * Update the maximum number of fraction and integer digits
     */
    private static void initFormats() {
        // This changes the shared static NUMBERFORMAT, and every constructor repeats it, so code
        // that narrows these limits elsewhere is reset by the next prompt created.
        NUMBERFORMAT.setMaximumFractionDigits( 99 );
        NUMBERFORMAT.setMaximumIntegerDigits( 99 );
    }

    /**
     * @return the string value of this PromptValue.
     */
    abstract String getValueString();

    /**
     *
     * @param value the prompt value. Can be <code>null</code>.
     * @return the string value of this PromptValue.
     */
    static String getValueString(PromptValue value) {
        if( value == null ) {
            // A null prompt is shown with the localized "prompt.none" text instead of throwing.
            return Messages.getMsg( "prompt.none" );
        }
        return value.getValueString();
    }

    /**
     * @return the internal string representation of this value.
     */
    public abstract String getStringRepresentation();

    /**
     * @return the value.
     */
    public abstract Object getValue();

    /**
     * Sets the initial value.
     */
    abstract void initValue();

    /**
     * @return String a string representation for this value.
     */
    @Override
    public String toString() {
        // Computed first, so getValueString runs even when only the description is shown.
        String valueString = getValueString();
        String msg = "";
        // A null or empty description shows only the value string.
        if( getDescription() != null && getDescription().length() > 0 ) {
            if( !isOnlyDescription() ) {
                // In description-only mode the value is left out, e.g. "5 - Five" becomes just
                // "Five".
                msg = valueString + " - ";
            }
            msg += getDescription();
            return msg;
        }
        return valueString;
    }

    /**
     * Gets the description.
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description.
     *
     * @param description the description to set
     */
    public void setDescription( String description ) {
        this.description = description;
    }

    /**
     * Gets the prompt type.
     *
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * @return <code>true</code> if the prompt should only display the description on the client and the value separately in one line.
     */
    public boolean isOnlyDescription() {
        return onlyDescription;
    }

    /**
     * @param onlyDescription <code>true</code> if the prompt should only display the description on the client and the value separately in one
     *            line.
     */
    public void setOnlyDescription( boolean onlyDescription ) {
        this.onlyDescription = onlyDescription;
    }

    /**
     * @return the SQL typed value of this object.
     */
    public abstract Object getSQLTypedValue();
}

package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.chart.format.DateTimeFormat;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.formula.FormatUtils;
import com.inet.report.formula.number.NumberConverter;
import com.inet.report.i18n.Msg;
import com.inet.report.list.PropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.renderer.RenderUtils;
import com.inet.report.renderer.doc.DateFormatSpec;
import com.inet.report.renderer.doc.TimeFormatSpec;
import com.inet.report.rowsource.ValueFormatter;
import com.inet.report.util.FormatFactory;

import java.io.PrintWriter;
import java.sql.Time;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.xml.sax.Attributes;

/**
 * {@code AbstractValueElement} is the base class for elements that format the value of an attached {@code Field}.
 * It holds the number, date, time, date-time and boolean format properties shared amongst these elements.
 */
@PublicApi
public abstract class AbstractValueElement extends AbstractFontElement implements ValueProperties
{
    // numbers
    private FormulaField numberFormatTypeFormula;
    private int numberFormatType;

    private FormulaField suppressIfZeroFormula;
    private boolean suppressIfZero;

    private FormulaField negativeTypeFormula;
    private int negativeType;

    private FormulaField useThousandsSeparatorFormula;
    private boolean useThousandsSeparator;

    private FormulaField useLeadingZeroFormula;
    private boolean useLeadingZero;

    private FormulaField nDecimalPlacesFormula;
    private int nDecimalPlaces;

    private FormulaField roundingFormula;
    private int rounding;

    private FormulaField roundingModeFormula;
    private int roundingMode = 6;

    private FormulaField currencySymbolTypeFormula;
    private int currencySymbolType;

    private FormulaField useOneCurrencySymbolPerPageFormula;
    private boolean useOneCurrencySymbolPerPage;

    private transient int maxZoomFactor;

    private FormulaField currencyPositionFormula;
    private int currencyPosition;

    private FormulaField thousandsSeparatorSymbolFormula;
    private String thousandsSeparatorSymbol;

    private FormulaField decimalSeparatorSymbolFormula;
    private String decimalSeparatorSymbol;

    private FormulaField currencySymbolFormula;
    private String currencySymbol;

    private boolean allowFieldClipping;
    private FormulaField allowFieldClippingFormula;

    private boolean reverseSignForDisplay;
    private FormulaField reverseSignForDisplayFormula;

    private String zeroValueString;

    private int numeralLanguage = -1;

    private String currencySeparator = " ";
    private FormulaField currencySeparatorFormula;

    // dates
    private int dateOrder;
    private FormulaField dateOrderFormula;

    private int yearType;
    private FormulaField yearTypeFormula;

    private int monthType;
    private FormulaField monthTypeFormula;

    private int dayType;
    private FormulaField dayTypeFormula;

    private int dayOfWeekType;
    private FormulaField dayOfWeekTypeFormula;

    private int dateFormatType;
    private FormulaField dateFormatTypeFormula;

    private int timeFormatType;
    private FormulaField timeFormatTypeFormula;

    private int dateEraType;
    private FormulaField dateEraTypeFormula;

    private int dateCalendarType;
    private FormulaField dateCalendarTypeFormula;

    private String datePrefixSeparator;
    private FormulaField datePrefixSeparatorFormula;

    private String dateFirstSeparator;
    private FormulaField dateFirstSeparatorFormula;

    private String dateSecondSeparator;
    private FormulaField dateSecondSeparatorFormula;

    private String dateSuffixSeparator;
    private FormulaField dateSuffixSeparatorFormula;

    private String dayOfWeekSeparator;
    private FormulaField dayOfWeekSeparatorFormula;

    private int dayOfWeekPosition;
    private FormulaField dayOfWeekPositionFormula;

    private int dayOfWeekEnclosure;
    private FormulaField dayOfWeekEnclosureFormula;

    private int timeBase;
    private FormulaField timeBaseFormula;

    private int amPmOrder;
    private FormulaField amPmOrderFormula;

    private int hourType;
    private FormulaField hourTypeFormula;

    private int minuteType;
    private FormulaField minuteTypeFormula;

    private int secondType;
    private FormulaField secondTypeFormula;

    private String hourMinuteSeparator;
    private FormulaField hourMinuteSeparatorFormula;

    private String minuteSecondSeparator;
    private FormulaField minuteSecondSeparatorFormula;

    private String amString;
    private FormulaField amStringFormula;

    private String pmString;
    private FormulaField pmStringFormula;

    private FormulaField dateTimeOrderFormula;
    private int dateTimeOrder;

    private FormulaField dateTimeSeparatorFormula;
    private String dateTimeSeparator = "  ";

    // boolean
    private int booleanFormatOutputType;
    private FormulaField booleanFormatOutputTypeFormula;

    // cached formats
    /**
     * One of the values 0=not yet initialized, 1=use cached format instance, 2=create a new format instance.
     */
    private int numberFormatState = 0;

    /**
     * Cached instance of number format.
     *
     * @see #numberFormatState
     */
    private Format cachedFormat;

    /**
     * One of the values 0=not yet initialized, 1=use cached format instance, 2=create a new format instance.
     */
    private int dateFormatState = 0;

    /**
     * Cached instance of date format.
     *
     * @see #dateFormatState
     */
    private DateFormat cachedDateFormat;

    /**
     * One of the values 0=not yet initialized, 1=use cached format instance, 2=create a new format instance.
     */
    private int timeFormatState = 0;

    /**
     * Cached instance of time format.
     *
     * @see #timeFormatState
     */
    private DateFormat cachedTimeFormat;

    /**
     * Formatter for the date part of date-time fields.
     */
    private ValueFormatter dateFormatter;

    /**
     * Formatter for the time part of date-time fields.
     */
    private ValueFormatter timeFormatter;

    // a list of all default values. Used in save and system default translation
    private static final PropertyMap numberDefaults = new PropertyMap();

    private static final PropertyMap dateDefaults;

    private static final PropertyMap timeDefaults;

    private static final PropertyMap dateTimeDefaults;

    static {
        // Ids map to properties as named in the trailing comments. These maps decide which values
        // are left out when saving, so changing a default changes how already stored reports load.
        numberDefaults.put(1023, Integer.valueOf(2)); // NDecimalPlaces
        // The stored rounding default is -2; in the XML it appears as 9, because 11 is added.
        numberDefaults.put(1024, Integer.valueOf(-2)); // Rounding
        numberDefaults.put(2024, Integer.valueOf(6)); // RoundingMode
        numberDefaults.put(1021, Boolean.TRUE); // UseThousandSeparators
        numberDefaults.put(1022, Boolean.TRUE); // UseLeadingZero
        numberDefaults.put(1020, Integer.valueOf(1)); // NegativeType
        numberDefaults.put(1031, Boolean.TRUE); // AllowFieldClipping
        numberDefaults.put(1303, " "); // CurrencySeparator
        // 4 is the number format type for a new element; setSystemDefaultFormat(true) restores it.
        numberDefaults.put(1001040, Integer.valueOf(4)); // SystemDefaultNumberType

        dateDefaults = new PropertyMap();
        dateDefaults.put(1041, Integer.valueOf(1)); // DateCalendarType
        dateDefaults.put(1040, Integer.valueOf(2)); // DateEraType
        dateDefaults.put(1038, Integer.valueOf(2)); // DayOfWeekType
        dateDefaults.put(1037, Integer.valueOf(1)); // DayType
        dateDefaults.put(1036, Integer.valueOf(1)); // MonthType
        dateDefaults.put(1042, ""); // DateZeroSeparator
        dateDefaults.put(1043, "-"); // DateFirstSeparator
        dateDefaults.put(1044, "-"); // DateSecondSeparator
        dateDefaults.put(1045, ""); // DateThirdSeparator
        dateDefaults.put(1046, ""); // DayOfWeekSeparator
        dateDefaults.put(1039, Integer.valueOf(1)); // DateWindowsDefaultType

        timeDefaults = new PropertyMap();
        // A SimpleDateFormat built with no arguments uses the JVM default locale, so the default
        // am/pm strings depend on the machine that loads this class.
        DateFormatSymbols eng = new SimpleDateFormat().getDateFormatSymbols();
        timeDefaults.put(1054, ":"); // HourMinuteSeparator
        timeDefaults.put(1055, ":"); //  MinuteSecondSeparator
        timeDefaults.put(1050, Integer.valueOf(1)); // AmPmOrder
        // The am and pm defaults start with a space, so they are set apart from the time digits.
        timeDefaults.put(1056, " " + eng.getAmPmStrings()[0]); // AmString
        timeDefaults.put(1057, " " + eng.getAmPmStrings()[1]); // PmString
        timeDefaults.put(1001039, Integer.valueOf(3)); // SystemDefaultTimeType

        dateTimeDefaults = new PropertyMap();
        dateTimeDefaults.put(1059, "  "); // DateTimeSeparator

    }

    /**
     * Internal constructor.
     *
     * @param type the type of this element
     */
    AbstractValueElement( int type, ReportRenderer renderer, Section parentSection )
    {
        super( type, renderer, parentSection );
    }

    /**
     * Initialize default values of this element.
     * <p>
     * The default values for date, time and number will be loaded depending on the value type of the field.
     */
    final void ensureInitialized()
    {
        // reserved marks the defaults as already loaded. Later calls return at once, so values set
        // after the first call are not overwritten.
        if( this.reserved )
        {
            return;
        }
        loadDefaults();
        this.reserved = true;
    }

    private final void loadDefaults()
    {
        // 255 stands for "no field". It takes the default branch below and loads the number, date
        // and time defaults.
        int valueType = 255;
        if( field != null )
        {
            valueType = field.valueType;
        }

        switch( valueType )
        {
            case 6:
            case 7:
                loadNumberDefaults();
                break;
            case 9:
                loadDateDefaults();
                break;
            case 10:
                loadTimeDefaults();
                break;
            case 15:
                loadDateDefaults();
                loadTimeDefaults();
                break;

            default:
                loadNumberDefaults();
                loadDateDefaults();
                loadTimeDefaults();
                break;
        }
    }

    private final void loadNumberDefaults()
    {
        // The separators and currency symbol follow the renderer's default locale, not the locale
        // used later for output.
        Locale loc =  renderer.defaultLocale;

        DecimalFormat df = (DecimalFormat)FormatUtils.getNumberInstance( loc );
        DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
        decimalSeparatorSymbol = String.valueOf( symbols.getDecimalSeparator() );
        thousandsSeparatorSymbol = String.valueOf( symbols.getGroupingSeparator() );

        nDecimalPlaces = numberDefaults.getInt( 1023 );
        rounding = numberDefaults.getInt( 1024 );
        useThousandsSeparator = numberDefaults.getBoolean( 1021 );
        useLeadingZero = numberDefaults.getBoolean( 1022 );
        negativeType = numberDefaults.getInt( 1020 );
        allowFieldClipping = numberDefaults.getBoolean( 1031 );

        currencySymbol = symbols.getCurrencySymbol();

        // Value type 7 starts as currency, format type 6 with symbol type 1. All other number
        // fields use the stored default type.
        if( field != null && field.valueType == 7 )
        {
            currencySymbolType = 1;
            numberFormatType = 6;
        }
        else
        {
            numberFormatType = numberDefaults.getInt( 1001040 );
        }
    }

    private final void loadDateDefaults()
    {
        dateCalendarType = dateDefaults.getInt( 1041 );
        dateEraType = dateDefaults.getInt( 1040 );
        dayOfWeekType = dateDefaults.getInt( 1038 );
        dayType = dateDefaults.getInt( 1037 );
        monthType = dateDefaults.getInt( 1036 );
        datePrefixSeparator = dateDefaults.getString( 1042 );
        dateFirstSeparator = dateDefaults.getString( 1043 );
        dateSecondSeparator = dateDefaults.getString( 1044 );
        dateSuffixSeparator = dateDefaults.getString( 1045 );
        dayOfWeekSeparator = dateDefaults.getString( 1046 );
        dateFormatType = dateDefaults.getInt( 1039 );
    }

    private final void loadTimeDefaults()
    {
        hourMinuteSeparator = timeDefaults.getString( 1054 );
        minuteSecondSeparator = timeDefaults.getString( 1055 );
        amPmOrder = timeDefaults.getInt( 1050 );
        amString = timeDefaults.getString( 1056 );
        pmString = timeDefaults.getString( 1057 );
        timeFormatType = timeDefaults.getInt( 1001039 );
    }

    /**
     * @return the "am" string
     */
    @Override
    public final String getAmString()
    {
        return this.amString;
    }

    /**
     * @param amStr the "am" string
     */
    @Override
    public final void setAmString( String amStr )
    {
        this.amString = amStr;
    }

    /**
     * @return a formula for the"am" string
     */
    @Override
    public final FormulaField getAmStringFormula()
    {
        return PropertyConstants.setPropertyDefault( this.amStringFormula, getAmString() );
    }

    /**
     * @param amString the formula for the"am" string
     */
    @Override
    public final void setAmStringFormula( FormulaField amString )
    {
        FormulaField.release( this.amStringFormula );
        this.amStringFormula = initPropertyFormula( amString, 1056, "am string" );
    }

    /**
     * @return the "pm" string
     */
    @Override
    public final String getPmString()
    {
        return this.pmString;
    }

    /**
     * @param pmStr the "pm" string
     */
    @Override
    public final void setPmString( String pmStr )
    {
        this.pmString = pmStr;
    }

    /**
     * @return a formula for the"pm" string
     */
    @Override
    public final FormulaField getPmStringFormula()
    {
        return PropertyConstants.setPropertyDefault( this.pmStringFormula, getPmString() );
    }

    /**
     * @param pmStr the formula for the"pm" string
     */
    @Override
    public final void setPmStringFormula( FormulaField pmStr )
    {
        FormulaField.release( this.pmStringFormula );
        this.pmStringFormula = initPropertyFormula( pmStr, 1057, "pm string" );
    }

    /**
     * @param timeBase the time base
     */
    @Override
    public final void setTimeBase( int timeBase )
    {
        this.timeBase = timeBase;
    }

    /**
     * @return the time base
     */
    @Override
    public final int getTimeBase()
    {
        return timeBase;
    }

    /**
     * @param timeBase a formula for the time base
     */
    @Override
    public final void setTimeBaseFormula( FormulaField timeBase )
    {
        FormulaField.release( this.timeBaseFormula );
        this.timeBaseFormula = initPropertyFormula( timeBase, 1049, "time base" );
    }

    /**
     * @return a formula for the time base
     */
    @Override
    public final FormulaField getTimeBaseFormula()
    {
        return PropertyConstants.setPropertyDefault( this.timeBaseFormula, getTimeBase() );
    }

    /**
     * @return int position of the am- and pm-strings
     */
    @Override
    public final int getAmPmOrder()
    {
        return amPmOrder;
    }

    /**
     * @param order position of the am- and pm-strings
     */
    @Override
    public final void setAmPmOrder( int order )
    {
        this.amPmOrder = order;
    }

    /**
     * @return a formula for the position of the am- and pm-strings
     */
    @Override
    public final FormulaField getAmPmOrderFormula()
    {
        return PropertyConstants.setPropertyDefault( this.amPmOrderFormula, getAmPmOrder() );
    }

    /**
     * @param amPmOrder a formula for the position of the am- and pm-strings
     */
    @Override
    public final void setAmPmOrderFormula( FormulaField amPmOrder )
    {
        FormulaField.release( this.amPmOrderFormula );
        this.amPmOrderFormula = initPropertyFormula( amPmOrder, 1050, "am pm order" );
    }

    /**
     * Sets a new value for the hour type.
     *
     * @param hourType the hour type
     */
    @Override
    public final void setHourType( int hourType )
    {
        this.hourType = hourType;
    }

    /**
     * @return the hour type
     */
    @Override
    public final int getHourType()
    {
        return hourType;
    }

    /**
     * @param hourType a formula for hour type
     */
    @Override
    public final void setHourTypeFormula( FormulaField hourType )
    {
        FormulaField.release( this.hourTypeFormula );
        this.hourTypeFormula = initPropertyFormula( hourType, 1051, "hour type" );
    }

    /**
     * @return a formula for hour type
     */
    @Override
    public final FormulaField getHourTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( this.hourTypeFormula, getHourType() );
    }

    /**
     * Sets a new value for the minute type.
     *
     * @param minuteType the minute type
     */
    @Override
    public final void setMinuteType( int minuteType )
    {
        this.minuteType = minuteType;
    }

    /**
     * @return the minute type
     */
    @Override
    public final int getMinuteType()
    {
        return minuteType;
    }

    /**
     * @param minuteType a formula for minute type
     */
    @Override
    public final void setMinuteTypeFormula( FormulaField minuteType )
    {

        FormulaField.release( this.minuteTypeFormula );
        this.minuteTypeFormula = initPropertyFormula(
            minuteType,
            1052,
            "minute type" );
    }

    /**
     * @return a formula for minute type
     */
    @Override
    public final FormulaField getMinuteTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( this.minuteTypeFormula, getMinuteType() );
    }

    /**
     * Sets a new value for the second type.
     *
     * @param secondType the second type
     */
    @Override
    public final void setSecondType( int secondType )
    {
        this.secondType = secondType;
    }

    /**
     * @return the second type
     */
    @Override
    public final int getSecondType()
    {
        return secondType;
    }

    /**
     * @param secondType a formula for second type
     */
    @Override
    public final void setSecondTypeFormula( FormulaField secondType )
    {

        FormulaField.release( this.secondTypeFormula );
        this.secondTypeFormula = initPropertyFormula(
            secondType,
            1053,
            "second type" );
    }

    /**
     * @return a formula for second type
     */
    @Override
    public final FormulaField getSecondTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( this.secondTypeFormula, getSecondType() );
    }

    /**
     * @return the separator between hour and minutes
     */
    @Override
    public final String getHourMinuteSeparator()
    {
        return this.hourMinuteSeparator;
    }

    /**
     * @param until the separator between hour and minutes
     */
    @Override
    public final void setHourMinuteSeparator( String until )
    {
        this.hourMinuteSeparator = until;
    }

    /**
     * @param until the formula for separator between hour and minutes
     */
    @Override
    public final void setHourMinuteSeparatorFormula( FormulaField until )
    {
        FormulaField.release( this.hourMinuteSeparatorFormula );
        this.hourMinuteSeparatorFormula = initPropertyFormula(
            until,
            1054,
            "hour minute separator" );
    }

    /**
     * @return a formula for separator between hour and minutes
     */
    @Override
    public final FormulaField getHourMinuteSeparatorFormula()
    {
        return PropertyConstants.setPropertyDefault( this.hourMinuteSeparatorFormula, getHourMinuteSeparator() );
    }

    /**
     * @param minSec the separator between minutes and seconds
     */
    @Override
    public final void setMinuteSecondSeparator( String minSec )
    {
        this.minuteSecondSeparator = minSec;
    }

    /**
     * @return the separator between minutes and seconds
     */
    @Override
    public final String getMinuteSecondSeparator()
    {
        return this.minuteSecondSeparator;
    }

    @Override
    public final void setMinuteSecondSeparatorFormula( FormulaField before )
    {
        FormulaField.release( this.minuteSecondSeparatorFormula );
        this.minuteSecondSeparatorFormula = initPropertyFormula(
            before,
            1055,
            "minute second separator" );
    }

    @Override
    public final FormulaField getMinuteSecondSeparatorFormula()
    {
        return PropertyConstants.setPropertyDefault( this.minuteSecondSeparatorFormula, getMinuteSecondSeparator() );
    }

    /**
     * @return the date format type.
     */
    @Override
    public final int getDateFormatType()
    {
        return this.dateFormatType;
    }

    /**
     * @param newValue the new date format type.
     */
    @Override
    public final void setDateFormatType( int newValue )
    {
        this.dateFormatType = newValue;
    }

    /**
     * @return the date format type formula.
     */
    @Override
    public final FormulaField getDateFormatTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( dateFormatTypeFormula, getDateFormatType() );
    }

    /**
     * @param DateWindowsDefaultType the date format type formula.
     */
    @Override
    public final void setDateFormatTypeFormula( FormulaField DateWindowsDefaultType )
    {
        FormulaField.release( dateFormatTypeFormula );
        dateFormatTypeFormula = initPropertyFormula(
            DateWindowsDefaultType,
            1039,
            "date windows default type" );
    }

    /**
     * @return the date format type formula.
     */
    @Deprecated
    public final FormulaField getDateWindowsDefaultTypeFormula()
    {
        return dateFormatTypeFormula;
    }

    /**
     * @param DateWindowsDefaultType the date format type formula.
     */
    @Deprecated
    public final void setDateWindowsDefaultTypeFormula( FormulaField DateWindowsDefaultType )
    {
        FormulaField.release( dateFormatTypeFormula );
        dateFormatTypeFormula = initPropertyFormula(
            DateWindowsDefaultType,
            1039,
            "date windows default type" );
    }

    /**
     * Returns the time format type.
     *
     * @return the time format type.
     */
    @Override
    public int getTimeFormatType()
    {
        return this.timeFormatType;
    }

    /**
     * Sets a new time format type.
     *
     * @param newValue the new time format type.
     */
    @Override
    public void setTimeFormatType( int newValue )
    {
        this.timeFormatType = newValue;
    }

    /**
     * Returns the time format type formula.
     *
     * @return the time format type formula.
     */
    @Override
    public FormulaField getTimeFormatTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( this.timeFormatTypeFormula, getTimeFormatType() );
    }

    /**
     * Sets a new time format type formula.
     *
     * @param ftype the new time format type formula.
     */
    @Override
    public void setTimeFormatTypeFormula( FormulaField ftype )
    {
        FormulaField.release( this.timeFormatTypeFormula );
        this.timeFormatTypeFormula = initPropertyFormula(
            ftype,
            1001039,
            "system default time type" );
    }

    /**
     * Returns the number type.
     *
     * @return the number type.
     */
    @Override
    public int getNumberFormatType()
    {
        return this.numberFormatType;
    }

    /**
     * Sets a new number type.
     *
     * @param newValue the new number type.
     */
    @Override
    public void setNumberFormatType( int newValue )
    {
        // Type 6 turns the currency symbol type to 2, type 2 keeps the current currency symbol
        // type, and any other type clears it to 0.
        if( newValue == 6 || newValue == 2 )
        {
            if( newValue == 6 )
            {
                currencySymbolType = 2;
            }
        }
        else
        {
            currencySymbolType = 0;
        }
        this.numberFormatType = newValue;
        // Only the cached instance is cleared. numberFormatState stays as it was, because a plain
        // value cannot add or remove a formula.
        this.cachedFormat = null;
    }

    /**
     * Returns the number type formula.
     *
     * @return the number type formula.
     */
    @Override
    public FormulaField getNumberFormatTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( this.numberFormatTypeFormula, getNumberFormatType() );
    }

    /**
     * Sets a new number type formula.
     *
     * @param ntype the new number type formula.
     */
    @Override
    public void setNumberFormatTypeFormula( FormulaField ntype )
    {
        FormulaField.release( this.numberFormatTypeFormula );
        this.numberFormatTypeFormula = initPropertyFormula(
            ntype,
            1001040,
            "system default number type" );
        // A new or removed formula can move the element between the static and dynamic cases, so
        // the state is set to 0 and decided again on the next format.
        this.cachedFormat = null;
        this.numberFormatState = 0;
    }

    /**
     * @return the date calendar type.
     */
    @Override
    public final int getDateCalendarType()
    {
        return this.dateCalendarType;
    }

    /**
     * @param newValue the new date calendar type.
     */
    @Override
    public final void setDateCalendarType( int newValue )
    {
        this.dateCalendarType = newValue;
    }

    /**
     * @return the date calendar type formula.
     */
    @Override
    public final FormulaField getDateCalendarTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( dateCalendarTypeFormula, getDateCalendarType() );
    }

    /**
     * @param dateCalendarType the date calendar type formula.
     */
    @Override
    public final void setDateCalendarTypeFormula( FormulaField dateCalendarType )
    {
        FormulaField.release( dateCalendarTypeFormula );
        dateCalendarTypeFormula = initPropertyFormula(
            dateCalendarType,
            1041,
            "date calendar type" );
    }

    /**
     * @return the date era type.
     */
    @Override
    public final int getDateEraType()
    {
        return this.dateEraType;
    }

    /**
     * @param newValue the new date era type.
     */
    @Override
    public final void setDateEraType( int newValue )
    {
        this.dateEraType = newValue;
    }

    /**
     * @return the date era type formula.
     */
    @Override
    public final FormulaField getDateEraTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( dateEraTypeFormula, getDateEraType() );
    }

    /**
     * @param dateEraType the date era type formula.
     */
    @Override
    public final void setDateEraTypeFormula( FormulaField dateEraType )
    {
        FormulaField.release( dateEraTypeFormula );
        dateEraTypeFormula = initPropertyFormula(
            dateEraType,
            1040,
            "date era type" );
    }

    /**
     * @return the day type.
     */
    @Override
    public final int getDayType()
    {
        return this.dayType;
    }

    /**
     * @param newValue the new day type.
     */
    @Override
    public final void setDayType( int newValue )
    {
        this.dayType = newValue;
    }

    /**
     * @return the day type formula.
     */
    @Override
    public final FormulaField getDayTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( this.dayTypeFormula, getDayType() );
    }

    /**
     * @param DayType the day type formula.
     */
    @Override
    public final void setDayTypeFormula( FormulaField DayType )
    {
        FormulaField.release( this.dayTypeFormula );
        this.dayTypeFormula = initPropertyFormula( DayType, 1037, "day type" );
    }

    /**
     * @param newValue the month type.
     */
    @Override
    public final void setMonthType( int newValue )
    {
        this.monthType = newValue;
    }

    /**
     * @return the month type.
     */
    @Override
    public final int getMonthType()
    {
        return this.monthType;
    }

    /**
     * @param MonthType the month type formula.
     */
    @Override
    public final void setMonthTypeFormula( FormulaField MonthType )
    {
        FormulaField.release( this.monthTypeFormula );
        this.monthTypeFormula = initPropertyFormula( MonthType, 1036, "month type" );
    }

    /**
     * @return the month type formula.
     */
    @Override
    public final FormulaField getMonthTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( this.monthTypeFormula, getMonthType() );
    }

    /**
     * @param newValue the year type.
     */
    @Override
    public final void setYearType( int newValue )
    {
        this.yearType = newValue;
    }

    /**
     * @return the year type.
     */
    @Override
    public final int getYearType()
    {
        return this.yearType;
    }

    /**
     * @param YearType the year type formula.
     */
    @Override
    public final void setYearTypeFormula( FormulaField YearType )
    {
        FormulaField.release( this.yearTypeFormula );
        this.yearTypeFormula = initPropertyFormula( YearType, 1035, "year type" );
    }

    /**
     * @return the year type formula.
     */
    @Override
    public final FormulaField getYearTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( this.yearTypeFormula, getYearType() );
    }

    /**
     * @return the day of week position.
     */
    @Override
    public final int getDayOfWeekPosition()
    {
        return this.dayOfWeekPosition;
    }

    /**
     * @param newValue the new day of week position.
     */
    @Override
    public final void setDayOfWeekPosition( int newValue )
    {
        this.dayOfWeekPosition = newValue;
    }

    /**
     * @return the day of week position formula.
     */
    @Override
    public final FormulaField getDayOfWeekPositionFormula()
    {
        return PropertyConstants.setPropertyDefault( dayOfWeekPositionFormula, getDayOfWeekPosition() );
    }

    /**
     * @param dayOfWeekPosition the day of week position formula.
     */
    @Override
    public final void setDayOfWeekPositionFormula( FormulaField dayOfWeekPosition )
    {
        FormulaField.release( this.dayOfWeekPositionFormula );
        this.dayOfWeekPositionFormula = initPropertyFormula(
            dayOfWeekPosition,
            1047,
            "day of week position" );
    }

    /**
     * @return the day of week enclosure.
     */
    @Override
    public final int getDayOfWeekEnclosure()
    {
        return this.dayOfWeekEnclosure;
    }

    /**
     * @param newValue the new day of week enclosure.
     */
    @Override
    public final void setDayOfWeekEnclosure( int newValue )
    {
        this.dayOfWeekEnclosure = newValue;
    }

    /**
     * @return the day of week enclosure formula.
     */
    @Override
    public final FormulaField getDayOfWeekEnclosureFormula()
    {
        return PropertyConstants.setPropertyDefault( this.dayOfWeekEnclosureFormula, getDayOfWeekEnclosure() );
    }

    /**
     * @param dayOfWeekEnclosure the new day of week enclosure formula.
     */
    @Override
    public final void setDayOfWeekEnclosureFormula( FormulaField dayOfWeekEnclosure )
    {
        FormulaField.release( this.dayOfWeekEnclosureFormula );
        this.dayOfWeekEnclosureFormula = initPropertyFormula(
            dayOfWeekEnclosure,
            1048,
            "day of week enclosure" );
    }

    /**
     * @param newValue the new day of week separator.
     */
    @Override
    public final void setDayOfWeekSeparator( String newValue )
    {
        this.dayOfWeekSeparator = newValue;
    }

    /**
     * @return the day of week separator.
     */
    @Override
    public final String getDayOfWeekSeparator()
    {
        return this.dayOfWeekSeparator;
    }

    /**
     * @param dayOfWeekSep the day of week separator formula.
     */
    @Override
    public final void setDayOfWeekSeparatorFormula( FormulaField dayOfWeekSep )
    {
        FormulaField.release( this.dayOfWeekSeparatorFormula );
        this.dayOfWeekSeparatorFormula = initPropertyFormula(
            dayOfWeekSep,
            1046,
            "day of week separator" );
    }

    /**
     * @return the day of week separator formula.
     */
    @Override
    public final FormulaField getDayOfWeekSeparatorFormula()
    {
        return PropertyConstants.setPropertyDefault( this.dayOfWeekSeparatorFormula, getDayOfWeekSeparator() );
    }

    /**
     * @return the day of week type.
     */
    @Override
    public final int getDayOfWeekType()
    {
        return this.dayOfWeekType;
    }

    /**
     * @param newValue the day of week type.
     */
    @Override
    public final void setDayOfWeekType( int newValue )
    {
        this.dayOfWeekType = newValue;
    }

    /**
     * @return the dayOfWeekType formula.
     */
    @Override
    public final FormulaField getDayOfWeekTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( this.dayOfWeekTypeFormula, getDayOfWeekType() );
    }

    /**
     * @param dayOfWeek dayOfWeekType formula.
     */
    @Override
    public final void setDayOfWeekTypeFormula( FormulaField dayOfWeek )
    {
        FormulaField.release( this.dayOfWeekTypeFormula );
        this.dayOfWeekTypeFormula = initPropertyFormula(
            dayOfWeek,
            1038,
            "day of week type" );
    }

    /**
     * @return the date order.
     */
    @Override
    public final int getDateOrder()
    {
        return this.dateOrder;
    }

    /**
     * @param order the new date order, values outside 0 to 2 are ignored.
     */
    @Override
    public final void setDateOrder( int order )
    {
        // Orders outside 0 to 2 are dropped without an error, and the previous order stays.
        if( order < 0 || order > 2 )
        {
            return;
        }
        this.dateOrder = order;
    }

    /**
     * @return the dateOrder formula.
     */
    @Override
    public final FormulaField getDateOrderFormula()
    {
        return PropertyConstants.setPropertyDefault( this.dateOrderFormula, getDateOrder() );
    }

    /**
     * @param DateOrder the dateOrder formula.
     */
    @Override
    public final void setDateOrderFormula( FormulaField DateOrder )
    {
        FormulaField.release( this.dateOrderFormula );
        this.dateOrderFormula = initPropertyFormula( DateOrder, 1034, "date order" );
    }

    /**
     * @return the date prefix separator.
     */
    @Override
    public final String getDatePrefixSeparator()
    {
        return this.datePrefixSeparator;
    }

    /**
     * @param newValue the new date prefix separator.
     */
    @Override
    public final void setDatePrefixSeparator( String newValue )
    {
        this.datePrefixSeparator = newValue;
    }

    /**
     * @return the  date prefix separator formula.
     */
    @Override
    public final FormulaField getDatePrefixSeparatorFormula()
    {
        return PropertyConstants.setPropertyDefault( this.datePrefixSeparatorFormula, getDatePrefixSeparator() );
    }

    /**
     * @param datePrefixSeparator the date prefix separator formula.
     */
    @Override
    public final void setDatePrefixSeparatorFormula( FormulaField datePrefixSeparator )
    {
        FormulaField.release( this.datePrefixSeparatorFormula );
        this.datePrefixSeparatorFormula = initPropertyFormula(
            datePrefixSeparator,
            1042,
            "date zero separator" );
    }

    /**
     * @return the date first separator.
     */
    @Override
    public final String getDateFirstSeparator()
    {
        return this.dateFirstSeparator;
    }

    /**
     * @param newValue the new date first separator.
     */
    @Override
    public final void setDateFirstSeparator( String newValue )
    {
        this.dateFirstSeparator = newValue;
    }

    /**
     * @return the date first separator formula.
     */
    @Override
    public final FormulaField getDateFirstSeparatorFormula()
    {
        return PropertyConstants.setPropertyDefault( this.dateFirstSeparatorFormula, getDateFirstSeparator() );
    }

    /**
     * @param dateFirstSeparator the date first separator formula.
     */
    @Override
    public final void setDateFirstSeparatorFormula( FormulaField dateFirstSeparator )
    {
        FormulaField.release( this.dateFirstSeparatorFormula );
        this.dateFirstSeparatorFormula = initPropertyFormula(
            dateFirstSeparator,
            1043,
            "date first separator" );
    }

    /**
     * @return the date second separator.
     */
    @Override
    public final String getDateSecondSeparator()
    {
        return this.dateSecondSeparator;
    }

    /**
     * @param newValue the new date second separator.
     */
    @Override
    public final void setDateSecondSeparator( String newValue )
    {
        this.dateSecondSeparator = newValue;
    }

    /**
     * @return the date second separator formula.
     */
    @Override
    public final FormulaField getDateSecondSeparatorFormula()
    {
        return PropertyConstants.setPropertyDefault( this.dateSecondSeparatorFormula, getDateSecondSeparator() );
    }

    /**
     * @param dateSecondSeparator the date second separator formula.
     */
    @Override
    public final void setDateSecondSeparatorFormula( FormulaField dateSecondSeparator )
    {
        FormulaField.release( this.dateSecondSeparatorFormula );
        this.dateSecondSeparatorFormula = initPropertyFormula(
            dateSecondSeparator,
            1044,
            "date second separator" );
    }

    /**
     * @return the date third separator.
     */
    @Override
    public final String getDateSuffixSeparator()
    {
        return this.dateSuffixSeparator;
    }

    /**
     * @param newValue the new date third separator.
     */
    @Override
    public final void setDateSuffixSeparator( String newValue )
    {
        this.dateSuffixSeparator = newValue;
    }

    /**
     * @return the date third separator formula.
     */
    @Override
    public final FormulaField getDateSuffixSeparatorFormula()
    {
        return PropertyConstants.setPropertyDefault( this.dateSuffixSeparatorFormula, getDateSuffixSeparator() );
    }

    /**
     * @param dateSuffixSeparator the date third separator formula.
     */
    @Override
    public final void setDateSuffixSeparatorFormula( FormulaField dateSuffixSeparator )
    {
        FormulaField.release( this.dateSuffixSeparatorFormula );
        this.dateSuffixSeparatorFormula = initPropertyFormula(
            dateSuffixSeparator,
            1045,
            "date third separator" );
    }

    /**
     * Sets a new date time order.
     *
     * @param dtmOrder the new date time order.
     */
    @Override
    public final void setDateTimeOrder( int dtmOrder )
    {
        dateTimeOrder = dtmOrder;
    }

    /**
     * Returns the date time order.
     *
     * @return the date time order.
     */
    @Override
    public final int getDateTimeOrder()
    {
        return dateTimeOrder;
    }

    /**
     * @param dateTimeOrder the date time order formula.
     */
    @Override
    public final void setDateTimeOrderFormula( FormulaField dateTimeOrder )
    {
        FormulaField.release( dateTimeOrderFormula );
        dateTimeOrderFormula = initPropertyFormula(
            dateTimeOrder,
            1058,
            "date time order" );
    }

    /**
     * @return the dateTimeOrderFormula
     */
    @Override
    public final FormulaField getDateTimeOrderFormula()
    {
        // This passes the field directly, so the wrapped default is the raw date-time order.
        return PropertyConstants.setPropertyDefault( dateTimeOrderFormula, dateTimeOrder );
    }

    /**
     * Sets a new date time separator.
     *
     * @param newValue the new date time separator.
     */
    @Override
    public final void setDateTimeSeparator( String newValue )
    {
        dateTimeSeparator = newValue;
    }

    /**
     * Returns the date time separator.
     *
     * @return the date time separator.
     */
    @Override
    public final String getDateTimeSeparator()
    {
        return dateTimeSeparator;
    }

    /**
     * @param dateTimeSeparator the dateTimeSeparator formula.
     */
    @Override
    public final void setDateTimeSeparatorFormula( FormulaField dateTimeSeparator )
    {
        FormulaField.release( dateTimeSeparatorFormula );
        dateTimeSeparatorFormula = initPropertyFormula(
            dateTimeSeparator,
            1059,
            "date time separator" );
    }

    /**
     * @return the dateTimeSeparatorFormula
     */
    @Override
    public final FormulaField getDateTimeSeparatorFormula()
    {
        return PropertyConstants.setPropertyDefault( dateTimeSeparatorFormula, dateTimeSeparator );
    }

    /**
     * Returns the boolean format output type.
     *
     * @return the boolean format output type.
     */
    @Override
    public final int getBooleanFormatOutputType()
    {
        return booleanFormatOutputType;
    }

    /**
     * Sets a new boolean format output type.
     *
     * @param newValue the new boolean format output type.
     */
    @Override
    public final void setBooleanFormatOutputType( int newValue )
    {
        this.booleanFormatOutputType = newValue;
    }

    /**
     * @param BooleanFormatOutputType the boolean format output type formula.
     */
    @Override
    public final void setBooleanFormatOutputTypeFormula( FormulaField BooleanFormatOutputType )
    {
        FormulaField.release( this.booleanFormatOutputTypeFormula );
        this.booleanFormatOutputTypeFormula = initPropertyFormula(
            BooleanFormatOutputType,
            1060,
            "boolean output type" );
    }

    /**
     * @return the boolean format output type formula.
     */
    @Override
    public final FormulaField getBooleanFormatOutputTypeFormula()
    {
        return PropertyConstants.setPropertyDefault(
            this.booleanFormatOutputTypeFormula,
            getBooleanFormatOutputType() );
    }

    /**
     * Returns the currency position.
     *
     * @return the currency position.
     */
    @Override
    public int getCurrencyPosition()
    {
        return currencyPosition;
    }

    /**
     * Sets a new currency position.
     *
     * @param newValue new currency position.
     */
    @Override
    public final void setCurrencyPosition( int newValue )
    {
        this.currencyPosition = newValue;
        this.cachedFormat = null;
    }

    /**
     * @return a field formula with the currency position.
     */
    @Override
    public final FormulaField getCurrencyPositionFormula()
    {
        return PropertyConstants.setPropertyDefault( this.currencyPositionFormula, getCurrencyPosition() );
    }

    /**
     * @param CurrencyPosition a field formula with the currency position.
     */
    @Override
    public final void setCurrencyPositionFormula( FormulaField CurrencyPosition )
    {
        FormulaField.release( this.currencyPositionFormula );
        this.currencyPositionFormula = initPropertyFormula(
            CurrencyPosition,
            1027,
            "currency position" );
        this.cachedFormat = null;
        this.numberFormatState = 0;
    }

    /**
     * @param newValue the new currency symbol.
     */
    @Override
    public void setCurrencySymbol( String newValue )
    {
        this.currencySymbol = newValue;
        this.cachedFormat = null;
    }

    /**
     * @return the currency symbol.
     */
    @Override
    public String getCurrencySymbol()
    {
        return this.currencySymbol;
    }

    /**
     * @param CurrencySymbol the currency symbol formula.
     */
    @Override
    public final void setCurrencySymbolFormula( FormulaField CurrencySymbol )
    {
        FormulaField.release( this.currencySymbolFormula );
        this.currencySymbolFormula = initPropertyFormula( CurrencySymbol, 1030,
            "currency symbol" );
        this.cachedFormat = null;
        this.numberFormatState = 0;
    }

    /**
     * @return the currency symbol formula.
     */
    @Override
    public final FormulaField getCurrencySymbolFormula()
    {
        return PropertyConstants.setPropertyDefault( this.currencySymbolFormula, getCurrencySymbol() );
    }

    /**
     * Sets a new currency symbol type.
     *
     * @param newValue the new currency symbol type.
     */
    @Override
    public void setCurrencySymbolType( int newValue )
    {
        this.currencySymbolType = newValue;
        this.cachedFormat = null;
    }

    /**
     * Sets a new currency separator.
     *
     * @param newCurrencySeparator the currency separator.
     */
    @Override
    public final void setCurrencySeparator( String newCurrencySeparator )
    {
        this.currencySeparator = newCurrencySeparator;
        this.cachedFormat = null;
    }

    /**
     * Returns the currency separator.
     *
     * @return the currency separator.
     */
    @Override
    public final String getCurrencySeparator()
    {
        return currencySeparator;
    }

    /**
     * Returns the currency separator formula.
     *
     * @return the currency separator formula.
     */
    @Override
    public final FormulaField getCurrencySeparatorFormula()
    {
        return currencySeparatorFormula;
    }

    /**
     * Sets a new currency separator formula.
     *
     * @param newFormula the new currency separator formula.
     */
    @Override
    public final void setCurrencySeparatorFormula( FormulaField newFormula )
    {
        FormulaField.release( this.currencySeparatorFormula );
        this.currencySeparatorFormula = initPropertyFormula( newFormula, 1303, "currency separator" );
        this.cachedFormat = null;
        this.numberFormatState = 0;
    }

    /**
     * Returns the currency type.
     *
     * @return the currency type.
     */
    @Override
    public int getCurrencySymbolType()
    {
        return this.currencySymbolType;
    }

    /**
     * Sets a new currency symbol type formula.
     *
     * @param CurrencySymbolType a new currency symbol type formula.
     */
    @Override
    public final void setCurrencySymbolTypeFormula( FormulaField CurrencySymbolType )
    {
        FormulaField.release( this.currencySymbolTypeFormula );
        this.currencySymbolTypeFormula = initPropertyFormula(
            CurrencySymbolType,
            1025,
            "currency symbol type" );
        this.cachedFormat = null;
        this.numberFormatState = 0;
    }

    /**
     * Returns the currency symbol type formula.
     *
     * @return the currency symbol type formula.
     */
    @Override
    public FormulaField getCurrencySymbolTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( currencySymbolTypeFormula, getCurrencySymbolType() );
    }

    /**
     * Specifies whether the Use One Currency Symbol Per Page property is enabled.
     *
     * @param newValue only the values "true" and "false" are valid.
     */
    @Override
    public final void setUseOneCurrencySymbolPerPage( boolean newValue )
    {
        this.useOneCurrencySymbolPerPage = newValue;
        this.cachedFormat = null;
    }

    /**
     * Returns the status of the Use One Currency Symbol Per Page property.
     *
     * @return the status of the Use One Currency Symbol Per Page property.
     */
    @Override
    public final boolean getUseOneCurrencySymbolPerPage()
    {
        return useOneCurrencySymbolPerPage;
    }

    /**
     * Sets a new Use One Currency Symbol Per Page formula.
     *
     * @param UseOneCurrencySymbolPerPage the new Use One Currency Symbol Per Page formula.
     */
    @Override
    public final void setUseOneCurrencySymbolPerPageFormula( FormulaField UseOneCurrencySymbolPerPage )
    {
        FormulaField.release( this.useOneCurrencySymbolPerPageFormula );
        this.useOneCurrencySymbolPerPageFormula = initPropertyFormula(
            UseOneCurrencySymbolPerPage,
            1026,
            "use one currency symbol per page" );
        this.cachedFormat = null;
        this.numberFormatState = 0;
    }

    /**
     * Returns the Use One Currency Symbol Per Page formula.
     *
     * @return the Use One Currency Symbol Per Page formula.
     */
    @Override
    public final FormulaField getUseOneCurrencySymbolPerPageFormula()
    {
        return PropertyConstants.setPropertyDefault(
            useOneCurrencySymbolPerPageFormula,
            getUseOneCurrencySymbolPerPage() );
    }

    /**
     * Returns the number of decimal places.
     *
     * @return the number of decimal places.
     */
    @Override
    public final int getNDecimalPlaces()
    {
        return nDecimalPlaces;
    }

    /**
     * Sets a new number of decimal places.
     *
     * @param newValue the number of decimal places.
     */
    @Override
    public final void setNDecimalPlaces( int newValue )
    {
        this.nDecimalPlaces = newValue;
        this.cachedFormat = null;
    }

    /**
     * Returns a fixed or a formula for the number of decimal places.
     *
     * @return the number of decimal places.
     */
    @Override
    public final FormulaField getNDecimalPlacesFormula()
    {
        return PropertyConstants.setPropertyDefault( this.nDecimalPlacesFormula, getNDecimalPlaces() );
    }

    /**
     * Sets a new decimal places formula.
     *
     * @param NDecimalPlaces a display format for the number of decimal places.
     */
    @Override
    public final void setNDecimalPlacesFormula( FormulaField NDecimalPlaces )
    {
        FormulaField.release( this.nDecimalPlacesFormula );
        this.nDecimalPlacesFormula = initPropertyFormula(
            NDecimalPlaces,
            1023,
            "n decimal places" );
        this.cachedFormat = null;
        this.numberFormatState = 0;
    }

    /**
     * Returns a decimal separator symbol.
     *
     * @return a decimal separator symbol.
     */
    @Override
    public final String getDecimalSeparatorSymbol()
    {
        return decimalSeparatorSymbol;
    }

    /**
     * Sets a new decimal separator.
     *
     * @param newValue the decimal separator.
     */
    @Override
    public final void setDecimalSeparatorSymbol( String newValue )
    {
        this.decimalSeparatorSymbol = newValue;
        this.cachedFormat = null;
    }

    /**
     * @return a decimalSeparatorSymbolFormula
     */
    @Override
    public final FormulaField getDecimalSeparatorSymbolFormula()
    {
        return PropertyConstants.setPropertyDefault(
            this.decimalSeparatorSymbolFormula,
            getDecimalSeparatorSymbol() );
    }

    /**
     * @param DecimalSeparatorSymbol the decimal separator symbol formula.
     */
    @Override
    public final void setDecimalSeparatorSymbolFormula( FormulaField DecimalSeparatorSymbol )
    {
        FormulaField.release( this.decimalSeparatorSymbolFormula );
        this.decimalSeparatorSymbolFormula = initPropertyFormula(
            DecimalSeparatorSymbol,
            1029,
            "decimal separators symbol" );
        this.cachedFormat = null;
        this.numberFormatState = 0;
    }

    /**
     * Sets a new reverse sign for display value.
     *
     * @param newValue the new reverse sign for display value.
     */
    @Override
    public final void setReverseSignForDisplay( boolean newValue )
    {
        reverseSignForDisplay = newValue;
        cachedFormat = null;
    }

    /**
     * Returns the reverse sign for display value.
     *
     * @return the reverse sign for display value.
     */
    @Override
    public final boolean isReverseSignForDisplay()
    {
        return reverseSignForDisplay;
    }

    /**
     * @return the formula for reverse sign for display
     */
    @Override
    public final FormulaField getReverseSignForDisplayFormula()
    {
        return PropertyConstants.setPropertyDefault(
            this.reverseSignForDisplayFormula,
            isReverseSignForDisplay() );
    }

    /**
     * @param ReverseSignForDisplay the formula for reverse sign for display
     */
    @Override
    public final void setReverseSignForDisplayFormula( FormulaField ReverseSignForDisplay )
    {
        FormulaField.release( this.reverseSignForDisplayFormula );
        this.reverseSignForDisplayFormula = initPropertyFormula(
            ReverseSignForDisplay,
            1032,
            "use reverse sign for display" );
        this.cachedFormat = null;
        this.numberFormatState = 0;
    }

    /**
     * Sets a new format types.
     *
     * @param systemDefault {@code true} for the default values, {@code false} for the static.
     */
    final void setSystemDefaultFormat( boolean systemDefault )
    {
        // true restores the default types from the maps. false sets all three types to 2, the
        // custom formats built from the single properties. Cached formats are not cleared here.
        if( systemDefault )
        {
            // The time type default is 3, the date type default 1 and the number type default 4,
            // all taken from the default maps.
            timeFormatType = timeDefaults.getInt( 1001039 );
            dateFormatType = dateDefaults.getInt( 1039 );
            numberFormatType = numberDefaults.getInt( 1001040 );
        }
        else
        {
            timeFormatType = 2;
            dateFormatType = 2;
            numberFormatType = 2;
        }
    }

    /**
     * Sets the suppress if zero property.
     *
     * @param newValue the new value.
     */
    @Override
    public final void setSuppressIfZero( boolean newValue )
    {
        suppressIfZero = newValue;
        cachedFormat = null;
    }

    /**
     * Returns the suppress if zero property.
     *
     * @return the suppress if zero property.
     */
    @Override
    public final boolean getSuppressIfZero()
    {
        return suppressIfZero;
    }

    /**
     * Sets the FormulaField for the suppress if zero property.
     *
     * @param isSuppressIfZero the formula.
     */
    @Override
    public final void setSuppressIfZeroFormula( FormulaField isSuppressIfZero )
    {
        FormulaField.release( suppressIfZeroFormula );
        suppressIfZeroFormula = initPropertyFormula( isSuppressIfZero, 1019,
            "suppress if zero" );
        cachedFormat = null;
        numberFormatState = 0;
    }

    /**
     * Returns the FormulaField for the suppress if zero property.
     *
     * @return the formula.
     */
    @Override
    public final FormulaField getSuppressIfZeroFormula()
    {
        return PropertyConstants.setPropertyDefault( suppressIfZeroFormula, getSuppressIfZero() );
    }

    /**
     * Sets the use thousands separator property.
     *
     * @param newValue the new value.
     */
    @Override
    public final void setUseThousandsSeparator( boolean newValue )
    {
        useThousandsSeparator = newValue;
        cachedFormat = null;
    }

    /**
     * Returns the use thousands separator property.
     *
     * @return the use thousands separator property.
     */
    @Override
    public final boolean getUseThousandsSeparator()
    {
        return useThousandsSeparator;
    }

    /**
     * Sets a new FormulaField for the use thousands separator property.
     *
     * @param UseThousandsSeparator is the new formula for the use thousand separator property.
     */
    @Override
    public final void setUseThousandsSeparatorFormula( FormulaField UseThousandsSeparator )
    {
        FormulaField.release( useThousandsSeparatorFormula );
        useThousandsSeparatorFormula = initPropertyFormula(
            UseThousandsSeparator,
            1021,
            "use thousand separators" );
        cachedFormat = null;
        numberFormatState = 0;
    }

    /**
     * Returns the FormulaField for the use thousands separator property.
     *
     * @return The formula.
     */
    @Override
    public final FormulaField getUseThousandsSeparatorFormula()
    {
        return PropertyConstants.setPropertyDefault( useThousandsSeparatorFormula, getUseThousandsSeparator() );
    }

    /**
     * Sets the symbol for thousands separator.
     *
     * @param symbol is the symbol for thousands separator.
     */
    @Override
    public final void setThousandsSeparatorSymbol( String symbol )
    {
        thousandsSeparatorSymbol = symbol;
        cachedFormat = null;
    }

    /**
     * Returns the symbol for thousands separator.
     *
     * @return is the symbol for thousands separator.
     */
    @Override
    public final String getThousandsSeparatorSymbol()
    {
        return thousandsSeparatorSymbol;
    }

    /**
     * Sets the FormulaField for the symbol for thousands separator.
     *
     * @param ThousandsSeparatorSymbol the new FormulaField for the symbol for thousands separator.
     */
    @Override
    public final void setThousandsSeparatorSymbolFormula( FormulaField ThousandsSeparatorSymbol )
    {
        FormulaField.release( thousandsSeparatorSymbolFormula );
        thousandsSeparatorSymbolFormula = initPropertyFormula(
            ThousandsSeparatorSymbol,
            1028,
            "thousand separators symbol" );
        cachedFormat = null;
        numberFormatState = 0;
    }

    /**
     * @return the FormulaField for the symbol for thousands separator.
     */
    @Override
    public final FormulaField getThousandsSeparatorSymbolFormula()
    {
        return PropertyConstants.setPropertyDefault( thousandsSeparatorSymbolFormula, getThousandsSeparatorSymbol() );
    }

    /**
     * Sets the property for rounding.
     *
     * @param newValue the new property.
     */
    @Override
    public void setRounding( int newValue )
    {
        rounding = newValue;
        cachedFormat = null;
    }

    /**
     * Returns the property for rounding.
     *
     * @return the property for rounding.
     */
    @Override
    public int getRounding()
    {
        return rounding;
    }

    /**
     * Sets a formula for the property for rounding.
     *
     * @param Rounding the new property.
     */
    @Override
    public void setRoundingFormula( FormulaField Rounding )
    {
        FormulaField.release( roundingFormula );
        roundingFormula = initPropertyFormula( Rounding, 1024, "rounding type" );
        cachedFormat = null;
        numberFormatState = 0;
    }

    /**
     * Returns a formula for the property for rounding.
     *
     * @return the property for rounding.
     */
    @Override
    public FormulaField getRoundingFormula()
    {
        return PropertyConstants.setPropertyDefault( roundingFormula, getRounding() );
    }

    /**
     * Sets a new property for rounding mode.
     *
     * @param newValue a new property for rounding mode.
     */
    @Override
    public final void setRoundingMode( int newValue )
    {
        roundingMode = newValue;
        cachedFormat = null;
    }

    /**
     * Returns the property for rounding mode.
     *
     * @return the property for rounding mode.
     */
    @Override
    public final int getRoundingMode()
    {
        return roundingMode;
    }

    /**
     * Sets a FormulaField for rounding mode.
     *
     * @param RoundingMode a FormulaField for rounding mode.
     */
    @Override
    public final void setRoundingModeFormula( FormulaField RoundingMode )
    {
        FormulaField.release( roundingModeFormula );
        roundingModeFormula = initPropertyFormula(
            RoundingMode,
            2024,
            "rounding mode" );
        cachedFormat = null;
        numberFormatState = 0;
    }

    /**
     * Returns the FormulaField for the rounding mode.
     *
     * @return the FormulaField for the rounding mode.
     */
    @Override
    public final FormulaField getRoundingModeFormula()
    {
        return PropertyConstants.setPropertyDefault( roundingModeFormula, getRoundingMode() );
    }

    /**
     * Sets the property for the negative type.
     *
     * @param newValue for the negative type.
     */
    @Override
    public void setNegativeType( int newValue )
    {
        negativeType = newValue;
        cachedFormat = null;
    }

    /**
     * Returns the negative type.
     *
     * @return the negative type.
     */
    @Override
    public int getNegativeType()
    {
        return negativeType;
    }

    /**
     * Sets a FormulaField for the negative type.
     *
     * @param NegativeType a new FormulaField for the negative type.
     */
    @Override
    public void setNegativeTypeFormula( FormulaField NegativeType )
    {
        FormulaField.release( negativeTypeFormula );
        negativeTypeFormula = initPropertyFormula( NegativeType, 1020,
            "negative type" );
        cachedFormat = null;
        numberFormatState = 0;
    }

    /**
     * Returns a FormulaField for the negative type.
     *
     * @return FormulaField for the negative type.
     */
    @Override
    public FormulaField getNegativeTypeFormula()
    {
        return PropertyConstants.setPropertyDefault( negativeTypeFormula, getNegativeType() );
    }

    /**
     * Sets the property for using leading zeros.
     *
     * @param newValue property for using leading zeros.
     */
    @Override
    public final void setUseLeadingZero( boolean newValue )
    {
        useLeadingZero = newValue;
        cachedFormat = null;
    }

    /**
     * Returns the property for using leading zeros.
     *
     * @return the property for using leading zeros.
     */
    @Override
    public final boolean getUseLeadingZero()
    {
        return useLeadingZero;
    }

    /**
     * Sets the FormulaField for using leading zeros.
     *
     * @param UseLeadingZero the FormulaField for using leading zeros.
     */
    @Override
    public final void setUseLeadingZeroFormula( FormulaField UseLeadingZero )
    {
        FormulaField.release( useLeadingZeroFormula );
        useLeadingZeroFormula = initPropertyFormula(
            UseLeadingZero,
            1022,
            "use leading zero" );
        cachedFormat = null;
        numberFormatState = 0;
    }

    /**
     * Returns the FormulaField for using leading zeros.
     *
     * @return the FormulaField for using leading zeros.
     */
    @Override
    public final FormulaField getUseLeadingZeroFormula()
    {
        return PropertyConstants.setPropertyDefault( useLeadingZeroFormula, getUseLeadingZero() );
    }

    /**
     * Sets a new string that is printed if the number is zero.
     *
     * @param newValue the string.
     */
    @Override
    public final void setZeroValueString( String newValue )
    {
        zeroValueString = newValue;
    }

    /**
     * Gets the string that is printed if the number is zero.
     *
     * @return the string.
     */
    @Override
    public final String getZeroValueString()
    {
        return zeroValueString;
    }

    /**
     * Sets the language for this field.
     *
     * @param language the language id.
     */
    @Override
    public final void setNumeralLanguage( int language )
    {
        numeralLanguage = language;
    }

    /**
     * Gets the language for this field.
     *
     * @return language the language id.
     */
    @Override
    public final int getNumeralLanguage()
    {
        return numeralLanguage;
    }

    /**
     * Specifies whether the Field Clipping property is enabled.
     *
     * @param newValue only the values "true" and "false" are valid.
     */
    @Override
    public final void setAllowFieldClipping( boolean newValue )
    {
        this.allowFieldClipping = newValue;
    }

    /**
     * Returns the state of the Field Clipping property.
     *
     * @return the state of the Field Clipping property.
     */
    @Override
    public final boolean isAllowFieldClipping()
    {
        return this.allowFieldClipping;
    }

    /**
     * Sets a new Field Clipping formula.
     *
     * @param newField the new Field Clipping formula.
     */
    @Override
    public final void setAllowFieldClippingFormula( FormulaField newField )
    {
        FormulaField.release( allowFieldClippingFormula );
        allowFieldClippingFormula = initPropertyFormula(
            newField,
            1031,
            "allow field clipping" );
    }

    /**
     * Returns the Field Clipping formula.
     *
     * @return the Field Clipping formula.
     */
    @Override
    public final FormulaField getAllowFieldClippingFormula()
    {
        return PropertyConstants.setPropertyDefault( allowFieldClippingFormula, isAllowFieldClipping() );
    }

    /**
     * Formats a value with the format properties of this element.
     *
     * @param renderer the renderer
     * @param value the value that should be formatted
     * @return the string value.
     */
    @Nonnull
    String formatValue( ReportRenderer<?> renderer, Object value )
    {
        return formatObject( renderer, value );
    }

    /**
     * Formats the value into a string.
     *
     * @param engine the formatting engine.
     * @param value the value that should be formatted
     * @return the string value.
     */
    @Nonnull
    String formatObject( ReportRenderer<?> engine, Object value )
    {
        // unwrap the values
        if( value instanceof Object[] )
        {
            // Array values are unwrapped to their first element only; an empty array formats as an
            // empty string.
            Object[] array = ((Object[])value);
            if( array.length <= 0 )
            {
                return "";
            }
            // Every later element of the array is ignored.
            value = array[0];
        }

        // return earlier if value is null
        if( value == null )
        {
            return "";
        }
        // special stuff for numerics
        if( value instanceof Number )
        {
            boolean equalsZero;
            // A NumberConverter decides zero by itself, so its value is never turned into a double
            // here and keeps its own precision.
            if( value instanceof NumberConverter )
            {
                equalsZero = ((NumberConverter)value).isZero();
            }
            else
            {
                double d = ((Number)value).doubleValue();
                // NaN is never passed to the number format and shows as an empty string.
                if( Double.isNaN( d ) )
                {
                    return "";
                }
                // This is true for both 0.0 and -0.0, because they compare equal as doubles.
                equalsZero = (d == 0.0);
                // replace a negative zero by a positive zero
                if( equalsZero && Double.doubleToLongBits( d ) != 0 )
                {
                    value = new Double( 0 );
                }
            }
            // The zero check only hides the value when the number format type is 2 and the
            // renderer reports the zero value as hidden. Every other type still goes through the
            // number format below.
            if( equalsZero && numberFormatType == 2 && RenderUtils.isZeroValueHidden( this ) )
            {
                return "";
            }
            return getNumberFormat().format( value );
        }

        // special stuff for date/time(not date/time-fields!)
        if( value instanceof Date )
        {
            int outputMode = RenderUtils.getDateTimeOutputMode( this );
            // Only element type 36 attached to a field of type 12 uses the section-aware
            // ValueFormatter path. All other date values fall through to the DateFormat instances.
            if( getType() == 36
                && getField().getType() == 12 )
            {
                return formatDateTimeValue( engine, outputMode, value );
            }
            // java.sql.Time and java.sql.Date are tested before the output mode, so they always
            // print only their time or date part, whatever mode is set.
            if( value instanceof Time )
            {
                return getTimeFormat( engine ).format( value );
            }
            if( value instanceof java.sql.Date )
            {
                return getDateFormat( engine ).format( value );
            }
            // 0 prints date, separator, time; 1 prints time, separator, date; 2 prints the date
            // only; 3 prints the time only. Other modes, except 4, fall through and end in
            // String.valueOf.
            switch( outputMode )
            {
                case 0:
                    return getDateFormat( engine ).format( value ) + RenderUtils.getDateTimeSeparator( this )
                        + getTimeFormat( engine ).format( value );
                case 1:
                    return getTimeFormat( engine ).format( value ) + RenderUtils.getDateTimeSeparator( this )
                        + getDateFormat( engine ).format( value );
                case 2:
                    return getDateFormat( engine ).format( value );
                case 3:
                    return getTimeFormat( engine ).format( value );
                case 4:
                    // Mode 4 first fills dateTimeOrder and dateTimeSeparator from the locale, then
                    // formats the value again so those detected values are used.
                    detectDateTimeSeparator( engine.locale );
                    return formatObject( engine, value );
                default : break;
            }
        }

        if( value instanceof byte[] )
        {
            // The bytes are decoded with the platform default charset.
            return new String( (byte[])value );
        }

        if( value instanceof Boolean )
        {
            return RenderUtils.formatBoolean( engine.locale, RenderUtils.getBooleanOutputType( this ),
                ((Boolean)value).booleanValue() );
        }
        // Date ranges and other ranges are printed differently. Only a range with Date values at
        // both ends goes to the range formatter of the formula context.
        if( value instanceof FormulaRange )
        {
            FormulaRange range = (FormulaRange)value;
            if( range.from instanceof Date && range.to instanceof Date )
            {
                // list for special selection list fields.
                String text = engine.getFormulaContext().getRangeFormatter().formatRange( (FormulaRange)value );
                // A null result from the range formatter means it could not handle the range, so
                // the generic "from to to" text is built instead.
                if( text != null )
                {
                    return text;
                }
                // The word "to" is localized and lower-cased for the engine locale. Each end is
                // formatted by a recursive call, so each end follows the same rules as a single
                // value.
                return formatObject( engine, range.getFrom() ) + " " + Msg.getMsg( engine.locale, "to" ).toLowerCase()
                    + " " + formatObject( engine, range.getTo() );
            }
            else
            {
                // Both ends are formatted recursively; a null end becomes an empty string.
                String from = formatObject( engine, range.getFrom() );
                String to = formatObject( engine, range.getTo() );
                String betweenText = " ";
                // Each excluded limit adds an underscore next to "to" on its own side. For
                // example, from 1 excluded and 5 included gives "1 _to 5", and both excluded gives
                // "1 _to_ 5".
                if( !range.isLowLimitIncluded() )
                {
                    betweenText += "_";
                }
                betweenText += "to";
                if( !range.isHighLimitIncluded() )
                {
                    betweenText += "_";
                }
                betweenText += " ";
                return from + betweenText + to;
            }
        }
        // Any other type falls back to its toString form.
        return String.valueOf( value );
    }

    /**
     * Detects which separator the locale uses between date and time and writes it to {@link #dateTimeSeparator}.
     * The date and time format types are mapped to styles of {@link java.text.DateFormat}. This function also
     * detects the order of date and time and assigns {@link #dateTimeOrder}, which can be 0 or 1.
     */
    private void detectDateTimeSeparator( @Nonnull Locale locale )
    {
        try
        {
            // Date format types 0, 1, 3 and 4 map to LONG, SHORT, MEDIUM and FULL. Any other
            // value, including 2, uses LONG.
            int dateStyle;
            switch( this.dateFormatType )
            {
                case 0:
                    dateStyle = DateFormat.LONG;
                    break;
                case 1:
                    dateStyle = DateFormat.SHORT;
                    break;
                case 3:
                    dateStyle = DateFormat.MEDIUM;
                    break;
                case 4:
                    dateStyle = DateFormat.FULL;
                    break;
                default: dateStyle = DateFormat.LONG; break;
            }

            // The time format type uses the same mapping as the date format type above.
            int timeStyle;
            switch( this.timeFormatType )
            {
                case 0:
                    timeStyle = DateFormat.LONG;
                    break;
                case 1:
                    timeStyle = DateFormat.SHORT;
                    break;
                case 3:
                    timeStyle = DateFormat.MEDIUM;
                    break;
                case 4:
                    timeStyle = DateFormat.FULL;
                    break;
                default: timeStyle = DateFormat.LONG; break;
            }

            // These casts assume DateTimeFormat returns SimpleDateFormat instances. If one does
            // not, the ClassCastException is caught below and the defaults are used.
            String datePatternLocal = ((SimpleDateFormat)DateTimeFormat.getDateInstance( dateStyle, locale ))
                .toPattern();
            String timePatternLocal = ((SimpleDateFormat)DateTimeFormat.getTimeInstance( timeStyle, locale ))
                .toPattern();
            // The combined pattern is searched for the separate date and time patterns. This only
            // works if the locale builds its date-time pattern by joining the two unchanged.
            String dateTimePattern = ((SimpleDateFormat)DateTimeFormat.getDateTimeInstance( dateStyle, timeStyle,
                locale )).toPattern();

            // positions of the date and the time pattern inside the date time pattern
            int iTPattern = dateTimePattern.indexOf( timePatternLocal );
            // indexOf returns -1 when a pattern is not found. Neither test below then passes, and
            // the defaults are used.
            int iDPattern = dateTimePattern.indexOf( datePatternLocal );

            // date before time: the separator is the text between the end of the date and the start of the time
            if( 0 <= iDPattern && (iDPattern + datePatternLocal.length()) <= iTPattern )
            {
                dateTimeOrder = 0;
                Object[] dOrder = null;
                // The text between the two patterns can hold quoted literals. Formatting it
                // through MessageFormat with no arguments removes the pattern quoting, so quotes
                // do not end up in the output.
                this.dateTimeSeparator = MessageFormat.format( dateTimePattern.substring(
                    iDPattern + datePatternLocal.length(), iTPattern ), dOrder );
                return;
            }

            // time before date: the separator is the text between the end of the time and the start of the date
            if( 0 <= iTPattern && (iTPattern + timePatternLocal.length()) <= iDPattern )
            {
                dateTimeOrder = 1;
                Object[] tOrder = null;
                this.dateTimeSeparator = MessageFormat.format( dateTimePattern.substring(
                    iTPattern + timePatternLocal.length(), iDPattern ), tOrder );
                return;
            }
        }
        catch( Exception exc )
        {
            // don't print, just go to the default section then
        }
        // set values to default
        dateTimeOrder = 0;
        this.dateTimeSeparator = ", ";
    }

    /**
     * Formats the date time value.
     */
    @Nonnull
    private String formatDateTimeValue( ReportRenderer engine, int outputMode, Object value )
    {
        Field field = getField();
        // The section type is passed to every ValueFormatter call so that section-specific rules
        // apply, including date-only sections.
        int sectionType = field.getGroup().getSectionWillBePrinted();
        // -1 means no language is set on this element, so the renderer's numeral language is used.
        int numeralLanguage = this.getNumeralLanguage() == -1
            ? engine.getNumeralLanguage()
            : this.getNumeralLanguage();

        FormatingProperties fp = new FormatingProperties( engine.getTimeZone(), engine.locale, numeralLanguage );
        // The formatter is created once and kept. Its FormatingProperties come from the first
        // engine that formats here; later calls build fp again but do not replace the formatter.
        if( dateFormatter == null )
        {
            dateFormatter = new ValueFormatter( fp );
        }
        // java.sql.Time and java.sql.Date override the requested output mode, so they never print
        // the part they do not hold.
        if( value instanceof Time )
        {
            outputMode = 3;
        }
        if( value instanceof java.sql.Date )
        {
            outputMode = 2;
        }

        // date values and sections that allow only dates are formatted as date only
        if( outputMode == 2 || ValueFormatter.isDateOnlySection( sectionType ) )
        {
            return formatDateOrTime( sectionType, true, value );
        }
        if( timeFormatter == null )
        {
            timeFormatter = new ValueFormatter( fp );
        }
        if( outputMode == 3 )
        {
            return formatDateOrTime( sectionType, false, value );
        }
        // Mode 4 first stores the locale's separator and order, then runs the whole formatObject
        // path again.
        if( outputMode == 4 )
        {
            detectDateTimeSeparator( engine.locale );
            return formatObject( engine, value );
        }
        String date = formatDateOrTime( sectionType, true, value );
        String time = formatDateOrTime( sectionType, false, value );
        // The separator comes from RenderUtils and not directly from the field, so any separator
        // formula is taken into account there.
        String extra = RenderUtils.getDateTimeSeparator( this );
        if( outputMode == 0 )
        {
            return date + extra + time;
        }
        if( outputMode == 1 )
        {
            return time + extra + date;
        }
        return "null";
    }

    /**
     * @param isDate true if only date should be formatted
     */
    @Nonnull
    private String formatDateOrTime( int sectionType, boolean isDate, Object value )
    {
        if( isDate )
        {
            int dateWindowsDefaultType = getDateFormatType();
            // getDateFormatTypeFormula wraps the value through
            // PropertyConstants.setPropertyDefault; the evaluation falls back to the plain type
            // when no formula applies.
            if( this.getDateFormatTypeFormula() != null )
            {
                dateWindowsDefaultType = FormulaEvaluator.evalIntegerProperty(
                    getDateFormatTypeFormula(),
                    getDateFormatType(),
                    field );
            }
            // Type 2 means custom: every date part is evaluated from its own formula or static
            // value and passed on as a DateFormatSpec. Any other type lets the ValueFormatter use
            // its built-in format for that type.
            if( dateWindowsDefaultType == 2 )
            {
                int dOrder = FormulaEvaluator.evalIntegerProperty( getDateOrderFormula(), getDateOrder(), field );
                int qType = FormulaEvaluator.evalIntegerProperty( getYearTypeFormula(), getYearType(), field );
                int dtmType = FormulaEvaluator.evalIntegerProperty( getMonthTypeFormula(), getMonthType(), field );
                int dayType = FormulaEvaluator.evalIntegerProperty( getDayTypeFormula(), getDayType(), field );
                int dayOfWeekType = FormulaEvaluator.evalIntegerProperty(
                    getDayOfWeekTypeFormula(),
                    getDayOfWeekType(),
                    field );
                int dateEraType = FormulaEvaluator.evalIntegerProperty(
                    getDateEraTypeFormula(),
                    getDateEraType(),
                    field );
                int dateCalendarType = FormulaEvaluator.evalIntegerProperty(
                    getDateCalendarTypeFormula(),
                    getDateCalendarType(),
                    field );
                // The prefix, first, second and suffix separators go into the spec in that order
                // as ePrefix, eSuffix, eBefore and eBehind. Keep the order when changing the
                // DateFormatSpec constructor.
                String ePrefix = FormulaEvaluator.evalStringProperty(
                    getDatePrefixSeparatorFormula(),
                    getDatePrefixSeparator(),
                    field );
                String eSuffix = FormulaEvaluator.evalStringProperty(
                    getDateFirstSeparatorFormula(),
                    getDateFirstSeparator(),
                    field );
                String eBefore = FormulaEvaluator.evalStringProperty(
                    getDateSecondSeparatorFormula(),
                    getDateSecondSeparator(),
                    field );
                String eBehind = FormulaEvaluator.evalStringProperty(
                    getDateSuffixSeparatorFormula(),
                    getDateSuffixSeparator(),
                    field );
                String dayOfWeekSeparator = FormulaEvaluator.evalStringProperty(
                    getDayOfWeekSeparatorFormula(),
                    getDayOfWeekSeparator(),
                    field );
                int dayOfWeekPosition = FormulaEvaluator.evalIntegerProperty(
                    getDayOfWeekPositionFormula(),
                    getDayOfWeekPosition(),
                    field );
                int dayOfWeekEnclosure = FormulaEvaluator.evalIntegerProperty(
                    getDayOfWeekEnclosureFormula(),
                    getDayOfWeekEnclosure(),
                    field );

                // The spec takes its time zone from this element's renderer, not from the engine
                // passed to formatDateTimeValue.
                DateFormatSpec spec = new DateFormatSpec( dateWindowsDefaultType, dOrder, qType, dtmType,
                    dayType, dayOfWeekType, dateEraType, dateCalendarType, ePrefix, eSuffix, eBefore, eBehind,
                    dayOfWeekSeparator, dayOfWeekPosition, dayOfWeekEnclosure, renderer.getTimeZone() );
                return dateFormatter.formatDate( sectionType, spec, value );
            }
            return dateFormatter.format( sectionType, dateWindowsDefaultType, isDate, value );
        }
        int systemDefaultTimeType = getTimeFormatType();
        if( getTimeFormatTypeFormula() != null )
        {
            systemDefaultTimeType = FormulaEvaluator.evalIntegerProperty(
                getTimeFormatTypeFormula(),
                getTimeFormatType(),
                field );
        }
        // The time side uses the same rule as the date side: type 2 builds a TimeFormatSpec from
        // every time property, and other types use the built-in formats.
        if( systemDefaultTimeType == 2 )
        {
            int tOrder = FormulaEvaluator.evalIntegerProperty( getTimeBaseFormula(), getTimeBase(), field );
            int pmOrder = FormulaEvaluator.evalIntegerProperty( getAmPmOrderFormula(), getAmPmOrder(), field );
            int hType = FormulaEvaluator.evalIntegerProperty( getHourTypeFormula(), getHourType(), field );
            int mType = FormulaEvaluator.evalIntegerProperty( getMinuteTypeFormula(), getMinuteType(), field );
            int secondType = FormulaEvaluator.evalIntegerProperty( getSecondTypeFormula(), getSecondType(), field );
            String eAt = FormulaEvaluator.evalStringProperty(
                getHourMinuteSeparatorFormula(),
                getHourMinuteSeparator(),
                field );
            String eFrom = FormulaEvaluator.evalStringProperty(
                getMinuteSecondSeparatorFormula(),
                getMinuteSecondSeparator(),
                field );
            String am = FormulaEvaluator.evalStringProperty( getAmStringFormula(), getAmString(), field );
            String pm = FormulaEvaluator.evalStringProperty( getPmStringFormula(), getPmString(), field );
            TimeFormatSpec spec = new TimeFormatSpec( systemDefaultTimeType, tOrder, pmOrder, hType, mType, secondType,
                eAt, eFrom, am, pm, renderer.getTimeZone() );
            return timeFormatter.formatTime( sectionType, spec, value );
        }
        return timeFormatter.format( sectionType, systemDefaultTimeType, isDate, value );
    }

    /**
     * Returns the format for numbers and currency.
     * @return the cached format
     */
    @Nullable
    final Format getCachedFormat()
    {
        return cachedFormat;
    }

    /**
     * Returns the format for numbers and currency.
     *
     * @return the format.
     */
    private final Format getNumberFormat()
    {
        // In the best possible case the cached format is used directly
        if( numberFormatState == 1 && cachedFormat != null )
        {
            return cachedFormat;
        }

        // Get the field and report engine for further calculations
        Field field = getField();
        ReportRenderer renderer = this.renderer;

        // Evaluate dynamic formatting information
        if( numberFormatState == 0 )
        {
            // If the field has no value type yet, take it from the referenced field
            if( field != null && field.valueType <= 0 )
            {
                // The value type is copied into the field object itself, so it stays set for later
                // calls and for saving.
                if( field.getField() != null )
                {
                    field.valueType = field.getField().valueType;
                }
            }
            // The cache is only valid if nothing can vary between records. That means no property
            // formula is set and one-symbol-per-page is off, because that option changes the
            // symbol while pages render.
            if( numberFormatTypeFormula == null && getSuppressIfZeroFormula() == null
                && getNegativeTypeFormula() == null && getUseThousandsSeparatorFormula() == null
                && getUseLeadingZeroFormula() == null && getNDecimalPlacesFormula() == null
                && getRoundingFormula() == null && getRoundingModeFormula() == null
                && getCurrencySymbolTypeFormula() == null && getUseOneCurrencySymbolPerPageFormula() == null
                && getCurrencyPositionFormula() == null && getThousandsSeparatorSymbolFormula() == null
                && getDecimalSeparatorSymbolFormula() == null && getCurrencySymbolFormula() == null
                && !getUseOneCurrencySymbolPerPage() && getAllowFieldClippingFormula() == null
                && getReverseSignForDisplayFormula() == null && currencySeparatorFormula == null )
            {
                // All formatting values are static. For that reason we will use number format caching.
                numberFormatState = 1;
            }
            else
            {
                numberFormatState = 2;
            }
        }
        // -1 means no language is set on this element, so the renderer's language is used.
        int numeralLanguage = this.getNumeralLanguage() == -1
            ? renderer.getNumeralLanguage()
            : this.getNumeralLanguage();
        Currency currency = renderer.getCurrency();

        // Create the format instance as cached instance.
        if( numberFormatState == 1 )
        {
            // In state 1 the format is built from the static values only and then reused until a
            // setter clears it.
            cachedFormat = FormatFactory.createNumberFormat( renderer.locale, currency, this.getNumberFormatType(),
                this.getSuppressIfZero(), this.getNegativeType(), this.getUseThousandsSeparator(),
                this.getUseLeadingZero(), this.getNDecimalPlaces(), this.getRounding(), this.getRoundingMode(),
                this.getCurrencySymbolType(), getUseOneCurrencySymbolPerPage(), getCurrencyPosition(),
                getThousandsSeparatorSymbol(), getDecimalSeparatorSymbol(), getCurrencySymbol(), getCurrencySeparator(),
                field.valueType, getZeroValueString(), isReverseSignForDisplay(), numeralLanguage );
            return cachedFormat;
        }

        // Create the format instance with dynamic information
        int numberFormatType = FormulaEvaluator.evalIntegerProperty(
            numberFormatTypeFormula,
            this.numberFormatType,
            field );
        boolean suppressIfZero = FormulaEvaluator.evalBooleanProperty(
            this.getSuppressIfZeroFormula(),
            this.getSuppressIfZero(),
            field );
        int negativeType = FormulaEvaluator.evalIntegerProperty(
            this.getNegativeTypeFormula(),
            this.getNegativeType(),
            field );
        boolean useThousandsSeparator = FormulaEvaluator.evalBooleanProperty(
            this.getUseThousandsSeparatorFormula(),
            this.getUseThousandsSeparator(),
            field );
        boolean useLeadingZero = FormulaEvaluator.evalBooleanProperty(
            this.getUseLeadingZeroFormula(),
            this.getUseLeadingZero(),
            field );
        int nDecimalPlaces = FormulaEvaluator.evalIntegerProperty(
            this.getNDecimalPlacesFormula(),
            this.getNDecimalPlaces(),
            field );
        // Rounding is stored negated relative to its formula. With a static rounding of -2, the
        // formula default passed in is 2, and a formula result of 3 gives -3.
        int rounding = evalNegatedRounding( renderer, this.getRoundingFormula(), this.getRounding(), field );
        int roundingMode = FormulaEvaluator.evalIntegerProperty( getRoundingModeFormula(), getRoundingMode(), field );
        int currencySymbolType = FormulaEvaluator.evalIntegerProperty(
            getCurrencySymbolTypeFormula(),
            getCurrencySymbolType(),
            field );
        int currencyPosition = FormulaEvaluator.evalIntegerProperty(
            this.getCurrencyPositionFormula(),
            this.getCurrencyPosition(),
            field );
        String thousands = FormulaEvaluator.evalStringProperty(
            this.getThousandsSeparatorSymbolFormula(),
            this.getThousandsSeparatorSymbol(),
            field );
        String decimal = FormulaEvaluator.evalStringProperty(
            getDecimalSeparatorSymbolFormula(),
            getDecimalSeparatorSymbol(),
            field );
        String currencySeparator = FormulaEvaluator.evalStringProperty(
            currencySeparatorFormula,
            getCurrencySeparator(),
            field );
        boolean reverseForDisplay = FormulaEvaluator.evalBooleanProperty(
            getReverseSignForDisplayFormula(),
            isReverseSignForDisplay(),
            field );
        boolean useOneCurrencySymbolPerPage = FormulaEvaluator.evalBooleanProperty(
            getUseOneCurrencySymbolPerPageFormula(),
            getUseOneCurrencySymbolPerPage(),
            field );
        String currencySymbol = FormulaEvaluator.evalStringProperty(
            getCurrencySymbolFormula(),
            getCurrencySymbol(),
            field );

        // show the currency symbol only once per page
        if( useOneCurrencySymbolPerPage )
        {
            if( renderer.zoomFactor > maxZoomFactor )
            {
                maxZoomFactor = renderer.zoomFactor;
            }
            else
            {
                currencySymbol = "";
            }
        }
        // The currency symbol is shown only for the static number format types 2 and 6. For any
        // other type the currency symbol type is forced to 0.
        if( this.getNumberFormatType() != 2
            && this.getNumberFormatType() != 6 )
        {
            currencySymbolType = 0;
        }

        // create and return the number format instance
        return FormatFactory.createNumberFormat( renderer.locale, currency, numberFormatType, suppressIfZero,
            negativeType, useThousandsSeparator, useLeadingZero, nDecimalPlaces, rounding, roundingMode,
            currencySymbolType, useOneCurrencySymbolPerPage, currencyPosition, thousands, decimal, currencySymbol,
            currencySeparator, field.valueType, getZeroValueString(), reverseForDisplay, numeralLanguage );
    }

    /**
     * @return the time format.
     */
    private final DateFormat getTimeFormat( ReportRenderer engine )
    {
        // The state is decided once. Formula setters on the time properties do not reset
        // timeFormatState, unlike the number setters.
        if( timeFormatState == 0 )
        {
            if( timeBaseFormula == null && amPmOrderFormula == null
                && hourTypeFormula == null && minuteTypeFormula == null && secondTypeFormula == null
                && hourMinuteSeparatorFormula == null && minuteSecondSeparatorFormula == null
                && amStringFormula == null && pmStringFormula == null && timeFormatTypeFormula == null )
            {
                timeFormatState = 1;
            }
            else
            {
                timeFormatState = 2;
            }
        }

        int numeralLanguage = this.getNumeralLanguage() == -1
            ? engine.getNumeralLanguage()
            : this.getNumeralLanguage();

        // In state 1 the first format built is reused for every later engine, including its locale
        // and time zone.
        if( timeFormatState == 1 )
        {
            if( cachedTimeFormat != null )
            {
                return cachedTimeFormat;
            }
            cachedTimeFormat = FormatFactory.createTimeFormat(
                engine.locale,
                timeFormatType,
                timeBase,
                amPmOrder,
                hourType,
                minuteType,
                secondType,
                hourMinuteSeparator,
                minuteSecondSeparator,
                amString,
                pmString,
                numeralLanguage,
                engine.getTimeZone() );
            return cachedTimeFormat;
        }
        // In state 2 a new format is built on every call from the evaluated formulas. It is stored
        // in cachedTimeFormat but never read back from there while the state is 2.
        cachedTimeFormat = FormatFactory.createTimeFormat(
            engine.locale,
            FormulaEvaluator.evalIntegerProperty( timeFormatTypeFormula, timeFormatType, field ),
            FormulaEvaluator.evalIntegerProperty( timeBaseFormula, timeBase, field ),
            FormulaEvaluator.evalIntegerProperty( amPmOrderFormula, amPmOrder, field ),
            FormulaEvaluator.evalIntegerProperty( hourTypeFormula, hourType, field ),
            FormulaEvaluator.evalIntegerProperty( minuteTypeFormula, minuteType, field ),
            FormulaEvaluator.evalIntegerProperty( secondTypeFormula, secondType, field ),
            FormulaEvaluator.evalStringProperty( hourMinuteSeparatorFormula, hourMinuteSeparator, field ),
            FormulaEvaluator.evalStringProperty( minuteSecondSeparatorFormula, minuteSecondSeparator, field ),
            FormulaEvaluator.evalStringProperty( amStringFormula, amString, field ),
            FormulaEvaluator.evalStringProperty( pmStringFormula, pmString, field ),
            numeralLanguage,
            engine.getTimeZone() );

        return cachedTimeFormat;
    }

    private final DateFormat getDateFormat( ReportRenderer engine )
    {
        // The date format follows the same three-state rule as the time format. The state is
        // decided once and not reset by the date formula setters.
        if( dateFormatState == 0 )
        {
            if( dateOrderFormula == null && yearTypeFormula == null && monthTypeFormula == null
                && dayTypeFormula == null && dayOfWeekTypeFormula == null && dateFormatTypeFormula == null
                && dateEraTypeFormula == null && dateCalendarTypeFormula == null
                && datePrefixSeparatorFormula == null && dateFirstSeparatorFormula == null
                && dateSecondSeparatorFormula == null && dateSuffixSeparatorFormula == null
                && dayOfWeekSeparatorFormula == null && dayOfWeekPositionFormula == null
                && dayOfWeekEnclosureFormula == null )
            {
                dateFormatState = 1;
            }
            else
            {
                dateFormatState = 2;
            }
        }

        int numeralLanguage = this.getNumeralLanguage() == -1
            ? engine.getNumeralLanguage()
            : this.getNumeralLanguage();

        // In state 1 the format is built once from the static fields and returned until
        // cachedDateFormat is cleared.
        if( dateFormatState == 1 )
        {
            if( cachedDateFormat != null )
            {
                return cachedDateFormat;
            }
            cachedDateFormat = FormatFactory.createDateFormat(
                engine.locale,
                dateOrder,
                yearType,
                monthType,
                dayType,
                dayOfWeekType,
                dateFormatType,
                dateEraType,
                dateCalendarType,
                datePrefixSeparator,
                dateFirstSeparator,
                dateSecondSeparator,
                dateSuffixSeparator,
                dayOfWeekSeparator,
                dayOfWeekPosition,
                dayOfWeekEnclosure,
                numeralLanguage,
                engine.getTimeZone() );
            return cachedDateFormat;
        }
        // In state 2 all date properties are evaluated for the current record and a new format is
        // built each call.
        cachedDateFormat = FormatFactory.createDateFormat(
            engine.locale,
            FormulaEvaluator.evalIntegerProperty( dateOrderFormula, dateOrder, field ),
            FormulaEvaluator.evalIntegerProperty( yearTypeFormula, yearType, field ),
            FormulaEvaluator.evalIntegerProperty( monthTypeFormula, monthType, field ),
            FormulaEvaluator.evalIntegerProperty( dayTypeFormula, dayType, field ),
            FormulaEvaluator.evalIntegerProperty( dayOfWeekTypeFormula, dayOfWeekType, field ),
            FormulaEvaluator.evalIntegerProperty( dateFormatTypeFormula, dateFormatType, field ),
            FormulaEvaluator.evalIntegerProperty( dateEraTypeFormula, dateEraType, field ),
            FormulaEvaluator.evalIntegerProperty( dateCalendarTypeFormula, dateCalendarType, field ),
            FormulaEvaluator.evalStringProperty( datePrefixSeparatorFormula, datePrefixSeparator, field ),
            FormulaEvaluator.evalStringProperty( dateFirstSeparatorFormula, dateFirstSeparator, field ),
            FormulaEvaluator.evalStringProperty( dateSecondSeparatorFormula, dateSecondSeparator, field ),
            FormulaEvaluator.evalStringProperty( dateSuffixSeparatorFormula, dateSuffixSeparator, field ),
            FormulaEvaluator.evalStringProperty( dayOfWeekSeparatorFormula, dayOfWeekSeparator, field ),
            FormulaEvaluator.evalIntegerProperty( dayOfWeekPositionFormula, dayOfWeekPosition, field ),
            FormulaEvaluator.evalIntegerProperty( dayOfWeekEnclosureFormula, dayOfWeekEnclosure, field ),
            numeralLanguage,
            engine.getTimeZone() );
        return cachedDateFormat;
    }

    /**
     * The formula works on the negated value. The default is negated on the way in and the result
     * is negated on the way out, so a static -2 stays -2 when there is no formula.
     */
    private final int evalNegatedRounding(
        ReportRenderer engine,
        FormulaField negatedIntFormula,
        int defaultValue,
        Field field )
    {
        return -FormulaEvaluator.evalIntegerProperty( negatedIntFormula, -defaultValue, field );
    }

    /**
     * @param engine the engine to evaluate textfield formulas against the correct engine
     * @return the evaluated rounding value
     */
    final int getRoundingValue( ReportRenderer engine )
    {
        return evalNegatedRounding( engine, this.getRoundingFormula(), this.getRounding(), this.field );
    }

    /**
     * Ids not handled here are ignored. The passed field must be a FormulaField, or the cast
     * throws.
     */
    final void applyDateTimeFormula( int formulaId, Field formula )
    {
        switch( formulaId )
        {
            case 1058:
                setDateTimeOrderFormula( (FormulaField)formula );
                break;
            case 1059:
                setDateTimeSeparatorFormula( (FormulaField)formula );
                break;
            default : break;
        }
    }

    final void applyTimeFormula( int formulaId, Field rowSumFormula )
    {
        switch( formulaId )
        {
            case 1049:
                setTimeBaseFormula( (FormulaField)rowSumFormula );
                break;
            case 1050:
                setAmPmOrderFormula( (FormulaField)rowSumFormula );
                break;
            case 1051:
                setHourTypeFormula( (FormulaField)rowSumFormula );
                break;
            case 1052:
                setMinuteTypeFormula( (FormulaField)rowSumFormula );
                break;
            case 1053:
                setSecondTypeFormula( (FormulaField)rowSumFormula );
                break;
            case 1054:
                setHourMinuteSeparatorFormula( (FormulaField)rowSumFormula );
                break;
            case 1055:
                setMinuteSecondSeparatorFormula( (FormulaField)rowSumFormula );
                break;
            case 1056:
                setAmStringFormula( (FormulaField)rowSumFormula );
                break;
            case 1057:
                setPmStringFormula( (FormulaField)rowSumFormula );
                break;
            case 1001039:
                setTimeFormatTypeFormula( (FormulaField)rowSumFormula );
                break;
            default : break;

        }
    }

    final void applyBooleanFormula( int id, Field formula )
    {
        switch( id )
        {
            case 1060:
                setBooleanFormatOutputTypeFormula( (FormulaField)formula );
                break;
            default : break;
        }
    }

    /**
     * Number formula ids that are not listed, such as 1033 and 2024, are ignored here.
     */
    final void applyNumberFormula( int formulaId, Field formula )
    {
        switch( formulaId )
        {
            case 1001040:
                setNumberFormatTypeFormula( (FormulaField)formula );
                break;
            case 1019:
                setSuppressIfZeroFormula( (FormulaField)formula );
                break;
            case 1024:
                setRoundingFormula( (FormulaField)formula );
                break;
            case 1020:
                setNegativeTypeFormula( (FormulaField)formula );
                break;
            case 1021:
                setUseThousandsSeparatorFormula( (FormulaField)formula );
                break;
            case 1023:
                setNDecimalPlacesFormula( (FormulaField)formula );
                break;
            case 1028:
                setThousandsSeparatorSymbolFormula( (FormulaField)formula );
                break;
            case 1029:
                setDecimalSeparatorSymbolFormula( (FormulaField)formula );
                break;
            case 1025:
                setCurrencySymbolTypeFormula( (FormulaField)formula );
                break;
            case 1030:
                setCurrencySymbolFormula( (FormulaField)formula );
                break;
            case 1027:
                setCurrencyPositionFormula( (FormulaField)formula );
                break;
            case 1026:
                setUseOneCurrencySymbolPerPageFormula( (FormulaField)formula );
                break;
            case 1031:
                setAllowFieldClippingFormula( (FormulaField)formula );
                break;
            case 1022:
                setUseLeadingZeroFormula( (FormulaField)formula );
                break;
            case 1032:
                setReverseSignForDisplayFormula( (FormulaField)formula );
                break;
            case 1303:
                setCurrencySeparatorFormula( (FormulaField)formula );
                break;

            default : break;
        }
    }

    final void applyDateFormula( int id, Field formula )
    {
        switch( id )
        {
            case 1039:
                setDateFormatTypeFormula( (FormulaField)formula );
                break;
            case 1040:
                setDateEraTypeFormula( (FormulaField)formula );
                break;
            case 1041:
                setDateCalendarTypeFormula( (FormulaField)formula );
                break;
            case 1035:
                setYearTypeFormula( (FormulaField)formula );
                break;
            case 1036:
                setMonthTypeFormula( (FormulaField)formula );
                break;
            case 1037:
                setDayTypeFormula( (FormulaField)formula );
                break;
            case 1038:
                setDayOfWeekTypeFormula( (FormulaField)formula );
                break;
            case 1043:
                setDateFirstSeparatorFormula( (FormulaField)formula );
                break;
            case 1044:
                setDateSecondSeparatorFormula( (FormulaField)formula );
                break;
            case 1045:
                setDateSuffixSeparatorFormula( (FormulaField)formula );
                break;
            case 1042:
                setDatePrefixSeparatorFormula( (FormulaField)formula );
                break;
            case 1046:
                setDayOfWeekSeparatorFormula( (FormulaField)formula );
                break;
            case 1047:
                setDayOfWeekPositionFormula( (FormulaField)formula );
                break;
            case 1048:
                setDayOfWeekEnclosureFormula( (FormulaField)formula );
                break;
            case 1034:
                setDateOrderFormula( (FormulaField)formula );
                break;
            default : break;
        }
    }

    /**
     * Id 1018 switches between the system default formats and the custom type 2; 1095 sets the
     * numeral language. Other ids are ignored.
     */
    final void applyGeneralProperty( int id, String value )
    {
        switch( id )
        {
            case 1018:
                setSystemDefaultFormat( Boolean.valueOf( value ).booleanValue() );
                break;
            case 1095:
                // Integer.parseInt throws NumberFormatException for values that are not numbers;
                // nothing here catches it.
                numeralLanguage = Integer.parseInt( value );
                break;
            default : break;
        }
    }

    final void applyBooleanProperty( int id, String value )
    {
        switch( id )
        {
            case 1060:
                booleanFormatOutputType = Integer.parseInt( value );
                break;
            default : break;
        }
    }

    final void applyNumberProperty( int id, String value )
    {
        switch( id )
        {
            case 1018:
                setSystemDefaultFormat( Boolean.parseBoolean( value ) );
                break;
            case 1001040:
                // A non-zero currency symbol type read earlier forces type 6 unless the type read
                // is 2. This keeps currency fields as currency whatever order the properties are
                // read in.
                numberFormatType = Integer.parseInt( value );
                if( currencySymbolType != 0
                    && getNumberFormatType() != 2 )
                {
                    numberFormatType = 6;
                }
                break;
            case 1027:
                currencyPosition = Integer.parseInt( value );
                break;
            case 1030:
                currencySymbol = value;
                break;
            case 1303:
                currencySeparator = value;
                break;
            case 1025:
            {
                // This is the same rule seen from the other side. The type is switched first,
                // because setNumberFormatType(6) sets currencySymbolType to 2; the parsed value is
                // stored over it afterwards.
                int type = Integer.parseInt( value );
                if( type != 0 && getNumberFormatType() != 2 )
                {
                    setNumberFormatType( 6 );
                }
                currencySymbolType = type;
                break;
            }
            case 1026:
                useOneCurrencySymbolPerPage = Boolean.valueOf( value );
                break;
            case 1029:
                decimalSeparatorSymbol = value;
                break;
            case 1023:
                nDecimalPlaces = Integer.parseInt( value );
                break;
            case 1022:
                useLeadingZero = Boolean.valueOf( value );
                break;
            case 1019:
                suppressIfZero = Boolean.valueOf( value );
                break;
            case 1033:
                // The literal "<Default Format>" means no custom zero string and is stored as
                // null.
                if( value.equals( "<Default Format>" ) )
                {
                    this.zeroValueString = null;
                }
                else
                {
                    this.zeroValueString = value;
                }
                break;
            case 1020:
                negativeType = Integer.parseInt( value );
                break;
            case 1032:
                reverseSignForDisplay = Boolean.valueOf( value );
                break;
            case 1031:
                allowFieldClipping = Boolean.valueOf( value );
                break;
            case 1021:
                useThousandsSeparator = Boolean.valueOf( value );
                break;
            case 1028:
                thousandsSeparatorSymbol = value;
                break;
            case 1024:
                // Stored value 9 becomes rounding -2, which is the default; writing adds 11 back.
                rounding = Integer.parseInt( value ) - 11; // the stored value is offset by 11
                break;
            case 2024:
                roundingMode = Integer.parseInt( value );
                break;
            // Unknown number ids fall through to the general properties, so 1018 and 1095 are both
            // handled.
            default: applyGeneralProperty(id, value); break;
        }
    }

    final void applyDateProperty( int id, String value )
    {
        switch( id )
        {
            case 1018:
                setSystemDefaultFormat( Boolean.parseBoolean( value ) );
                break;
            case 1039:
                dateFormatType = Integer.parseInt( value );
                break;
            case 1041:
                dateCalendarType = Integer.parseInt( value );
                break;
            case 1040:
                dateEraType = Integer.parseInt( value );
                break;
            case 1038:
                dayOfWeekType = Integer.parseInt( value );
                break;
            case 1037:
                dayType = Integer.parseInt( value );
                break;
            case 1036:
                monthType = Integer.parseInt( value );
                break;
            case 1034:
                // This bypasses the 0 to 2 range check that setDateOrder applies.
                dateOrder = Integer.parseInt( value );
                break;
            case 1035:
                yearType = Integer.parseInt( value );
                break;
            case 1042:
                datePrefixSeparator = value;
                break;
            case 1043:
                dateFirstSeparator = value;
                break;
            case 1044:
                dateSecondSeparator = value;
                break;
            case 1045:
                dateSuffixSeparator = value;
                break;
            case 1046:
                dayOfWeekSeparator = value;
                break;
            case 1047:
                dayOfWeekPosition = Integer.parseInt( value );
                break;
            case 1048:
                dayOfWeekEnclosure = Integer.parseInt( value );
                break;

            default: applyGeneralProperty(id, value); break;
        }
    }

    final void applyTimeProperty( int id, String value )
    {
        switch( id )
        {
            case 1018:
                setSystemDefaultFormat( Boolean.parseBoolean( value ) );
                break;
            case 1001039:
                timeFormatType = Integer.parseInt( value );
                break;
            case 1049:
                timeBase = Integer.parseInt( value );
                break;
            case 1050:
                amPmOrder = Integer.parseInt( value );
                break;
            case 1051:
                hourType = Integer.parseInt( value );
                break;
            case 1052:
                minuteType = Integer.parseInt( value );
                break;
            case 1053:
                secondType = Integer.parseInt( value );
                break;
            case 1054:
                hourMinuteSeparator = value;
                break;
            case 1055:
                minuteSecondSeparator = value;
                break;
            case 1056:
                amString = value;
                break;
            case 1057:
                pmString = value;
                break;
            default: applyGeneralProperty(id, value); break;
        }
    }

    final void applyDateTimeProperty( int id, String value )
    {
        switch( id )
        {
            case 1018:
                setSystemDefaultFormat( Boolean.parseBoolean( value ) );
                break;
            case 1058:
                dateTimeOrder = Integer.parseInt( value );
                break;
            case 1059:
                dateTimeSeparator = value;
                break;
            default : break;
        }
    }

    /**
     * Stores the property formula in the member that belongs to its property id.
     */
    @Override
    void setFormulaField( FormulaField formula )
    {
        // This restores a parsed property formula directly into its member, without release or
        // cache invalidation. Ids not listed here go to the superclass.
        switch( formula.propertyToken )
        {
            case 1019:
                suppressIfZeroFormula = formula;
                break;
            case 1020:
                negativeTypeFormula = formula;
                break;
            case 1021:
                useThousandsSeparatorFormula = formula;
                break;
            case 1022:
                useLeadingZeroFormula = formula;
                break;
            case 1023:
                nDecimalPlacesFormula = formula;
                break;
            case 1024:
                roundingFormula = formula;
                break;
            case 1025:
                currencySymbolTypeFormula = formula;
                break;
            case 1026:
                useOneCurrencySymbolPerPageFormula = formula;
                break;
            case 1027:
                currencyPositionFormula = formula;
                break;
            case 1028:
                thousandsSeparatorSymbolFormula = formula;
                break;
            case 1029:
                decimalSeparatorSymbolFormula = formula;
                break;
            case 1030:
                currencySymbolFormula = formula;
                break;
            case 1031:
                allowFieldClippingFormula = formula;
                break;
            case 1032:
                reverseSignForDisplayFormula = formula;
                break;
            case 1034:
                dateOrderFormula = formula;
                break;
            case 1035:
                yearTypeFormula = formula;
                break;
            case 1036:
                monthTypeFormula = formula;
                break;
            case 1037:
                dayTypeFormula = formula;
                break;
            case 1038:
                dayOfWeekTypeFormula = formula;
                break;
            case 1039:
                dateFormatTypeFormula = formula;
                break;
            case 1040:
                dateEraTypeFormula = formula;
                break;
            case 1041:
                dateCalendarTypeFormula = formula;
                break;
            case 1042:
                datePrefixSeparatorFormula = formula;
                break;
            case 1043:
                dateFirstSeparatorFormula = formula;
                break;
            case 1044:
                dateSecondSeparatorFormula = formula;
                break;
            case 1045:
                dateSuffixSeparatorFormula = formula;
                break;
            case 1046:
                dayOfWeekSeparatorFormula = formula;
                break;
            case 1047:
                dayOfWeekPositionFormula = formula;
                break;
            case 1048:
                dayOfWeekEnclosureFormula = formula;
                break;
            case 1049:
                timeBaseFormula = formula;
                break;
            case 1050:
                amPmOrderFormula = formula;
                break;
            case 1051:
                hourTypeFormula = formula;
                break;
            case 1052:
                minuteTypeFormula = formula;
                break;
            case 1053:
                secondTypeFormula = formula;
                break;
            case 1054:
                hourMinuteSeparatorFormula = formula;
                break;
            case 1055:
                minuteSecondSeparatorFormula = formula;
                break;
            case 1056:
                amStringFormula = formula;
                break;
            case 1057:
                pmStringFormula = formula;
                break;
            case 1058:
                dateTimeOrderFormula = formula;
                break;
            case 1059:
                dateTimeSeparatorFormula = formula;
                break;
            case 1060:
                booleanFormatOutputTypeFormula = formula;
                break;
            case 1303:
                currencySeparatorFormula = formula;
                break;
            case 2024:
                roundingModeFormula = formula;
                break;
            case 1001039:
                timeFormatTypeFormula = formula;
                break;
            case 1001040:
                numberFormatTypeFormula = formula;
                break;
            default:
                super.setFormulaField( formula );
                break;
        }
    }

    @Override
    public final void setField( Field newField )
    {
        if( newField != null )
        {
            switch( newField.type )
            {
                // Value fields of type 10 are shown without decimals.
                case 10:
                    nDecimalPlaces = 0;
                    break;
                case 13:
                    // Only user formulas, formula type 0, can be attached here; any other formula
                    // type is rejected before the field is changed.
                    if( ((FormulaField)newField).getFormulaType() != 0 )
                    {
                        throw new IllegalArgumentException( "Invalid formula type. Only user formulas are valid here." );
                    }
                    break;
                default:
                    break;
            }
        }
        super.setField( newField );
    }

    @Override
    public List<FormulaField> getPropertyFormulas()
    {
        // The super list is extended in place. Entries can be the formula or a PropertyConstants
        // default wrapper, and the currency separator formula can be null.
        List<FormulaField> propertyFormulas = super.getPropertyFormulas();
        propertyFormulas.add( getAllowFieldClippingFormula() );
        propertyFormulas.add( getAmPmOrderFormula() );
        propertyFormulas.add( getAmStringFormula() );
        propertyFormulas.add( getBooleanFormatOutputTypeFormula() );
        propertyFormulas.add( getCurrencyPositionFormula() );
        propertyFormulas.add( getCurrencySymbolFormula() );
        propertyFormulas.add( getCurrencySymbolTypeFormula() );
        propertyFormulas.add( getCurrencySeparatorFormula() );
        propertyFormulas.add( getDateCalendarTypeFormula() );
        propertyFormulas.add( getDateEraTypeFormula() );
        propertyFormulas.add( getDatePrefixSeparatorFormula() );
        propertyFormulas.add( getDateOrderFormula() );
        propertyFormulas.add( getDateFirstSeparatorFormula() );
        propertyFormulas.add( getDateSecondSeparatorFormula() );
        propertyFormulas.add( getDateSuffixSeparatorFormula() );
        propertyFormulas.add( getDateTimeOrderFormula() );
        propertyFormulas.add( getDateTimeSeparatorFormula() );
        propertyFormulas.add( getDateFormatTypeFormula() );
        propertyFormulas.add( getTimeFormatTypeFormula() );
        propertyFormulas.add( getNumberFormatTypeFormula() );
        propertyFormulas.add( getDayOfWeekEnclosureFormula() );
        propertyFormulas.add( getDayOfWeekPositionFormula() );
        propertyFormulas.add( getDayOfWeekSeparatorFormula() );
        propertyFormulas.add( getDayOfWeekTypeFormula() );
        propertyFormulas.add( getDayTypeFormula() );
        propertyFormulas.add( getDecimalSeparatorSymbolFormula() );
        propertyFormulas.add( getHourMinuteSeparatorFormula() );
        propertyFormulas.add( getHourTypeFormula() );
        propertyFormulas.add( getMinuteSecondSeparatorFormula() );
        propertyFormulas.add( getMinuteTypeFormula() );
        propertyFormulas.add( getMonthTypeFormula() );
        propertyFormulas.add( getNDecimalPlacesFormula() );
        propertyFormulas.add( getNegativeTypeFormula() );
        propertyFormulas.add( getPmStringFormula() );
        propertyFormulas.add( getReverseSignForDisplayFormula() );
        propertyFormulas.add( getRoundingModeFormula() );
        propertyFormulas.add( getRoundingFormula() );
        propertyFormulas.add( getSecondTypeFormula() );
        propertyFormulas.add( getSuppressIfZeroFormula() );
        propertyFormulas.add( getThousandsSeparatorSymbolFormula() );
        propertyFormulas.add( getTimeBaseFormula() );
        propertyFormulas.add( getUseLeadingZeroFormula() );
        propertyFormulas.add( getUseOneCurrencySymbolPerPageFormula() );
        propertyFormulas.add( getUseThousandsSeparatorFormula() );
        propertyFormulas.add( getYearTypeFormula() );
        propertyFormulas.add( getManualFormatFormula() );
        return propertyFormulas;
    }

    @Override
    public FormulaField getManualFormatFormula()
    {
        return manualFormatFormula;
    }

    @Override
    public void setManualFormatFormula( FormulaField newFormula )
    {
        // The old formula is released before the new one is created, so the old one is not left
        // registered.
        FormulaField.release( manualFormatFormula );
        manualFormatFormula = initPropertyFormula( newFormula, 1010, "manual format" );
    }

    @Override
    public NodeParser parseElement( XMLTag group, String tag, Attributes atts, Map<String, Object> parserMap )
        throws FatalParserException
    {
        // Property formulas are parsed by the superclass whatever group they appear in.
        if( XMLTag.getValueOf( tag ) == XMLTag.PropertyFormula )
        {
            return super.parseElement( group, tag, atts, parserMap );
        }
        if( group != null )
        {
            String value = atts.getValue( "value" );
            // An element without a value attribute is skipped silently.
            if( value == null )
            {
                return null;
            }
            switch( group )
            {
                case NumberProperties:
                    applyNumberAttribute( tag, value );
                    break;
                case DateProperties:
                    applyDateAttribute( tag, value );
                    break;
                case TimeProperties:
                    applyTimeAttribute( tag, value );
                    break;
                case DateTimeProperties:
                    applyDateTimeAttribute( tag, value );
                    break;
                case BooleanProperties:
                    applyBooleanAttribute( tag, value );
                    break;
                // Groups not handled here go to the superclass; the return value from it is
                // dropped and null is returned.
                default:
                    super.parseElement( group, tag, atts, parserMap );
                    break;
            }
        }
        return null;
    }

    /**
     * A set of number properties supported by the report engine.
     */
    public static enum NumberAttribute
    {
        /**
         * Used for attribute names that are not supported.
         */
        DefaultAttribute,

        /**
         * {@code Boolean} value, specifies whether the default formats are used.
         */
        UseSystemDefaultFormat,

        /**
         * {@code Integer} value, specifies the number format type.
         */
        SystemDefaultNumberType,

        /**
         * {@code Integer} field for language to use for number formatting.
         */
        NumeralLanguage,
        /**
         * {@code Integer} value, specifies the position of the currency symbol.
         */
        CurrencyPosition,

        /**
         * {@code String} value, the currency symbol.
         */
        CurrencySymbol,

        /**
         * {@code String} value, that gives a string which separates the number and the currency sign
         */
        CurrencySeparator,
        /**
         * {@code Integer} value, specifies how the currency symbol is shown.
         */
        CurrencySymbolType,

        /**
         * {@code Boolean} value, specifies whether one currency symbol is used per page instead of one currency symbol
         * per field.
         */
        UseOneCurrencySymbolPerPage,

        /**
         * {@code String} value, specifies the decimal separators symbol.
         */
        DecimalSeparatorsSymbol,

        /**
         * {@code Integer} value, specifies the number of decimal places used.
         */
        NDecimalPlaces,

        /**
         * {@code Boolean} value, specifies whether a leading zero is used.
         */
        UseLeadingZero,

        /**
         * {@code Boolean} value, specifies whether zero values are suppressed.
         */
        SuppressIfZero,

        /**
         * {@code String} value, defines the zero value string, which will be printed for a zero value instead of the
         * usual number format.
         */
        ZeroValueString,

        /**
         * Not evaluated when reading.
         */
        ZeroValueStringSymbol,

        /**
         * {@code Integer} value, specifies the format used to display negative values.
         */
        NegativeType,

        /**
         * {@code Boolean} value, specifies to print negative numbers with inverse sign.
         */
        UseReverseSignForDisplay,

        /**
         * {@code Boolean} value, specifies that values should clipped if field width is not big enough.
         */
        AllowFieldClipping,

        /**
         * {@code Boolean} value, specifies the field uses thousand separators.
         */
        UseThousandSeparators,

        /**
         * {@code String} value, thousand separators symbol.
         */
        ThousandSeparatorsSymbol,

        /**
         * {@code Integer} value, specifies the position where to round.
         */
        RoundingType,

        /**
         * {@code Integer} value, specifies how to round.
         */
        RoundingMode,

        /**
         * {@code Integer} value, specifies what is printed if a field has a boolean value.
         */
        booleanFormatOutputType,

        /**
         * {@code Integer} value, specifies what is printed if a field has a boolean value.
         */
        BooleanOutputType,

    }

    /**
     * Applies the value of an attribute that is shared by all format property groups.
     *
     * @param attrName the name of the attribute
     * @param attrValue the value for the Property
     */
    final void applyGeneralAttribute( String attrName, String attrValue )
    {
        // Unknown attribute names make valueOf throw. The default entry is kept, so the name is
        // ignored instead of failing the parse.
        NumberAttribute id = NumberAttribute.DefaultAttribute;
        try
        {
            id = NumberAttribute.valueOf( attrName );
        }
        catch( IllegalArgumentException e )
        {
            // unsupported attribute names keep the default attribute
        }
        switch( id )
        {
            case UseSystemDefaultFormat:
                setSystemDefaultFormat( Boolean.parseBoolean( attrValue ) );
                break;
            case NumeralLanguage:
                numeralLanguage = Integer.parseInt( attrValue );
                break;
            default :
                break;
        }
    }

    /**
     * Applies the value of a number attribute.
     *
     * @param attrName the name of the attribute
     * @param attrValue the value for the Property
     */
    final void applyNumberAttribute( String attrName, String attrValue )
    {
        NumberAttribute id = NumberAttribute.DefaultAttribute;
        try
        {
            id = NumberAttribute.valueOf( attrName );
        }
        catch( IllegalArgumentException e )
        {
            // unsupported attribute names keep the default attribute
        }
        switch( id )
        {
            case UseSystemDefaultFormat:
                setSystemDefaultFormat( Boolean.parseBoolean( attrValue ) );
                break;
            case SystemDefaultNumberType:
                // Same rule as the numeric id 1001040: a non-zero currency symbol type turns any
                // type other than 2 into 6.
                numberFormatType = Integer.parseInt( attrValue );
                if( currencySymbolType != 0
                    && getNumberFormatType() != 2 )
                {
                    numberFormatType = 6;
                }
                break;
            case CurrencyPosition:
                currencyPosition = Integer.parseInt( attrValue );
                break;
            case CurrencySymbol:
                currencySymbol = attrValue;
                break;
            case CurrencySeparator:
                currencySeparator = attrValue;
                break;
            case CurrencySymbolType:
            {
                // The type is switched first, because setNumberFormatType(6) resets
                // currencySymbolType to 2. setCurrencySymbolType then stores the parsed value over
                // it.
                int type = Integer.parseInt( attrValue );
                if( type != 0 && getNumberFormatType() != 2 )
                {
                    setNumberFormatType( 6 );
                }
                setCurrencySymbolType( type );
                break;
            }
            case UseOneCurrencySymbolPerPage:
                useOneCurrencySymbolPerPage = Boolean.valueOf( attrValue );
                break;
            case DecimalSeparatorsSymbol:
                decimalSeparatorSymbol = attrValue;
                break;
            case NDecimalPlaces:
                nDecimalPlaces = Integer.parseInt( attrValue );
                break;
            case UseLeadingZero:
                useLeadingZero = Boolean.valueOf( attrValue );
                break;
            case SuppressIfZero:
                suppressIfZero = Boolean.valueOf( attrValue );
                break;
            case ZeroValueString:
                if( attrValue.equals( "<Default Format>" ) )
                {
                    this.zeroValueString = null;
                }
                else
                {
                    this.zeroValueString = attrValue;
                }
                break;
            case NegativeType:
                negativeType = Integer.parseInt( attrValue );
                break;
            case UseReverseSignForDisplay:
                reverseSignForDisplay = Boolean.valueOf( attrValue );
                break;
            case AllowFieldClipping:
                allowFieldClipping = Boolean.valueOf( attrValue );
                break;
            case UseThousandSeparators:
                // This goes through the setter, so the cached number format is also cleared.
                setUseThousandsSeparator( Boolean.valueOf( attrValue ) );
                break;
            case ThousandSeparatorsSymbol:
                thousandsSeparatorSymbol = attrValue;
                break;
            case RoundingType:
                // Same offset of 11 as the numeric id 1024. For example, 9 read gives -2.
                rounding = Integer.parseInt( attrValue ) - 11; // the stored value is offset by 11
                break;
            case RoundingMode:
                roundingMode = Integer.parseInt( attrValue );
                break;
            // Unknown number attributes are tried as general attributes, which handle
            // UseSystemDefaultFormat and NumeralLanguage.
            default:
                applyGeneralAttribute( attrName, attrValue ); break;
        }

    }

    /**
     * Applies the value of a boolean attribute.
     *
     * @param attrName the name of the attribute
     * @param attrValue the value for the Property
     */
    final void applyBooleanAttribute( String attrName, String attrValue )
    {
        NumberAttribute id = NumberAttribute.DefaultAttribute;
        try
        {
            id = NumberAttribute.valueOf( attrName );
        }
        catch( IllegalArgumentException e )
        {
            // unsupported attribute names keep the default attribute
        }
        switch( id )
        {
            // Both spellings of the attribute name are accepted and set the same value.
            case booleanFormatOutputType:
            case BooleanOutputType:
                booleanFormatOutputType = Integer.parseInt( attrValue );
                break;
            default : break;
        }
    }

    /**
     * A set of date and time attributes supported by the report engine.
     */
    public static enum DateAttribute
    {
        /**
         * Used for attribute names that are not supported.
         */
        DefaultAttribute,

        /**
         * {@code Boolean} value, specifies whether the default formats are used.
         */
        UseSystemDefaultFormat,
        /**
         * {@code Integer} value, specifies the date format type.
         */
        DateWindowsDefaultType,

        /**
         * {@code Integer} value, specifies the order of the date elements.
         */
        DateOrder,

        /**
         * {@code Integer} value, specifies how to format the year element.
         */
        YearType,

        /**
         * {@code Integer} value, specifies how to format the month element.
         */
        MonthType,

        /**
         * {@code Integer} value, specifies how to format the day element.
         */
        DayType,

        /**
         * {@code Integer} value, specifies the format of the day of the week element.
         */
        DayOfWeekType,

        /**
         * {@code Integer} value, specifies the era format.
         */
        DateEraType,

        /**
         * {@code Integer} value, specifies the calendar type.
         */
        DateCalendarType,

        /**
         * {@code String} value, specifies the separator before the first element of a date.
         */
        DateZeroSeparator,

        /**
         * {@code String} value, specifies the separator between the first and second elements of the date.
         */
        DateFirstSeparator,

        /**
         * {@code String} value, specifies the separator between the second and third elements of the date.
         */
        DateSecondSeparator,

        /**
         * {@code String} value, specifies the separator after the third element of a date.
         */
        DateThirdSeparator,

        /**
         * {@code String} value, specifies the separator between the date and the day of week string.
         */
        DayOfWeekSeparator,

        /**
         * {@code Integer} value, specifies the position of the day of the week
         */
        DayOfWeekPosition,

        /**
         * {@code Integer} value, specifies the enclosure surrounding the day of week value
         */
        DayOfWeekEnclosure,

        /**
         * {@code Integer} value, specifies the time format type.
         */
        SystemDefaultTimeType,

        /**
         * {@code Integer} value, specifies the time base.
         */
        TimeBase,

        /**
         * {@code Integer} value, specifies the position of the am/pm string in a time string.
         */
        AmPmOrder,

        /**
         * {@code Integer} value, specifies the hour type.
         */
        HourType,

        /**
         * {@code Integer} value, specifies the minute type.
         */
        MinuteType,

        /**
         * {@code Integer} value, specifies the second type.
         */
        SecondType,

        /**
         * {@code String} value, specifies the hour-minute separator.
         */
        HourMinuteSeparator,

        /**
         * {@code String} value, specifies the minute-second separator.
         */
        MinuteSecondSeparator,

        /**
         * {@code String} value, specifies the a.m. string to use when formatting times.
         */
        AmString,

        /**
         * {@code String} value, specifies the p.m. string to use when formatting times.
         */
        PmString,

        /**
         * {@code Integer} value, specifies the order of date and time in date/time fields.
         */
        DateTimeOrder,

        /**
         * {@code String} value, specifies the separator between the date part and the time part.
         */
        DateTimeSeparator
    }

    /**
     * Applies the value of a date attribute.
     *
     * @param attrName the name of the attribute
     * @param attrValue the value for the Property
     */
    final void applyDateAttribute( String attrName, String attrValue )
    {
        DateAttribute id = DateAttribute.DefaultAttribute;
        try
        {
            id = DateAttribute.valueOf( attrName );
        }
        catch( IllegalArgumentException e )
        {
            // unsupported attribute names keep the default attribute
        }
        switch( id )
        {
            case UseSystemDefaultFormat:
                setSystemDefaultFormat( Boolean.parseBoolean( attrValue ) );
                break;
            case DateWindowsDefaultType:
                dateFormatType = Integer.parseInt( attrValue );
                break;
            case DateOrder:
                dateOrder = Integer.parseInt( attrValue );
                break;
            case YearType:
                yearType = Integer.parseInt( attrValue );
                break;
            case MonthType:
                monthType = Integer.parseInt( attrValue );
                break;
            case DayType:
                dayType = Integer.parseInt( attrValue );
                break;
            case DayOfWeekType:
                dayOfWeekType = Integer.parseInt( attrValue );
                break;
            case DateEraType:
                dateEraType = Integer.parseInt( attrValue );
                break;
            case DateCalendarType:
                dateCalendarType = Integer.parseInt( attrValue );
                break;
            case DateZeroSeparator:
                // The XML name DateZeroSeparator maps to the prefix separator, and
                // DateThirdSeparator maps to the suffix separator.
                datePrefixSeparator = attrValue;
                break;
            case DateFirstSeparator:
                dateFirstSeparator = attrValue;
                break;
            case DateSecondSeparator:
                dateSecondSeparator = attrValue;
                break;
            case DateThirdSeparator:
                dateSuffixSeparator = attrValue;
                break;
            case DayOfWeekSeparator:
                dayOfWeekSeparator = attrValue;
                break;
            case DayOfWeekPosition:
                dayOfWeekPosition = Integer.parseInt( attrValue );
                break;
            case DayOfWeekEnclosure:
                dayOfWeekEnclosure = Integer.parseInt( attrValue );
                break;
            default: applyGeneralAttribute(attrName, attrValue); break;
        }

    }

    /**
     * Applies the value of a time attribute.
     *
     * @param attrName the name of the attribute
     * @param attrValue the value for the Property
     */
    final void applyTimeAttribute( String attrName, String attrValue )
    {
        DateAttribute id = DateAttribute.DefaultAttribute;
        try
        {
            id = DateAttribute.valueOf( attrName );
        }
        catch( IllegalArgumentException e )
        {
            // unsupported attribute names keep the default attribute
        }
        switch( id )
        {
            case UseSystemDefaultFormat:
                setSystemDefaultFormat( Boolean.parseBoolean( attrValue ) );
                break;
            case SystemDefaultTimeType:
                timeFormatType = Integer.parseInt( attrValue );
                break;
            case TimeBase:
                timeBase = Integer.parseInt( attrValue );
                break;
            case AmPmOrder:
                amPmOrder = Integer.parseInt( attrValue );
                break;
            case HourType:
                hourType = Integer.parseInt( attrValue );
                break;
            case MinuteType:
                minuteType = Integer.parseInt( attrValue );
                break;
            case SecondType:
                secondType = Integer.parseInt( attrValue );
                break;
            case HourMinuteSeparator:
                hourMinuteSeparator = attrValue;
                break;
            case MinuteSecondSeparator:
                minuteSecondSeparator = attrValue;
                break;
            case AmString:
                amString = attrValue;
                break;
            case PmString:
                pmString = attrValue;
                break;
            default: applyGeneralAttribute(attrName, attrValue); break;
        }

    }

    /**
     * Applies the value of a date time attribute.
     *
     * @param attrName the name of the attribute
     * @param attrValue the value for the Property
     */
    final void applyDateTimeAttribute( String attrName, String attrValue )
    {
        DateAttribute id = DateAttribute.DefaultAttribute;
        try
        {
            id = DateAttribute.valueOf( attrName );
        }
        catch( IllegalArgumentException e )
        {
            // unsupported attribute names keep the default attribute
        }
        switch( id )
        {
            case UseSystemDefaultFormat:
                setSystemDefaultFormat( Boolean.parseBoolean( attrValue ) );
                break;
            case DateTimeOrder:
                dateTimeOrder = Integer.parseInt( attrValue );
                break;
            case DateTimeSeparator:
                dateTimeSeparator = attrValue;
                break;
            // Attributes other than order and separator are ignored for date-time groups; they do
            // not go on to the general attributes.
            default : break;

        }
    }

    /**
     * Writes the format property values of this element as xml.
     *
     * @param output the {@link PrintWriter} used to write xml-values
     * @param ident the indent level of the xml-structure
     */
    final void writeFormatProperties( PrintWriter output, int ident )
    {
        // Without a field there is no value type, so no format properties are written.
        if( field == null )
        {
            return;
        }
        writeHorAlignment( output, ident );
        int type = field.valueType;
        Group g = field.getGroup();
        // In a crosstab the value type of the group's field decides which property groups are
        // written.
        if( inCrossTab && g != null && g.getField() != null )
        {
            type = g.getField().valueType;
        }
        switch( type )
        {
            case 6:
            case 7:
                writeNumberProperties( output, ident );
                break;
            case 8:
                writeBooleanProperties( output, ident );
                break;
            case 9:
                writeDateProperties( output, ident );
                break;
            case 10:
                writeTimeProperties( output, ident );
                break;
            case 15:
                writeDateProperties( output, ident );
                writeTimeProperties( output, ident );
                writeDateTimeProperties( output, ident );
                break;
            // Type 11 writes no format properties at all.
            case 11:
                // nothing
                break;
            // Unknown value types write every group, the same as loadDefaults does for unknown
            // types.
            default:
                writeNumberProperties( output, ident );
                writeBooleanProperties( output, ident );
                writeDateProperties( output, ident );
                writeTimeProperties( output, ident );
                writeDateTimeProperties( output, ident );
                break;
        }
    }

    private final void appendNumeralLanguage( StringBuilder sb, int ident )
    {
        // -1 means no language is set on this element and nothing is written.
        if( numeralLanguage != -1 )
        {
            ReportXmlWriter.appendValueElement(sb, ident, NumberAttribute.NumeralLanguage.name(), ReportXmlWriter.intToString( numeralLanguage ) );
        }
    }

    private final void writeNumberProperties(PrintWriter output, int ident)
    {
        String indent = BaseUtils.getIndent(ident);
        ident++;
        StringBuilder sb = new StringBuilder();
        appendNumeralLanguage(sb, ident);
        PropertyMap defaults = numberDefaults;
        // Only values that differ from numberDefaults are written. Anything left out is restored
        // from the same map by loadNumberDefaults when the report is read.
        if (!defaults.isDefaultInt(1001040, numberFormatType))
        {
            ReportXmlWriter.appendValueElement(sb, ident, NumberAttribute.SystemDefaultNumberType.name(),
                    ReportXmlWriter.intToString(numberFormatType));
        }
        if (!defaults.isDefaultBoolean(1019, suppressIfZero))
        {
            ReportXmlWriter.appendValueElement(sb, ident, NumberAttribute.SuppressIfZero.name(),
                    ReportXmlWriter.booleanToString(suppressIfZero));
        }
        if (!defaults.isDefaultInt(1020, negativeType))
        {
            ReportXmlWriter.appendValueElement(sb, ident, NumberAttribute.NegativeType.name(),
                    ReportXmlWriter
                            .intToString(negativeType));
        }
        if (!defaults.isDefaultBoolean(1021, useThousandsSeparator))
        {
            ReportXmlWriter.appendValueElement(sb, ident, NumberAttribute.UseThousandSeparators.name(),
                    ReportXmlWriter.booleanToString(useThousandsSeparator));
        }
        if (!defaults.isDefaultBoolean(1022, useLeadingZero))
        {
            ReportXmlWriter.appendValueElement(sb, ident, NumberAttribute.UseLeadingZero.name(),
                    ReportXmlWriter.booleanToString(useLeadingZero));
        }
        if (!defaults.isDefaultInt(1023, nDecimalPlaces))
        {
            ReportXmlWriter.appendValueElement(sb, ident, NumberAttribute.NDecimalPlaces.name(),
                    ReportXmlWriter
                            .intToString(nDecimalPlaces));
        }
        if (!defaults.isDefaultInt(1024, rounding))
        {
            // The stored value is the rounding plus 11, the inverse of the reading code. For
            // example, rounding -3 is written as 8.
            ReportXmlWriter.appendValueElement(sb, ident, NumberAttribute.RoundingType.name(),
                    ReportXmlWriter
                            .intToString(rounding + 11));
        }
        if (!defaults.isDefaultInt(2024, roundingMode))
        {
            ReportXmlWriter.appendValueElement(sb, ident, NumberAttribute.RoundingMode.name(),
                    ReportXmlWriter
                            .intToString(roundingMode));
        }
        if (!defaults.isDefaultInt(1025, currencySymbolType))
        {
            ReportXmlWriter.appendValueElement(sb, ident, NumberAttribute.CurrencySymbolType.name(),
                    ReportXmlWriter
                            .intToString(currencySymbolType));
        }
        if (!defaults.isDefaultBoolean(1026, useOneCurrencySymbolPerPage))
        {
            ReportXmlWriter.appendValueElement(sb, ident, NumberAttribute.UseOneCurrencySymbolPerPage.name(),
                    ReportXmlWriter
                            .booleanToString(useOneCurrencySymbolPerPage));
        }
        if (!defaults.isDefaultInt(1027, currencyPosition))
        {
            ReportXmlWriter.appendValueElement(sb, ident, NumberAttribute.CurrencyPosition.name(),
                    ReportXmlWriter
                            .intToString(currencyPosition));
        }
        if (!defaults.isDefaultString(1303, currencySeparator))
        {
            ReportXmlWriter.appendValueElement(sb, ident, NumberAttribute.CurrencySeparator.name(), currencySeparator);
        }
        // The two separators and the currency symbol are always written. Their defaults come from
        // the renderer locale and are not in numberDefaults, so leaving them out would change them
        // when the report is loaded with another locale.
        ReportXmlWriter.appendValueElement(sb, ident, NumberAttribute.ThousandSeparatorsSymbol.name(),
                thousandsSeparatorSymbol);
        ReportXmlWriter.appendValueElement(sb, ident, NumberAttribute.DecimalSeparatorsSymbol.name(),
                decimalSeparatorSymbol);
        ReportXmlWriter.appendValueElement(sb, ident, NumberAttribute.CurrencySymbol.name(), currencySymbol);
        // A null zero string is the default and is left out. Reading maps "<Default Format>" back
        // to null.
        if (zeroValueString != null)
        {
            ReportXmlWriter.appendValueElement(sb, ident, NumberAttribute.ZeroValueString.name(), zeroValueString);
        }
        if (!defaults.isDefaultBoolean(1031, allowFieldClipping))
        {
            ReportXmlWriter.appendValueElement(sb, ident, NumberAttribute.AllowFieldClipping.name(),
                    ReportXmlWriter.booleanToString(
                            allowFieldClipping));
        }
        if (!defaults.isDefaultBoolean(1032, reverseSignForDisplay))
        {
            ReportXmlWriter.appendValueElement(sb, ident, NumberAttribute.UseReverseSignForDisplay.name(),
                    ReportXmlWriter.booleanToString(reverseSignForDisplay));
        }

        if (numberFormatTypeFormula != null)
        {
            numberFormatTypeFormula.appendPropertyXml(sb, ident, "system default number type");
        }
        if (suppressIfZeroFormula != null)
        {
            suppressIfZeroFormula.appendPropertyXml(sb, ident, "suppress if zero");
        }
        if (negativeTypeFormula != null)
        {
            negativeTypeFormula.appendPropertyXml(sb, ident, "negative type");
        }
        if (useThousandsSeparatorFormula != null)
        {
            useThousandsSeparatorFormula.appendPropertyXml(sb, ident, "use thousand separators");
        }
        if (useLeadingZeroFormula != null)
        {
            useLeadingZeroFormula.appendPropertyXml(sb, ident, "use leading zero");
        }
        if (nDecimalPlacesFormula != null)
        {
            nDecimalPlacesFormula.appendPropertyXml(sb, ident, "n decimal places");
        }
        if (roundingFormula != null)
        {
            roundingFormula.appendPropertyXml(sb, ident, "rounding type");
        }
        if (roundingModeFormula != null)
        {
            roundingModeFormula.appendPropertyXml(sb, ident, "rounding mode");
        }
        if (currencySymbolTypeFormula != null)
        {
            currencySymbolTypeFormula.appendPropertyXml(sb, ident, "currency symbol type");
        }
        if (useOneCurrencySymbolPerPageFormula != null)
        {
            useOneCurrencySymbolPerPageFormula.appendPropertyXml(sb, ident, "use one currency symbol per page");
        }
        if (currencyPositionFormula != null)
        {
            currencyPositionFormula.appendPropertyXml(sb, ident, "currency position");
        }
        if (thousandsSeparatorSymbolFormula != null)
        {
            thousandsSeparatorSymbolFormula.appendPropertyXml(sb, ident, "thousand separators symbol");
        }
        if (decimalSeparatorSymbolFormula != null)
        {
            decimalSeparatorSymbolFormula.appendPropertyXml(sb, ident, "decimal separators symbol");
        }
        if (currencySymbolFormula != null)
        {
            currencySymbolFormula.appendPropertyXml(sb, ident, "currency symbol");
        }
        if (allowFieldClippingFormula != null)
        {
            allowFieldClippingFormula.appendPropertyXml(sb, ident, "allow field clipping");
        }
        if (reverseSignForDisplayFormula != null)
        {
            reverseSignForDisplayFormula.appendPropertyXml(sb, ident, "use reverse sign for display");
        }
        if (currencySeparatorFormula != null)
        {
            currencySeparatorFormula.appendPropertyXml(sb, ident, "currency separator");
        }

        // The NumberProperties group is only written if at least one entry was added.
        if (sb.length() > 0)
        {
            output.print(indent + "<NumberProperties>\n");
            output.print(sb.toString());
            output.print(indent + "</NumberProperties>\n");
        }
    }

    private final void writeBooleanProperties(PrintWriter output, int ident)
    {
        String indent = BaseUtils.getIndent(ident);
        ident++;
        StringBuilder sb = new StringBuilder();
        // Boolean output type defaults are checked against the inherited defaultProperties, not
        // one of the maps in this class.
        if (!defaultProperties.isDefaultInt(1060, booleanFormatOutputType))
        {
            ReportXmlWriter.appendValueElement(sb, ident, NumberAttribute.BooleanOutputType.name(),
                    ReportXmlWriter
                            .intToString(booleanFormatOutputType));
        }
        if (booleanFormatOutputTypeFormula != null)
        {
            booleanFormatOutputTypeFormula.appendPropertyXml(sb, ident, "boolean output type");
        }

        if (sb.length() > 0)
        {
            output.print(indent + "<BooleanProperties>\n");
            output.print(sb.toString());
            output.print(indent + "</BooleanProperties>\n");
        }
    }

    private final void writeDateProperties(PrintWriter output, int ident)
    {
        String indent = BaseUtils.getIndent(ident);
        ident++;
        StringBuilder sb = new StringBuilder();
        appendNumeralLanguage(sb, ident);
        PropertyMap defaults = dateDefaults;
        if (!defaults.isDefaultInt(1039, dateFormatType))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.DateWindowsDefaultType.name(),
                    ReportXmlWriter
                            .intToString(dateFormatType));
        }
        if (!defaults.isDefaultInt(1034, dateOrder))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.DateOrder.name(),
                    ReportXmlWriter.intToString(
                            dateOrder));
        }
        if (!defaults.isDefaultInt(1035, yearType))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.YearType.name(),
                    ReportXmlWriter.intToString(
                            yearType));
        }
        if (!defaults.isDefaultInt(1036, monthType))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.MonthType.name(),
                    ReportXmlWriter.intToString(
                            monthType));
        }
        if (!defaults.isDefaultInt(1037, dayType))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.DayType.name(), ReportXmlWriter.intToString(
                    dayType));
        }
        if (!defaults.isDefaultInt(1038, dayOfWeekType))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.DayOfWeekType.name(),
                    ReportXmlWriter
                            .intToString(dayOfWeekType));
        }
        if (!defaults.isDefaultInt(1040, dateEraType))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.DateEraType.name(), ReportXmlWriter.intToString(
                    dateEraType));
        }
        if (!defaults.isDefaultInt(1041, dateCalendarType))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.DateCalendarType.name(),
                    ReportXmlWriter
                            .intToString(dateCalendarType));
        }
        if (!defaults.isDefaultString(1042, datePrefixSeparator))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.DateZeroSeparator.name(), datePrefixSeparator);
        }
        if (!defaults.isDefaultString(1043, dateFirstSeparator))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.DateFirstSeparator.name(), dateFirstSeparator);
        }
        if (!defaults.isDefaultString(1044, dateSecondSeparator))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.DateSecondSeparator.name(), dateSecondSeparator);
        }
        if (!defaults.isDefaultString(1045, dateSuffixSeparator))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.DateThirdSeparator.name(), dateSuffixSeparator);
        }
        if (!defaults.isDefaultString(1046, dayOfWeekSeparator))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.DayOfWeekSeparator.name(), dayOfWeekSeparator);
        }
        if (!defaults.isDefaultInt(1047, dayOfWeekPosition))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.DayOfWeekPosition.name(),
                    ReportXmlWriter
                            .intToString(dayOfWeekPosition));
        }
        if (!defaults.isDefaultInt(1048, dayOfWeekEnclosure))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.DayOfWeekEnclosure.name(),
                    ReportXmlWriter
                            .intToString(dayOfWeekEnclosure));
        }

        if (dateFormatTypeFormula != null)
        {
            dateFormatTypeFormula.appendPropertyXml(sb, ident, "date windows default type");
        }
        if (timeFormatTypeFormula != null)
        {
            timeFormatTypeFormula.appendPropertyXml(sb, ident, "system default time type");
        }
        if (dateOrderFormula != null)
        {
            dateOrderFormula.appendPropertyXml(sb, ident, "date order");
        }
        if (yearTypeFormula != null)
        {
            yearTypeFormula.appendPropertyXml(sb, ident, "year type");
        }
        if (monthTypeFormula != null)
        {
            monthTypeFormula.appendPropertyXml(sb, ident, "month type");
        }
        if (dayTypeFormula != null)
        {
            dayTypeFormula.appendPropertyXml(sb, ident, "day type");
        }
        if (dayOfWeekTypeFormula != null)
        {
            dayOfWeekTypeFormula.appendPropertyXml(sb, ident, "day of week type");
        }
        if (dateEraTypeFormula != null)
        {
            dateEraTypeFormula.appendPropertyXml(sb, ident, "date era type");
        }
        if (dateCalendarTypeFormula != null)
        {
            dateCalendarTypeFormula.appendPropertyXml(sb, ident, "date calendar type");
        }
        if (datePrefixSeparatorFormula != null)
        {
            datePrefixSeparatorFormula.appendPropertyXml(sb, ident, "date zero separator");
        }
        if (dateFirstSeparatorFormula != null)
        {
            dateFirstSeparatorFormula.appendPropertyXml(sb, ident, "date first separator");
        }
        if (dateSecondSeparatorFormula != null)
        {
            dateSecondSeparatorFormula.appendPropertyXml(sb, ident, "date second separator");
        }
        if (dateSuffixSeparatorFormula != null)
        {
            dateSuffixSeparatorFormula.appendPropertyXml(sb, ident, "date third separator");
        }
        if (dayOfWeekSeparatorFormula != null)
        {
            dayOfWeekSeparatorFormula.appendPropertyXml(sb, ident, "day of week separator");
        }
        if (dayOfWeekPositionFormula != null)
        {
            dayOfWeekPositionFormula.appendPropertyXml(sb, ident, "day of week position");
        }
        if (dayOfWeekEnclosureFormula != null)
        {
            dayOfWeekEnclosureFormula.appendPropertyXml(sb, ident, "day of week enclosure");
        }

        if (sb.length() > 0)
        {
            output.print(indent + "<DateProperties>\n");
            output.print(sb.toString());
            output.print(indent + "</DateProperties>\n");
        }
    }

    private final void writeTimeProperties(PrintWriter output, int ident)
    {
        String indent = BaseUtils.getIndent(ident);
        ident++;
        StringBuilder sb = new StringBuilder();
        appendNumeralLanguage(sb, ident);
        PropertyMap defaults = timeDefaults;
        if (!defaults.isDefaultInt(1001039, timeFormatType))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.SystemDefaultTimeType.name(),
                    ReportXmlWriter
                            .intToString(timeFormatType));
        }
        if (!defaults.isDefaultInt(1049, timeBase))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.TimeBase.name(), ReportXmlWriter.intToString(
                    timeBase));
        }
        if (!defaults.isDefaultInt(1050, amPmOrder))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.AmPmOrder.name(), ReportXmlWriter.intToString(
                    amPmOrder));
        }
        if (!defaults.isDefaultInt(1051, hourType))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.HourType.name(), ReportXmlWriter.intToString(
                    hourType));
        }
        if (!defaults.isDefaultInt(1052, minuteType))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.MinuteType.name(), ReportXmlWriter.intToString(
                    minuteType));
        }
        if (!defaults.isDefaultInt(1053, secondType))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.SecondType.name(), ReportXmlWriter.intToString(
                    secondType));
        }
        if (!defaults.isDefaultString(1054, hourMinuteSeparator))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.HourMinuteSeparator.name(),
                    hourMinuteSeparator);
        }
        if (!defaults.isDefaultString(1055, minuteSecondSeparator))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.MinuteSecondSeparator.name(),
                    minuteSecondSeparator);
        }
        // The am and pm strings are always written. Their defaults come from the default locale,
        // so the text is kept as stored.
        ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.AmString.name(), amString);
        ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.PmString.name(), pmString);

        if (timeBaseFormula != null)
        {
            timeBaseFormula.appendPropertyXml(sb, ident, "time base");
        }
        if (amPmOrderFormula != null)
        {
            amPmOrderFormula.appendPropertyXml(sb, ident, "am pm order");
        }
        if (hourTypeFormula != null)
        {
            hourTypeFormula.appendPropertyXml(sb, ident, "hour type");
        }
        if (minuteTypeFormula != null)
        {
            minuteTypeFormula.appendPropertyXml(sb, ident, "minute type");
        }
        if (secondTypeFormula != null)
        {
            secondTypeFormula.appendPropertyXml(sb, ident, "second type");
        }
        if (hourMinuteSeparatorFormula != null)
        {
            hourMinuteSeparatorFormula.appendPropertyXml(sb, ident, "hour minute separator");
        }
        if (minuteSecondSeparatorFormula != null)
        {
            minuteSecondSeparatorFormula.appendPropertyXml(sb, ident, "minute second separator");
        }
        if (amStringFormula != null)
        {
            amStringFormula.appendPropertyXml(sb, ident, "am string");
        }
        if (pmStringFormula != null)
        {
            pmStringFormula.appendPropertyXml(sb, ident, "pm string");
        }

        if (sb.length() > 0)
        {
            output.print(indent + "<TimeProperties>\n");
            output.print(sb.toString());
            output.print(indent + "</TimeProperties>\n");
        }
    }

    private final void writeDateTimeProperties(PrintWriter output, int ident)
    {
        String indent = BaseUtils.getIndent(ident);
        ident++;
        StringBuilder sb = new StringBuilder();
        PropertyMap defaults = dateTimeDefaults;
        if (!defaults.isDefaultInt(1058, dateTimeOrder))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.DateTimeOrder.name(),
                    ReportXmlWriter.intToString(
                            dateTimeOrder));
        }
        if (!defaults.isDefaultString(1059, dateTimeSeparator))
        {
            ReportXmlWriter.appendValueElement(sb, ident, DateAttribute.DateTimeSeparator.name(), dateTimeSeparator);
        }
        if (dateTimeOrderFormula != null)
        {
            dateTimeOrderFormula.appendPropertyXml(sb, ident, "date time order");
        }
        if (dateTimeSeparatorFormula != null)
        {
            dateTimeSeparatorFormula.appendPropertyXml(sb, ident, "date time separator");
        }
        if (sb.length() > 0)
        {
            output.print(indent + "<DateTimeProperties>\n");
            output.print(sb.toString());
            output.print(indent + "</DateTimeProperties>\n");
        }
    }

    @Override
    void evalFormulasAfterReading() throws ReportException
    {
        // Each call below runs after reading. The static value passed in is the fallback, and the
        // two method references set either the formula or the plain value.
        super.evalFormulasAfterReading();
        FormulaEvaluator.evalAfterReadingProperty(
            allowFieldClippingFormula,
            allowFieldClipping,
            this,
            AbstractValueElement::setAllowFieldClippingFormula,
            AbstractValueElement::setAllowFieldClipping );
        FormulaEvaluator.evalAfterReadingProperty(
            amPmOrderFormula,
            amPmOrder,
            this,
            AbstractValueElement::setAmPmOrderFormula,
            AbstractValueElement::setAmPmOrder );
        FormulaEvaluator.evalAfterReadingProperty(
            amStringFormula,
            amString,
            this,
            AbstractValueElement::setAmStringFormula,
            AbstractValueElement::setAmString );
        FormulaEvaluator.evalAfterReadingProperty(
            booleanFormatOutputTypeFormula,
            booleanFormatOutputType,
            this,
            AbstractValueElement::setBooleanFormatOutputTypeFormula,
            AbstractValueElement::setBooleanFormatOutputType );
        FormulaEvaluator.evalAfterReadingProperty(
            currencyPositionFormula,
            currencyPosition,
            this,
            AbstractValueElement::setCurrencyPositionFormula,
            AbstractValueElement::setCurrencyPosition );
        FormulaEvaluator.evalAfterReadingProperty(
            currencySymbolFormula,
            currencySymbol,
            this,
            AbstractValueElement::setCurrencySymbolFormula,
            AbstractValueElement::setCurrencySymbol );
        FormulaEvaluator.evalAfterReadingProperty(
            currencySymbolTypeFormula,
            currencySymbolType,
            this,
            AbstractValueElement::setCurrencySymbolTypeFormula,
            AbstractValueElement::setCurrencySymbolType );
        FormulaEvaluator.evalAfterReadingProperty(
            currencySeparatorFormula,
            currencySeparator,
            this,
            AbstractValueElement::setCurrencySeparatorFormula,
            AbstractValueElement::setCurrencySeparator );
        FormulaEvaluator.evalAfterReadingProperty(
            dateCalendarTypeFormula,
            dateCalendarType,
            this,
            AbstractValueElement::setDateCalendarTypeFormula,
            AbstractValueElement::setDateCalendarType );
        FormulaEvaluator.evalAfterReadingProperty(
            dateEraTypeFormula,
            dateEraType,
            this,
            AbstractValueElement::setDateEraTypeFormula,
            AbstractValueElement::setDateEraType );
        FormulaEvaluator.evalAfterReadingProperty(
            datePrefixSeparatorFormula,
            datePrefixSeparator,
            this,
            AbstractValueElement::setDatePrefixSeparatorFormula,
            AbstractValueElement::setDatePrefixSeparator );
        FormulaEvaluator.evalAfterReadingProperty(
            dateOrderFormula,
            dateOrder,
            this,
            AbstractValueElement::setDateOrderFormula,
            AbstractValueElement::setDateOrder );
        FormulaEvaluator.evalAfterReadingProperty(
            dateFirstSeparatorFormula,
            dateFirstSeparator,
            this,
            AbstractValueElement::setDateFirstSeparatorFormula,
            AbstractValueElement::setDateFirstSeparator );
        FormulaEvaluator.evalAfterReadingProperty(
            dateSecondSeparatorFormula,
            dateSecondSeparator,
            this,
            AbstractValueElement::setDateSecondSeparatorFormula,
            AbstractValueElement::setDateSecondSeparator );
        FormulaEvaluator.evalAfterReadingProperty(
            dateSuffixSeparatorFormula,
            dateSuffixSeparator,
            this,
            AbstractValueElement::setDateSuffixSeparatorFormula,
            AbstractValueElement::setDateSuffixSeparator );
        FormulaEvaluator.evalAfterReadingProperty(
            dateTimeOrderFormula,
            dateTimeOrder,
            this,
            AbstractValueElement::setDateTimeOrderFormula,
            AbstractValueElement::setDateTimeOrder );
        FormulaEvaluator.evalAfterReadingProperty(
            dateTimeSeparatorFormula,
            dateTimeSeparator,
            this,
            AbstractValueElement::setDateTimeSeparatorFormula,
            AbstractValueElement::setDateTimeSeparator );
        FormulaEvaluator.evalAfterReadingProperty(
            dateFormatTypeFormula,
            dateFormatType,
            this,
            AbstractValueElement::setDateFormatTypeFormula,
            AbstractValueElement::setDateFormatType );
        FormulaEvaluator.evalAfterReadingProperty(
            timeFormatTypeFormula,
            timeFormatType,
            this,
            AbstractValueElement::setTimeFormatTypeFormula,
            AbstractValueElement::setTimeFormatType );
        FormulaEvaluator.evalAfterReadingProperty(
            numberFormatTypeFormula,
            numberFormatType,
            this,
            AbstractValueElement::setNumberFormatTypeFormula,
            AbstractValueElement::setNumberFormatType );
        FormulaEvaluator.evalAfterReadingProperty(
            dayOfWeekEnclosureFormula,
            dayOfWeekEnclosure,
            this,
            AbstractValueElement::setDayOfWeekEnclosureFormula,
            AbstractValueElement::setDayOfWeekEnclosure );
        FormulaEvaluator.evalAfterReadingProperty(
            dayOfWeekPositionFormula,
            dayOfWeekPosition,
            this,
            AbstractValueElement::setDayOfWeekPositionFormula,
            AbstractValueElement::setDayOfWeekPosition );
        FormulaEvaluator.evalAfterReadingProperty(
            dayOfWeekSeparatorFormula,
            dayOfWeekSeparator,
            this,
            AbstractValueElement::setDayOfWeekSeparatorFormula,
            AbstractValueElement::setDayOfWeekSeparator );
        FormulaEvaluator.evalAfterReadingProperty(
            dayOfWeekTypeFormula,
            dayOfWeekType,
            this,
            AbstractValueElement::setDayOfWeekTypeFormula,
            AbstractValueElement::setDayOfWeekType );
        FormulaEvaluator.evalAfterReadingProperty(
            dayTypeFormula,
            dayType,
            this,
            AbstractValueElement::setDayTypeFormula,
            AbstractValueElement::setDayType );
        FormulaEvaluator.evalAfterReadingProperty(
            decimalSeparatorSymbolFormula,
            decimalSeparatorSymbol,
            this,
            AbstractValueElement::setDecimalSeparatorSymbolFormula,
            AbstractValueElement::setDecimalSeparatorSymbol );
        FormulaEvaluator.evalAfterReadingProperty(
            hourMinuteSeparatorFormula,
            hourMinuteSeparator,
            this,
            AbstractValueElement::setHourMinuteSeparatorFormula,
            AbstractValueElement::setHourMinuteSeparator );
        FormulaEvaluator.evalAfterReadingProperty(
            hourTypeFormula,
            hourType,
            this,
            AbstractValueElement::setHourTypeFormula,
            AbstractValueElement::setHourType );
        FormulaEvaluator.evalAfterReadingProperty(
            minuteSecondSeparatorFormula,
            minuteSecondSeparator,
            this,
            AbstractValueElement::setMinuteSecondSeparatorFormula,
            AbstractValueElement::setMinuteSecondSeparator );
        FormulaEvaluator.evalAfterReadingProperty(
            minuteTypeFormula,
            minuteType,
            this,
            AbstractValueElement::setMinuteTypeFormula,
            AbstractValueElement::setMinuteType );
        FormulaEvaluator.evalAfterReadingProperty(
            monthTypeFormula,
            monthType,
            this,
            AbstractValueElement::setMonthTypeFormula,
            AbstractValueElement::setMonthType );
        FormulaEvaluator.evalAfterReadingProperty(
            nDecimalPlacesFormula,
            nDecimalPlaces,
            this,
            AbstractValueElement::setNDecimalPlacesFormula,
            AbstractValueElement::setNDecimalPlaces );
        FormulaEvaluator.evalAfterReadingProperty(
            negativeTypeFormula,
            negativeType,
            this,
            AbstractValueElement::setNegativeTypeFormula,
            AbstractValueElement::setNegativeType );
        FormulaEvaluator.evalAfterReadingProperty(
            pmStringFormula,
            pmString,
            this,
            AbstractValueElement::setPmStringFormula,
            AbstractValueElement::setPmString );
        FormulaEvaluator.evalAfterReadingProperty(
            reverseSignForDisplayFormula,
            reverseSignForDisplay,
            this,
            AbstractValueElement::setReverseSignForDisplayFormula,
            AbstractValueElement::setReverseSignForDisplay );
        FormulaEvaluator.evalAfterReadingProperty(
            roundingModeFormula,
            roundingMode,
            this,
            AbstractValueElement::setRoundingModeFormula,
            AbstractValueElement::setRoundingMode );
        // Rounding is passed and stored negated, matching evalNegatedRounding. The lambda writes
        // the field directly and so does not clear cachedFormat.
        FormulaEvaluator.evalAfterReadingProperty(
            roundingFormula,
            -rounding,
            this,
            AbstractValueElement::setRoundingFormula,
            ( AbstractValueElement element, Integer value ) -> element.rounding = -value.intValue() );
        FormulaEvaluator.evalAfterReadingProperty(
            secondTypeFormula,
            secondType,
            this,
            AbstractValueElement::setSecondTypeFormula,
            AbstractValueElement::setSecondType );
        FormulaEvaluator.evalAfterReadingProperty(
            suppressIfZeroFormula,
            suppressIfZero,
            this,
            AbstractValueElement::setSuppressIfZeroFormula,
            AbstractValueElement::setSuppressIfZero );
        FormulaEvaluator.evalAfterReadingProperty(
            thousandsSeparatorSymbolFormula,
            thousandsSeparatorSymbol,
            this,
            AbstractValueElement::setThousandsSeparatorSymbolFormula,
            AbstractValueElement::setThousandsSeparatorSymbol );
        FormulaEvaluator.evalAfterReadingProperty(
            timeBaseFormula,
            timeBase,
            this,
            AbstractValueElement::setTimeBaseFormula,
            AbstractValueElement::setTimeBase );
        FormulaEvaluator.evalAfterReadingProperty(
            useLeadingZeroFormula,
            useLeadingZero,
            this,
            AbstractValueElement::setUseLeadingZeroFormula,
            AbstractValueElement::setUseLeadingZero );
        FormulaEvaluator.evalAfterReadingProperty(
            useOneCurrencySymbolPerPageFormula,
            useOneCurrencySymbolPerPage,
            this,
            AbstractValueElement::setUseOneCurrencySymbolPerPageFormula,
            AbstractValueElement::setUseOneCurrencySymbolPerPage );
        FormulaEvaluator.evalAfterReadingProperty(
            useThousandsSeparatorFormula,
            useThousandsSeparator,
            this,
            AbstractValueElement::setUseThousandsSeparatorFormula,
            AbstractValueElement::setUseThousandsSeparator );
        FormulaEvaluator.evalAfterReadingProperty(
            yearTypeFormula,
            yearType,
            this,
            AbstractValueElement::setYearTypeFormula,
            AbstractValueElement::setYearType );
    }
}

package com.inet.report;

import com.inet.annotations.PublicApi;

/**
 * The format properties of an element that shows a value: number, currency, date, time and boolean formats, each of which can be computed by a property formula.
 */
@PublicApi
public interface ValueProperties {

    /**
     * Get am string.
     * @return the value
     */
    String getAmString();

    /**
     * Set am string.
     * @param amStr the value
     */
    void setAmString( String amStr );

    /**
     * Get am string formula.
     * @return the value
     */
    FormulaField getAmStringFormula();

    /**
     * Set am string formula.
     * @param amString the value
     */
    void setAmStringFormula( FormulaField amString );

    /**
     * Get pm string.
     * @return the value
     */
    String getPmString();

    /**
     * Set pm string.
     * @param pmStr the value
     */
    void setPmString( String pmStr );

    /**
     * Get pm string formula.
     * @return the value
     */
    FormulaField getPmStringFormula();

    /**
     * Set pm string formula.
     * @param pmStr the value
     */
    void setPmStringFormula( FormulaField pmStr );

    /**
     * Set time base.
     * @param timeBase the value
     */
    void setTimeBase( int timeBase );

    /**
     * Get time base.
     * @return the value
     */
    int getTimeBase();

    /**
     * Set time base formula.
     * @param timeBase the value
     */
    void setTimeBaseFormula( FormulaField timeBase );

    /**
     * Get time base formula.
     * @return the value
     */
    FormulaField getTimeBaseFormula();

    /**
     * Get am pm order.
     * @return the value
     */
    int getAmPmOrder();

    /**
     * Set am pm order.
     * @param order the value
     */
    void setAmPmOrder( int order );

    /**
     * Get am pm order formula.
     * @return the value
     */
    FormulaField getAmPmOrderFormula();

    /**
     * Set am pm order formula.
     * @param amPmOrder the value
     */
    void setAmPmOrderFormula( FormulaField amPmOrder );

    /**
     * Set hour type.
     * @param hourType the value
     */
    void setHourType( int hourType );

    /**
     * Get hour type.
     * @return the value
     */
    int getHourType();

    /**
     * Set hour type formula.
     * @param hourType the value
     */
    void setHourTypeFormula( FormulaField hourType );

    /**
     * Get hour type formula.
     * @return the value
     */
    FormulaField getHourTypeFormula();

    /**
     * Set minute type.
     * @param minuteType the value
     */
    void setMinuteType( int minuteType );

    /**
     * Get minute type.
     * @return the value
     */
    int getMinuteType();

    /**
     * Set minute type formula.
     * @param minuteType the value
     */
    void setMinuteTypeFormula( FormulaField minuteType );

    /**
     * Get minute type formula.
     * @return the value
     */
    FormulaField getMinuteTypeFormula();

    /**
     * Set second type.
     * @param secondType the value
     */
    void setSecondType( int secondType );

    /**
     * Get second type.
     * @return the value
     */
    int getSecondType();

    /**
     * Set second type formula.
     * @param secondType the value
     */
    void setSecondTypeFormula( FormulaField secondType );

    /**
     * Get second type formula.
     * @return the value
     */
    FormulaField getSecondTypeFormula();

    /**
     * Get hour minute separator.
     * @return the value
     */
    String getHourMinuteSeparator();

    /**
     * Set hour minute separator.
     * @param until the value
     */
    void setHourMinuteSeparator( String until );

    /**
     * Set hour minute separator formula.
     * @param until the value
     */
    void setHourMinuteSeparatorFormula( FormulaField until );

    /**
     * Get hour minute separator formula.
     * @return the value
     */
    FormulaField getHourMinuteSeparatorFormula();

    /**
     * Set minute second separator.
     * @param minSec the value
     */
    void setMinuteSecondSeparator( String minSec );

    /**
     * Get minute second separator.
     * @return the value
     */
    String getMinuteSecondSeparator();

    /**
     * Set minute second separator formula.
     * @param before the value
     */
    void setMinuteSecondSeparatorFormula( FormulaField before );

    /**
     * Get minute second separator formula.
     * @return the value
     */
    FormulaField getMinuteSecondSeparatorFormula();

    /**
     * Get date format type.
     * @return the value
     */
    int getDateFormatType();

    /**
     * Set date format type.
     * @param newValue the value
     */
    void setDateFormatType( int newValue );

    /**
     * Get date format type formula.
     * @return the value
     */
    FormulaField getDateFormatTypeFormula();

    /**
     * Set date format type formula.
     * @param DateWindowsDefaultType the value
     */
    void setDateFormatTypeFormula( FormulaField DateWindowsDefaultType );

    /**
     * Get time format type.
     * @return the value
     */
    int getTimeFormatType();

    /**
     * Set time format type.
     * @param newValue the value
     */
    void setTimeFormatType( int newValue );

    /**
     * Get time format type formula.
     * @return the value
     */
    FormulaField getTimeFormatTypeFormula();

    /**
     * Set time format type formula.
     * @param ftype the value
     */
    void setTimeFormatTypeFormula( FormulaField ftype );

    /**
     * Get number format type.
     * @return the value
     */
    int getNumberFormatType();

    /**
     * Set number format type.
     * @param newValue the value
     */
    void setNumberFormatType( int newValue );

    /**
     * Get number format type formula.
     * @return the value
     */
    FormulaField getNumberFormatTypeFormula();

    /**
     * Set number format type formula.
     * @param ntype the value
     */
    void setNumberFormatTypeFormula( FormulaField ntype );

    /**
     * Get date calendar type.
     * @return the value
     */
    int getDateCalendarType();

    /**
     * Set date calendar type.
     * @param newValue the value
     */
    void setDateCalendarType( int newValue );

    /**
     * Get date calendar type formula.
     * @return the value
     */
    FormulaField getDateCalendarTypeFormula();

    /**
     * Set date calendar type formula.
     * @param dateCalendarType the value
     */
    void setDateCalendarTypeFormula( FormulaField dateCalendarType );

    /**
     * Get date era type.
     * @return the value
     */
    int getDateEraType();

    /**
     * Set date era type.
     * @param newValue the value
     */
    void setDateEraType( int newValue );

    /**
     * Get date era type formula.
     * @return the value
     */
    FormulaField getDateEraTypeFormula();

    /**
     * Set date era type formula.
     * @param dateEraType the value
     */
    void setDateEraTypeFormula( FormulaField dateEraType );

    /**
     * Get day type.
     * @return the value
     */
    int getDayType();

    /**
     * Set day type.
     * @param newValue the value
     */
    void setDayType( int newValue );

    /**
     * Get day type formula.
     * @return the value
     */
    FormulaField getDayTypeFormula();

    /**
     * Set day type formula.
     * @param DayType the value
     */
    void setDayTypeFormula( FormulaField DayType );

    /**
     * Set month type.
     * @param newValue the value
     */
    void setMonthType( int newValue );

    /**
     * Get month type.
     * @return the value
     */
    int getMonthType();

    /**
     * Set month type formula.
     * @param MonthType the value
     */
    void setMonthTypeFormula( FormulaField MonthType );

    /**
     * Get month type formula.
     * @return the value
     */
    FormulaField getMonthTypeFormula();

    /**
     * Set year type.
     * @param newValue the value
     */
    void setYearType( int newValue );

    /**
     * Get year type.
     * @return the value
     */
    int getYearType();

    /**
     * Set year type formula.
     * @param YearType the value
     */
    void setYearTypeFormula( FormulaField YearType );

    /**
     * Get year type formula.
     * @return the value
     */
    FormulaField getYearTypeFormula();

    /**
     * Get day of week position.
     * @return the value
     */
    int getDayOfWeekPosition();

    /**
     * Set day of week position.
     * @param newValue the value
     */
    void setDayOfWeekPosition( int newValue );

    /**
     * Get day of week position formula.
     * @return the value
     */
    FormulaField getDayOfWeekPositionFormula();

    /**
     * Set day of week position formula.
     * @param dayOfWeekPosition the value
     */
    void setDayOfWeekPositionFormula( FormulaField dayOfWeekPosition );

    /**
     * Get day of week enclosure.
     * @return the value
     */
    int getDayOfWeekEnclosure();

    /**
     * Set day of week enclosure.
     * @param newValue the value
     */
    void setDayOfWeekEnclosure( int newValue );

    /**
     * Get day of week enclosure formula.
     * @return the value
     */
    FormulaField getDayOfWeekEnclosureFormula();

    /**
     * Set day of week enclosure formula.
     * @param dayOfWeekEnclosure the value
     */
    void setDayOfWeekEnclosureFormula( FormulaField dayOfWeekEnclosure );

    /**
     * Set day of week separator.
     * @param newValue the value
     */
    void setDayOfWeekSeparator( String newValue );

    /**
     * Get day of week separator.
     * @return the value
     */
    String getDayOfWeekSeparator();

    /**
     * Set day of week separator formula.
     * @param dayOfWeekSep the value
     */
    void setDayOfWeekSeparatorFormula( FormulaField dayOfWeekSep );

    /**
     * Get day of week separator formula.
     * @return the value
     */
    FormulaField getDayOfWeekSeparatorFormula();

    /**
     * Get day of week type.
     * @return the value
     */
    int getDayOfWeekType();

    /**
     * Set day of week type.
     * @param newValue the value
     */
    void setDayOfWeekType( int newValue );

    /**
     * Get day of week type formula.
     * @return the value
     */
    FormulaField getDayOfWeekTypeFormula();

    /**
     * Set day of week type formula.
     * @param dayOfWeek the value
     */
    void setDayOfWeekTypeFormula( FormulaField dayOfWeek );

    /**
     * Get date order.
     * @return the value
     */
    int getDateOrder();

    /**
     * Set date order.
     * @param order the value
     */
    void setDateOrder( int order );

    /**
     * Get date order formula.
     * @return the value
     */
    FormulaField getDateOrderFormula();

    /**
     * Set date order formula.
     * @param DateOrder the value
     */
    void setDateOrderFormula( FormulaField DateOrder );

    /**
     * Get date prefix separator.
     * @return the value
     */
    String getDatePrefixSeparator();

    /**
     * Set date prefix separator.
     * @param newValue the value
     */
    void setDatePrefixSeparator( String newValue );

    /**
     * Get date prefix separator formula.
     * @return the value
     */
    FormulaField getDatePrefixSeparatorFormula();

    /**
     * Set date prefix separator formula.
     * @param datePrefixSeparator the value
     */
    void setDatePrefixSeparatorFormula( FormulaField datePrefixSeparator );

    /**
     * Get date first separator.
     * @return the value
     */
    String getDateFirstSeparator();

    /**
     * Set date first separator.
     * @param newValue the value
     */
    void setDateFirstSeparator( String newValue );

    /**
     * Get date first separator formula.
     * @return the value
     */
    FormulaField getDateFirstSeparatorFormula();

    /**
     * Set date first separator formula.
     * @param dateFirstSeparator the value
     */
    void setDateFirstSeparatorFormula( FormulaField dateFirstSeparator );

    /**
     * Get date second separator.
     * @return the value
     */
    String getDateSecondSeparator();

    /**
     * Set date second separator.
     * @param newValue the value
     */
    void setDateSecondSeparator( String newValue );

    /**
     * Get date second separator formula.
     * @return the value
     */
    FormulaField getDateSecondSeparatorFormula();

    /**
     * Set date second separator formula.
     * @param dateSecondSeparator the value
     */
    void setDateSecondSeparatorFormula( FormulaField dateSecondSeparator );

    /**
     * Get date suffix separator.
     * @return the value
     */
    String getDateSuffixSeparator();

    /**
     * Set date suffix separator.
     * @param newValue the value
     */
    void setDateSuffixSeparator( String newValue );

    /**
     * Get date suffix separator formula.
     * @return the value
     */
    FormulaField getDateSuffixSeparatorFormula();

    /**
     * Set date suffix separator formula.
     * @param dateSuffixSeparator the value
     */
    void setDateSuffixSeparatorFormula( FormulaField dateSuffixSeparator );

    /**
     * Set date time order.
     * @param dtmOrder the value
     */
    void setDateTimeOrder( int dtmOrder );

    /**
     * Get date time order.
     * @return the value
     */
    int getDateTimeOrder();

    /**
     * Set date time order formula.
     * @param dateTimeOrder the value
     */
    void setDateTimeOrderFormula( FormulaField dateTimeOrder );

    /**
     * Get date time order formula.
     * @return the value
     */
    FormulaField getDateTimeOrderFormula();

    /**
     * Set date time separator.
     * @param newValue the value
     */
    void setDateTimeSeparator( String newValue );

    /**
     * Get date time separator.
     * @return the value
     */
    String getDateTimeSeparator();

    /**
     * Set date time separator formula.
     * @param dateTimeSeparator the value
     */
    void setDateTimeSeparatorFormula( FormulaField dateTimeSeparator );

    /**
     * Get date time separator formula.
     * @return the value
     */
    FormulaField getDateTimeSeparatorFormula();

    /**
     * Get boolean format output type.
     * @return the value
     */
    int getBooleanFormatOutputType();

    /**
     * Set boolean format output type.
     * @param newValue the value
     */
    void setBooleanFormatOutputType( int newValue );

    /**
     * Set boolean format output type formula.
     * @param BooleanFormatOutputType the value
     */
    void setBooleanFormatOutputTypeFormula( FormulaField BooleanFormatOutputType );

    /**
     * Get boolean format output type formula.
     * @return the value
     */
    FormulaField getBooleanFormatOutputTypeFormula();

    /**
     * Get currency position.
     * @return the value
     */
    int getCurrencyPosition();

    /**
     * Set currency position.
     * @param newValue the value
     */
    void setCurrencyPosition( int newValue );

    /**
     * Get currency position formula.
     * @return the value
     */
    FormulaField getCurrencyPositionFormula();

    /**
     * Set currency position formula.
     * @param CurrencyPosition the value
     */
    void setCurrencyPositionFormula( FormulaField CurrencyPosition );

    /**
     * Set currency symbol.
     * @param newValue the value
     */
    void setCurrencySymbol( String newValue );

    /**
     * Get currency symbol.
     * @return the value
     */
    String getCurrencySymbol();

    /**
     * Set currency symbol formula.
     * @param CurrencySymbol the value
     */
    void setCurrencySymbolFormula( FormulaField CurrencySymbol );

    /**
     * Get currency symbol formula.
     * @return the value
     */
    FormulaField getCurrencySymbolFormula();

    /**
     * Set currency symbol type.
     * @param newValue the value
     */
    void setCurrencySymbolType( int newValue );

    /**
     * Set currency separator.
     * @param newCurrencySeparator the value
     */
    void setCurrencySeparator( String newCurrencySeparator );

    /**
     * Get currency separator.
     * @return the value
     */
    String getCurrencySeparator();

    /**
     * Get currency separator formula.
     * @return the value
     */
    FormulaField getCurrencySeparatorFormula();

    /**
     * Set currency separator formula.
     * @param newFormula the value
     */
    void setCurrencySeparatorFormula( FormulaField newFormula );

    /**
     * Get currency symbol type.
     * @return the value
     */
    int getCurrencySymbolType();

    /**
     * Set currency symbol type formula.
     * @param CurrencySymbolType the value
     */
    void setCurrencySymbolTypeFormula( FormulaField CurrencySymbolType );

    /**
     * Get currency symbol type formula.
     * @return the value
     */
    FormulaField getCurrencySymbolTypeFormula();

    /**
     * Set use one currency symbol per page.
     * @param newValue the value
     */
    void setUseOneCurrencySymbolPerPage( boolean newValue );

    /**
     * Get use one currency symbol per page.
     * @return the value
     */
    boolean getUseOneCurrencySymbolPerPage();

    /**
     * Set use one currency symbol per page formula.
     * @param UseOneCurrencySymbolPerPage the value
     */
    void setUseOneCurrencySymbolPerPageFormula( FormulaField UseOneCurrencySymbolPerPage );

    /**
     * Get use one currency symbol per page formula.
     * @return the value
     */
    FormulaField getUseOneCurrencySymbolPerPageFormula();

    /**
     * Get n decimal places.
     * @return the value
     */
    int getNDecimalPlaces();

    /**
     * Set n decimal places.
     * @param newValue the value
     */
    void setNDecimalPlaces( int newValue );

    /**
     * Get n decimal places formula.
     * @return the value
     */
    FormulaField getNDecimalPlacesFormula();

    /**
     * Set n decimal places formula.
     * @param NDecimalPlaces the value
     */
    void setNDecimalPlacesFormula( FormulaField NDecimalPlaces );

    /**
     * Get decimal separator symbol.
     * @return the value
     */
    String getDecimalSeparatorSymbol();

    /**
     * Set decimal separator symbol.
     * @param newValue the value
     */
    void setDecimalSeparatorSymbol( String newValue );

    /**
     * Get decimal separator symbol formula.
     * @return the value
     */
    FormulaField getDecimalSeparatorSymbolFormula();

    /**
     * Set decimal separator symbol formula.
     * @param DecimalSeparatorSymbol the value
     */
    void setDecimalSeparatorSymbolFormula( FormulaField DecimalSeparatorSymbol );

    /**
     * Set reverse sign for display.
     * @param newValue the value
     */
    void setReverseSignForDisplay( boolean newValue );

    /**
     * Is reverse sign for display.
     * @return the value
     */
    boolean isReverseSignForDisplay();

    /**
     * Get reverse sign for display formula.
     * @return the value
     */
    FormulaField getReverseSignForDisplayFormula();

    /**
     * Set reverse sign for display formula.
     * @param ReverseSignForDisplay the value
     */
    void setReverseSignForDisplayFormula( FormulaField ReverseSignForDisplay );

    /**
     * Set suppress if zero.
     * @param newValue the value
     */
    void setSuppressIfZero( boolean newValue );

    /**
     * Get suppress if zero.
     * @return the value
     */
    boolean getSuppressIfZero();

    /**
     * Set suppress if zero formula.
     * @param isSuppressIfZero the value
     */
    void setSuppressIfZeroFormula( FormulaField isSuppressIfZero );

    /**
     * Get suppress if zero formula.
     * @return the value
     */
    FormulaField getSuppressIfZeroFormula();

    /**
     * Set use thousands separator.
     * @param newValue the value
     */
    void setUseThousandsSeparator( boolean newValue );

    /**
     * Get use thousands separator.
     * @return the value
     */
    boolean getUseThousandsSeparator();

    /**
     * Set use thousands separator formula.
     * @param UseThousandsSeparator the value
     */
    void setUseThousandsSeparatorFormula( FormulaField UseThousandsSeparator );

    /**
     * Get use thousands separator formula.
     * @return the value
     */
    FormulaField getUseThousandsSeparatorFormula();

    /**
     * Set thousands separator symbol.
     * @param symbol the value
     */
    void setThousandsSeparatorSymbol( String symbol );

    /**
     * Get thousands separator symbol.
     * @return the value
     */
    String getThousandsSeparatorSymbol();

    /**
     * Set thousands separator symbol formula.
     * @param ThousandsSeparatorSymbol the value
     */
    void setThousandsSeparatorSymbolFormula( FormulaField ThousandsSeparatorSymbol );

    /**
     * Get thousands separator symbol formula.
     * @return the value
     */
    FormulaField getThousandsSeparatorSymbolFormula();

    /**
     * Set rounding.
     * @param newValue the value
     */
    void setRounding( int newValue );

    /**
     * Get rounding.
     * @return the value
     */
    int getRounding();

    /**
     * Set rounding formula.
     * @param Rounding the value
     */
    void setRoundingFormula( FormulaField Rounding );

    /**
     * Get rounding formula.
     * @return the value
     */
    FormulaField getRoundingFormula();

    /**
     * Set rounding mode.
     * @param newValue the value
     */
    void setRoundingMode( int newValue );

    /**
     * Get rounding mode.
     * @return the value
     */
    int getRoundingMode();

    /**
     * Set rounding mode formula.
     * @param RoundingMode the value
     */
    void setRoundingModeFormula( FormulaField RoundingMode );

    /**
     * Get rounding mode formula.
     * @return the value
     */
    FormulaField getRoundingModeFormula();

    /**
     * Set negative type.
     * @param newValue the value
     */
    void setNegativeType( int newValue );

    /**
     * Get negative type.
     * @return the value
     */
    int getNegativeType();

    /**
     * Set negative type formula.
     * @param NegativeType the value
     */
    void setNegativeTypeFormula( FormulaField NegativeType );

    /**
     * Get negative type formula.
     * @return the value
     */
    FormulaField getNegativeTypeFormula();

    /**
     * Set use leading zero.
     * @param newValue the value
     */
    void setUseLeadingZero( boolean newValue );

    /**
     * Get use leading zero.
     * @return the value
     */
    boolean getUseLeadingZero();

    /**
     * Set use leading zero formula.
     * @param UseLeadingZero the value
     */
    void setUseLeadingZeroFormula( FormulaField UseLeadingZero );

    /**
     * Get use leading zero formula.
     * @return the value
     */
    FormulaField getUseLeadingZeroFormula();

    /**
     * Set zero value string.
     * @param newValue the value
     */
    void setZeroValueString( String newValue );

    /**
     * Get zero value string.
     * @return the value
     */
    String getZeroValueString();

    /**
     * Set numeral language.
     * @param language the value
     */
    void setNumeralLanguage( int language );

    /**
     * Get numeral language.
     * @return the value
     */
    int getNumeralLanguage();

    /**
     * Set allow field clipping.
     * @param newValue the value
     */
    void setAllowFieldClipping( boolean newValue );

    /**
     * Is allow field clipping.
     * @return the value
     */
    boolean isAllowFieldClipping();

    /**
     * Set allow field clipping formula.
     * @param newField the value
     */
    void setAllowFieldClippingFormula( FormulaField newField );

    /**
     * Get allow field clipping formula.
     * @return the value
     */
    FormulaField getAllowFieldClippingFormula();

    /**
     * Get manual format formula.
     * @return the value
     */
    FormulaField getManualFormatFormula();

    /**
     * Set manual format formula.
     * @param newFormula the value
     */
    void setManualFormatFormula( FormulaField newFormula );
}

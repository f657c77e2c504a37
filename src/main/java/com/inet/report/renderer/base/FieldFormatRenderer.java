/*
 * Builds the NumberFormatInfo, DateFormatInfo, TimeFormatInfo and DateTimeFormatInfo objects used
 * to print a field element, and holds the element's field layout controller between layout passes.
 * Each getter first checks whether any formula-driven property of its kind is set, and keeps the
 * answer in a per-kind state: 0 means not yet checked, 1 means no formulas, 2 means formulas
 * present. In state 1 the object is built once from the stored properties and cached in a field,
 * so later calls return that same object. In state 2 every call evaluates each formula against the
 * element's field through FormulaEvaluator and returns a new object. The number getter also tracks
 * the highest zoom factor seen so far, and uses it to blank repeated currency symbols.
 */
package com.inet.report.renderer.base;

import com.inet.report.ElementHelper;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.FormulaEvaluator;
import com.inet.report.ParameterApplier;
import com.inet.report.ReportRenderer;
import com.inet.report.RichTextLayouter;
import com.inet.report.formula.FormatUtils;
import com.inet.report.renderer.doc.controller.FieldLayoutController;
import com.inet.report.util.PatternNumberFormat;

import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.TimeZone;

import javax.annotation.Nullable;

/**
 * Contains helper fields for the rendering of a field element
 * 
 */
public class FieldFormatRenderer extends ElementRenderer<FieldElement>
{
    /**
     * cached number format
     */
    private com.inet.report.renderer.doc.NumberFormatInfo numberFormat;

    /**
     * the state of formulas used for numbers
     */
    private int numberFormatState = 0;

    /**
     * cached date format
     */
    private com.inet.report.renderer.doc.DateFormatInfo dateFormat;

    /**
     * the state of formulas used for dates
     */
    private int dateFormatState = 0;

    /**
     * cached time format
     */
    private com.inet.report.renderer.doc.TimeFormatInfo timeFormat;

    /**
     * the state of formulas used for times
     */
    private int timeFormatState = 0;

    /**
     * cached date-time format
     */
    private com.inet.report.renderer.doc.DateTimeFormatInfo dateTimeFormat;

    /**
     * the state of formulas used for datetimes
     */
    private int dateTimeFormatState = 0;
    
    /**
     * the layout controller of the field element
     */
    private FieldLayoutController sectionLayout;
    
    /**
     * the highest value passed to isNewMax so far
     */
    private int maxLevel;

    /**
     * Creates a new instance
     *
     * @param parentRenderer parent renderer
     * @param element the represented field element
     */
    public FieldFormatRenderer( SectionRenderer parentRenderer, FieldElement element )
    {
        // Only passes the section renderer and element to ElementRenderer. All caches start empty
        // and all four states start at 0, so the first call of each getter decides whether
        // formulas exist for that kind.
        super( parentRenderer, element );
    }

    /**
     * Number format
     *
     * @param renderer current renderer
     * @return format
     */
    public com.inet.report.renderer.doc.NumberFormatInfo getNumberFormat( ReportRenderer<?> renderer )
    {
        // A cached object is stored only on the state 1 path, so this shortcut never skips formula
        // evaluation for an element that has formulas.
        if( numberFormat != null )
        {
            return numberFormat;
        }
        FieldElement element = getElement();
        Field field = element.getField();
        // The formula scan runs once per instance. Its result then holds for the life of this
        // renderer, because reset in this class does not clear the states.
        if( numberFormatState == 0 )
        {
            // State 1 needs every listed formula check to pass and one-currency-symbol-per-page to
            // be off. With that option on, control always goes on to the isNewMax check further
            // down, which the cached path skips.
            if( hasNoFormula( element.getNumberFormatTypeFormula() ) && hasNoFormula( element.getSuppressIfZeroFormula() )
                && hasNoFormula( element.getNegativeTypeFormula() ) && hasNoFormula( element.getUseThousandsSeparatorFormula() )
                && hasNoFormula( element.getUseLeadingZeroFormula() ) && hasNoFormula( element.getNDecimalPlacesFormula() )
                && hasNoFormula( element.getRoundingFormula() ) && hasNoFormula( element.getRoundingModeFormula() )
                && hasNoFormula( element.getCurrencySymbolTypeFormula() ) && hasNoFormula( element.getUseOneCurrencySymbolPerPageFormula() )
                && hasNoFormula( element.getCurrencyPositionFormula() ) && hasNoFormula( element.getThousandsSeparatorSymbolFormula() )
                && hasNoFormula( element.getDecimalSeparatorSymbolFormula() ) && hasNoFormula( element.getCurrencySymbolFormula() )
                && !element.getUseOneCurrencySymbolPerPage() 
                && hasNoFormula( element.getAllowFieldClippingFormula() )
                && hasNoFormula( element.getReverseSignForDisplayFormula() )
                && hasNoFormula( element.getCurrencySeparatorFormula() ) )
            {
                numberFormatState = 1;
            }
            else
            {
                numberFormatState = 2;
            }
        }
        // -1 on the element means it has no numeral language of its own, so the renderer's value
        // is used; any other element value takes precedence.
        int numeralLanguage = element.getNumeralLanguage() == -1 ? renderer.getNumeralLanguage() : element.getNumeralLanguage();
        // numeric number formatting by natural or pattern format
        int groupingSeparator = element.getRounding();
        int roundingMode = element.getRoundingMode();
        String groupingSeparatorSymbol = element.getThousandsSeparatorSymbol();
        String currencySeparator = element.getCurrencySeparator();
        boolean suppressIfZero = element.getSuppressIfZero();
        String decimalSeparatorSymbol = element.getDecimalSeparatorSymbol();
        String zeroValueString = element.getZeroValueString();
        boolean useLeadingZero = element.getUseLeadingZero();
        boolean useThousandsSeparator = element.getUseThousandsSeparator();
        int nDecimalPlaces = element.getNDecimalPlaces();

        // For every type except 2, the element's own rounding, separator, zero-value, suppress and
        // leading-zero settings are replaced. The decimals are fixed for types 6 and 3, the
        // rounding mode becomes 6, separators come from the renderer's default locale, and
        // thousands separators and leading zeros are switched on.
        if( element.getNumberFormatType() != 2 )
        {
            if( element.getNumberFormatType() == 6 )
            {
                nDecimalPlaces = 2;
            }
            else if( element.getNumberFormatType() == 3 )
            {
                nDecimalPlaces = 0;
            }

            // The rounding value is the decimal count with its sign flipped. Type 6 forces 2
            // decimals, giving -2; type 3 forces 0, giving 0; other types keep the element's
            // count, so 4 decimals give -4.
            groupingSeparator = -nDecimalPlaces;
            roundingMode = 6;
            // The symbols are read from the locale's number format, not from the element. A custom
            // decimal or thousands symbol on the element therefore only takes effect for type 2.
            DecimalFormatSymbols dcD = FormatUtils.getNumberFormat( renderer.defaultLocale ).getDecimalFormatSymbols();
            decimalSeparatorSymbol = String.valueOf( dcD.getDecimalSeparator() );
            groupingSeparatorSymbol = String.valueOf( dcD.getGroupingSeparator() );
            // A single space is the currency separator unless the element's resolved format is a
            // PatternNumberFormat, in which case that format supplies the separator.
            currencySeparator = " "; 
            suppressIfZero = false;
            zeroValueString = null;
            useLeadingZero = true;
            useThousandsSeparator = true;

            Format format = ElementHelper.getElementFormat( element );
            if( format instanceof PatternNumberFormat )
            {
                currencySeparator = ( (PatternNumberFormat)format ).getCurrencySeparator();
            }
        }

        // No formula exists here, so the values computed above are final. The object is stored and
        // returned unchanged by every later call.
        if( numberFormatState == 1 )
        {
            // evaluate only once because there are no formulas
            return numberFormat = new com.inet.report.renderer.doc.NumberFormatInfo( element.getNumberFormatType(), suppressIfZero, 
                    element.getNegativeType(), useThousandsSeparator, useLeadingZero, nDecimalPlaces, groupingSeparator, 
                    roundingMode, element.getCurrencySymbolType(), element.getUseOneCurrencySymbolPerPage(), 
                    element.getCurrencyPosition(), groupingSeparatorSymbol, decimalSeparatorSymbol, 
                    element.getCurrencySymbol(), element.isAllowFieldClipping(), 
                    element.isReverseSignForDisplay(), zeroValueString, numeralLanguage, currencySeparator );
        }
        // at least one formula exists, so the element is allowed to have one
        int evalNumberFormatType = FormulaEvaluator.evalIntegerProperty( element.getNumberFormatTypeFormula(),
                                                                         element.getNumberFormatType(),
                                                                         field );
        int evalNegativeType = FormulaEvaluator.evalIntegerProperty( element.getNegativeTypeFormula(),
                                                                     element.getNegativeType(),
                                                                     field );
        // The element's stored type, not evalNumberFormatType, decides which properties are
        // re-evaluated, so a formula that changes the type does not change this choice. Decimals
        // come from the formula only for types 2, 4 and 5; other types keep the value set above,
        // such as 2 for type 6.
        switch( element.getNumberFormatType() )
        {
            case 2:
            case 4:
            case 5:
                nDecimalPlaces = FormulaEvaluator.evalIntegerProperty( element.getNDecimalPlacesFormula(),
                                                                       element.getNDecimalPlaces(),
                                                                       field );
                break;
            default:
                break;
        }

        int evalCurrencySymbolType = FormulaEvaluator.evalIntegerProperty( element.getCurrencySymbolTypeFormula(),
                                                                           element.getCurrencySymbolType(),
                                                                           field );
        int evalCurrencyPosition = FormulaEvaluator.evalIntegerProperty( element.getCurrencyPositionFormula(),
                                                                         element.getCurrencyPosition(),
                                                                         field );
        boolean evalReverseSignForDisplay = FormulaEvaluator.evalBooleanProperty( element.getReverseSignForDisplayFormula(),
                                                                                  element.isReverseSignForDisplay(),
                                                                                  field );
        boolean evalUseOneCurrencySymbolPerPage = FormulaEvaluator.evalBooleanProperty( element.getUseOneCurrencySymbolPerPageFormula(),
                                                                                        element.getUseOneCurrencySymbolPerPage(),
                                                                                        field );
        String evalCurrencySymbol = FormulaEvaluator.evalStringProperty( element.getCurrencySymbolFormula(),
                                                                         element.getCurrencySymbol(),
                                                                         field );
        // The renderer's current zoom factor is the value isNewMax compares against the highest
        // zoom factor seen so far.
        int zoomFactor = renderer.zoomFactor;
        // With one currency symbol per page on, the symbol and its type are blanked whenever
        // isNewMax reports that the zoom factor did not rise. Example: with maxLevel 0 and zoom
        // 100, the first call raises maxLevel to 100 and keeps the symbol. A second call at zoom
        // 100 gets true back and blanks the symbol. maxLevel is never lowered in this class.
        if( evalUseOneCurrencySymbolPerPage && isNewMax( zoomFactor ) )
        {
            evalCurrencySymbol = "";
            evalCurrencySymbolType = 0;
        }
        // A symbol type other than 0 with an empty symbol falls back to type 0. This also applies
        // after the blanking just above, which sets both values.
        if( evalCurrencySymbolType != 0 && evalCurrencySymbol.isEmpty() )
        {
            evalCurrencySymbolType = 0;
        }

        // Only for type 2 do formulas drive rounding, rounding mode, separators, suppress-if-zero,
        // leading zero and thousands separator. The rounding formula result is negated, and the
        // default is negated beforehand, so a returned default restores the stored rounding: a
        // stored -2 is passed as 2 and comes back as -2.
        if( element.getNumberFormatType() == 2 )
        {
            // valid only for natural number format
            groupingSeparator = -FormulaEvaluator.evalIntegerProperty( element.getRoundingFormula(),
                                                                       -element.getRounding(),
                                                                       field );
            roundingMode = FormulaEvaluator.evalIntegerProperty( element.getRoundingModeFormula(),
                                                                 element.getRoundingMode(),
                                                                 field );
            decimalSeparatorSymbol = FormulaEvaluator.evalStringProperty( element.getDecimalSeparatorSymbolFormula(),
                                                                          element.getDecimalSeparatorSymbol(),
                                                                          field );
            groupingSeparatorSymbol = FormulaEvaluator.evalStringProperty( element.getThousandsSeparatorSymbolFormula(),
                                                                        element.getThousandsSeparatorSymbol(),
                                                                        field );
            // Type 2 takes the element's currency separator or its formula, never the
            // PatternNumberFormat separator used for the other types.
            currencySeparator = FormulaEvaluator.evalStringProperty( element.getCurrencySeparatorFormula(),
                                                                     element.getCurrencySeparator(),
                                                                     field );        
            suppressIfZero = FormulaEvaluator.evalBooleanProperty( element.getSuppressIfZeroFormula(),
                                                                   element.getSuppressIfZero(),
                                                                   field );
            // The zero value string has no formula of its own and is always read straight from the
            // element.
            zeroValueString = element.getZeroValueString();
            useLeadingZero = FormulaEvaluator.evalBooleanProperty( element.getUseLeadingZeroFormula(),
                                                                   element.getUseLeadingZero(),
                                                                   field );
            useThousandsSeparator = FormulaEvaluator.evalBooleanProperty( element.getUseThousandsSeparatorFormula(),
                                                                          element.getUseThousandsSeparator(),
                                                                          field ); 
        }
        else
        {
            // Other types derive rounding from the decimal count, which may come from a formula: a
            // formula yielding 3 for type 4 gives -3.
            groupingSeparator = -nDecimalPlaces;
        }

        // This result is not cached, so each call with formulas present builds a new object. Field
        // clipping is passed from the stored flag even though its formula was part of the state
        // check.
        return new com.inet.report.renderer.doc.NumberFormatInfo( evalNumberFormatType, suppressIfZero, evalNegativeType,
                                           useThousandsSeparator, useLeadingZero, nDecimalPlaces,
                                           groupingSeparator, roundingMode, evalCurrencySymbolType,
                                           evalUseOneCurrencySymbolPerPage, evalCurrencyPosition,
                                           groupingSeparatorSymbol, decimalSeparatorSymbol, evalCurrencySymbol,
                                           element.isAllowFieldClipping(),evalReverseSignForDisplay,
                                           zeroValueString, numeralLanguage, currencySeparator );
    }

    /**
     * 
     * Returns whether the given value zoomFactor does not exceed an internal max ( initially 0 ).
     * If it exceeds it, the return value is false and internal max is set to the higher value, otherwise true.
     * 
     * @param zoomFactor the zoomFactor to be compared
     * @return false if the given value exceeded the internal max, otherwise true
     */
    private boolean isNewMax( int zoomFactor )
    {
        // The comparison is strictly greater, so an equal zoom factor returns true. Because
        // maxLevel starts at 0, a first call with a zoom factor of 0 or below already returns
        // true.
        if( zoomFactor > maxLevel )
        {
            maxLevel = zoomFactor;
            return false;
        }
        return true;
    }
    
    /**
     * Date format
     *
     * @return format
     */
    public com.inet.report.renderer.doc.DateFormatInfo getDateFormat()
    {
        // As with numbers, the cache is filled only on the path where no date formula exists.
        if( dateFormat != null )
        {
            return dateFormat;
        }
        FieldElement element = getElement();
        Field field = element.getField();
        // The time zone is fetched from the renderer of the element's engine on every uncached
        // call. A cached object keeps the zone it was built with.
        TimeZone timeZone = ParameterApplier.getRenderer( ParameterApplier.getEngine( element ) ).getTimeZone();

        if( dateFormatState == 0 )
        {
            // State 1 needs every date-related formula check to pass. A single formula sends every
            // later call through full evaluation.
            if( hasNoFormula( element.getDateOrderFormula() ) && hasNoFormula( element.getYearTypeFormula() )
                && hasNoFormula( element.getMonthTypeFormula() ) && hasNoFormula( element.getDayTypeFormula() )
                && hasNoFormula( element.getDayOfWeekTypeFormula() ) && hasNoFormula( element.getDateFormatTypeFormula() )
                && hasNoFormula( element.getDateEraTypeFormula() ) && hasNoFormula( element.getDateCalendarTypeFormula() )
                && hasNoFormula( element.getDatePrefixSeparatorFormula() ) && hasNoFormula( element.getDateFirstSeparatorFormula() )
                && hasNoFormula( element.getDateSecondSeparatorFormula() ) && hasNoFormula( element.getDateSuffixSeparatorFormula() )
                && hasNoFormula( element.getDayOfWeekSeparatorFormula() ) && hasNoFormula( element.getDayOfWeekPositionFormula() )
                && hasNoFormula( element.getDayOfWeekEnclosureFormula() ) )
            {
                dateFormatState = 1;
            }
            else
            {
                dateFormatState = 2;
            }
        }
        // The stored properties and the current time zone go into one object that is kept for all
        // later calls.
        if( dateFormatState == 1 )
        {
            // evaluate only once because there are no formulas
            return dateFormat = new com.inet.report.renderer.doc.DateFormatInfo( element.getDateFormatType(), element.getDateOrder(), element.getYearType(),
                                                            element.getMonthType(), element.getDayType(),
                                                            element.getDayOfWeekType(), element.getDateEraType(),
                                                            element.getDateCalendarType(), element.getDatePrefixSeparator(),
                                                            element.getDateFirstSeparator(),
                                                            element.getDateSecondSeparator(),
                                                            element.getDateSuffixSeparator(),
                                                            element.getDayOfWeekSeparator(), element.getDayOfWeekPosition(),
                                                            element.getDayOfWeekEnclosure(), timeZone );
        }
        // at least one formula exists, so the element is allowed to have one
        int evalDateType = FormulaEvaluator.evalIntegerProperty( element.getDateFormatTypeFormula(),
                                                                 element.getDateFormatType(),
                                                                 field );
        // Each property evaluates its formula against the element's field, with the stored value
        // passed as the fallback. The separators are evaluated as strings and the rest as
        // integers.
        int evalDateOrder = FormulaEvaluator.evalIntegerProperty( element.getDateOrderFormula(),
                                                                  element.getDateOrder(),
                                                                  field );
        int evalYearType = FormulaEvaluator.evalIntegerProperty( element.getYearTypeFormula(),
                                                                 element.getYearType(),
                                                                 field );
        int evalMonthType = FormulaEvaluator.evalIntegerProperty( element.getMonthTypeFormula(),
                                                                  element.getMonthType(),
                                                                  field );
        int evalDayType = FormulaEvaluator.evalIntegerProperty( element.getDayTypeFormula(),
                                                                element.getDayType(),
                                                                field );
        int evalDayOfWeekType = FormulaEvaluator.evalIntegerProperty( element.getDayOfWeekTypeFormula(),
                                                                      element.getDayOfWeekType(),
                                                                      field );
        int evalEraType = FormulaEvaluator.evalIntegerProperty( element.getDateEraTypeFormula(),
                                                                element.getDateEraType(),
                                                                field );
        int evalCalendarType = FormulaEvaluator.evalIntegerProperty( element.getDateCalendarTypeFormula(),
                                                                     element.getDateCalendarType(),
                                                                     field );

        String evalPrefixSep = FormulaEvaluator.evalStringProperty( element.getDatePrefixSeparatorFormula(),
                                                                    element.getDatePrefixSeparator(),
                                                                    field );
        String evalFirstSep = FormulaEvaluator.evalStringProperty( element.getDateFirstSeparatorFormula(),
                                                                   element.getDateFirstSeparator(),
                                                                   field );
        String evalSecondSep = FormulaEvaluator.evalStringProperty( element.getDateSecondSeparatorFormula(),
                                                                    element.getDateSecondSeparator(),
                                                                    field );
        String evalSuffixSep = FormulaEvaluator.evalStringProperty( element.getDateSuffixSeparatorFormula(),
                                                                    element.getDateSuffixSeparator(),
                                                                    field );
        String evalDayOfWeekSep = FormulaEvaluator.evalStringProperty( element.getDayOfWeekSeparatorFormula(),
                                                                       element.getDayOfWeekSeparator(),
                                                                       field );
        int evalDayOfWeekPos = FormulaEvaluator.evalIntegerProperty( element.getDayOfWeekPositionFormula(),
                                                                     element.getDayOfWeekPosition(),
                                                                     field );
        int evalEnclosureType = FormulaEvaluator.evalIntegerProperty( element.getDayOfWeekEnclosureFormula(),
                                                                      element.getDayOfWeekEnclosure(),
                                                                      field );

        // A new object is built on each call, so formula results for the current field are picked
        // up every time.
        return new com.inet.report.renderer.doc.DateFormatInfo( evalDateType, evalDateOrder, evalYearType, evalMonthType, evalDayType,
                                           evalDayOfWeekType, evalEraType, evalCalendarType, evalPrefixSep, evalFirstSep,
                                           evalSecondSep, evalSuffixSep, evalDayOfWeekSep, evalDayOfWeekPos,
                                           evalEnclosureType, timeZone );
    }

    /**
     * Time format
     *
     * @return format
     */
    public com.inet.report.renderer.doc.TimeFormatInfo getTimeFormat()
    {
        // The time cache follows the same rule: it is set only when none of the time formulas
        // exists.
        if( timeFormat != null )
        {
            return timeFormat;
        }
        FieldElement element = getElement();
        Field field = element.getField();
        // The time zone is fetched here as for dates. A cached time format keeps the zone from its
        // first call.
        TimeZone timeZone = ParameterApplier.getRenderer( ParameterApplier.getEngine( element ) ).getTimeZone();

        if( timeFormatState == 0 )
        {
            // All ten time properties must be free of formulas for state 1. Otherwise every call
            // re-evaluates all of them.
            if( hasNoFormula( element.getTimeBaseFormula() ) && hasNoFormula( element.getAmPmOrderFormula() )
                && hasNoFormula( element.getHourTypeFormula() ) && hasNoFormula( element.getMinuteTypeFormula() )
                && hasNoFormula( element.getSecondTypeFormula() ) && hasNoFormula( element.getHourMinuteSeparatorFormula() )
                && hasNoFormula( element.getMinuteSecondSeparatorFormula() ) && hasNoFormula( element.getAmStringFormula() )
                && hasNoFormula( element.getPmStringFormula() ) && hasNoFormula( element.getTimeFormatTypeFormula() ) )
            {
                timeFormatState = 1;
            }
            else
            {
                timeFormatState = 2;
            }
        }
        // The stored properties and the time zone are cached together, and later calls return that
        // object.
        if( timeFormatState == 1 )
        {
            // evaluate only once because there are no formulas
            return timeFormat =
            			new com.inet.report.renderer.doc.TimeFormatInfo( element.getTimeFormatType(), element.getTimeBase(), element.getAmPmOrder(),
                                                element.getHourType(), element.getMinuteType(), element.getSecondType(),
                                                element.getHourMinuteSeparator(), element.getMinuteSecondSeparator(),
                                                element.getAmString(), element.getPmString(), timeZone );
        }
        // at least one formula exists, so the element is allowed to have one
        int evalTimeType = FormulaEvaluator.evalIntegerProperty( element.getTimeFormatTypeFormula(),
                                                                 element.getTimeFormatType(),
                                                                 field );
        // Each evaluation falls back to the element's stored value for the same property.
        int evalTimeBase = FormulaEvaluator.evalIntegerProperty( element.getTimeBaseFormula(),
                                                                 element.getTimeBase(),
                                                                 field );
        int evalAmPmOrder = FormulaEvaluator.evalIntegerProperty( element.getAmPmOrderFormula(),
                                                                  element.getAmPmOrder(),
                                                                  field );
        int evalHourType = FormulaEvaluator.evalIntegerProperty( element.getHourTypeFormula(),
                                                                 element.getHourType(),
                                                                 field );
        int evalMinuteType = FormulaEvaluator.evalIntegerProperty( element.getMinuteTypeFormula(),
                                                                   element.getMinuteType(),
                                                                   field );
        int evalSecondType = FormulaEvaluator.evalIntegerProperty( element.getSecondTypeFormula(),
                                                                   element.getSecondType(),
                                                                   field );
        String evalHourMinuteSep = FormulaEvaluator.evalStringProperty( element.getHourMinuteSeparatorFormula(),
                                                                        element.getHourMinuteSeparator(),
                                                                        field );
        String evalMinuteSecondSep = FormulaEvaluator.evalStringProperty( element.getMinuteSecondSeparatorFormula(),
                                                                          element.getMinuteSecondSeparator(),
                                                                          field );
        String evalAmString = FormulaEvaluator.evalStringProperty( element.getAmStringFormula(),
                                                                   element.getAmString(),
                                                                   field );
        String evalPmString = FormulaEvaluator.evalStringProperty( element.getPmStringFormula(),
                                                                   element.getPmString(),
                                                                   field );

        // This object is not cached, matching the date and number getters when formulas are
        // present.
        return new com.inet.report.renderer.doc.TimeFormatInfo( evalTimeType, evalTimeBase, evalAmPmOrder, evalHourType, evalMinuteType,
                                           evalSecondType, evalHourMinuteSep, evalMinuteSecondSep, evalAmString,
                                           evalPmString, timeZone );
    }

    /**
     * Date-time format
     *
     * @return format
     */
    public com.inet.report.renderer.doc.DateTimeFormatInfo getDateTimeFormat()
    {
        // The object is cached only after the state check finds no order or separator formula.
        if( dateTimeFormat != null )
        {
            return dateTimeFormat;
        }
        FieldElement element = getElement();
        Field field = element.getField();

        if( dateTimeFormatState == 0 )
        {
            // Only the order and the separator can be formula driven, so these two checks alone
            // decide the state.
            if( hasNoFormula( element.getDateTimeOrderFormula() )
                && hasNoFormula( element.getDateTimeSeparatorFormula() ) )
            {
                dateTimeFormatState = 1;
            }
            else
            {
                dateTimeFormatState = 2;
            }
        }
        // The stored order and separator are kept for all later calls.
        if( dateTimeFormatState == 1 )
        {
            // evaluate only once because there are no formulas
            return dateTimeFormat = new com.inet.report.renderer.doc.DateTimeFormatInfo( element.getDateTimeOrder(),
                                                                element.getDateTimeSeparator() );
        }
        // at least one formula exists, so the element is allowed to have one
        int evalDateTimeOrder = FormulaEvaluator.evalIntegerProperty( element.getDateTimeOrderFormula(),
                                                                      element.getDateTimeOrder(),
                                                                      field );
        // The separator is evaluated as a string and the order as an integer, each with the stored
        // value as its fallback.
        String evalSep = FormulaEvaluator.evalStringProperty( element.getDateTimeSeparatorFormula(),
                                                              element.getDateTimeSeparator(),
                                                              field );

        // Unlike the date and time objects, this one carries no time zone. A new one is built on
        // each formula-driven call.
        return new com.inet.report.renderer.doc.DateTimeFormatInfo( evalDateTimeOrder, evalSep );
    }
    
    /**
     * Resets layout state for a new pass. The format caches, the four states and maxLevel stay as
     * they are.
     */
    @Override
    public void reset()
    {
        // After reset the controller must be supplied again through setSectionLayout before the
        // next pass reads it.
        this.sectionLayout = null;
        // Clears the page break info that RichTextLayouter stores for this element, before the
        // base class resets its own state.
        RichTextLayouter.setPageBreakInfo( getElement(), null );
        // The base reset runs last, after this class's layout state is cleared.
        super.reset();
    }
    
    /**
     * @return the layout controller of the field element
     */
    public @Nullable FieldLayoutController getSectionLayout()
    {
        // Null until setSectionLayout is called, and again after each reset.
        return sectionLayout;
    }
    
    /**
     * @param sectionLayout the layout controller of the field element
     */
    public void setSectionLayout( @Nullable FieldLayoutController sectionLayout )
    {
        // Null is accepted and has the same effect as the clearing in reset.
        this.sectionLayout = sectionLayout;
    }
    
}

package com.inet.report.prompt;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.DefaultValue;
import com.inet.report.Engine;
import com.inet.report.ElementHelper;
import com.inet.report.FieldElement;
import com.inet.report.ParameterApplier;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportRenderer;
import com.inet.report.Section;
import com.inet.report.util.PromptUtils;

import java.util.Date;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Internal class for the filter of {@link DefaultValue}
 */
class DefaultValueFilter
{

    /**
     * The filter we use
     */
    private String normalizedFilter, descFilter;

    /**
     * The value type
     */
    private int valueType;

    /**
     * True if only the description is shown
     */
    private boolean noValue;

    /**
     * The context to render the values
     */
    private ReportRenderer rc;

    /**
     * The field to render values
     */
    private FieldElement fe;

    /**
     * The formatting function for value
     */
    private Function<Object, String> number, desc;

    /**
     * Pattern to split the dates 1234-56-78 in 1234,56,78
     */
    private Pattern datePattern;

    /**
     * The parts for the date filter
     */
    private String[] dateFilter;

    /**
     * A filter.
     * 
     * @param field the prompt field to filter
     * @param filter the originating filter text
     * @param engine the engine to use
     * @throws ReportException if an error occurs
     */
    DefaultValueFilter( @Nonnull PromptField field, @Nullable String filter, @Nonnull Engine engine )
                                                                                                     throws ReportException
    {
        rc = ParameterApplier.getRenderer( engine );
        Section section = engine.getArea( 0 ).getSection( 0 );
        // The element is added and removed again at once. It only serves as a formatter for this
        // field and never stays in the report.
        fe = section.addFieldElement( field, 0, 0, 0, 0 );
        section.remove( fe );
        fe.setCurrencySymbolType( 0 );
        valueType = field.getValueType();
        noValue = field.isDescriptionOnly();

        // With no filter, desc remains null, and toLocalizedKey then accepts every value of the
        // right type.
        if( StringFunctions.isEmpty( filter ) )
        {
            // no filter, no more initialization neccessary
            return;
        }

        desc = o -> o == null ? "" : o.toString().toLowerCase();
        descFilter = desc.apply( filter );
        if( !noValue )
        {

            switch( valueType )
            {
                case 6:
                case 7:
                    // compare only the digits
                    number = obj -> {
                        if( obj == null )
                        {
                            return "";
                        }
                        StringBuilder sb = new StringBuilder( obj.toString() );
                        for( int i = sb.length() - 1; i >= 0; i-- )
                        {
                            if( !Character.isDigit( sb.charAt( i ) ) )
                            {
                                sb.deleteCharAt( i );
                            }
                        }
                        return sb.toString();
                    };
                    // A filter without digits gives an empty string, which any formatted value
                    // contains, so every value matches.
                    normalizedFilter = number.apply( filter );
                    break;
                case 11:
                    number = desc;
                    normalizedFilter = descFilter;
                    break;
                case 9:
                case 15:
                case 10:
                    // date, date time and time values are compared by their parts
                    datePattern = Pattern.compile( "[^\\d]" );
                    dateFilter = splitParts( filter );
                    break;
            }
        }
    }

    /**
     * Convert a default value into a key with a description.
     * 
     * @param dv the value
     * @return null if the default value do not fit the filter, otherwise the converted value
     */
    @SuppressWarnings( "javadoc" )
    LocalizedKey toLocalizedKey( DefaultValue dv )
    {
        Object v = dv.getValue();
        // A value of the wrong type is logged and dropped rather than shown.
        if( !PromptUtils.checkValueType( dv.getValue(), valueType ) )
        {
            BaseUtils.error( "Dynamic default value '" + v + "' has not the correct data type for value type "
                             + valueType );
            return null;
        }
        String d = dv.getDescription();
        String dd;
        if( noValue )
        {
            dd = d != null ? d : format( v );
        }
        else
        {
            if( d != null )
            {
                String n = format( v );
                if( StringFunctions.isEmpty( n ) )
                {
                    dd = d;
                }
                else
                {
                    dd = n + " - " + d;
                }
            }
            else
            {
                dd = format( v );
            }
        }

        // Reached only without a filter.
        if( desc == null )
        {
            return buildKey( v, dd );
        }
        // This compares the raw value, while the next check compares the displayed text. A match
        // on either one is enough.
        if( number != null && number.apply( v ).contains( normalizedFilter ) )
        {
            return buildKey( v, dd );
        }
        if( desc.apply( dd ).toLowerCase().contains( descFilter ) )
        {
            return buildKey( v, dd );
        }
        if( dateFilter != null )
        {
            if( matchesParts( v ) )
            {
                return buildKey( v, dd );
            }
        }
        return null;
    }

    /**
     * @param v the value
     * @param desc the description
     * @return key or a new {@link LocalizedKey}
     */
    private @Nonnull LocalizedKey buildKey( Object v, String desc )
    {
        // A null value is sent as the key "formula:null" instead of being converted.
        String key = v == null ? "formula:null" : PromptUtils.parsePrompt( v, valueType );
        return new LocalizedKey( key, desc );
    }

    /**
     * @param value the value to format
     * @return the formated value
     */
    @Nonnull String format( Object value )
    {
        return ElementHelper.formatValue( fe, rc, value );
    }

    /**
     * Tests if the values fits for a filter
     *
     * @param v the value to test
     * @return true if it fits
     */
    private boolean matchesParts( @Nullable Object v )
    {
        String[] parts = splitParts( v );
        if( parts == null )
        {
            return false;
        }
        // Every filter part must occur in at least one value part, in any order. For example, the
        // filter "2021 14" matches 2021-02-14.
        outer: for( int f = 0; f < this.dateFilter.length; f++ )
        {
            String filter = this.dateFilter[f];
            for( int p = 0; p < parts.length; p++ )
            {
                String t = parts[p];
                if( t.contains( filter ) )
                {
                    continue outer;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Split the value of a date to the individual parts
     * 
     * @param v the value
     * @return null if it can not be split
     */
    private @Nullable String[] splitParts( Object v )
    {
        if( v == null )
        {
            return null;
        }
        String[] parts;
        // Only exact String instances are split here. Subclasses do not exist for String, and
        // other types fall through.
        if( v.getClass() == String.class )
        {
            // split the String 2021-02-14 to 2021,02,14
            parts = this.datePattern.split( (String)v );
            if( parts.length == 0 )
            {
                return null;
            }
        }
        else if( v instanceof Date )
        {
            // split the Date to the string values
            Date dv = (Date)v;
            switch( valueType )
            {
                case 9:
                    // Date returns years since 1900 and months starting at 0. For example, getYear
                    // 121 and getMonth 1 give "2021" and "02".
                    parts = new String[]{ Integer.toString( dv.getYear() + 1900 ),
                                          String.format( Locale.ROOT, "%02d", dv.getMonth() + 1 ), String.format( Locale.ROOT, "%02d", dv.getDate() ) };
                    break;
                case 10:
                    parts = new String[]{ String.format( Locale.ROOT, "%02d", dv.getHours() ), String.format( Locale.ROOT, "%02d", dv.getMinutes() ),
                                          String.format( Locale.ROOT, "%02d", dv.getSeconds() ) };
                    break;
                case 15:
                    parts = new String[]{ Integer.toString( dv.getYear() + 1900 ),
                                          String.format( Locale.ROOT, "%02d", dv.getMonth() + 1 ), String.format( Locale.ROOT, "%02d", dv.getDate() ),
                                          String.format( Locale.ROOT, "%02d", dv.getHours() ), String.format( Locale.ROOT, "%02d", dv.getMinutes() ),
                                          String.format( Locale.ROOT, "%02d", dv.getSeconds() ) };
                    break;
                default:
                    return null;
            }
        }
        else
        {
            return null;
        }
        return parts;
    }
}

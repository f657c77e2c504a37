package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.NumberFormatting;

import java.io.IOException;
import java.util.Currency;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A data style for numbers: the count of decimals, the leading zero, the thousands separator and, for currencies, the
 * currency symbol before or after the number.
 */
abstract class AbstractNumberFormat extends OdsFormatter
{

    private final int decimals;

    private final boolean grouping;

    private final boolean leadingZero;

    private final String currencySymbol;

    private final boolean symbolBefore;

    /**
     * Creates a number data style.
     *
     * @param context the render context
     * @param kind the kind of the data style, "number" or "currency"
     * @param locale the locale of the report
     * @param currency the currency of the report, can be null
     * @param format the format of the value
     */
    AbstractNumberFormat( OdsRenderContext context, String kind, Locale locale, Currency currency, NumberFormatting format )
    {
        super( context, kind, locale );
        // Negative decimal counts from the format are raised to 0, so the written decimal-places
        // attribute is never negative.
        int type = format.getNumberFormatType();
        // 3 is the integer format, 6 the currency format of the locale with 2 decimals
        decimals = type == 3 ? 0 : type == 6 ? 2 : Math.max( 0, format.getDecimals() );
        // The currency format of the locale always groups thousands; every other type follows the
        // flag of the format.
        grouping = type == 6 || format.isThousandsSeparator();
        // Only type 2 can drop the leading zero, and only if the format asks for it; all other
        // types keep at least one integer digit.
        leadingZero = type != 2 || format.isLeadingZero();
        if( "currency".equals( kind ) )
        {
            String symbol = format.getCurrencySymbol();
            // A symbol set in the format is kept unless it is empty, or the type is the locale
            // currency format, which always takes the symbol of the currency.
            if( symbol == null || symbol.isEmpty() || type == 6 )
            {
                // The currency of the report wins over the currency of the locale's country.
                Currency cur = currency != null ? currency : getLocaleCurrency( locale );
                // If no currency is found, the symbol from the format stays, even if it is null or
                // empty.
                symbol = cur == null ? symbol : locale != null ? cur.getSymbol( locale ) : cur.getSymbol();
            }
            // Currency styles always get a non-null symbol; null is left for the number kind, and
            // writeXml uses that to decide whether a symbol is written at all.
            currencySymbol = symbol == null ? "" : symbol;
            // positions 0 and 1 put the symbol in front of the number, 2 and 3 behind it
            symbolBefore = format.getCurrencyPosition() < 2;
        }
        else
        {
            currencySymbol = null;
            symbolBefore = false;
        }
    }

    /**
     * Returns the currency of the country of a locale.
     *
     * @param locale the locale, can be null
     * @return the currency or null if the locale has no country with a currency
     */
    private static Currency getLocaleCurrency( Locale locale )
    {
        // A locale without a country has no currency; Currency.getInstance would throw for it.
        if( locale == null || locale.getCountry().isEmpty() )
        {
            return null;
        }
        try
        {
            return Currency.getInstance( locale );
        }
        catch( IllegalArgumentException e )
        {
            // a country without an own currency
            return null;
        }
    }

    @Override
    void writeXml( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        // The symbol is written either before or after the number element, never both, because the
        // two tests exclude each other.
        if( currencySymbol != null && symbolBefore )
        {
            writeCurrencySymbol( writer );
        }
        writer.writeStartElement( "number:number" );
        writer.writeAttribute( "number:decimal-places", String.valueOf( decimals ) );
        writer.writeAttribute( "number:min-integer-digits", leadingZero ? "1" : "0" );
        if( grouping )
        {
            writer.writeAttribute( "number:grouping", "true" );
        }
        writer.writeEndElement();
        if( currencySymbol != null && !symbolBefore )
        {
            writeCurrencySymbol( writer );
        }
        super.writeXml( writer );
    }

    /**
     * The space always sits between the number and the symbol: in front of a trailing symbol,
     * behind a leading one.
     */
    private void writeCurrencySymbol( @Nonnull FastXmlUtf8Writer writer ) throws IOException
    {
        if( !symbolBefore )
        {
            writer.writeStartElement( "number:text" );
            writer.writeCharacters( " " );
            writer.writeEndElement();
        }
        writer.writeStartElement( "number:currency-symbol" );
        writer.writeCharacters( currencySymbol );
        writer.writeEndElement();
        if( symbolBefore )
        {
            writer.writeStartElement( "number:text" );
            writer.writeCharacters( " " );
            writer.writeEndElement();
        }
    }

    @Override
    public int hashCode()
    {
        // All fields that change the written XML take part in both hashCode and equals, so the
        // style cache merges only styles that write the same output.
        return super.hashCode() * 31 + Objects.hash( Integer.valueOf( decimals ), Boolean.valueOf( grouping ), Boolean.valueOf( leadingZero ), currencySymbol,
                                                     Boolean.valueOf( symbolBefore ) );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !super.equals( obj ) )
        {
            return false;
        }
        // The cast holds only while super.equals rejects objects of another class.
        AbstractNumberFormat other = (AbstractNumberFormat)obj;
        return decimals == other.decimals && grouping == other.grouping && leadingZero == other.leadingZero
            && Objects.equals( currencySymbol, other.currencySymbol ) && symbolBefore == other.symbolBefore;
    }
}

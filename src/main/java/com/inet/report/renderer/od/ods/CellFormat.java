package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * The common cell style of the currency values of one currency. It is written into office:styles with the ISO code
 * of the currency as display name; the cells refer to the currency with office:currency.
 */
class CellFormat extends NamedStyle
{

    private final String currencyCode;

    /**
     * Creates the style of a currency.
     *
     * @param context the render context
     * @param currencyCode the ISO 4217 code of the currency
     */
    CellFormat( OdsRenderContext context, @Nonnull String currencyCode )
    {
        super( context, "table-cell" );
        this.currencyCode = currencyCode;
    }

    /**
     * Returns the ISO code of the currency.
     *
     * @return the code
     */
    String getCurrencyCode()
    {
        return currencyCode;
    }

    @Override
    void applyIndex( int index )
    {
        // The name comes from the running index of the cache, for example index 3 gives Currency3.
        setName( "Currency" + index );
    }

    @Override
    void writeContent( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        // The ISO code, not the generated name, is what the user sees as the name of the style.
        writer.writeAttribute( "style:display-name", currencyCode );
        super.writeContent( writer );
    }

    @Override
    public int hashCode()
    {
        // The currency code must not be null here; hashCode dereferences it directly.
        return super.hashCode() * 31 + currencyCode.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        // Styles of the same currency are merged by the cache; a different code keeps them apart.
        return super.equals( obj ) && Objects.equals( currencyCode, ( (CellFormat)obj ).currencyCode );
    }
}

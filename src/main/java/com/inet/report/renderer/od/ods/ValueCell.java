package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.io.IOException;
import java.math.BigDecimal;

import javax.annotation.Nonnull;

/**
 * A cell with a floating point value.
 */
class ValueCell extends OdsTextSink
{

    private final Number value;

    /**
     * @param context The render context.
     * @param style The style of the cell, can be null.
     * @param value The value.
     * @param text The complete text of this cell.
     */
    ValueCell( OdsRenderContext context, NamedStyle style, Number value, String text )
    {
        super( context, style, text );
        this.value = value;
    }

    @Override
    void writeXml( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        writer.writeAttribute( "office:value-type", "float" );
        writer.writeAttribute( "office:value", formatNumber( value ) );
        writeCellAttributes( writer );
        super.writeXml( writer );
    }

    /**
     * Formats a number for an office:value attribute, without exponent and grouping.
     *
     * @param value the number
     * @return the text
     */
    static String formatNumber( Number value )
    {
        // A null value is written as 0 instead of failing.
        if( value == null )
        {
            return "0";
        }
        if( value instanceof BigDecimal )
        {
            // BigDecimal keeps its exact digits; toPlainString avoids an exponent, so 1E+3 is
            // written as "1000".
            return ( (BigDecimal)value ).toPlainString();
        }
        double d = value.doubleValue();
        // NaN and infinity have no number form in office:value and are written as 0.
        if( Double.isNaN( d ) || Double.isInfinite( d ) )
        {
            return "0";
        }
        // valueOf uses the shortest decimal form of the double, so 0.1 stays "0.1"; stripping and
        // plain output turn 100.0 into "100" rather than "1E+2".
        return BigDecimal.valueOf( d ).stripTrailingZeros().toPlainString();
    }
}

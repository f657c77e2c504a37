package com.inet.report.renderer.od.ods;

import com.inet.report.renderer.doc.NumberFormatting;

import java.util.Currency;
import java.util.Locale;

/**
 * The data style of a number shown with the number format of the locale.
 */
class OdsNumberFormat extends AbstractNumberFormat
{

    /**
     * @param context The render context
     * @param locale The locale
     * @param cur The currency
     * @param format The format specification
     */
    OdsNumberFormat( OdsRenderContext context, Locale locale, Currency cur, NumberFormatting format )
    {
        // The kind "number" makes this a number:number-style element.
        super( context, "number", locale, cur, format );
    }
}

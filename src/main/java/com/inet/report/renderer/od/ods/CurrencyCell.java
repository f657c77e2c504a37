package com.inet.report.renderer.od.ods;

import java.util.Currency;
import java.util.Locale;

/**
 * Create a currency cell
 *
 */
class CurrencyCell extends AbstractNumberFormat {
    /**
     * @param context The render context
     * @param locale The locale
     * @param cur The currency
     * @param format The format specification
     */
    CurrencyCell( OdsRenderContext context, Locale locale, Currency cur, com.inet.report.renderer.doc.NumberFormatting format ) {
        // Passes the fixed style kind "currency" so the base class builds a currency number style
        // rather than a plain number or percentage style.
        super( context, "currency", locale, cur, format );
    }

}

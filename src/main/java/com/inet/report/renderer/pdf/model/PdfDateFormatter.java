package com.inet.report.renderer.pdf.model;

import java.util.Date;

import javax.annotation.Nonnull;

/**
 * Formats dates the way the PDF signature writes them, for texts that show the signing date.
 */
public class PdfDateFormatter
{
    /**
     * No instances.
     */
    private PdfDateFormatter()
    {
    }

    /**
     * Formats a date as "D:YYYYMMDDHHmmSS" or, readable, as "YYYY.MM.DD HH:mm:SS", each followed by the offset of the
     * time zone.
     *
     * @param date the date
     * @param readable true for the readable form
     * @return the formatted date
     */
    public static String format( @Nonnull Date date, boolean readable )
    {
        // Delegates to the signature code, so a shown signing date has the same form as the date
        // written in the signature.
        return PdfSignature.formatPdfDate( date, readable );
    }
}

/*
 * Describes a date number style whose date is written as a sequence of pattern parts. The
 * constructor picks those parts once, from the date specification and the locale, and writeXml
 * emits them before the base class output. equals and hashCode take the parts into account, so two
 * cells agree only when both their base state and their parts match.
 */
package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Create a date cell.
 *
 */
class DateFormatCell extends AbstractDateTimeFormat {
    /**
     * Parts of the date pattern, each a PatternPart from DateFormatParser; stays null when no date
     * specification is given or when its format type is none of 0 to 4.
     */
    private List<DateFormatParser.PatternPart> datePart;

    /**
     * Creates new DateFormatCell
     *
     * @param context The render context.
     * @param locale the locale
     * @param date The date specification.
     */
    DateFormatCell( OdsRenderContext context, Locale locale, com.inet.report.renderer.doc.DateFormatting date ) {
        super( context, "date", locale );
        if( date != null ) {
            final int dateFormatType = date.getDateFormatType();
            // Type 2 builds the parts from the specification itself through createDateParts; types
            // 4, 0, 3 and 1 instead take the locale's FULL, LONG, MEDIUM and SHORT date pattern
            // and split it with DateFormatParser.
            if( dateFormatType == 2 ) {
                datePart = createDateParts( date );
            } else {
                SimpleDateFormat sdf;
                if( dateFormatType == 4 ) {
                    sdf = (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.FULL, locale );
                    datePart = DateFormatParser.parsePattern( sdf );
                } else if( dateFormatType == 0 ) {
                    sdf = (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.LONG, locale );
                    datePart = DateFormatParser.parsePattern( sdf );
                } else if( dateFormatType == 3 ) {
                    sdf = (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.MEDIUM, locale );
                    datePart = DateFormatParser.parsePattern( sdf );
                } else if( dateFormatType == 1 ) {
                    sdf = (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.SHORT, locale );
                    datePart = DateFormatParser.parsePattern( sdf );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeStart( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException {
        super.writeStart( writer );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeXml( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException {
        // The date parts come first, and the base class output follows them.
        writeParts( writer, datePart );
        super.writeXml( writer );
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Folds in the parts list, whose hash is built from each PatternPart's text and type,
        // matching the comparison in equals.
        result = prime * result + ((datePart == null) ? 0 : datePart.hashCode());
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( !super.equals( obj ) ) {
            return false;
        }
        if( getClass() != obj.getClass() ) {
            return false;
        }
        DateFormatCell other = (DateFormatCell)obj;
        if( datePart == null ) {
            if( other.datePart != null ) {
                return false;
            }
        } else if( !datePart.equals( other.datePart ) ) {
            return false;
        }
        return true;
    }

}

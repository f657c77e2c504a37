/*
 * Describes a date-time number style built from a date part list and a time part list, each chosen
 * from its own specification and the locale at construction time. writeXml emits the lists in the
 * stored order, places the separator text between them when both appear, and then lets the base
 * class add its output. All four fields feed both equals and hashCode.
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
 * Create a datetime cell.
 *
 */
class DateTimeFormatCell extends AbstractDateTimeFormat {
    /**
     * Pattern parts for the date side, from createDateParts for format type 2 or from a locale
     * date pattern otherwise.
     */
    private List<DateFormatParser.PatternPart> datePart;

    /**
     * Pattern parts for the time side, filled the same way from the time specification.
     */
    private List<DateFormatParser.PatternPart> timePart;

    // 0 = d t (datetime)
    // 1 = t d (time date)
    // 2 = d only
    // 3 = t only
    private int order;

    /**
     * Literal text written between the date and time parts; only orders 0 and 1 use it.
     */
    private String separator;

    /**
     * Creates new DateTimeFormatCell
     *
     * @param context The render context.
     * @param locale the locale
     * @param dateTime The datetime specification.
     * @param date The date specification.
     * @param time The time specification.
     */
    DateTimeFormatCell( OdsRenderContext context, Locale locale, com.inet.report.renderer.doc.DateTimeFormatting dateTime,
            com.inet.report.renderer.doc.DateFormatting date,
            com.inet.report.renderer.doc.TimeFormatting time ) {
        super( context, "date", locale );
        // All three specifications are dereferenced here and below, so none of them may be null.
        order = dateTime.getDateTimeOrder();
        separator = dateTime.getDateTimeSeparator();
        SimpleDateFormat sdf;
        // Types 1, 3 and 4 pick the locale's SHORT, MEDIUM and FULL date pattern, and any other
        // value, 0 included, falls to LONG, so unlike DateFormatCell an unknown type still yields
        // a locale pattern.
        switch( date.getDateFormatType() ) {
            case 1:
                sdf = (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.SHORT, locale );
                datePart = DateFormatParser.parsePattern( sdf );
                break;
            case 2:
                datePart = createDateParts( date );
                break;
            case 3:
                sdf = (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.MEDIUM, locale );
                datePart = DateFormatParser.parsePattern( sdf );
                break;
            case 4:
                sdf = (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.FULL, locale );
                datePart = DateFormatParser.parsePattern( sdf );
                break;
            default:
                sdf = (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.LONG, locale );
                datePart = DateFormatParser.parsePattern( sdf );
                break;
        }
        // The time side follows the same mapping through getTimeInstance, with type 2 built by
        // createTimeParts.
        switch( time.getTimeFormatType() ) {
            case 1:
                sdf = (SimpleDateFormat)DateFormat.getTimeInstance( DateFormat.SHORT, locale );
                timePart = DateFormatParser.parsePattern( sdf );
                break;
            case 2:
                timePart = createTimeParts( time );
                break;
            case 3:
                sdf = (SimpleDateFormat)DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
                timePart = DateFormatParser.parsePattern( sdf );
                break;
            case 4:
                sdf = (SimpleDateFormat)DateFormat.getTimeInstance( DateFormat.FULL, locale );
                timePart = DateFormatParser.parsePattern( sdf );
                break;
            default:
                sdf = (SimpleDateFormat)DateFormat.getTimeInstance( DateFormat.LONG, locale );
                timePart = DateFormatParser.parsePattern( sdf );
                break;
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
        // Both lists are parsed in the constructor even when order 2 or 3 writes just one of them;
        // an order outside 0 to 3 writes no parts but still runs the base output.
        switch( order ) {
            case 0:
                writeParts( writer, datePart );
                writeText( writer, separator );
                writeParts( writer, timePart );
                break;
            case 1:
                writeParts( writer, timePart );
                writeText( writer, separator );
                writeParts( writer, datePart );
                break;
            case 2:
                writeParts( writer, datePart );
                break;
            case 3:
                writeParts( writer, timePart );
                break;
        }
        super.writeXml( writer );
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Mixes in the fields in a fixed order; equals checks the same four fields, so equal cells
        // share a hash.
        int result = super.hashCode();
        result = prime * result + ((datePart == null) ? 0 : datePart.hashCode());
        result = prime * result + order;
        result = prime * result + ((separator == null) ? 0 : separator.hashCode());
        result = prime * result + ((timePart == null) ? 0 : timePart.hashCode());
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
        // The lists compare element by element through PatternPart.equals, that is, by text and
        // type.
        DateTimeFormatCell other = (DateTimeFormatCell)obj;
        if( datePart == null ) {
            if( other.datePart != null ) {
                return false;
            }
        } else if( !datePart.equals( other.datePart ) ) {
            return false;
        }
        if( order != other.order ) {
            return false;
        }
        if( separator == null ) {
            if( other.separator != null ) {
                return false;
            }
        } else if( !separator.equals( other.separator ) ) {
            return false;
        }
        if( timePart == null ) {
            if( other.timePart != null ) {
                return false;
            }
        } else if( !timePart.equals( other.timePart ) ) {
            return false;
        }
        return true;
    }

}

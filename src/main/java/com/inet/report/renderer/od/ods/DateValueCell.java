package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.io.IOException;
import java.util.Date;

import javax.annotation.Nonnull;

/**
 * Date value for date formatted cells.
 *
 */
class DateValueCell extends OdsTextSink {
    private final Date date;

    /**
     * @param context
     *            The render context.
     * @param propertyEvaluator
     *            The format property evaluator
     * @param date
     *            The date value.
     * @param text
     *            The complete text of this cell.
     */
    DateValueCell( OdsRenderContext context, NamedStyle propertyEvaluator, Date date, String text ) {
        super( context, propertyEvaluator, text );
        this.date = date;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeXml( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException {
        // The value type and the date value must come before the shared cell attributes and the
        // text content, since attributes must be written while the start tag is still open.
        writer.writeAttribute( "office:value-type", "date" );
        // The machine-readable date goes into office:date-value, and the display text from the
        // constructor is written separately by the superclass.
        writer.writeAttribute( "office:date-value", OdsFormatUtils.formatDate( date ) );
        writeCellAttributes( writer );
        super.writeXml( writer );
    }

}

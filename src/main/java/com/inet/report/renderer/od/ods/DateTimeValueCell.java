package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.renderer.od.ColorBlend;

import java.io.IOException;
import java.util.Date;

import javax.annotation.Nonnull;

/**
 * Date value for date formatted cells.
 *
 */
class DateTimeValueCell extends OdsTextSink {
    private final Date value;

    /**
     * @param context
     *            The render context.
     * @param propertyEvaluator
     *            The format property evaluator
     * @param value
     *            The datetime value.
     * @param text
     *            The complete text of this cell.
     */
    DateTimeValueCell( OdsRenderContext context, NamedStyle propertyEvaluator, Date value, String text ) {
        super( context, propertyEvaluator, text );
        this.value = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeXml( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException {
        writer.writeAttribute( "office:value-type", "date" );
        // Unlike DateValueCell, this writes the full date and time into office:date-value, not
        // just the date.
        writer.writeAttribute( "office:date-value", ColorBlend.formatDateTime( value ) );
        writeCellAttributes( writer );
        super.writeXml( writer );
    }
}

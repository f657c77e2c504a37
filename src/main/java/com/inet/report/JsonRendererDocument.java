package com.inet.report;

import com.inet.report.layout.Chunk;
import com.inet.report.renderer.base.PictureRenderInfo;
import com.inet.report.renderer.base.RenderState;
import com.inet.report.renderer.base.CrossTabRenderer;
import com.inet.report.renderer.base.RendererTransaction;
import com.inet.report.renderer.base.SectionRenderer;
import com.inet.report.renderer.base.StreamRendererTransaction;
import com.inet.report.renderer.json.FieldData;
import com.inet.report.renderer.json.SectionCollector;
import com.inet.report.renderer.json.SortKey;
import com.inet.shared.utils.MemoryStream;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates a JSON document with the values of the report: an array with one object per record of the details area.
 * Each object holds the fields of the group headers, the details and the group footers by their names with the
 * current values. Layout, graphics and subreports are not exported.
 */
public class JsonRendererDocument extends ReportRenderer
{
    /**
     * Size of the buffer from which on the collected records are handed to the output.
     */
    private static final int FLUSH_SIZE = 100000;

    /**
     * The distinct fields of the exported sections, in the order of the group structure.
     */
    private final List<FieldData> fields = new ArrayList<>();

    /**
     * The sections whose field values are exported.
     */
    private List<Section> sections;

    /**
     * The area of the details; each of its exported sections ends a record.
     */
    private Area detailArea;

    /**
     * Set only for the main report. It collects the records until they are flushed.
     */
    private MemoryStream jsonBuffer;

    /**
     * The first record is written without a leading comma.
     */
    private boolean firstRecord = true;

    /**
     * The records that wait for a value known only when the report is finished, such as the total page count, which
     * they hold as its {@link FieldValueException}; the records after such a record wait too, to keep their order.
     */
    private final List<Object[]> waitingRecords = new ArrayList<>();

    /**
     * Creates a new instance.
     *
     * @param engine the engine of the report
     */
    public JsonRendererDocument( Engine engine )
    {
        init( engine );
    }

    /**
     * Used by createChildEngine for subreports.
     */
    private JsonRendererDocument( ReportRenderer parent )
    {
        super( parent );
    }

    @Override
    protected void initializeOutput()
    {
        // Subreports get no buffer, so every method that checks the buffer writes nothing for
        // them.
        if( isMainReport() )
        {
            Group[] groups = getGroups();
            sections = new SectionCollector( this, fields, groups ).getSectionsForExport();
            // Null if the report has no groups.
            detailArea = groups.length > 0 ? groups[groups.length - 1].getHeader() : null;
            jsonBuffer = new MemoryStream( 2048 );
            // The array is closed in renderBody.
            jsonBuffer.write( '[' );
        }
    }

    @Override
    protected ReportRenderer createChildEngine()
    {
        return new JsonRendererDocument( this );
    }

    @Override
    protected void renderBody() throws ReportException
    {
        if( isMainReport() && jsonBuffer != null )
        {
            // Data is marked as ready before the waiting records are resolved.
            setDataReady( true );
            // The waiting records are written in the order they were collected, after all records
            // that were written directly.
            for( Object[] values : waitingRecords )
            {
                for( int i = 0; i < values.length; i++ )
                {
                    if( values[i] instanceof FieldValueException )
                    {
                        ( (FieldValueException)values[i] ).write( zoomFactor - printOffset );
                        values[i] = fields.get( i ).getValue();
                    }
                }
                writeRecord( values );
            }
            // All that is still in the buffer is handed to the output at the end.
            jsonBuffer.writeASCII( "\n]\n" );
            writeStream( jsonBuffer, getCurrentY() );
        }
    }

    @Override
    protected void writePage( boolean isHeaderPage ) throws ReportException
    {
        // records are independent of pages; a large buffer is handed to the output between pages
        if( isMainReport() && jsonBuffer != null && jsonBuffer.size() > FLUSH_SIZE )
        {
            writeStream( jsonBuffer, getCurrentY() );
            // Emptied after handing it over, so that no bytes are written twice.
            jsonBuffer.setLength( 0 );
        }
    }

    @Override
    protected void drawSectionImage( SectionRenderer sectionRenderer, int sectionHeight )
    {
        Section section = sectionRenderer.getSection();
        if( jsonBuffer != null && sections.contains( section ) && section.getParent() == detailArea )
        {
            Object[] values = new Object[fields.size()];
            // Once a record waits, all later records wait too, so the order of the records stays
            // as it is.
            boolean waiting = !waitingRecords.isEmpty();
            for( int i = 0; i < values.length; i++ )
            {
                values[i] = fields.get( i ).getValue();
                waiting |= values[i] instanceof FieldValueException;
            }
            if( waiting )
            {
                waitingRecords.add( values );
            }
            else
            {
                writeRecord( values );
            }
        }
    }

    /**
     * Writes the values of the fields as one record object.
     *
     * @param values the values in the order of the fields
     */
    private void writeRecord( Object[] values )
    {
        StringBuilder record = new StringBuilder();
        // Every record except the first starts with a comma, and each record starts on a line of
        // its own.
        record.append( firstRecord ? "\n{" : ",\n{" );
        firstRecord = false;
        for( int i = 0; i < values.length; i++ )
        {
            if( i > 0 )
            {
                record.append( ',' );
            }
            appendString( record, fields.get( i ).getName() );
            record.append( ':' );
            appendValue( record, values[i] );
        }
        record.append( '}' );
        // The record is written as UTF-8, so characters from 0x20 on that appendString keeps as
        // they are, including non-ASCII ones, are encoded here.
        jsonBuffer.write( record.toString().getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Appends a value as JSON: numbers and booleans as they are, other values as strings.
     */
    private static void appendValue( StringBuilder out, Object value )
    {
        if( value == null )
        {
            out.append( "null" );
        }
        else if( value instanceof Boolean )
        {
            out.append( value.toString() );
        }
        else if( value instanceof Number )
        {
            // NaN and infinity have no JSON form and are written as null.
            double number = ( (Number)value ).doubleValue();
            if( Double.isNaN( number ) || Double.isInfinite( number ) )
            {
                out.append( "null" );
            }
            else
            {
                // toPlainString writes a BigDecimal without an exponent, for example 1E+3 as 1000.
                out.append( value instanceof java.math.BigDecimal ? ( (java.math.BigDecimal)value ).toPlainString() : value.toString() );
            }
        }
        else
        {
            appendString( out, value.toString() );
        }
    }

    /**
     * Appends a JSON string with the escapes of the control characters, quotes and backslashes.
     */
    private static void appendString( StringBuilder out, String text )
    {
        out.append( '"' );
        for( int i = 0; i < text.length(); i++ )
        {
            char ch = text.charAt( i );
            switch( ch )
            {
                case '"':
                    out.append( "\\\"" );
                    break;
                case '\\':
                    out.append( "\\\\" );
                    break;
                case '\n':
                    out.append( "\\n" );
                    break;
                case '\r':
                    out.append( "\\r" );
                    break;
                case '\t':
                    out.append( "\\t" );
                    break;
                default:
                    if( ch < 0x20 )
                    {
                        out.append( String.format( "\\u%04x", (int)ch ) );
                    }
                    else
                    {
                        out.append( ch );
                    }
            }
        }
        out.append( '"' );
    }

    @Override
    protected int drawField( FieldElement fieldElement, int pageWidth ) throws ReportException
    {
        // the value is taken from the field, so the record holds the value and not its formatted text
        // and a value known only when the report is finished is kept as its exception until then
        Object data = fieldElement.getCustomData();
        if( data instanceof SortKey )
        {
            Object value;
            try
            {
                value = getFieldValueProvider().getFieldValueByField( false, fieldElement.getField() );
            }
            catch( FieldValueException e )
            {
                e.setElement( fieldElement );
                value = e;
            }
            // The group index of the sort key selects the slot in fields, which is also the
            // position of the value in a record.
            fields.get( ( (SortKey)data ).getGroupIndex() ).setValue( value );
        }
        return fieldElement.getHeight();
    }

    @Override
    protected int drawText( Text text, int pageWidth ) throws ReportException
    {
        // texts are layout, not values
        return text.getHeight();
    }

    @Override
    protected void drawSection( SectionRenderer sectionRenderer, int width, int sectionHeight ) throws ReportException
    {
        // backgrounds are layout, not values; a record takes the values of the footers of its groups, such as their
        // summaries, because these are known once the data is read
        Section section = sectionRenderer.getSection();
        if( jsonBuffer != null && sections.contains( section ) && section.getParent() == detailArea )
        {
            for( Section exported : sections )
            {
                for( Element element : exported.getElements() )
                {
                    Object data = element.getCustomData();
                    if( data instanceof SortKey && ( (SortKey)data ).getPosition() % 2 == 0 )
                    {
                        drawField( (FieldElement)element, sectionHeight );
                    }
                }
            }
        }
    }

    @Override
    protected void drawLine( int x1, int y1, int x2, int y2, Line line, boolean isGraphLine )
    {
        // lines are layout, not values
    }

    @Override
    protected void drawLine( int x1, int y1, int x2, int y2, AbstractLineElement line, boolean isGraphLine )
    {
        // boxes are layout, not values
    }

    @Override
    protected void onSectionUndone( SectionRenderer sectionRenderer, boolean vertical, GroupTreeNode parent ) throws ReportException
    {
        // the values of a suppressed section are not part of a record
        Section section = sectionRenderer.getSection();
        for( Element element : section.getElements() )
        {
            Object data = element.getCustomData();
            if( data instanceof SortKey )
            {
                // Cleared to null, so that a record written later has null there instead of a
                // stale value from an earlier section.
                fields.get( ( (SortKey)data ).getGroupIndex() ).setValue( null );
            }
        }
    }

    @Override
    protected void drawSubreport( ReportRenderer doc, Subreport subreport, int height, boolean hide, byte[] renderedData )
    {
        // subreports have records of their own, they are not part of the records of the main report
    }

    @Override
    protected int drawPicture( PictureRenderInfo pri, int currentHeight )
    {
        // Graphics are not written by this format.
        return 1;
    }

    @Override
    protected int drawChart( Chart2 chart )
    {
        return 1;
    }

    @Override
    protected int drawOlePicture( PictureRenderInfo pri, int oldHeight )
    {
        return 1;
    }

    @Override
    protected int drawCrossTab( CrossTabRenderer crossTabRenderer, int height )
    {
        return 0;
    }

    @Override
    public void drawChunk( Chunk chunk, int x, int y, int alignment )
    {
        // the values come from the fields, not from their formatted text
    }

    @Override
    public boolean shouldSkipValue( FieldElement abstractValueElement )
    {
        // The values are read in drawField, the formatting of the value elements is not needed.
        return true;
    }

    @Override
    protected RendererTransaction createTransaction()
    {
        return new StreamRendererTransaction();
    }

    @Override
    protected void saveTransaction( RenderState transaction )
    {
        StreamRendererTransaction trans = (StreamRendererTransaction)transaction;
        // The offset in bytes into the buffer, and 0 for subreports without a buffer.
        trans.lineIndex = jsonBuffer != null ? jsonBuffer.size() : 0;
    }

    @Override
    protected void restoreState( RenderState transaction )
    {
        StreamRendererTransaction trans = (StreamRendererTransaction)transaction;
        // After writePage has emptied the buffer, an older offset can be larger than its size, and
        // then nothing is cut.
        if( jsonBuffer != null && trans.lineIndex <= jsonBuffer.size() )
        {
            jsonBuffer.setLength( trans.lineIndex );
        }
    }

    @Override
    protected boolean canRestore()
    {
        return false;
    }

    @Override
    public boolean hasGroupTree()
    {
        return false;
    }

    @Override
    protected boolean supportsGraphics2D()
    {
        return false;
    }
}

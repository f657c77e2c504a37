package com.inet.report;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import com.inet.permissions.AccessDeniedException;

import com.inet.report.layout.Chunk;
import com.inet.report.renderer.base.CrossTabRenderer;
import com.inet.report.renderer.base.PictureRenderInfo;
import com.inet.report.renderer.base.RenderState;
import com.inet.report.renderer.base.SectionRenderer;
import com.inet.report.renderer.csv.CsvCellInfo;
import com.inet.report.renderer.csv.CsvColumn;
import com.inet.report.renderer.csv.CsvLayoutBuilder;
import com.inet.report.renderer.csv.c;
import com.inet.shared.utils.MemoryStream;

/**
 * The base of the data renderers: instead of pages it produces rows. The field elements of the exported sections
 * are collected as columns (see {@link CsvLayoutBuilder}); every rendered detail section fills the values of the
 * columns and produces one row with {@link #F(int)}. The rows are written as comma separated lines. Layout
 * elements such as lines, boxes, pictures and charts are not part of the data.
 */
public class ba extends ReportRenderer<ba> {

    /** the columns in the order of the export */
    private final List<c> columns = new ArrayList<>();

    /** the exported sections */
    private List<Section> sections;

    /** the area of the detail sections */
    private Area detailArea;

    /** the output of the rows */
    private MemoryStream buffer;

    /** the number of rows produced */
    private int rowCount;

    /**
     * Creates a data renderer for a main report.
     *
     * @param engine the engine of the report
     */
    public ba( Engine engine ) {
        super();
        init( engine );
    }

    /**
     * Creates a data renderer for a subreport. Subreports do not add rows to the data of the main report.
     *
     * @param parent the renderer of the parent report
     */
    protected ba( ba parent ) {
        super( parent );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected @Nonnull ReportRenderer createChildEngine() {
        return new ba( this );
    }

    /**
     * Collects the sections and columns of the export and announces every column with
     * {@link #a(c, boolean, int)}.
     */
    @Override
    protected void initializeOutput() throws ReportException {
        if( !isMainReport() ) {
            return;
        }
        Group[] groups = getGroups();
        detailArea = groups.length > 0 ? groups[groups.length - 1].getHeader() : null;
        List<CsvColumn> found = new ArrayList<>();
        CsvLayoutBuilder builder = new CsvLayoutBuilder( this::getDataHandler, found, groups, null );
        sections = builder.build();
        for( CsvColumn column : found ) {
            boolean detail = false;
            int order = 0;
            for( FieldElement fe : column.getElements() ) {
                Object info = fe.getCustomData();
                if( info instanceof CsvCellInfo ) {
                    order = ( (CsvCellInfo)info ).getOrder();
                }
                if( fe.section != null && fe.section.getParent() == detailArea ) {
                    detail = true;
                }
            }
            c col = new c( column.getName(), 0, column.getValueType() );
            columns.add( col );
            a( col, detail, order );
        }
        buffer = new MemoryStream( 2048 );
    }

    /**
     * Called once for every column of the export.
     *
     * @param column the column
     * @param detail true if the column is filled by a detail section
     * @param area the order of the area of the column, 2 * group index + 1 for headers, 2 * group index for footers
     */
    protected void a( c column, boolean detail, int area ) {
        // the base renderer writes all columns
    }

    /**
     * Produces one row with the current values of the columns.
     *
     * @param pageNo the number of the row, starting with 1
     * @throws AccessDeniedException if the row must not be produced
     */
    protected void F( int pageNo ) throws AccessDeniedException {
        if( buffer == null ) {
            return;
        }
        StringBuilder line = new StringBuilder();
        for( int i = 0; i < columns.size(); i++ ) {
            if( i > 0 ) {
                line.append( ',' );
            }
            String value = columns.get( i ).getValue();
            if( value != null ) {
                boolean quote = value.indexOf( ',' ) >= 0 || value.indexOf( '"' ) >= 0 || value.indexOf( '\n' ) >= 0;
                line.append( quote ? '"' + value.replace( "\"", "\"\"" ) + '"' : value );
            }
        }
        line.append( "\r\n" );
        buffer.write( line.toString().getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Called before the watermark of a page is prepared.
     *
     * @param out the output of the page
     */
    protected void writeWaterMarkBeforePage( MemoryStream out ) {
        // the rows are written without a page layout
    }

    /**
     * Called after all rows are produced.
     *
     * @throws ReportException if the output fails
     */
    protected void rendererFinish() throws ReportException {
        if( buffer != null && buffer.size() > 0 ) {
            writeStream( buffer, getCurrentY() );
            buffer.setLength( 0 );
        }
    }

    /**
     * Returns the number of rows produced so far.
     *
     * @return the row count
     */
    protected int getRowCount() {
        return rowCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void prepareWaterMark( MemoryStream stream ) throws ReportException {
        writeWaterMarkBeforePage( stream );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void renderBody() throws ReportException {
        if( isMainReport() ) {
            rendererFinish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writePage( boolean incPageNum ) throws ReportException {
        // rows are independent of pages
    }

    /**
     * Fills the columns from the field elements of an exported section; a detail section produces a row.
     */
    @Override
    protected void drawSection( SectionRenderer r, int width, int height ) throws ReportException {
        Section section = r.getSection();
        if( sections == null || section == null || !sections.contains( section ) ) {
            return;
        }
        for( Element element : section.getElements() ) {
            Object info = element.getCustomData();
            if( !( info instanceof CsvCellInfo ) || !( element instanceof FieldElement ) ) {
                continue;
            }
            int index = ( (CsvCellInfo)info ).getColumn();
            if( index < 0 || index >= columns.size() ) {
                continue;
            }
            Field field = ( (FieldElement)element ).getField();
            Object value = field == null ? null : getDataHandler().getFieldValueByField( false, field );
            columns.get( index ).setValueWithData( value == null ? null : value.toString(), value );
        }
        if( section.getParent() == detailArea ) {
            try {
                F( ++rowCount );
            } catch( AccessDeniedException e ) {
                throw ReportExceptionFactory.createReportExceptionWithCause( e );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int drawText( Text label, int nH ) {
        // texts are layout, not data
        return label.getHeight();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int drawField( FieldElement field, int nH ) {
        // the values are taken from the fields in drawSection
        return field.getHeight();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawSectionImage( SectionRenderer sectionRenderer, int sectionHeight ) {
        // no layout
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawLine( int left, int top, int right, int bottom, Line de, boolean forDetail ) {
        // lines are layout, not data
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawLine( int left, int top, int right, int bottom, AbstractLineElement dl, boolean forDetail ) {
        // boxes are layout, not data
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int drawPicture( PictureRenderInfo pictureObject, int nH ) {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int drawChart( Chart2 chart ) {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int drawOlePicture( PictureRenderInfo pictureObject, int nH ) {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawSubreport( ReportRenderer s, Subreport sw, int actualHeight, boolean cancomplete, byte[] as ) {
        // subreports do not add rows
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawChunk( Chunk chunk, int x, int y, int chunkAngle ) {
        // the values come from the fields, not from their formatted text
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int drawCrossTab( CrossTabRenderer crossTabRenderer, int height ) {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected RenderState createTransaction() {
        return new RenderState();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveTransaction( RenderState state ) {
        // rows are written once, nothing to save
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean canRestore() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void restoreState( RenderState state ) {
        // see canRestore
    }
}

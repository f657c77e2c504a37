package com.inet.report;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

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
import com.inet.report.renderer.csv.DataColumn;
import com.inet.report.util.UrlConstants;
import com.inet.shared.utils.MemoryStream;

/**
 * The base of the data renderers: instead of pages it produces rows. The field elements of the exported sections
 * are collected as columns (see {@link CsvLayoutBuilder}); every rendered detail section fills the values of the
 * columns and produces one row with {@link #addRow(int)}. The rows are written with the settings of the engine's user
 * properties (see {@link UrlConstants}): "delimiter" (default a comma), "quotechar" (default a double quote, empty for
 * none), "colswidth" (comma separated widths of fixed-width columns instead of delimited ones) and "encoding" (default
 * the platform encoding). Layout elements such as lines, boxes, pictures and charts are not part of the data.
 */
public class DataRendererBase extends ReportRenderer<DataRendererBase> {

    /** the columns in the order of the export */
    private final List<DataColumn> columns = new ArrayList<>();

    /** the exported sections */
    private List<Section> sections;

    /** the area of the detail sections */
    private Area detailArea;

    /**
     * the rows produced so far, null before the output is initialized; a value that is known only when the report is
     * finished is held as its {@link FieldValueException} until then
     */
    private List<List<Object>> rows;

    /** the value of the field element that a {@link FieldValueException} draws again */
    private Object resolved;

    /** the text between two columns */
    private String delimiter;

    /** the quote character of values that hold the delimiter, the quote or a line break; 0 for none */
    private char quote;

    /** the widths of fixed-width columns, null for delimited columns; a width below 1 leaves its value as it is */
    private int[] widths;

    /** the encoding of the output */
    private Charset charset;

    /** the number of rows produced */
    private int rowCount;

    /**
     * Creates a data renderer for a main report.
     *
     * @param engine the engine of the report
     */
    public DataRendererBase( Engine engine ) {
        // Only the main report constructor calls init; a subreport renderer is built from its
        // parent instead.
        super();
        init( engine );
    }

    /**
     * Creates a data renderer for a subreport. Subreports do not add rows to the data of the main report.
     *
     * @param parent the renderer of the parent report
     */
    protected DataRendererBase( DataRendererBase parent ) {
        super( parent );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected @Nonnull ReportRenderer createChildEngine() {
        // The child's initializeOutput returns early, so its rows stay null and its addRow and
        // drawSection do nothing.
        return new DataRendererBase( this );
    }

    /**
     * Collects the sections and columns of the export and announces every column with
     * {@link #addColumn(DataColumn, boolean, int)}.
     */
    @Override
    protected void initializeOutput() throws ReportException {
        // Subreports keep rows and sections null; all row producing steps check these and return.
        if( !isMainReport() ) {
            return;
        }
        Group[] groups = getGroups();
        // Sections whose parent is this area produce rows in drawSection; with no groups it is
        // null.
        detailArea = groups.length > 0 ? groups[groups.length - 1].getHeader() : null;
        List<CsvColumn> found = new ArrayList<>();
        // The builder returns the exported sections and fills found with the columns in export
        // order.
        CsvLayoutBuilder builder = new CsvLayoutBuilder( this::getDataHandler, found, groups, null );
        sections = builder.build();
        for( CsvColumn column : found ) {
            boolean detail = false;
            int order = 0;
            // The order comes from the last element that carries a CsvCellInfo; a column with none
            // keeps order 0.
            for( FieldElement fe : column.getElements() ) {
                Object info = fe.getCustomData();
                if( info instanceof CsvCellInfo ) {
                    order = ( (CsvCellInfo)info ).getOrder();
                }
                // A column is a detail column if any of its elements lies in the detail area.
                if( fe.section != null && fe.section.getParent() == detailArea ) {
                    detail = true;
                }
            }
            // The position in columns is the index that CsvCellInfo.getColumn refers to in fill.
            DataColumn col = new DataColumn( column.getName(), 0, column.getValueType() );
            columns.add( col );
            addColumn( col, detail, order );
        }
        Properties settings = getEngine().getUserProperties();
        // Without user properties every setting takes its default.
        if( settings == null ) {
            settings = new Properties();
        }
        delimiter = settings.getProperty( UrlConstants.DELIMITER, "," );
        String quoteChar = settings.getProperty( UrlConstants.QUOTECHAR, "\"" );
        // Only the first character counts; an empty value switches quoting off, stored as 0.
        quote = quoteChar.isEmpty() ? 0 : quoteChar.charAt( 0 );
        String colsWidth = settings.getProperty( UrlConstants.COLSWIDTH );
        if( colsWidth != null ) {
            // Example: "10, ,5" gives widths 10, 0, 5; a blank entry leaves its column unpadded, a
            // non-numeric one throws NumberFormatException.
            String[] split = colsWidth.split( "," );
            widths = new int[split.length];
            for( int i = 0; i < split.length; i++ ) {
                widths[i] = split[i].trim().isEmpty() ? 0 : Integer.parseInt( split[i].trim() );
            }
        }
        // Without an encoding setting the JVM's file.encoding is used, ISO-8859-1 if that is
        // unset.
        String encoding = settings.getProperty( UrlConstants.ENCODING, System.getProperty( "file.encoding", StandardCharsets.ISO_8859_1.name() ) );
        try {
            // Unknown and illegal charset names both surface as IllegalArgumentException
            // subclasses.
            charset = Charset.forName( encoding );
        } catch( IllegalArgumentException e ) {
            throw new ReportException( "Unsupported encoding for the data export: " + encoding, 0 );
        }
        // rows is set only after all settings are read, so a failure above leaves addRow and
        // rendererFinish inactive.
        rows = new ArrayList<>();
        // The name row is the first row and is quoted or padded like any data row.
        if( isColumnNames( settings ) ) {
            List<Object> names = new ArrayList<>();
            for( DataColumn column : columns ) {
                names.add( column.getName() );
            }
            rows.add( names );
        }
    }

    /**
     * Returns whether the first row holds the names of the columns.
     *
     * @param settings the user properties of the engine
     * @return true for a row of column names
     */
    protected boolean isColumnNames( Properties settings ) {
        return false;
    }

    /**
     * Appends one row: the values as fixed-width columns or separated by the delimiter, quoted where needed.
     *
     * @param text the output
     * @param values the values of the columns, null for an empty value
     */
    private void writeRow( StringBuilder text, List<Object> values ) {
        StringBuilder line = new StringBuilder();
        for( int i = 0; i < values.size(); i++ ) {
            // A null value is written as an empty column.
            String value = values.get( i ) == null ? "" : values.get( i ).toString();
            if( widths != null ) {
                // Columns beyond the given widths get width 0 and are written as they are.
                int width = i < widths.length ? widths[i] : 0;
                if( width > 0 ) {
                    // Example, width 5: "abcdefg" becomes "abcde", "ab" becomes "ab" plus 3
                    // spaces. Fixed-width rows have no delimiter and no quoting.
                    value = value.length() > width ? value.substring( 0, width ) : value + " ".repeat( width - value.length() );
                }
                line.append( value );
                continue;
            }
            if( i > 0 ) {
                line.append( delimiter );
            }
            // Only a line feed counts as a line break here. Example with comma and double quote:
            // a"b,c becomes "a""b,c".
            if( quote != 0 && ( value.contains( delimiter ) || value.indexOf( quote ) >= 0 || value.indexOf( '\n' ) >= 0 ) ) {
                String doubled = String.valueOf( quote );
                value = quote + value.replace( doubled, doubled + doubled ) + quote;
            }
            line.append( value );
        }
        // Every row, the last one too, ends with CR LF.
        text.append( line ).append( "\r\n" );
    }

    /**
     * Called once for every column of the export.
     *
     * @param column the column
     * @param detail true if the column is filled by a detail section
     * @param area the order of the area of the column, 2 * group index + 1 for headers, 2 * group index for footers
     */
    protected void addColumn( DataColumn column, boolean detail, int area ) {
        // the base renderer writes all columns
    }

    /**
     * Produces one row with the current values of the columns.
     *
     * @param pageNo the number of the row, starting with 1
     * @throws AccessDeniedException if the row must not be produced
     */
    protected void addRow( int pageNo ) throws AccessDeniedException {
        // Null for subreports and before the output is initialized; rows are then dropped.
        if( rows == null ) {
            return;
        }
        List<Object> values = new ArrayList<>();
        for( DataColumn column : columns ) {
            // A pending FieldValueException is kept in the row, to be resolved in rendererFinish.
            values.add( column.getData() instanceof FieldValueException ? column.getData() : column.getValue() );
        }
        rows.add( values );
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
     * Called after all rows are produced; fills in the values known only now, with the total page count, and writes
     * the rows in the encoding of the export.
     *
     * @throws ReportException if the output fails
     */
    protected void rendererFinish() throws ReportException {
        // With no rows, not even a name row, nothing is written.
        if( rows != null && rows.size() > 0 ) {
            // Must come before the loop: drawField stores the value in resolved only once the data
            // is ready.
            setDataReady( true );
            StringBuilder text = new StringBuilder();
            for( List<Object> row : rows ) {
                for( int i = 0; i < row.size(); i++ ) {
                    if( row.get( i ) instanceof FieldValueException ) {
                        ( (FieldValueException)row.get( i ) ).write( zoomFactor - printOffset );
                        row.set( i, resolved );
                    }
                }
                writeRow( text, row );
            }
            MemoryStream buffer = new MemoryStream( 2048 );
            // The whole output is encoded at once; getBytes replaces characters the charset cannot
            // map.
            buffer.write( text.toString().getBytes( charset ) );
            writeStream( buffer, getCurrentY() );
            // Clearing makes a second call write nothing.
            rows.clear();
        }
    }

    /**
     * Returns the number of rows produced so far.
     *
     * @return the row count
     */
    protected int getRowCount() {
        // Counts detail rows only; the row of column names is not counted.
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
            // Only the main report writes the rows, once the body is done.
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
     * Fills the columns from the field elements of an exported section; a detail section produces a row, which also
     * takes the values of the footers of its groups, such as their summaries, because these are known once the data
     * is read.
     */
    @Override
    protected void drawSection( SectionRenderer r, int width, int height ) throws ReportException {
        Section section = r.getSection();
        // sections is null for subreports; sections that are not exported add nothing.
        if( sections == null || section == null || !sections.contains( section ) ) {
            return;
        }
        // The section's own columns are filled first; a detail row then also refreshes the footer
        // columns of every exported section.
        fill( section, false );
        if( section.getParent() == detailArea ) {
            for( Section exported : sections ) {
                fill( exported, true );
            }
            try {
                // Pre-increment numbers the first row 1; the count rises even if the row is
                // denied.
                addRow( ++rowCount );
            } catch( AccessDeniedException e ) {
                throw ReportExceptionFactory.createReportExceptionWithCause( e );
            }
        }
    }

    /**
     * Sets the values of the columns of the field elements of a section. A value that is known only when the report
     * is finished, such as the total page count, is kept as its exception until {@link #rendererFinish()}.
     *
     * @param section the exported section
     * @param footers true to fill only the columns of footer elements
     * @throws ReportException if a value fails
     */
    private void fill( Section section, boolean footers ) throws ReportException {
        for( Element element : section.getElements() ) {
            Object info = element.getCustomData();
            // With footers set, only columns with an even order, the footer areas, are filled.
            if( !( info instanceof CsvCellInfo ) || !( element instanceof FieldElement ) || footers && ( (CsvCellInfo)info ).getOrder() % 2 != 0 ) {
                continue;
            }
            int index = ( (CsvCellInfo)info ).getColumn();
            // Column indexes outside the collected columns are ignored.
            if( index < 0 || index >= columns.size() ) {
                continue;
            }
            Field field = ( (FieldElement)element ).getField();
            try {
                Object value = field == null ? null : getDataHandler().getFieldValueByField( false, field );
                // The text is the value's toString; the raw value is kept as data.
                columns.get( index ).setValueWithData( value == null ? null : value.toString(), value );
            } catch( FieldValueException e ) {
                // The element is kept so rendererFinish can draw it again once the value is known.
                e.setElement( element );
                columns.get( index ).setValueWithData( null, e );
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
    protected int drawField( FieldElement field, int nH ) throws ReportException {
        // the values are taken from the fields in drawSection; once the report is finished, a value that was not
        // known before is taken here
        if( isDataReady() ) {
            // Only after setDataReady in rendererFinish; earlier calls draw nothing.
            resolved = getDataHandler().getFieldValueByField( false, field.getField() );
        }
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
        // Pictures take no height and add no data.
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
        // A fresh state each time; nothing is saved, see canRestore.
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
        // Rows are added once and cannot be rolled back, so no state is restored.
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

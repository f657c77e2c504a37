package com.inet.report;

import com.inet.report.formula.FormulaOptions;
import com.inet.report.layout.Chunk;
import com.inet.report.renderer.base.CrossTabRenderer;
import com.inet.report.renderer.base.ElementRenderer;
import com.inet.report.renderer.base.FieldFormatRenderer;
import com.inet.report.renderer.base.PictureRenderInfo;
import com.inet.report.renderer.base.RenderState;
import com.inet.report.renderer.base.SectionRenderer;
import com.inet.report.renderer.base.TextElementRenderer;
import com.inet.shared.utils.MemoryStream;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nonnull;

/**
 * Exports the values of a report into an Excel 97-2003 workbook (BIFF8 in an OLE2 compound file).
 * Every rendered section except the page header and footer becomes a row of the sheet for each y
 * position of its elements; the values of its elements go into the columns of their x positions, so
 * elements above each other share a column. Numbers, dates and booleans keep their type, all other values are written as text.
 * Layout, graphics and subreports are not exported. Of the settings of the Excel export, "firstgroupassheets" puts
 * each group of the first level on a sheet of its own and "grouplevel" gives the rows of the groups up to this
 * level their outline level; cell truncation and distribution belong to a layout of cells, which this export does
 * not have.
 */
public class XlsRendererDocument extends ReportRenderer<XlsRendererDocument> {

    /** The most rows a BIFF8 sheet holds. */
    private static final int MAX_ROWS = 65536;

    /** The most columns a BIFF8 sheet holds. */
    private static final int MAX_COLUMNS = 256;

    /**
     * The rows of the sheet: per row the values by the x position of their element.
     */
    private final List<TreeMap<Integer, Object>> rows = new ArrayList<>();

    /**
     * Per row the level of the group it belongs to, 0 outside of groups.
     */
    private final List<Integer> levels = new ArrayList<>();

    /**
     * The groups of the first level: the index of their first row and their name.
     */
    private final TreeMap<Integer, String> groups = new TreeMap<>();

    /**
     * The level of the open group, 0 outside of groups.
     */
    private int groupLevel;

    /**
     * Creates the renderer of a main report.
     *
     * @param engine the engine of the report
     */
    public XlsRendererDocument( Engine engine ) {
        // the formula options come from the engine's report once the renderer is bound to it
        super( (FormulaOptions)null );
        init( engine );
    }

    /**
     * Creates the renderer of a subreport.
     *
     * @param parent the renderer of the main report
     */
    private XlsRendererDocument( XlsRendererDocument parent ) {
        super( parent );
    }

    @Override
    protected void initializeOutput() {
        // Clears all collected values, so a new output starts with no rows, no groups and outside
        // of any group.
        rows.clear();
        levels.clear();
        groups.clear();
        groupLevel = 0;
    }

    @Override
    protected @Nonnull ReportRenderer createChildEngine() {
        return new XlsRendererDocument( this );
    }

    @Override
    protected void renderBody() throws ReportException {
        // Only the main report writes the workbook; the renderer of a subreport gives no output.
        if( !isMainReport() ) {
            return;
        }
        // The sheet name falls back to "Sheet1" when the title is null, blank or cannot be read.
        // The title is trimmed here, and the Workbook later cuts it to 31 characters.
        String sheetName = "Sheet1";
        try {
            String title = getEngine().getReportTitle();
            if( title != null && !title.trim().isEmpty() ) {
                sheetName = title.trim();
            }
        } catch( ReportException e ) {
            BaseUtils.debug( "xls: no report title, " + e.getMessage() );
        }
        Properties props = getEngine().getUserProperties();
        // Without user properties all rows go on one sheet and no row gets an outline level. A
        // grouplevel that is not an integer makes parseInt throw NumberFormatException.
        boolean sheetPerGroup = props != null && Boolean.parseBoolean( props.getProperty( "firstgroupassheets", "false" ) );
        int outlineLevel = props == null ? 0 : Integer.parseInt( props.getProperty( "grouplevel", "0" ) );
        MemoryStream stream = new MemoryStream();
        // Without sheets per group the Workbook gets no groups and sheetLevels 0, so all rows
        // share one sheet and outline levels count from group level 1. With them, level 1 becomes
        // the sheet and its rows get outline level 0.
        byte[] data = new Workbook( sheetName, rows, levels, sheetPerGroup ? groups : new TreeMap<>(), sheetPerGroup ? 1 : 0, outlineLevel ).toCompoundFile();
        stream.write( data, 0, data.length );
        writeStream( stream, getCurrentY() );
    }

    @Override
    protected void writePage( boolean incPageNum ) {
        // the values of all pages go into one sheet, written in renderBody
    }

    @Override
    protected void drawSection( SectionRenderer r, int width, int height ) {
        Section section = r.getSection();
        Area area = section.getParent();
        // page headers and footers repeat on every page, they are no values of the report
        if( area != null && ( area.getType() == Engine.PAGE_HEADER || area.getType() == Engine.PAGE_FOOTER ) ) {
            return;
        }
        // Rows are keyed by the y position of their elements and cells by x, so the TreeMaps order
        // rows top to bottom and cells left to right. Two elements at the same x and y share a
        // cell, and the later one wins.
        TreeMap<Integer, TreeMap<Integer, Object>> sectionRows = new TreeMap<>();
        for( int i = 0; i < r.getElementCount(); i++ ) {
            ElementRenderer<? extends Element> elementRenderer = r.getElementRenderer( i );
            Element element = elementRenderer.getElement();
            Object value = elementRenderer.getValue();
            // Elements without a value leave no cell, and a section without values adds no row.
            if( element == null || value == null ) {
                continue;
            }
            sectionRows.computeIfAbsent( Integer.valueOf( element.getY() ), y -> new TreeMap<>() ).put( Integer.valueOf( element.getX() ), value );
        }
        for( TreeMap<Integer, Object> row : sectionRows.values() ) {
            // The limit counts the rows of all sheets together, and rows past it are dropped.
            // levels grows with rows so both keep the same size, which restoreState and the
            // Workbook rely on.
            if( rows.size() < MAX_ROWS ) {
                rows.add( row );
                levels.add( Integer.valueOf( groupLevel ) );
            }
        }
    }

    @Override
    public boolean isSupportsGroupTree() {
        // the group tree tells the start and the end of each group
        return true;
    }

    @Override
    protected void onGroupTreeNodeAdded( GroupTreeNode node ) {
        groupLevel = node.getLevel();
        if( groupLevel == 1 ) {
            // The first row of a group of level 1 is the current row count. A group that adds no
            // rows gets the same index as the next one, whose name then replaces it.
            groups.put( Integer.valueOf( rows.size() ), node.getName() );
        }
    }

    @Override
    protected void onGroupInstanceEnd() {
        // The level never goes below 0, even if ends come more often than starts.
        groupLevel = Math.max( 0, groupLevel - 1 );
    }

    @Override
    protected void drawSectionImage( SectionRenderer sectionRenderer, int sectionHeight ) {
        // the values are put into the row in drawSection
    }

    @Override
    protected int drawText( TextElementRenderer r, int height ) throws ReportException {
        // the text for its cell, put into the row in drawSection; the element keeps its place in the layout
        Text label = r.getElement();
        // Paragraphs are joined by line breaks. Field parts are formatted with the current value
        // of their field, text parts are taken as they are, and other parts are left out.
        StringBuilder text = new StringBuilder();
        for( int i = 0; i < label.getParagraphCount(); i++ ) {
            Paragraph paragraph = label.getParagraph( i );
            text.append( i > 0 ? "\n" : "" );
            for( int j = 0; j < paragraph.getPartCount(); j++ ) {
                Element part = paragraph.getPart( j );
                if( part instanceof FieldPart ) {
                    FieldPart field = (FieldPart)part;
                    text.append( field.formatFieldValue( this, getDataHandler().getFieldValueByField( false, field.getField() ) ) );
                } else if( part instanceof TextPart ) {
                    text.append( ( (TextPart)part ).getText() );
                }
            }
        }
        r.setValue2( text.toString() );
        // The element height is returned, so the layout stays as the report defines it.
        return label.getHeight();
    }

    @Override
    protected int drawField( FieldFormatRenderer r, int height ) throws ReportException {
        // the value of the field for its cell, put into the row in drawSection; the element keeps its place in the layout
        r.setValue2( getDataHandler().getFieldValueByField( false, r.getElement().getField() ) );
        return r.getElement().getHeight();
    }

    @Override
    protected void drawLine( int left, int top, int right, int bottom, Line de, boolean forDetail ) {
        // lines are layout, not values
    }

    @Override
    protected void drawLine( int left, int top, int right, int bottom, AbstractLineElement dl, boolean forDetail ) {
        // boxes are layout, not values
    }

    @Override
    protected int drawPicture( PictureRenderInfo pictureObject, int nH ) {
        // pictures are not exported, they keep their place in the layout
        return pictureObject.getElement().getHeight();
    }

    @Override
    protected int drawChart( Chart2 chart ) {
        // charts are not exported, they keep their place in the layout
        return chart.getHeight();
    }

    @Override
    protected int drawOlePicture( PictureRenderInfo pictureObject, int nH ) {
        // OLE pictures are not exported either; the element keeps its height.
        return pictureObject.getElement().getHeight();
    }

    @Override
    protected void drawSubreport( ReportRenderer s, Subreport sw, int actualHeight, boolean cancomplete, byte[] as ) {
        // subreports have values of their own, they are not part of the rows of the main report
    }

    @Override
    protected void drawChunk( Chunk chunk, int x, int y, int chunkAngle ) {
        // the values come from the elements, not from their formatted text
    }

    @Override
    protected int drawCrossTab( CrossTabRenderer crossTabRenderer, int height ) {
        // crosstabs are not exported, they keep their place in the layout
        return height;
    }

    @Override
    protected RenderState createTransaction() {
        return new RowState();
    }

    /**
     * The state keeps the row count and the group level; restoreState drops every row, level and
     * group added after it.
     */
    @Override
    protected void saveTransaction( RenderState state ) {
        ( (RowState)state ).rowCount = rows.size();
        ( (RowState)state ).groupLevel = groupLevel;
    }

    @Override
    protected boolean canRestore() {
        return true;
    }

    @Override
    protected void restoreState( RenderState state ) {
        // rows and levels shrink together so they keep the same size. Groups whose first row lies
        // after the saved count are dropped; a group starting exactly at it stays.
        int rowCount = ( (RowState)state ).rowCount;
        while( rows.size() > rowCount ) {
            rows.remove( rows.size() - 1 );
            levels.remove( levels.size() - 1 );
        }
        groups.tailMap( Integer.valueOf( rowCount ), false ).clear();
        groupLevel = ( (RowState)state ).groupLevel;
    }

    /**
     * The render state with the number of rows at the time it was saved.
     */
    private static class RowState extends RenderState {
        private static final long serialVersionUID = 1L;

        private int rowCount;

        private int groupLevel;
    }

    /**
     * Writes the rows as a workbook with one sheet, or a sheet for the rows before the first group and one for each
     * group of the first level: the BIFF8 records of the workbook stream, put into an OLE2 compound file.
     */
    private static class Workbook {

        /**
         * Sector size 512 must match the sector shift 9 in the header (2^9 = 512).
         */
        private static final int SECTOR = 512;
        private static final int END_OF_CHAIN = 0xFFFFFFFE;
        private static final int FREE = 0xFFFFFFFF;
        private static final int FAT_SECTOR = 0xFFFFFFFD;
        private static final int NO_STREAM = 0xFFFFFFFF;

        /** Milliseconds of a day. */
        private static final double DAY = 24 * 60 * 60 * 1000.0;

        /** The Excel epoch 1899-12-30 in milliseconds since 1970-01-01 UTC. */
        private static final long EPOCH = -2209161600000L;

        /** Index of the cell XF for general values. */
        private static final int XF_GENERAL = 15;

        /** Index of the cell XF for dates with time. */
        private static final int XF_DATE = 16;

        /** Index of the cell XF for dates without time, the values of date fields (java.sql.Date). */
        private static final int XF_DAY = 17;

        /** The names of the sheets by the index of their first row. */
        private final TreeMap<Integer, String> sheets = new TreeMap<>();

        private final List<TreeMap<Integer, Object>> rows;

        /** Per row its outline level. */
        private final int[] outline;

        /**
         * @param sheetName the name of the first sheet
         * @param rows the rows
         * @param levels per row the level of its group
         * @param groups the names of the groups that get a sheet of their own by the index of their first row
         * @param sheetLevels the group levels that are sheets, 1 if the groups of the first level are sheets
         * @param outlineLevel the highest group level whose rows get an outline level
         */
        Workbook( String sheetName, List<TreeMap<Integer, Object>> rows, List<Integer> levels, TreeMap<Integer, String> groups, int sheetLevels,
                  int outlineLevel ) {
            // Sheet 0 holds the rows before the first group. A group starting at row 0 replaces
            // its name, since putAll overwrites the key 0.
            sheets.put( Integer.valueOf( 0 ), sheetName );
            sheets.putAll( groups );
            java.util.Set<String> used = new java.util.HashSet<>();
            for( java.util.Map.Entry<Integer, String> sheet : sheets.entrySet() ) {
                // Excel allows 31 characters and none of : \ / ? * [ ], and names must be unique and not empty
                String name = sheet.getValue().replaceAll( "[:\\\\/?*\\[\\]]", "_" );
                name = name.isEmpty() ? "Sheet" : name.length() > 31 ? name.substring( 0, 31 ) : name;
                String unique = name;
                // Names are compared in lower case, so "Sales" and "SALES" clash. A clash adds "
                // (2)", " (3)" and so on, cutting the name so the result stays at 31 characters: a
                // 31 character name keeps 27 and adds " (2)".
                for( int n = 2; !used.add( unique.toLowerCase( java.util.Locale.ROOT ) ); n++ ) {
                    String suffix = " (" + n + ")";
                    unique = name.substring( 0, Math.min( name.length(), 31 - suffix.length() ) ) + suffix;
                }
                sheet.setValue( unique );
            }
            this.rows = rows;
            // Excel knows at most 7 outline levels
            outline = new int[rows.size()];
            for( int r = 0; r < outline.length; r++ ) {
                // The outline level is the group level less the levels that are sheets, capped by
                // outlineLevel and by 7, and never below 0. Example: level 3 with sheetLevels 1
                // and outlineLevel 5 gives 2; level 1 with sheetLevels 1 gives 0.
                outline[r] = Math.max( 0, Math.min( Math.min( levels.get( r ).intValue() - sheetLevels, outlineLevel ), 7 ) );
            }
        }

        /**
         * @return the bytes of the compound file
         */
        byte[] toCompoundFile() {
            return compoundFile( workbookStream() );
        }

        /**
         * The workbook stream: the globals with fonts, formats and the sheet directory, then the sheets.
         */
        private byte[] workbookStream() {
            ByteArrayOutputStream globals = new ByteArrayOutputStream();
            record( globals, 0x0809, bof( 0x0005 ) );
            record( globals, 0x0042, shorts( 1200 ) ); // CODEPAGE: UTF-16
            record( globals, 0x003D, shorts( 0, 0, 0x3A98, 0x2328, 0x0038, 0, 0, 1, 0x0258 ) ); // WINDOW1
            record( globals, 0x0022, shorts( 0 ) ); // DATEMODE 1900
            for( int i = 0; i < 4; i++ ) {
                record( globals, 0x0031, font( false ) );
            }
            // index 4 is not used by Excel, the bold font gets index 5
            record( globals, 0x0031, font( true ) );
            // The first 15 XFs are style XFs, so the cell XFs start at index 15 as XF_GENERAL,
            // XF_DATE and XF_DAY expect. Adding an XF before them shifts these indexes.
            for( int i = 0; i < 15; i++ ) {
                record( globals, 0x00E0, xf( 0, 0, true ) );
            }
            record( globals, 0x00E0, xf( 0, 0, false ) ); // 15: general
            record( globals, 0x00E0, xf( 0, 22, false ) ); // 16: date and time "m/d/yy h:mm"
            record( globals, 0x00E0, xf( 0, 14, false ) ); // 17: date "m/d/yy"
            record( globals, 0x0293, new byte[] { 0x00, (byte)0x80, 0x00, (byte)0xFF } ); // STYLE: Normal
            // the sheets with rows, from the first row of each to the first row of the next
            List<Integer> starts = new ArrayList<>();
            List<byte[]> names = new ArrayList<>();
            for( java.util.Map.Entry<Integer, String> sheet : sheets.entrySet() ) {
                Integer next = sheets.higherKey( sheet.getKey() );
                // A sheet is kept if it has at least one row, counted from its key up to the next
                // key or the end. If no sheet has rows, the last one is kept, so the workbook
                // always holds one sheet.
                if( sheet.getKey().intValue() < ( next == null ? rows.size() : next.intValue() ) || ( starts.isEmpty() && next == null ) ) {
                    starts.add( sheet.getKey() );
                    names.add( shortString( sheet.getValue() ) );
                }
            }
            // Every distinct x position of all rows is a column, ordered left to right. The same x
            // therefore gives the same column on every sheet.
            TreeSet<Integer> positions = new TreeSet<>();
            for( TreeMap<Integer, Object> row : rows ) {
                positions.addAll( row.keySet() );
            }
            List<Integer> columns = new ArrayList<>( positions );
            int columnCount = Math.min( MAX_COLUMNS, columns.size() );
            List<byte[]> sheetStreams = new ArrayList<>();
            for( int i = 0; i < starts.size(); i++ ) {
                int first = starts.get( i ).intValue();
                int end = i + 1 < starts.size() ? starts.get( i + 1 ).intValue() : rows.size();
                sheetStreams.add( sheet( first, end, columns, columnCount, i == 0 ) );
            }

            // A BOUNDSHEET record holds the offset of its sheet's BOF in the stream. That offset
            // is known only once the whole globals size is: what is written so far, the EOF record
            // (4 bytes, header only) and the BOUNDSHEET records of 4 + 6 + name bytes each.
            // Example: "Sheet1" takes 2 + 12 = 14 name bytes, so its record is 24 bytes.
            int sheetOffset = globals.size() + 4; // + EOF record
            for( byte[] name : names ) {
                sheetOffset += 4 + 6 + name.length;
            }
            for( int i = 0; i < names.size(); i++ ) {
                ByteBuffer boundSheet = buffer( 6 + names.get( i ).length );
                boundSheet.putInt( sheetOffset );
                boundSheet.putShort( (short)0 );
                boundSheet.put( names.get( i ) );
                record( globals, 0x0085, boundSheet.array() );
                // Each sheet starts right behind the previous one, as the sheets are appended in
                // this order.
                sheetOffset += sheetStreams.get( i ).length;
            }
            record( globals, 0x000A, new byte[0] );

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.writeBytes( globals.toByteArray() );
            for( byte[] sheet : sheetStreams ) {
                stream.writeBytes( sheet );
            }
            byte[] data = stream.toByteArray();
            // a stream below 4096 bytes would belong into the mini stream; the padding keeps it a regular stream
            if( data.length < 4096 ) {
                // The padding is zero bytes after the EOF record of the last sheet.
                byte[] padded = new byte[4096];
                System.arraycopy( data, 0, padded, 0, data.length );
                data = padded;
            }
            return data;
        }

        /**
         * The records of a sheet with the given rows: the rows in a group get their outline level.
         *
         * @param first the index of the first row
         * @param end the index behind the last row
         * @param columns the x positions of the columns
         * @param columnCount the number of columns
         * @param selected true for the sheet that is shown first
         */
        private byte[] sheet( int first, int end, List<Integer> columns, int columnCount, boolean selected ) {
            ByteArrayOutputStream sheet = new ByteArrayOutputStream();
            record( sheet, 0x0809, bof( 0x0010 ) );
            int maxLevel = 0;
            for( int r = first; r < end; r++ ) {
                maxLevel = Math.max( maxLevel, outline[r] );
            }
            // GUTS is written only when a row of this sheet has an outline level; it counts one
            // more than the highest level, so level 2 gives 3.
            if( maxLevel > 0 ) {
                record( sheet, 0x0080, shorts( 0, 0, maxLevel + 1, 0 ) ); // GUTS: the outline levels of the rows
            }
            ByteBuffer dimensions = buffer( 14 );
            // Rows count from 0 on each sheet, and the last row and column are given as one past
            // the last used: 10 rows give 0 to 10.
            dimensions.putInt( 0 ).putInt( end - first ).putShort( (short)0 ).putShort( (short)columnCount ).putShort( (short)0 );
            record( sheet, 0x0200, dimensions.array() );
            for( int r = first; r < end; r++ ) {
                // Only rows with an outline level get a ROW record.
                if( outline[r] > 0 ) {
                    record( sheet, 0x0208, shorts( r - first, 0, columnCount, 255, 0, 0, 0x0100 | outline[r], XF_GENERAL ) ); // ROW
                }
            }
            for( int r = first; r < end; r++ ) {
                for( java.util.Map.Entry<Integer, Object> cell : rows.get( r ).entrySet() ) {
                    // The column is the rank of the x position among all columns, found by a
                    // linear scan per cell; cells past column 255 are left out.
                    int c = columns.indexOf( cell.getKey() );
                    if( c >= 0 && c < MAX_COLUMNS ) {
                        cell( sheet, r - first, c, cell.getValue() );
                    }
                }
            }
            record( sheet, 0x023E, shorts( selected ? 0x06B6 : 0x00B6, 0, 0, 0x40, 0, 0, 0, 0, 0 ) ); // WINDOW2
            record( sheet, 0x000A, new byte[0] );
            return sheet.toByteArray();
        }

        /**
         * Writes the record of a cell.
         */
        private static void cell( ByteArrayOutputStream out, int row, int column, Object value ) {
            if( value instanceof Number ) {
                double number = ( (Number)value ).doubleValue();
                // NaN and infinite values are not written as numbers; they fall through and become
                // text.
                if( !Double.isNaN( number ) && !Double.isInfinite( number ) ) {
                    ByteBuffer data = buffer( 14 );
                    data.putShort( (short)row ).putShort( (short)column ).putShort( (short)XF_GENERAL ).putDouble( number );
                    record( out, 0x0203, data.array() ); // NUMBER
                    return;
                }
            } else if( value instanceof Date ) {
                long time = ( (Date)value ).getTime();
                // The serial counts days since 1899-12-30 in the default time zone. Example:
                // 1970-01-01 00:00 in a zone with offset 0 gives (0 + 2209161600000) / 86400000 =
                // 25569.
                double serial = ( time + TimeZone.getDefault().getOffset( time ) - EPOCH ) / DAY;
                ByteBuffer data = buffer( 14 );
                data.putShort( (short)row ).putShort( (short)column ).putShort( (short)( value instanceof java.sql.Date ? XF_DAY : XF_DATE ) ).putDouble( serial );
                record( out, 0x0203, data.array() ); // NUMBER with date format
                return;
            } else if( value instanceof Boolean ) {
                ByteBuffer data = buffer( 8 );
                data.putShort( (short)row ).putShort( (short)column ).putShort( (short)XF_GENERAL );
                // The value byte is 1 or 0; the second byte 0 marks a boolean rather than an error
                // code.
                data.put( (byte)( ( (Boolean)value ).booleanValue() ? 1 : 0 ) ).put( (byte)0 );
                record( out, 0x0205, data.array() ); // BOOLERR
                return;
            }
            String text = String.valueOf( value );
            // An empty text writes no cell.
            if( text.isEmpty() ) {
                return;
            }
            // 4000 UTF-16 code units take 8000 bytes, which with 9 bytes of header stays within
            // the record limit.
            if( text.length() > 4000 ) {
                // a record holds at most 8224 bytes
                text = text.substring( 0, 4000 );
            }
            byte[] chars = text.getBytes( StandardCharsets.UTF_16LE );
            ByteBuffer data = buffer( 9 + chars.length );
            data.putShort( (short)row ).putShort( (short)column ).putShort( (short)XF_GENERAL );
            // The length counts UTF-16 code units, that is chars.length / 2; flag 1 marks
            // uncompressed UTF-16.
            data.putShort( (short)text.length() ).put( (byte)1 ).put( chars );
            record( out, 0x0204, data.array() ); // LABEL
        }

        private static byte[] bof( int type ) {
            ByteBuffer data = buffer( 16 );
            // 0x0600 marks BIFF8; the type is 0x0005 for the globals and 0x0010 for a worksheet.
            data.putShort( (short)0x0600 ).putShort( (short)type ).putShort( (short)0x18AF ).putShort( (short)0x07CD );
            data.putInt( 0x000080C9 ).putInt( 0x00000206 );
            return data.array();
        }

        private static byte[] font( boolean bold ) {
            byte[] name = shortString( "Arial" );
            ByteBuffer data = buffer( 14 + name.length );
            // Height 200 in twentieths of a point is 10 pt; weight 400 is normal and 700 bold.
            data.putShort( (short)200 ).putShort( (short)0 ).putShort( (short)0x7FFF ).putShort( (short)( bold ? 700 : 400 ) );
            data.putShort( (short)0 ).put( (byte)0 ).put( (byte)0 ).put( (byte)0 ).put( (byte)0 );
            data.put( name );
            return data.array();
        }

        private static byte[] xf( int font, int format, boolean style ) {
            ByteBuffer data = buffer( 20 );
            data.putShort( (short)font ).putShort( (short)format );
            data.putShort( (short)( style ? 0xFFF5 : 0x0001 ) );
            data.put( (byte)0x20 ).put( (byte)0 ).put( (byte)0 ).put( (byte)( style ? 0 : 0xF8 ) );
            data.putInt( 0 ).putInt( 0 );
            data.putShort( (short)0x20C0 );
            return data.array();
        }

        /**
         * A string with a one byte length, written uncompressed as UTF-16.
         */
        private static byte[] shortString( String text ) {
            // The length is a single byte, so longer texts are cut to 255 characters; sheet names
            // are at most 31 here.
            String value = text.length() > 255 ? text.substring( 0, 255 ) : text;
            byte[] chars = value.getBytes( StandardCharsets.UTF_16LE );
            ByteBuffer data = buffer( 2 + chars.length );
            data.put( (byte)value.length() ).put( (byte)1 ).put( chars );
            return data.array();
        }

        private static byte[] shorts( int... values ) {
            ByteBuffer data = buffer( values.length * 2 );
            for( int value : values ) {
                data.putShort( (short)value );
            }
            return data.array();
        }

        private static void record( ByteArrayOutputStream out, int type, byte[] data ) {
            ByteBuffer header = buffer( 4 );
            // The length field is 16 bits, so callers keep data within the record limit.
            header.putShort( (short)type ).putShort( (short)data.length );
            out.writeBytes( header.array() );
            out.writeBytes( data );
        }

        private static ByteBuffer buffer( int size ) {
            // BIFF8 and the compound file are little endian throughout.
            return ByteBuffer.allocate( size ).order( ByteOrder.LITTLE_ENDIAN );
        }

        /**
         * Puts the workbook stream into a compound file of 512 byte sectors: the stream, the directory, then
         * the allocation table.
         */
        private static byte[] compoundFile( byte[] workbook ) {
            // Example: a workbook stream of 4096 bytes, the least after padding, takes sectors 0
            // to 7, the directory sector 8 and the FAT sector 9.
            int streamSectors = ( workbook.length + SECTOR - 1 ) / SECTOR;
            int directorySector = streamSectors;
            int fatSectors = 1;
            // The FAT maps its own sectors too, so it grows until stream, directory and FAT
            // sectors fit into fatSectors * 128 entries.
            while( ( streamSectors + 1 + fatSectors ) > fatSectors * ( SECTOR / 4 ) ) {
                fatSectors++;
            }
            // The header holds only 109 FAT sector numbers and no DIFAT sectors are written. That
            // allows 109 * 128 = 13952 sectors: at most 13842 stream sectors, or 7087104 bytes of
            // workbook stream.
            if( fatSectors > 109 ) {
                throw new IllegalStateException( "xls: the data of the report is too large for the file format" );
            }
            int firstFatSector = directorySector + 1;
            int sectorCount = streamSectors + 1 + fatSectors;
            ByteBuffer file = buffer( SECTOR + sectorCount * SECTOR );

            // header
            file.putLong( 0xE11AB1A1E011CFD0L );
            file.put( new byte[16] );
            // Minor version 0x3E, major version 3, byte order mark 0xFFFE, sector shift 9 (512
            // bytes) and mini sector shift 6 (64 bytes).
            file.putShort( (short)0x003E ).putShort( (short)0x0003 ).putShort( (short)0xFFFE ).putShort( (short)9 ).putShort( (short)6 );
            file.put( new byte[6] );
            file.putInt( 0 ); // directory sectors, 0 for version 3
            file.putInt( fatSectors );
            file.putInt( directorySector );
            file.putInt( 0 ); // transaction signature
            file.putInt( 4096 ); // mini stream cutoff
            file.putInt( END_OF_CHAIN ).putInt( 0 ); // no mini FAT
            file.putInt( END_OF_CHAIN ).putInt( 0 ); // no DIFAT sectors
            for( int i = 0; i < 109; i++ ) {
                file.putInt( i < fatSectors ? firstFatSector + i : FREE );
            }

            // the stream
            file.position( SECTOR );
            // Sector i starts at SECTOR + i * SECTOR, since the header takes the first 512 bytes.
            file.put( workbook );

            // the directory: root, the workbook stream and two empty entries
            file.position( SECTOR + directorySector * SECTOR );
            // Each entry takes 128 bytes, so four fill the directory sector. The root's child 1 is
            // the Workbook entry; the root has no mini stream, hence END_OF_CHAIN and size 0.
            directoryEntry( file, "Root Entry", 5, 1, END_OF_CHAIN, 0 );
            directoryEntry( file, "Workbook", 2, NO_STREAM, 0, workbook.length );
            directoryEntry( file, "", 0, NO_STREAM, 0, 0 );
            directoryEntry( file, "", 0, NO_STREAM, 0, 0 );

            // the allocation table
            file.position( SECTOR + firstFatSector * SECTOR );
            for( int i = 0; i < fatSectors * ( SECTOR / 4 ); i++ ) {
                int next;
                // Stream sectors chain to the next one and the last ends the chain. The directory
                // is a chain of one sector, the FAT sectors are marked as such, and the rest of
                // the table is free.
                if( i < streamSectors ) {
                    next = i + 1 < streamSectors ? i + 1 : END_OF_CHAIN;
                } else if( i == directorySector ) {
                    next = END_OF_CHAIN;
                } else if( i < sectorCount ) {
                    next = FAT_SECTOR;
                } else {
                    next = FREE;
                }
                file.putInt( next );
            }
            return file.array();
        }

        private static void directoryEntry( ByteBuffer file, String name, int type, int child, int start, int size ) {
            byte[] chars = name.getBytes( StandardCharsets.UTF_16LE );
            byte[] nameField = new byte[64];
            // At most 62 bytes (31 characters) of the name are copied, so the 64 byte field keeps
            // a terminating zero. The stored length counts it: "Workbook" gives 16 + 2 = 18.
            System.arraycopy( chars, 0, nameField, 0, Math.min( chars.length, 62 ) );
            file.put( nameField );
            file.putShort( (short)( name.isEmpty() ? 0 : chars.length + 2 ) );
            file.put( (byte)type );
            file.put( (byte)( type == 0 ? 0 : 1 ) ); // black
            file.putInt( NO_STREAM ).putInt( NO_STREAM ); // siblings
            file.putInt( type == 0 ? NO_STREAM : child );
            file.put( new byte[16] ); // class id
            file.putInt( 0 ); // state
            file.putLong( 0 ).putLong( 0 ); // times
            file.putInt( start );
            file.putInt( size ).putInt( 0 );
        }
    }
}

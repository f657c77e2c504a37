package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.StringIntMap;
import com.inet.report.list.PropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.util.ReportSourceUtils;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.xml.sax.Attributes;

/**
 * A cross tab element.
 * <p>
 * The cross tab has a 2 dimensional layout of row headers, column headers and body cells with the summary values.
 * <p>
 * There are grand total rows and columns and a description section for the cross tab.
 * <p>
 * CrossTab also contains a CrossTabOptions instance.
 */
@PublicApi
public class CrossTab extends Element implements BorderProperties, HyperlinkProperties, ReferenceHolder {

    private final @Nonnull CrossTabDescriptionSection descriptionSection;
    private final @Nonnull FormulaParserContext changeListener = new FormulaParserContext(this);
    private @Nonnull CrossTabHeaderList columns;
    private @Nonnull CrossTabHeaderList rows;
    private final @Nonnull CrossTabBody body;
    private final @Nonnull CrossTabOptions options;
    /**
     * This holds grand total suppression values read from XML until the element end tag, because
     * the grand total headers they apply to may not be parsed yet. It is transient and is cleared
     * in finishElement.
     */
    private transient PendingGrandTotals pendingGrandTotals;

    private final @Nonnull ArrayList<CrossTabGridLineFormat> gridLineFormats;

    /**
     * Only 448, 474 and 462 default to true; every other key checked against this map is compared
     * with its own default.
     */
    private static final PropertyMap defaultBooleans = new PropertyMap();

    static {
        defaultBooleans.put( 448, Boolean.TRUE );
        defaultBooleans.put( 474, Boolean.TRUE );
        defaultBooleans.put( 462, Boolean.TRUE );
    }

    /**
     * DO NOT USE! creates an empty cross tab.
     *
     * @param ren the renderer
     * @param sec the section
     */
    CrossTab( ReportRenderer<?> ren, Section sec ) {
        // The listener is added here but stays disabled until a constructor or finishElement
        // enables it.
        super( 49, ren, sec );
        descriptionSection = new CrossTabDescriptionSection( this );
        columns = new CrossTabHeaderList( this );
        rows = new CrossTabHeaderList( this );
        body = new CrossTabBody( this );
        options = new CrossTabOptions( this );
        gridLineFormats = new ArrayList<>();
        addPropertyChangeListener( changeListener );
    }

    /**
     * DO NOT USE! Create an CrossTab at position given by parameters
     *
     * @param ren    the renderer
     * @param sec    the section
     * @param xpos   the new element x position
     * @param ypos   the new element y position
     * @param fld    the SummaryField that is appended to the body. Could be null for no summary field after creating
     *               the cross tab.
     */
    CrossTab( ReportRenderer<?> ren, Section sec, int xpos, int ypos, SummaryField fld ) {
        this( ren, sec );
        // Starts with one null row and one null column header, so a new cross tab has one cell.
        columns.add( (Field)null );
        rows.add( (Field)null );
        if( fld != null ) {
            body.addSummaryField( fld );
            body.getCell( 0 ).getFieldElement( 0 ).setBold( true );
        }
        setX( xpos );
        setY( ypos );
        // The listener is enabled only after setup, so the layout is computed once, at this point.
        changeListener.setEnabled( true );
        changeListener.updateLayout();
        changeListener.updateBounds();
    }

    /**
     * Returns the section containing the descriptions for rows and columns of this cross tab.
     *
     * @return the description section
     */
    public @Nonnull CrossTabDescriptionSection getDescriptionSection() {
        return descriptionSection;
    }

    /**
     * Returns the property change listener of this CrossTab.
     *
     * @return the change listener
     */
    @Nonnull
    FormulaParserContext getChangeListener() {
        return changeListener;
    }

    /**
     * Returns the column headers. See {@link CrossTabHeaderList}, {@link CrossTabHeader}.
     *
     * @return CrossTabHeaderList containing CrossTabHeader for each column.
     */
    public @Nonnull CrossTabHeaderList getColumns() {
        return columns;
    }

    /**
     * Returns the row headers. See {@link CrossTabHeaderList}, {@link CrossTabHeader}.
     *
     * @return CrossTabHeaderList containing CrossTabHeader for each row.
     */
    public @Nonnull CrossTabHeaderList getRows() {
        return rows;
    }

    /**
     * Swaps the column headers with the row headers.
     */
    public void swapHeaders() {
        CrossTabHeaderList swap = rows;
        rows = columns;
        columns = swap;
        CrossTabBodyCell cell;
        CrossTabHeader header;
        // Each body cell swaps its row and column header references to match the swapped header
        // lists; without this a cell would still point at a header that now lies on the other
        // axis.
        for( int i = 0; i < body.getCellCount(); i++ ) {
            cell = body.getCell( i );
            header = cell.getRow();
            cell.setRow( cell.getColumn() );
            cell.setColumn( header );
        }

        // Header sizes are read before swapOrientation: a former column header's text width
        // becomes the new row header's width, and a former row header's height becomes the new
        // column header's height, so the old extent carries across the swap.
        int[] rHeights = new int[rows.size()];
        for( int i = 0; i < rHeights.length; i++ ) {
            header = rows.get( i );
            rHeights[i] = header.getText().getWidth();
            header.swapOrientation();
        }

        int[] cWidths = new int[columns.size()];
        for( int i = 0; i < cWidths.length; i++ ) {
            header = columns.get( i );
            cWidths[i] = header.getText().getHeight();
            header.swapOrientation();
        }

        // The body cell at the last row and last column serves as the size template; its field
        // element sizes are captured before the layout update and then applied to every cell.
        cell = body.getCell( rHeights.length - 1, cWidths.length - 1 );
        int[] widths = new int[cell.getFieldElementCount()];
        int[] heights = new int[widths.length];
        for( int i = 0; i < widths.length; i++ ) {
            FieldElement fe = cell.getFieldElement( i );
            widths[i] = fe.getWidth();
            heights[i] = fe.getHeight();
        }

        // The layout is recomputed before the saved sizes are written back, so the restored sizes
        // are not overwritten by the recomputation.
        changeListener.updateLayout();
        changeListener.updateBounds();

        for( int i = 0; i < rHeights.length; i++ ) {
            FieldElement fe = rows.get( i ).getFieldElement();
            if( fe != null ) {
                fe.setWidth( rHeights[i] );
            }
        }
        for( int i = 0; i < cWidths.length; i++ ) {
            FieldElement fe = columns.get( i ).getFieldElement();
            if( fe != null ) {
                fe.setHeight( cWidths[i] );
            }
        }

        for( int i = 0; i < body.getCellCount(); i++ ) {
            cell = body.getCell( i );
            // This assumes every cell has at least as many field elements as the template cell; a
            // cell with fewer would fail on getFieldElement.
            for( int j = 0; j < widths.length; j++ ) {
                FieldElement fe = cell.getFieldElement( j );
                fe.setWidth( widths[j] );
                fe.setHeight( heights[j] );
            }
        }
    }

    /**
     * Returns the options of the cross tab.
     *
     * @return the options
     */
    public @Nonnull CrossTabOptions getOptions() {
        return options;
    }

    /**
     * Returns the body part of the cross tab
     *
     * @return the body of the cross tab
     */
    public @Nonnull CrossTabBody getBody() {
        return body;
    }

    /**
     * Ignored setting the width of the cross tab.
     *
     * @param w the new width
     */
    @Override
    public void setWidth( int w ) {
        // intentionally ignored
    }

    /**
     * Ignored setting the height of the cross tab.
     *
     * @param h the new height
     */
    @Override
    public void setHeight( int h ) {
        // intentionally ignored
    }

    /**
     * Returns copies of the grid line formats. Missing formats are filled with defaults first.
     *
     * @return the CrossTabGridLineFormat
     */
    public CrossTabGridLineFormat[] getCrossTabGridLineFormat() {
        // The returned array holds clones. If a clone fails, that slot stays null.
        CrossTabGridLineFormat.fillDefaults( gridLineFormats );
        CrossTabGridLineFormat[] result = new CrossTabGridLineFormat[gridLineFormats.size()];
        for( int i = 0; i < result.length; i++ ) {
            try {
                result[i] = (CrossTabGridLineFormat)( gridLineFormats.get( i ) ).clone();
            } catch( CloneNotSupportedException e ) {
                BaseUtils.printStackTrace( e );
            }
        }
        return result;
    }

    /**
     * Sets the grid lines. At most 16 formats are used; null restores the defaults.
     *
     * @param formats normally provided by getCrossTabGridLineFormat()
     */
    public void setCrossTabGridLineFormat( CrossTabGridLineFormat[] formats ) {
        // An empty array leaves the list empty. The list is filled again with defaults the next
        // time it is read.
        gridLineFormats.clear();

        if( formats == null ) {
            CrossTabGridLineFormat.fillDefaults( gridLineFormats );
        } else {
            // At most the first 16 formats are copied. Each is cloned, so later changes to the
            // caller's array do not affect this cross tab.
            int count = 16;
            if( formats.length < count ) {
                count = formats.length;
            }
            for( int i = 0; i < count; i++ ) {
                try {
                    gridLineFormats.add( (CrossTabGridLineFormat)formats[i].clone() );
                } catch( CloneNotSupportedException e ) {
                    throw new IllegalArgumentException( e.toString(), e );
                }
            }
        }
        changeListener.updateLayout();
        changeListener.updateBounds();
    }

    /**
     * Used to append a CrossTabGridLineFormat format from parsing.
     *
     * @param fmt the CrossTabGridLineFormat to append.
     */
    void addGridLineFormat( CrossTabGridLineFormat fmt ) {
        gridLineFormats.add( fmt );
    }

    /**
     * List {@link ReportComponent#getPropertyFormulas } includes all local FormulaFields plus the formulas of the row
     * and column headers.
     *
     * @return the list of FormulaField
     */
    @Override
    public List<FormulaField> getPropertyFormulas() {
        List<FormulaField> list = super.getPropertyFormulas();
        rows.collectFormulas( list );
        columns.collectFormulas( list );
        return list;
    }

    /**
     * Writes the CrossTabProperties block.
     *
     * @param writer the target writer
     * @param tabs the indent level
     */
    private void writeProperties( PrintWriter writer, int tabs ) {
        String tab = BaseUtils.getIndent( tabs );
        tabs++;
        StringBuilder sb = new StringBuilder();

        boolean showGrid = options.getShowGrid();

        // A property is written only when it differs from its default, so the XML stays minimal,
        // and reading falls back to the same defaults.
        if( !defaultBooleans.isDefaultBoolean( 448, showGrid ) ) {
            ReportXmlWriter.appendValueElement( sb, tabs, "ShowGrid", ReportXmlWriter.toXmlBoolean( showGrid ) );
        }

        // The row grand total carries the column grand total flag and the column grand total
        // carries the row flag. The parser buffers these the same way, so the mapping stays
        // symmetric.
        CrossTabHeader header = rows.getGrandTotal();
        boolean bool = header.getSuppressTotal();
        if( !defaultBooleans.isDefaultBoolean( 449, bool ) ) {
            ReportXmlWriter.appendValueElement( sb, tabs, "SuppressColumnGrandTotals", ReportXmlWriter.toXmlBoolean( bool ) );
        }
        if( header.getSuppressTotalFormula() != null ) {
            header.getSuppressTotalFormula().writePropertyFormula( sb, tabs, "suppressColumnGrandTotals" );
        }

        header = columns.getGrandTotal();
        bool = header.getSuppressTotal();
        if( !defaultBooleans.isDefaultBoolean( 450, bool ) ) {
            ReportXmlWriter.appendValueElement( sb, tabs, "SuppressRowGrandTotals", ReportXmlWriter.toXmlBoolean( bool ) );
        }
        if( header.getSuppressTotalFormula() != null ) {
            header.getSuppressTotalFormula().writePropertyFormula( sb, tabs, "suppressRowGrandTotals" );
        }

        boolean repeatrowlables = options.getRepeatRowLabels();
        if( !defaultBooleans.isDefaultBoolean( 453, repeatrowlables ) ) {
            ReportXmlWriter.appendValueElement( sb, tabs, "RepeatRowLabels", ReportXmlWriter.toXmlBoolean( repeatrowlables ) );
        }

        boolean repeatcollables = options.getRepeatColumnLabels();
        if( !defaultBooleans.isDefaultBoolean( 462, repeatcollables ) ) {
            ReportXmlWriter.appendValueElement( sb, tabs, "RepeatColumnLabels", ReportXmlWriter.toXmlBoolean( repeatcollables ) );
        }

        bool = columns.getSuppressEmptyLines();
        if( !defaultBooleans.isDefaultBoolean( 454, bool ) ) {
            ReportXmlWriter.appendValueElement( sb, tabs, "SuppressEmptyColumns", ReportXmlWriter.toXmlBoolean( bool ) );
        }
        if( columns.getSuppressEmptyLinesFormula() != null ) {
            columns.getSuppressEmptyLinesFormula().writePropertyFormula( sb, tabs, "suppressEmptyColumns" );
        }

        bool = rows.getSuppressEmptyLines();
        if( !defaultBooleans.isDefaultBoolean( 455, bool ) ) {
            ReportXmlWriter.appendValueElement( sb, tabs, "SuppressEmptyRows", ReportXmlWriter.toXmlBoolean( bool ) );
        }
        if( rows.getSuppressEmptyLinesFormula() != null ) {
            rows.getSuppressEmptyLinesFormula().writePropertyFormula( sb, tabs, "suppressEmptyRows" );
        }

        bool = columns.getTotalOnStart();
        if( !defaultBooleans.isDefaultBoolean( 466, bool ) ) {
            ReportXmlWriter.appendValueElement( sb, tabs, "ColumnTotalOnLeft", ReportXmlWriter.toXmlBoolean( bool ) );
        }
        if( columns.getTotalOnStartFormula() != null ) {
            columns.getTotalOnStartFormula().writePropertyFormula( sb, tabs, "columnTotalOnTop" );
        }

        bool = rows.getTotalOnStart();
        if( !defaultBooleans.isDefaultBoolean( 465, bool ) ) {
            ReportXmlWriter.appendValueElement( sb, tabs, "RowTotalOnTop", ReportXmlWriter.toXmlBoolean( bool ) );
        }
        if( rows.getTotalOnStartFormula() != null ) {
            rows.getTotalOnStartFormula().writePropertyFormula( sb, tabs, "rowTotalOnLeft" );
        }

        bool = rows.getIndentLabel();
        if( !defaultBooleans.isDefaultBoolean( 2001, bool ) ) {
            ReportXmlWriter.appendValueElement( sb, tabs, "IndentRowLabel", ReportXmlWriter.toXmlBoolean( bool ) );
        }

        int intvalue = rows.getIndentLabelSize();
        if( !defaultBooleans.isDefaultInt( 1002, intvalue ) ) {
            ReportXmlWriter.appendValueElement( sb, tabs, "IndentRowLabelSize", ReportXmlWriter.toXmlInt( intvalue ) );
        }

        bool = columns.getIndentLabel();
        if( !defaultBooleans.isDefaultBoolean( 2002, bool ) ) {
            ReportXmlWriter.appendValueElement( sb, tabs, "IndentColumnLabel", ReportXmlWriter.toXmlBoolean( bool ) );
        }

        intvalue = columns.getIndentLabelSize();
        if( !defaultBooleans.isDefaultInt( 2003, intvalue ) ) {
            ReportXmlWriter.appendValueElement( sb, tabs, "IndentColumnLabelSize", ReportXmlWriter.toXmlInt( intvalue ) );
        }

        bool = options.getWrapEnabled();
        if( !defaultBooleans.isDefaultBoolean( 474, bool ) ) {
            ReportXmlWriter.appendValueElement( sb, tabs, "AllowWrapHorizontalSplit", ReportXmlWriter.toXmlBoolean( bool ) );
        }
        bool = options.getSummaryHorizontal();
        if( !defaultBooleans.isDefaultBoolean( 473, bool ) ) {
            ReportXmlWriter.appendValueElement( sb, tabs, "SummaryHorizontal", ReportXmlWriter.toXmlBoolean( bool ) );
        }
        bool = options.getSeparateLabelPerSummaryValue();
        if( !defaultBooleans.isDefaultBoolean( 475, bool ) ) {
            ReportXmlWriter.appendValueElement( sb, tabs, "SeparateLabelPerSummaryValue", ReportXmlWriter.toXmlBoolean( bool ) );
        }
        if( gridLineFormats.size() > 0 ) {
            CrossTabGridLineFormat.writeGridLines( sb, tabs, gridLineFormats );
        }

        // The CrossTabProperties tags are always written, even when every value equals its
        // default.
        writer.print( tab + "<CrossTabProperties>\n" );
        if( sb.length() > 0 ) {
            writer.print( sb );
        }
        writer.print( tab + "</CrossTabProperties>\n" );
    }

    /**
     * Writes the XML content of this cross tab element.
     *
     * @param writer the target writer
     * @param tabs the indent level
     */
    @Override
    void writeContent( PrintWriter writer, int tabs ) {
        String tab = BaseUtils.getIndent( tabs );
        tabs++;
        writer.print( tab + "<Element" + ReportXmlWriter.attribute( "type", getTypeAsString() ) + getPositionAndSizeXml()
            + ">\n" );
        // Cross tab properties are written before the summary fields, headers and cells.
        writeProperties( writer, tabs );

        writeCommonProperties( writer, tabs, defaultProperties );
        writeBorderProperties( writer, tabs, defaultProperties );
        writeHyperlinkProperties( writer, tabs );
        descriptionSection.writeXml( writer, tabs );

        int summaryfields = body.getSummaryFieldsCount();
        if( summaryfields > 0 ) {
            writer.print( tab + "<SummaryFields>\n" );
            for( int i = 0; i < summaryfields; i++ ) {
                SummaryField sumF = body.getSummaryField( i );
                sumF.writeXml( writer, tabs );
            }
            writer.print( tab + "</SummaryFields>\n" );
        }

        for( int i = 0; i < rows.size(); i++ ) {
            ( rows.get( i ) ).writeTo( writer, tabs );
        }
        for( int i = 0; i < columns.size(); i++ ) {
            ( columns.get( i ) ).writeTo( writer, tabs );
        }
        for( int i = 0; i < body.getCellCount(); i++ ) {
            body.getCell( i ).writeElement( writer, tabs );
        }

        writer.print( tab + "</Element>\n" );
    }

    /**
     * Sets the references of the rows, columns, body and description section.
     */
    @Override
    public final void setReferences() {
        super.setReferences();
        rows.setReferences();
        columns.setReferences();
        body.setReferences();
        descriptionSection.setReferences();
    }

    /**
     * This method reverses the action of setReferences
     */
    @Override
    public final void resetReferences() {
        super.resetReferences();
        rows.resetReferences();
        columns.resetReferences();
        body.resetReferences();
        descriptionSection.resetReferences();
    }

    /**
     * Returns the space used by the grid line at the given position, 0 if the grid is not shown.
     *
     * @param pos the grid line position
     * @return the space of the grid line
     */
    int getGridLineSpace( int pos ) {
        // With the grid hidden, every grid line takes no space.
        if( !options.getShowGrid() ) {
            return 0;
        }
        // fillDefaults runs first so that pos indexes a filled list. Style 0 takes no space; style
        // 2 takes three line widths (a width of 20 gives 60); every other style takes one width.
        CrossTabGridLineFormat.fillDefaults( gridLineFormats );
        CrossTabGridLineFormat fmt = gridLineFormats.get( pos );
        switch( fmt.style ) {
            case 0:
                return 0;
            case 2:
                return 3 * fmt.width;
            default:
                return fmt.width;
        }
    }

    /**
     * Assign correlated row and column headers for all cells.
     */
    private void assignCellHeaders() {
        body.ensureCells();
        // A description section with no size takes its width from the row grand total text and its
        // height from the column grand total text.
        if( descriptionSection.width <= 0 || descriptionSection.height <= 0 ) {
            descriptionSection.width = rows.getGrandTotal().getText().getWidth();
            descriptionSection.height = columns.getGrandTotal().getText().getHeight();
        }
        // With no summary fields, cells are assigned to headers by index in reverse order. Columns
        // form the outer loop from last to first, rows the inner loop, so cell 0 gets the last row
        // and the last column. This relies on ensureCells having created rows.size() *
        // columns.size() cells.
        if( body.getSummaryFieldsCount() == 0 ) {
            int c = 0;
            for( int ci = columns.size() - 1; ci >= 0; ci-- ) {
                CrossTabHeader col = columns.get( ci );
                for( int ri = rows.size() - 1; ri >= 0; ri-- ) {
                    CrossTabHeader row = rows.get( ri );
                    CrossTabBodyCell cell = body.getCell( c++ );
                    cell.setRow( row );
                    cell.setColumn( col );
                }
            }
        } else {
            for( int i = 0; i < body.getCellCount(); i++ ) {
                CrossTabBodyCell cell = body.getCell( i );
                if( cell.getRow() == null ) {
                    for( int r = 0; r < rows.size(); r++ ) {
                        CrossTabHeader row = rows.get( r );
                        if( rangesOverlap( cell.getY(), cell.getHeight(), row.getY(), row.getHeight() ) ) {
                            cell.setRow( row );
                            break;
                        }
                    }
                }
                if( cell.getColumn() == null ) {
                    for( int c = 0; c < columns.size(); c++ ) {
                        CrossTabHeader col = columns.get( c );
                        if( rangesOverlap( cell.getX(), cell.getWidth(), col.getX(), col.getWidth() ) ) {
                            cell.setColumn( col );
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Check of two ranges overlap
     *
     * @param refStart the start of the reference range
     * @param refLen   the length of the reference range
     * @param val      the start of the value range
     * @param valLen   the length of the value range
     * @return true for intersecting ranges, false for non intersecting ranges
     */
    private boolean rangesOverlap( int refStart, int refLen, int val, int valLen ) {
        // Both checks are half-open intervals, so ranges that only touch do not count as
        // overlapping. Example: start 0 with length 10 and start 10 with length 5 give false. A
        // zero length never contains a start of its own, but the other range may still contain it.
        if( refStart <= val && val < refStart + refLen ) {
            // value start position in range reference -> intersection
            return true;
        }
        if( val <= refStart && refStart < val + valLen ) {
            // reference start position in value range -> intersection
            return true;
        }
        return false;
    }

    /**
     * Maps legacy attribute names to the property types that applyLegacyProperty and
     * setFormulaField handle.
     */
    static void registerTypeNames( StringIntMap map ) {
        map.put( "showGrid", 448 );
        map.put( "suppressColumnGrandTotals", 449 );
        map.put( "suppressRowGrandTotals", 450 );
        map.put( "suppressGroupLabel", 451 );
        map.put( "suppressGroupTotal", 452 );
        map.put( "repeatRowLabels", 453 );
        map.put( "suppressEmptyColumns", 454 );
        map.put( "suppressEmptyRows", 455 );
        map.put( "marginX", 460 );
        map.put( "marginY", 461 );
        map.put( "rowTotalOnLeft", 465 );
        map.put( "columnTotalOnTop", 466 );
        map.put( "indentRowLabel", 2001 );
        map.put( "indentRowLabelSize", 1002 );

        map.put( "allowVerticalSplit", 474 );
    }

    /**
     * This method allows other objects - e.g. NodeParser's - reading old XML properties to set those properties using the new
     * property types.<BR>
     * This method is valid only for properties with <I>active</I> names, e.g. "rowTotalOnLeft".
     *
     * @param nodeType the property type
     * @param value the property value
     * @deprecated Only for deserializing
     */
    @Deprecated
    void applyLegacyProperty( int nodeType, String value ) {
        switch( nodeType ) {
            case 474: // allowVerticalSplit
                options.setWrapEnabled( Boolean.parseBoolean( value ) );
                break;
            case 448:
                options.setShowGrid( Boolean.parseBoolean( value ) );
                break;
            case 449:
                // Grand totals are not set directly here; they are buffered until finishElement.
                // 449 is stored on the row grand total, and 450 on the column grand total.
                getPendingGrandTotals().suppressColumnTotals = Boolean.parseBoolean( value );
                break;
            case 450:
                getPendingGrandTotals().suppressRowTotals = Boolean.parseBoolean( value );
                break;

            case 453:
                options.setRepeatRowLabels( Boolean.parseBoolean( value ) );
                break;
            case 454:
                columns.setSuppressEmptyLines( Boolean.parseBoolean( value ) );
                break;
            case 455:
                rows.setSuppressEmptyLines( Boolean.parseBoolean( value ) );
                break;

            case 465:
                rows.setTotalOnStart( Boolean.parseBoolean( value ) );
                break;
            case 466:
                columns.setTotalOnStart( Boolean.parseBoolean( value ) );
                break;
            case 2001:
                rows.setIndentLabel( Boolean.parseBoolean( value ) );
                break;
            case 1002:
                rows.setIndentLabelSize( Integer.parseInt( value ) );
                break;
        }
    }

    /**
     * Runs at the end tag of the element. Pending grand total values go first so they reach the
     * final grand total headers; then each cell is linked to its headers, and only then is the
     * change listener enabled, so parsing does not trigger layout updates part way through.
     */
    void finishElement() {
        // assign grandtotal properties to rows/columns after the contents has been parsed
        if( pendingGrandTotals != null ) {
            CrossTabHeader grandTotal = rows.getGrandTotal();
            grandTotal.setSuppressTotal( pendingGrandTotals.suppressColumnTotals );
            grandTotal.setSuppressTotalFormula( pendingGrandTotals.suppressColumnTotalFormula );
            grandTotal = columns.getGrandTotal();
            grandTotal.setSuppressTotal( pendingGrandTotals.suppressRowTotals );
            grandTotal.setSuppressTotalFormula( pendingGrandTotals.suppressRowTotalFormula );
            pendingGrandTotals = null;
        }

        assignCellHeaders();
        changeListener.setEnabled( true );
    }

    /**
     * This methods is the main parse method which gets invoked by the parser when a start tag &lt;Element ...&gt; needs to be
     * parsed. This method must create and return the corresponding parser for that element.
     *
     * @param parent   The group of the parent parser which tag was an attribute of the element's tag, or null if tag was not an
     *                 attribute.
     * @param nodeName the name or the token of the tag
     * @param atts     the XML attribute of the tag
     * @param hash     a map which can be used to pass key-value pairs to the element's parser, might not be <code>null</code>
     * @return the corresponding NodeParser, or {@code null}
     * @throws FatalParserException on a fatal parse error
     */
    @Override
    public NodeParser parseElement( XMLTag parent, String nodeName, Attributes atts, Map<String, Object> hash )
            throws FatalParserException {
        NodeParser subParser = null;
        if( parent != null ) {
            switch( parent ) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                case TextProperties:
                    return super.parseElement( parent, nodeName, atts, hash );
            }
        }
        switch( XMLTag.getValueOf( nodeName ) ) {
            case CrossTabProperties:
            case SummaryFields:
                break;
            case CrosstabSection:
                // The description section parses its own content, and its bounds are set from the
                // tag attributes first.
                int[] posn = ReportSourceUtils.parsePositions( atts );
                descriptionSection.setBounds( posn );
                subParser = descriptionSection;
                break;
            case Element:
                String type = atts.getValue( "type" );
                if( type != null ) {
                    // An unknown element type falls back to DefaultElementType and produces no
                    // sub-parser, so that element's content is skipped.
                    ElementType elemType = ElementType.DefaultElementType;
                    try {
                        elemType = ElementType.valueOf( type );
                    } catch( IllegalArgumentException iae ) {
                        // Ignore
                    }
                    posn = ReportSourceUtils.parsePositions( atts );
                    switch( elemType ) {
                        case CrosstabRow:
                            CrossTabHeader header = rows.addEmptyHeader();
                            header.setBounds( posn );
                            subParser = header;
                            break;
                        case CrosstabColumn:
                            header = columns.addEmptyHeader();
                            header.setBounds( posn );
                            subParser = header;
                            break;
                        case CrosstabCell:
                            CrossTabBodyCell cell = body.appendCell();
                            cell.setBounds( posn );
                            subParser = cell;
                            break;
                    }
                }
                break;
            case Field:
                type = atts.getValue( "type" );
                if( type != null ) {
                    String valueType = atts.getValue( "valueType" );
                    int vType = -1;
                    if( valueType != null ) {
                        // A non-numeric valueType throws NumberFormatException. A missing one
                        // gives -1.
                        vType = Integer.valueOf( valueType );
                    }

                    if( type.equals( "SummaryField" ) ) {
                        SummaryField sumField = new SummaryField( engine );
                        sumField.setValueType( vType );
                        body.addSummaryField( sumField );
                        subParser = sumField;
                    }
                }
                break;
            case GridLineStyle:
                parseGridLineStyle( atts );
                break;
            case PropertyFormula:
                // create formula field and link to this table
                FormulaField field = new FormulaField( engine );
                // The formula is first set to "0" for initPropertyFormula and then cleared; the
                // real text is expected from the parser this field returns.
                field.setFormulaType( 3 );
                field.setFormula( "0" );
                initPropertyFormula( field, 3, "" );
                field.setFormula( "" );
                String prop = atts.getValue( "propertyType" );
                if( prop != null ) {
                    field.propertyToken = PropertyConstants.toToken( prop );
                }
                return field;
            default:
                // in old format all properties are attributes on this level
                try {
                    // In the old format properties arrive as tags of their own; a failure in one
                    // property is logged and parsing goes on.
                    parseAttribute( nodeName, atts );
                } catch( Exception ex ) {
                    BaseUtils.printStackTrace( ex );
                }
                break;
        }
        return subParser;
    }

    @Override
    public void parseEndElement( XMLTag parent, String nodeName, Map<String, Object> hash ) throws FatalParserException {
        switch( XMLTag.getValueOf( nodeName ) ) {
            case Element: {
                finishElement();
                break;
            }
        }
    }

    enum ElementType {
        DefaultElementType,
        CrosstabRow,
        CrosstabColumn,
        CrosstabCell,
    }

    enum CrossTabAttribute {
        DefaultAttribute,
        ShowGrid,
        IndentRowLabel,
        IndentRowLabelSize,
        IndentColumnLabel,
        IndentColumnLabelSize,
        AllowWrapHorizontalSplit,
        SuppressColumnGrandTotals,
        SuppressRowGrandTotals,
        SuppressEmptyColumns,
        SuppressEmptyRows,
        RepeatRowLabels,
        RepeatColumnLabels,
        RowTotalOnTop,
        ColumnTotalOnLeft,
        SuppressGroupLabel,
        SuppressSubTotal,
        BackgroundColor,
        LeftInset,
        RightInset,
        TopInset,
        BottomInset,
        PropertyFormula,
        SummaryHorizontal,
        SeparateLabelPerSummaryValue,
    }

    private void parseGridLineStyle( Attributes atts ) {
        String tok = atts.getValue( AbstractLineElement.LineAttribute.Id.name().toLowerCase() );
        if( tok == null ) {
            return;
        }
        // A non-numeric id throws NumberFormatException from this method. Errors in the other
        // attributes are swallowed, and the format keeps the values set before the failure.
        int pos = Integer.parseInt( tok );
        CrossTabGridLineFormat fmt = new CrossTabGridLineFormat();
        try {
            tok = atts.getValue( AbstractLineElement.LineAttribute.Style.name().toLowerCase() );
            if( tok == null || tok.trim().length() == 0 ) {
                fmt.style = 1;
            } else {
                fmt.style = Integer.parseInt( tok );
                // Styles outside 0 to 4 fall back to 1. Widths are raised to at least 10; an input
                // of 5 becomes 10.
                if( fmt.style < 0 || fmt.style > 4 ) {
                    fmt.style = 1;
                }
            }
            tok = atts.getValue( AbstractLineElement.LineAttribute.LineWidth.name().toLowerCase() );
            if( tok == null || tok.trim().length() == 0 ) {
                fmt.width = 20;
            } else {
                fmt.width = Math.max( Integer.parseInt( tok ), 10 );
            }

            tok = atts.getValue( AbstractLineElement.LineAttribute.Color.name().toLowerCase() );
            if( tok == null || tok.trim().length() == 0 ) {
                fmt.color = 0;
            } else {
                fmt.color = Integer.parseInt( tok );
            }
        } catch( Exception ex ) {
            // Ignore
        }
        // The list is filled with defaults before the id is checked, so a grid line id is only
        // accepted inside the default list size, and it replaces that default entry.
        CrossTabGridLineFormat.fillDefaults( gridLineFormats );
        if( pos < 0 || pos >= gridLineFormats.size() ) {
            return; // ignore wrong ids
        }
        gridLineFormats.set( pos, fmt );
    }

    private void parseAttribute( String nodeName, Attributes atts ) throws ReportException {
        String value = atts.getValue( "value" );
        // A tag without a value attribute, or with an unknown name, changes nothing.
        if( value == null ) {
            return;
        }
        CrossTabAttribute attName = CrossTabAttribute.DefaultAttribute;
        try {
            attName = CrossTabAttribute.valueOf( nodeName );
        } catch( IllegalArgumentException iae ) {
            // Ignore
        }
        switch( attName ) {
            case ShowGrid:
                options.setShowGrid( Boolean.parseBoolean( value ) );
                break;
            case IndentRowLabel:
                rows.setIndentLabel( Boolean.parseBoolean( value ) );
                break;
            case IndentRowLabelSize:
                rows.setIndentLabelSize( Integer.parseInt( value ) );
                break;
            case IndentColumnLabel:
                columns.setIndentLabel( Boolean.parseBoolean( value ) );
                break;
            case IndentColumnLabelSize:
                columns.setIndentLabelSize( Integer.parseInt( value ) );
                break;
            case AllowWrapHorizontalSplit:
                options.setWrapEnabled( Boolean.parseBoolean( value ) );
                break;
            case SuppressColumnGrandTotals:
                getPendingGrandTotals().suppressColumnTotals = Boolean.parseBoolean( value );
                break;
            case SuppressRowGrandTotals:
                getPendingGrandTotals().suppressRowTotals = Boolean.parseBoolean( value );
                break;
            case SuppressEmptyColumns:
                columns.setSuppressEmptyLines( Boolean.parseBoolean( value ) );
                break;
            case SuppressEmptyRows:
                rows.setSuppressEmptyLines( Boolean.parseBoolean( value ) );
                break;
            case RepeatRowLabels:
                options.setRepeatRowLabels( Boolean.parseBoolean( value ) );
                break;
            case RepeatColumnLabels:
                options.setRepeatColumnLabels( Boolean.parseBoolean( value ) );
                break;
            case RowTotalOnTop:
                rows.setTotalOnStart( Boolean.parseBoolean( value ) );
                break;
            case ColumnTotalOnLeft:
                columns.setTotalOnStart( Boolean.parseBoolean( value ) );
                break;
            case SummaryHorizontal:
                options.setSummaryHorizontal( Boolean.parseBoolean( value ) );
                break;
            case SeparateLabelPerSummaryValue:
                options.setSeparateLabelPerSummaryValue( Boolean.parseBoolean( value ) );
                break;
        }
    }

    @Override
    void setFormulaField( FormulaField fl ) {
        switch( fl.propertyToken ) {
            case 465:
                rows.setTotalOnStartFormula( fl );
                break;
            case 466:
                columns.setTotalOnStartFormula( fl );
                break;
            case 454:
                columns.setSuppressEmptyLinesFormula( fl );
                break;
            case 455:
                rows.setSuppressEmptyLinesFormula( fl );
                break;
            // Grand total formulas are buffered like the plain flags. propertyType is reset to 0
            // so the formula is no longer routed as a property of this element.
            case 449:
                getPendingGrandTotals().suppressColumnTotalFormula = fl;
                fl.propertyToken = 0;
                break;
            case 450:
                getPendingGrandTotals().suppressRowTotalFormula = fl;
                fl.propertyToken = 0;
                break;
            default:
                super.setFormulaField( fl );
                break;
        }
    }

    /**
     * Listener registration and header and body initialisation are deferred to a validation
     * callback, so they run only after the whole object graph has been read and the rows, columns
     * and body fields are filled in.
     */
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        in.registerValidation( new ObjectInputValidation() {

            @Override
            public void validateObject() throws InvalidObjectException {
                addPropertyChangeListener( changeListener );
                rows.registerListeners();
                columns.registerListeners();
                body.attachChangeListeners();
            }
        }, 0 );
        in.defaultReadObject();
    }

    /**
     * CrossTab uses legacy grand total suppression, which is stored until the nested sections of the crosstab are fully
     * parsed.
     * 
     * @return {@link PendingGrandTotals}
     */
    private PendingGrandTotals getPendingGrandTotals() {
        if( pendingGrandTotals == null ) {
            pendingGrandTotals = new PendingGrandTotals();
        }
        return pendingGrandTotals;
    }

    private static final class PendingGrandTotals {

        private FormulaField suppressColumnTotalFormula;

        private FormulaField suppressRowTotalFormula;

        private boolean suppressColumnTotals;

        private boolean suppressRowTotals;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends ReportComponent> getSubComponents() {
        List<ReportComponent> components = new ArrayList<ReportComponent>();
        components.add( getDescriptionSection() );
        for( int i = 0; i < rows.size(); i++ ) {
            FieldElement fe = ( rows.get( i ) ).getFieldElement();
            if( fe != null ) {
                components.add( fe );
            }
        }
        for( int i = 0; i < columns.size(); i++ ) {
            FieldElement fe = ( columns.get( i ) ).getFieldElement();
            if( fe != null ) {
                components.add( fe );
            }
        }

        // Cells are collected by row and column index, so this assumes the body holds a cell for
        // every row and column pair.
        for( int r = 0; r < rows.size(); r++ ) {
            for( int c = 0; c < columns.size(); c++ ) {
                CrossTabBodyCell cell = body.getCell( r, c );
                for( int fe = 0; fe < cell.getFieldElementCount(); fe++ ) {
                    components.add( cell.getFieldElement( fe ) );
                }
            }
        }
        return components;
    }

}

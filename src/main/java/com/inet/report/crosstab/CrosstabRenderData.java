package com.inet.report.crosstab;

import com.inet.lib.list.IntList;
import com.inet.report.AbstractSummaryReport;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabBody;
import com.inet.report.CrossTabBodyCell;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.CrossTabOptions;
import com.inet.report.Element;
import com.inet.report.Field;
import com.inet.report.Group;
import com.inet.report.ReportException;
import com.inet.report.ReportRenderer;
import com.inet.report.SummaryField;
import com.inet.report.renderer.BorderMath;
import com.inet.report.renderer.BorderUtils;
import com.inet.report.renderer.base.CrossTabState;
import com.inet.report.renderer.crosstab.CellRow;
import com.inet.report.renderer.crosstab.CrossTabCell2;
import com.inet.report.renderer.crosstab.CrossTabContext;
import com.inet.report.renderer.crosstab.CrossTabFormatSettings;
import com.inet.report.renderer.crosstab.CrossTabModelBuilder;
import com.inet.report.renderer.crosstab.ElementCell;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.rowsource.CollationComparator;
import com.inet.report.rowsource.ComparableValue;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.RowSourceRange;
import com.inet.report.rowsource.SortKey;
import com.inet.report.summary.SummaryCalculator;
import com.inet.report.summary.SummaryResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The data of a cross tab for its rendering. It groups the records of the report that the cross tab covers by the
 * fields of the row headers and of the column headers, calculates the summaries of each pair of a row group and a
 * column group, the totals included, and builds the header cell trees and the cell grid of the cross tab from them.
 * While the cross tab is rendered it is the data provider of the session: the fields of its cells give the values
 * of the current cell.
 */
public class CrosstabRenderData extends AbstractSummaryReport {

    /**
     * The rows of the grid, one for each pair of a row group and a column group, indexed by the
     * cell number.
     */
    @Nonnull
    private final CrosstabSource source;

    @Nonnull
    private final CrossTab crossTab;

    /**
     * The index of the row header for each level of the row groups; level 0 is the grand total.
     */
    @Nonnull
    private final int[] rowHeaders;

    /**
     * The index of the column header for each level of the column groups; level 0 is the grand total.
     */
    @Nonnull
    private final int[] columnHeaders;

    /**
     * The layout model, created on the first request.
     */
    private CrossTabContext context;

    /**
     * Creates the data of a cross tab.
     *
     * @param renderer the renderer of the report that holds the cross tab
     * @param source the rows of the cross tab
     * @param state the state of the cross tab
     */
    public CrosstabRenderData( ReportRenderer<?> renderer, @Nonnull CrosstabSource source, @Nonnull CrossTabState state ) {
        // The groups are passed to super as all row groups followed by all column groups. Column
        // group levels therefore start at index rowLevels. The summary order here is the index
        // used by source.getSummaryValue.
        super( renderer, getGroups( state.getCrossTab() ), getSummaryFields( state.getCrossTab().getBody() ) );
        this.source = source;
        this.crossTab = state.getCrossTab();
        rowHeaders = getHeaderLevels( crossTab.getRows() );
        columnHeaders = getHeaderLevels( crossTab.getColumns() );
        // Outside of grouping, the cross tab source is the active row source, so summary fields
        // resolve to the values of the current cell.
        setRowSource( source );
    }

    /**
     * Returns the indexes of the headers with a group; the grand total comes first.
     *
     * @param headers the row or column headers
     * @return the header index for each group level
     */
    private static int[] getHeaderLevels( CrossTabHeaderList headers ) {
        // Header 0, the grand total, is always level 0 even without a group. Headers without a
        // group are skipped, so a level is not always the same as a header index. For example,
        // groups on headers 1 and 3 give [0, 1, 3].
        IntList levels = new IntList();
        levels.addElement( 0 );
        for( int i = 1; i < headers.size(); i++ ) {
            if( headers.get( i ).getGroup() != null ) {
                levels.addElement( i );
            }
        }
        return levels.toArray();
    }

    /**
     * Returns the groups of the row headers followed by the groups of the column headers.
     *
     * @param crossTab the cross tab
     * @return the groups
     */
    private static Group[] getGroups( CrossTab crossTab ) {
        List<Group> groups = new ArrayList<>();
        for( CrossTabHeaderList headers : new CrossTabHeaderList[] { crossTab.getRows(), crossTab.getColumns() } ) {
            // Starts at 1 to skip the grand total, the same way getHeaderLevels does, so that
            // level L of an axis maps to the group at L - 1 within that axis.
            for( int i = 1; i < headers.size(); i++ ) {
                Group group = headers.get( i ).getGroup();
                if( group != null ) {
                    groups.add( group );
                }
            }
        }
        return groups.toArray( new Group[groups.size()] );
    }

    /**
     * @param body the body of the cross tab
     * @return the summary fields of the cells
     */
    private static SummaryField[] getSummaryFields( CrossTabBody body ) {
        SummaryField[] sums = new SummaryField[body.getSummaryFieldsCount()];
        for( int i = 0; i < sums.length; i++ ) {
            sums[i] = body.getSummaryField( i );
        }
        return sums;
    }

    /**
     * A summary field of the cross tab gives the value of the current cell; all other fields are read as in the
     * report.
     *
     * @param throwExceptOnDrawError whether an error is thrown
     * @param field the field
     * @return the value
     * @throws ReportException if the value can't be read
     */
    @Override
    public Object getFieldValueByField( boolean throwExceptOnDrawError, Field field ) throws ReportException {
        // Only applies while the cross tab source is active. During grouping, the report data is
        // active and summary fields are read from the report.
        if( field instanceof SummaryField && getRowSource() == source ) {
            SummaryField[] sums = getSums();
            for( int i = 0; i < sums.length; i++ ) {
                // Matched by identity, so only the field objects of the body count.
                if( sums[i] == field ) {
                    return source.getSummaryValue( i );
                }
            }
        }
        return super.getFieldValueByField( throwExceptOnDrawError, field );
    }

    /**
     * Returns the layout model of the cross tab: the header cell trees, the cell grid and the format settings. The
     * data is grouped and summarized on the first call.
     *
     * @param state the state of the cross tab
     * @return the model
     * @throws ReportException if the data can't be read
     */
    @Nonnull
    public CrossTabContext getLayoutInfo( @Nonnull CrossTabState state ) throws ReportException {
        // Built only once. The state given on later calls is not used for grouping again.
        if( context == null ) {
            context = createContext( state );
        }
        return context;
    }

    /**
     * Groups and summarizes the data and builds the model.
     *
     * @param state the state of the cross tab
     * @return the model
     * @throws ReportException if the data can't be read
     */
    @Nonnull
    private CrossTabContext createContext( @Nonnull CrossTabState state ) throws ReportException {
        ReportRenderer<?> renderer = getReport();
        // Only the records the source covers, from its first to its last row, take part.
        RowSource data = RowSourceRange.create( renderer.getDataHandler().getRowSource(), this, source.getFirstRow(), source.getLastRow() );
        // The number of groups on each axis, which is the number of levels without the grand
        // total.
        int rowLevels = rowHeaders.length - 1;
        int columnLevels = columnHeaders.length - 1;
        Node rowRoot = new Node( null, null, null );
        Node columnRoot = new Node( null, null, null );
        int recordCount = data.getRowCount();
        // The innermost group of each record on each axis, used for the pairs below.
        Node[] rowLeaves = new Node[recordCount];
        Node[] columnLeaves = new Node[recordCount];

        // group the records
        setRowSource( data );
        // getGroupValue reads the current record of the active row source, so the report data must
        // be active while grouping. The finally block makes the cross tab source active again even
        // if reading fails.
        try {
            for( int r = 0; r < recordCount; r++ ) {
                data.setRowPosition( r );
                rowLeaves[r] = addRecord( rowRoot, 0, rowLevels, r );
                // Column groups are read from index rowLevels on, after the row groups.
                columnLeaves[r] = addRecord( columnRoot, rowLevels, columnLevels, r );
            }
            // Sorting must happen before numbering, so that the ids and the source rows follow the
            // shown order.
            sortChildren( rowRoot, 0 );
            sortChildren( columnRoot, rowLevels );
            List<Node> rowNodes = new ArrayList<>();
            // Numbered in preorder. The root gets 0, and a parent always has a smaller id than its
            // groups.
            rowRoot.number( rowNodes );
            List<Node> columnNodes = new ArrayList<>();
            columnRoot.number( columnNodes );
            int columnCount = columnNodes.size();
            // For example, a root with 2 row groups (3 nodes) and a root with 3 column groups (4
            // nodes) give 12 cells. The pair (row id 2, column id 1) is cell 2 * 4 + 1 = 9.
            int cellCount = rowNodes.size() * columnCount;

            // the records of each pair of a row group and a column group
            IntList[] cellRecords = new IntList[cellCount];
            for( int r = 0; r < recordCount; r++ ) {
                // Each record is added to every pair of its groups and their ancestors, totals
                // included. With one level on each axis, a record falls into 4 cells: group/group,
                // group/total, total/group and total/total.
                for( Node row = rowLeaves[r]; row != null; row = row.parent ) {
                    for( Node column = columnLeaves[r]; column != null; column = column.parent ) {
                        int cell = row.id * columnCount + column.id;
                        if( cellRecords[cell] == null ) {
                            cellRecords[cell] = new IntList();
                        }
                        cellRecords[cell].addElement( r );
                    }
                }
            }

            // the summaries of each pair
            SummaryField[] sums = getSums();
            // One calculator is reused for all cells and is reset before each one.
            SummaryCalculator calculator = new SummaryCalculator( this, recordCount );
            for( SummaryField sum : sums ) {
                // a cell summarizes all its records, as the summaries of a report
                sum.setRunningTotal( false );
                // setRunningTotal(false) changes the summary fields of the cross tab itself, and
                // the change stays after this method.
                calculator.addSummary( sum, -1, -1 );
            }
            int[] records = new int[cellCount];
            Object[][] values = new Object[cellCount][sums.length];
            for( int cell = 0; cell < cellCount; cell++ ) {
                IntList list = cellRecords[cell];
                int size = list == null ? 0 : list.size();
                calculator.reset();
                for( int i = 0; i < size; i++ ) {
                    data.setRowPosition( list.elementAt( i ) );
                    calculator.nextRow( 0 );
                }
                calculator.finish( size + 1 );
                Map<SummaryField, SummaryResults> results = calculator.getResults();
                for( int s = 0; s < sums.length; s++ ) {
                    SummaryResults result = results.get( sums[s] );
                    // A summary without a result gives null for the cell.
                    values[cell][s] = result == null ? null : result.get( 0 );
                }
                // a pair without records refers to the first record of its row group
                records[cell] = size > 0 ? list.elementAt( 0 ) : rowNodes.get( cell / columnCount ).firstRecord;
            }
            // A source row exists for every pair, including pairs without records. With no records
            // at all there is one grand total cell, and its record is -1.
            source.setRows( data, records, values, columnCount );
        } finally {
            setRowSource( source );
        }

        // the header cell trees, their leaves are the lines of the grid
        CrossTabHeaderList rows = crossTab.getRows();
        CrossTabHeaderList columns = crossTab.getColumns();
        List<Node> rowLines = new ArrayList<>();
        List<CrossTabCell2> rowContainers = createHeaderCells( rowRoot, rows, rowHeaders, rowLevels, rowLines, state, columnRoot, true );
        List<Node> columnLines = new ArrayList<>();
        List<CrossTabCell2> columnContainers = createHeaderCells( columnRoot, columns, columnHeaders, columnLevels, columnLines, state, rowRoot, false );
        // The same count as inside the try block: number stores columnNodes.size() at the root.
        int columnCount = columnRoot.count;

        // the cell grid
        CrossTabBody body = crossTab.getBody();
        int summarySize = body.getSummaryFieldsCount();
        // The grid lines are the innermost groups and the totals, not every node. Its size can
        // therefore differ from the node counts used for the cell numbers.
        CellRow[][] cells = new CellRow[rowLines.size()][columnLines.size()];
        for( int r = 0; r < cells.length; r++ ) {
            Node row = rowLines.get( r );
            for( int c = 0; c < cells[r].length; c++ ) {
                Node column = columnLines.get( c );
                // A total line uses the body cell of its own level's header. For example, the
                // grand total row uses header 0.
                CrossTabBodyCell bodyCell = body.getCell( rowHeaders[row.level], columnHeaders[column.level] );
                int cell = row.id * columnCount + column.id;
                // Only as many elements as there are both summary fields and field elements in
                // this body cell.
                ElementCell[] elements = new ElementCell[Math.min( summarySize, bodyCell.getFieldElementCount() )];
                // Moves the source to the cell's row, so the values and any fields read from the
                // elements belong to this pair.
                source.setRowPosition( cell );
                for( int s = 0; s < elements.length; s++ ) {
                    elements[s] = new ElementCell( source.getSummaryValue( s ), bodyCell.getFieldElement( s ), cell, state );
                }
                cells[r][c] = new CellRow( elements );
            }
        }
        // Called after the finally block, so getRowSource() is the cross tab source.
        return CrossTabModelBuilder.build( crossTab.getDescriptionSection(), rowContainers, columnContainers, cells, summarySize,
                                           createFormatSettings(), getRowSource(), state );
    }

    /**
     * Adds the current record to the group tree of an axis.
     *
     * @param root the grand total of the axis
     * @param firstGroup the index of the first group of the axis
     * @param levels the count of groups of the axis
     * @param record the record
     * @return the group of the innermost level that holds the record
     * @throws ReportException if a group value can't be read
     */
    private Node addRecord( Node root, int firstGroup, int levels, int record ) throws ReportException {
        Node node = root;
        // The root keeps the first record of all records; a new group keeps the record that
        // created it.
        if( node.firstRecord < 0 ) {
            node.firstRecord = record;
        }
        for( int level = 0; level < levels; level++ ) {
            Object key = getGroupValue( false, firstGroup + level );
            Node child = node.childMap.get( key );
            if( child == null ) {
                // A SortKey is unwrapped for display, and MARKER is shown as no value. The wrapped
                // key is still used to sort and to look up groups.
                Object value = key instanceof SortKey ? ( (SortKey)key ).getKey() : key == ComparableValue.MARKER ? null : key;
                child = new Node( node, key, value );
                child.firstRecord = record;
                node.childMap.put( key, child );
                node.children.add( child );
            }
            node = child;
        }
        return node;
    }

    /**
     * Sorts the groups below a node in the sort order of their group.
     *
     * @param node the node
     * @param groupIndex the index of the group of the children
     */
    private void sortChildren( Node node, int groupIndex ) {
        // The innermost groups have no children, which ends the recursion before getGroup is asked
        // for a level past the axis.
        if( node.children.isEmpty() ) {
            return;
        }
        // Each level sorts by the direction of its own group. The children of a node at group
        // index g are sorted by group g.
        int order = getGroup( groupIndex ).getSortDirection();
        // List.sort is stable, so groups whose keys compare equal keep the order of their first
        // records.
        node.children.sort( ( n1, n2 ) -> CollationComparator.compareValues( n1.key, n2.key, order ) );
        for( Node child : node.children ) {
            sortChildren( child, groupIndex + 1 );
        }
    }

    /**
     * Creates the header cells of an axis. A group with sub groups holds the cells of its sub groups and the cell of
     * its total, which is kept together with the sub groups; the innermost groups and the totals are the lines of the
     * grid.
     *
     * @param root the grand total of the axis
     * @param headers the headers of the axis
     * @param levels the header index for each group level
     * @param groupCount the count of groups of the axis
     * @param lines receives the group of each line
     * @param state the state of the cross tab
     * @param otherRoot the grand total of the other axis
     * @param isRow true for the rows
     * @return the cells of the first level
     */
    private List<CrossTabCell2> createHeaderCells( Node root, CrossTabHeaderList headers, int[] levels, int groupCount, List<Node> lines,
                                                   CrossTabState state, Node otherRoot, boolean isRow ) {
        // An axis without groups has only the grand total line, even if its header suppresses the
        // total.
        if( groupCount == 0 ) {
            List<CrossTabCell2> cells = new ArrayList<>();
            cells.add( createTotalCell( root, headers, levels, lines, state, otherRoot, isRow ) );
            return cells;
        }
        return createChildCells( root, headers, levels, groupCount, lines, state, otherRoot, isRow );
    }

    /**
     * Creates the cells of the groups below a node and the cell of its total.
     *
     * @param node the node
     * @param headers the headers of the axis
     * @param levels the header index for each group level
     * @param groupCount the count of groups of the axis
     * @param lines receives the group of each line
     * @param state the state of the cross tab
     * @param otherRoot the grand total of the other axis
     * @param isRow true for the rows
     * @return the cells
     */
    private List<CrossTabCell2> createChildCells( Node node, CrossTabHeaderList headers, int[] levels, int groupCount, List<Node> lines,
                                                  CrossTabState state, Node otherRoot, boolean isRow ) {
        List<CrossTabCell2> cells = new ArrayList<>();
        // The total of a group is controlled by the header of the group's own level. Suppressing
        // it removes that group's line and cell from the grid.
        boolean total = !headers.get( levels[node.level] ).getSuppressTotal();
        // Decides whether the total line comes before or after the lines of its groups. The order
        // of lines is the order of the grid.
        boolean totalOnStart = headers.getTotalOnStart();
        if( total && totalOnStart ) {
            cells.add( createTotalCell( node, headers, levels, lines, state, otherRoot, isRow ) );
        }
        for( Node child : node.children ) {
            CrossTabHeader header = headers.get( levels[child.level] );
            Element element = header.getFieldElement();
            // A header without a field element shows its text element instead.
            if( element == null ) {
                element = header.getText();
            }
            CrossTabCell2 cell = new CrossTabCell2( child.value, element, cellIndex( child, otherRoot, isRow ), state );
            // Groups above the innermost level hold the cells of their sub groups. Only innermost
            // groups become lines here.
            if( child.level < groupCount ) {
                cell.getChildren().addAll( createChildCells( child, headers, levels, groupCount, lines, state, otherRoot, isRow ) );
            } else {
                lines.add( child );
            }
            cells.add( cell );
        }
        if( total && !totalOnStart ) {
            cells.add( createTotalCell( node, headers, levels, lines, state, otherRoot, isRow ) );
        }
        return cells;
    }

    /**
     * Creates the cell of the total of a group; it shows the total text of the header of the group level.
     *
     * @param node the group
     * @param headers the headers of the axis
     * @param levels the header index for each group level
     * @param lines receives the group of the line
     * @param state the state of the cross tab
     * @param otherRoot the grand total of the other axis
     * @param isRow true for the rows
     * @return the cell
     */
    private CrossTabCell2 createTotalCell( Node node, CrossTabHeaderList headers, int[] levels, List<Node> lines, CrossTabState state,
                                           Node otherRoot, boolean isRow ) {
        CrossTabCell2 cell = new CrossTabCell2( null, headers.get( levels[node.level] ).getText(), cellIndex( node, otherRoot, isRow ), state );
        // A total is kept together with its group's lines, as described in the comment above
        // createHeaderCells.
        cell.setKeepTogether( true );
        lines.add( node );
        return cell;
    }

    /**
     * @param node a group of an axis
     * @param other a group of the other axis
     * @param isRow true if the node is a row group
     * @return the row of the cross tab source for the pair of the groups
     */
    private static int cellIndex( Node node, Node other, boolean isRow ) {
        Node row = isRow ? node : other;
        Node column = isRow ? other : node;
        // count is only set at the root, so the column root has to be found by walking up. This
        // gives the same cell numbers used when the source rows were built.
        Node columnRoot = column;
        while( columnRoot.parent != null ) {
            columnRoot = columnRoot.parent;
        }
        return row.id * columnRoot.count + column.id;
    }

    /**
     * Creates the format settings from the options of the cross tab.
     *
     * @return the settings
     */
    private CrossTabFormatSettings createFormatSettings() {
        CrossTabOptions options = crossTab.getOptions();
        CrossTabHeaderList rows = crossTab.getRows();
        CrossTabHeaderList columns = crossTab.getColumns();
        CrossTabFormatSettings settings = new CrossTabFormatSettings();
        settings.setShowBorder( true );
        settings.setPaddingHorizontal( options.getCellMarginsX() );
        settings.setPaddingVertical( options.getCellMarginsY() );
        settings.setShowGrid( options.getShowGrid() );
        settings.setGridLineFormats( crossTab.getCrossTabGridLineFormat() );
        settings.setSummaryHorizontal( options.getSummaryHorizontal() );
        settings.setSeparateLabelPerSummaryValue( options.getSeparateLabelPerSummaryValue() );
        settings.setWrapEnabled( options.getWrapEnabled() );
        // the row labels are repeated in the parts right of the first, the column labels in the parts below
        settings.setWrapFlag( options.getRepeatRowLabels() );
        settings.setShowSummaryLabel( options.getRepeatColumnLabels() );
        // indented labels: the headers are laid out flat, one line for each group
        settings.setShowHeader( rows.getIndentLabel() );
        settings.setIndentLevel( rows.getIndentLabelSize() );
        settings.setShowTitle( columns.getIndentLabel() );
        settings.setSpacing( columns.getIndentLabelSize() );
        // the model builder removes the empty rows with the first flag and the empty columns with the second
        settings.setRepeatHeader( rows.getSuppressEmptyLines() );
        settings.setKeepTogether( columns.getSuppressEmptyLines() );
        settings.setAdornment( createAdornment() );
        return settings;
    }

    /**
     * @return the border and the background of the cross tab element
     */
    @Nonnull
    private Adornment createAdornment() {
        // The widest of the four sides is used as the one line width. For example, widths of 2, 1,
        // 1 and 1 give 2.
        int lineWidth = Math.max( Math.max( BorderMath.getTopWidth( crossTab ), BorderMath.getBottomWidth( crossTab ) ),
                                  Math.max( BorderMath.getLeftWidth( crossTab ), BorderMath.getRightWidth( crossTab ) ) );
        return new Adornment( BorderUtils.getTopLineStyle( crossTab ), BorderUtils.getLeftLineStyle( crossTab ),
                              BorderUtils.getBottomLineStyle( crossTab ), BorderUtils.getRightLineStyle( crossTab ), lineWidth,
                              BorderMath.getBorderColor( crossTab ), BorderMath.getBackColor( crossTab ),
                              BorderUtils.hasDropShadow( crossTab ) ? Adornment.SHADOW_STYLE_RIGHT_BOTTOM : Adornment.SHADOW_STYLE_NONE,
                              Adornment.DEFAULT_ROUNDING_NONE, Adornment.DEFAULT_ROUNDING_NONE, Adornment.DEFAULT_ROUNDING_NONE );
    }

    /**
     * A group of an axis of the cross tab; the grand total is the root.
     */
    private static class Node {

        @Nullable
        private final Node parent;

        /**
         * The group value as it sorts.
         */
        private final Object key;

        /**
         * The group value as it is shown.
         */
        private final Object value;

        /**
         * 0 for the grand total. Level L uses header levels[L] and, for L > 0, group L - 1 of its
         * axis.
         */
        private final int level;

        private final List<Node> children = new ArrayList<>();

        /**
         * Finds a group by its key while grouping. The children list keeps the order in which
         * groups are shown.
         */
        private final Map<Object, Node> childMap = new HashMap<>();

        /**
         * The first record of the group, -1 for none.
         */
        private int firstRecord = -1;

        /**
         * The number of the group in its axis, in the order of the tree.
         */
        private int id;

        /**
         * The count of groups of the axis, set at the root.
         */
        private int count;

        /**
         * Creates a group.
         *
         * @param parent the parent group, null for the grand total
         * @param key the sort value
         * @param value the shown value
         */
        Node( @Nullable Node parent, Object key, Object value ) {
            this.parent = parent;
            this.key = key;
            this.value = value;
            this.level = parent == null ? 0 : parent.level + 1;
        }

        /**
         * Numbers this group and the groups below it in the order of the tree.
         *
         * @param nodes receives the groups in this order
         */
        void number( List<Node> nodes ) {
            // The id is the index in the list, so nodes.get(id) returns this node.
            id = nodes.size();
            nodes.add( this );
            for( Node child : children ) {
                child.number( nodes );
            }
            // Only the root stores the count, once all its groups have been numbered.
            if( parent == null ) {
                count = nodes.size();
            }
        }
    }
}

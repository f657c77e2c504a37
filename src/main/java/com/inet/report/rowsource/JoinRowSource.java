package com.inet.report.rowsource;

import com.inet.lib.list.StringList;
import com.inet.report.BaseUtils;
import com.inet.report.Field;
import com.inet.report.Join;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.formula.Collations;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.list.DatabaseFieldList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class generates based on two RowSource objects and requested DBTableField a joined row-set.
 *
 */
public class JoinRowSource implements RowSource, Serializable
{

    /**
     * The renderer this class belongs to
     */
    private ReportRequest m_renderer;

    /**
     * The Array row source with joined data
     */
    private ArrayRowSource m_joinedRows;

    /**
     * The left source
     */
    private RowSource m_left;

    /**
     * The right source
     */
    private RowSource m_right;

    /**
     * The join definition
     */
    private final Join m_join;

    /**
     * The name of the fields in the left source
     */
    private final StringList m_left_names;

    /**
     * The name of the fields in the right source
     */
    private final StringList m_right_names;

    /**
     * Only these table fields are required to fill the report.
     */
    private DatabaseFieldList m_requiredColumns;

    /**
     * The column indexes of the left source for the join condition. Is null if no join condition exists.
     */
    private int[] m_joinConditionLeftIdx;

    /**
     * The column indexes of the right source for the join condition. Is null if no join condition exists.
     */
    private int[] m_joinConditionRightIdx;

    /**
     * The list of joined data
     */
    private ArrayList<Object[]> m_joinedData;

    /**
     * Read once from the renderer in the constructor. When set, every candidate row goes through
     * the record selection filter, and a row that filter rejects is not stored.
     */
    private boolean m_executeLocalFilter;

    /**
     * Creates join data source used to join two result sets.
     *
     * @param rowSource0 the rows from the left side
     * @param rowSource1 the rows from the right side
     * @param fields0 the fields in the set from the left side
     * @param fields1 the fields in the set from the right side
     * @param join the join type
     * @param renderer the renderer
     * @throws ReportException if an error occurs
     */
    public JoinRowSource( RowSource rowSource0, RowSource rowSource1, List<Field> fields0, List<Field> fields1, Join join,
                          ReportRequest renderer ) throws ReportException
    {
        if( renderer == null ) {
            throw new IllegalArgumentException( "Renderer is null" );
        }
        if( rowSource0 == null ) {
            throw new IllegalArgumentException( "First RowSource is null" );
        }
        if( rowSource1 == null ) {
            throw new IllegalArgumentException( "Second RowSource is null" );
        }

        // Required columns are the union of both sides. The list stays null only when neither
        // source reports required columns.
        if( rowSource0.getRequiredColumns() != null || rowSource1.getRequiredColumns() != null ) {
            m_requiredColumns = new DatabaseFieldList();
        }
        if( rowSource0.getRequiredColumns() != null ) {
            m_requiredColumns.addAll( rowSource0.getRequiredColumns() );
        }
        if( rowSource1.getRequiredColumns() != null ) {
            m_requiredColumns.addAll( rowSource1.getRequiredColumns() );
        }

        m_renderer = renderer;
        m_left = rowSource0;
        m_right = rowSource1;
        m_join = join;

        // Must be read before joinRows(), because addJoinedRow() checks it for every candidate
        // row.
        m_executeLocalFilter = m_renderer.getExecuteLocalFilter();

        // The name lists keep the order of the given fields. They are used for the
        // case-insensitive lookup of condition columns, and as the row width of a side that has no
        // rows.
        StringList l = new StringList( fields0.size() );
        for( int i = 0; i < fields0.size(); i++ ) {
            l.addElement( fields0.get( i ).getName() );
        }
        StringList r = new StringList( fields1.size() );
        for( int i = 0; i < fields1.size(); i++ ) {
            r.addElement( fields1.get( i ).getName() );
        }

        m_left_names = l;
        m_right_names = r;

        // Runs only after the names and the filter flag are set, because addJoinedRow() depends on
        // both.
        joinRows();
        // release the temporary row source of the last joined row
        renderer.setRowSource( null );

        BaseUtils.debugMemory( "JoinRowSource afterFetchingData" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFirst()
    {
        // All navigation delegates to the ArrayRowSource built by finishJoin(). The constructor
        // always leaves it set, so these methods are usable right after construction.
        return m_joinedRows.isFirst();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLast()
    {
        return m_joinedRows.isLast();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next()
    {
        return m_joinedRows.next();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean previous()
    {
        return m_joinedRows.previous();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void last()
    {
        m_joinedRows.last();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRowPosition( int i )
    {
        m_joinedRows.setRowPosition( i );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowPosition()
    {
        return m_joinedRows.getRowPosition();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowCount()
    {
        return m_joinedRows.getRowCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowLength()
    {
        return m_joinedRows.getRowLength();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getObject( int index )
    {
        return m_joinedRows.getObject( index );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean sort() throws ReportException
    {
        if( m_renderer == null ) {
            BaseUtils.warning( "Renderer may not have been initialized" );
            return false;
        }
        return m_joinedRows.sort();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeRows( int[] index )
    {
        m_joinedRows.removeRows( index );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte getGroupChangeMarksElement( int index )
    {
        return m_joinedRows.getGroupChangeMarksElement( index );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGroupChangeMarksLength()
    {
        return m_joinedRows.getGroupChangeMarksLength();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleSortedData() throws ReportException
    {
        m_joinedRows.handleSortedData();
    }

    /**
     * Joins the two row sources
     *
     * @throws ReportException if an error occurs
     */
    private void joinRows() throws ReportException
    {
        // The do-while loops read the current row before the first next(), so both sources must
        // start at the first row.
        m_left.setRowPosition( 0 );
        m_right.setRowPosition( 0 );

        // The capacity is only a guess from the left row count. A cross product or a one-to-many
        // join can hold more rows.
        m_joinedData = new ArrayList<Object[]>( m_left.getRowCount() );

        boolean empty = false;
        try {
            // Without a Join every pair of rows becomes a candidate. For example, 3 left rows and
            // 4 right rows give 12 calls of addJoinedRow().
            if( m_join == null ) { // no join condition
                if( m_left.getRowCount() != 0 && m_right.getRowCount() != 0 ) {
                    // A do-while reads a row even when the source is empty, so both row counts are
                    // checked first.
                    do {
                        do {
                            addJoinedRow( true, true, false );
                        } while( m_right.next() );
                        // The right side is rewound for every left row.
                        m_right.setRowPosition( 0 );
                    } while( m_left.next() );
                } else {
                    // Set only when a side is empty before any row was added. finishJoin() then
                    // builds a zero-row source.
                    empty = true;
                }

            } else { //we have a join condition

                // One index per condition link. Source columns are looked up on the left side and
                // target columns on the right side.
                m_joinConditionLeftIdx = new int[m_join.getConditionSourceColumns().length];
                m_joinConditionRightIdx = new int[m_join.getConditionTargetColumns().length];

                // The lookup key is "alias.column". For example, alias "A" and column "ID" give
                // "A.ID", matched ignoring case against the field names.
                StringBuilder key = new StringBuilder( m_join.getSourceAlias() );
                key.append( '.' );
                for( int i = 0; i < m_joinConditionLeftIdx.length; i++ ) {
                    StringBuilder column = new StringBuilder();
                    column.append( key );
                    column.append( m_join.getConditionSourceColumn( i ) );
                    m_joinConditionLeftIdx[i] = m_left_names.indexOfIgnoreCase( column.toString() );
                }
                StringBuilder key2 = new StringBuilder( m_join.getTargetAlias() );
                key2.append( '.' );
                for( int i = 0; i < m_joinConditionRightIdx.length; i++ ) {
                    StringBuilder column = new StringBuilder();
                    column.append( key2 );
                    column.append( m_join.getConditionTargetColumn( i ) );
                    m_joinConditionRightIdx[i] = m_right_names.indexOfIgnoreCase( column.toString() );
                }

                if( m_join.getJoinType() == 21 ) { // inner join
                    if( m_left.getRowCount() != 0 && m_right.getRowCount() != 0 ) {
                        do {
                            do {
                                if( matchesCondition() ) {
                                    addJoinedRow( true, true, false );
                                }
                            } while( m_right.next() );
                            m_right.setRowPosition( 0 );
                        } while( m_left.next() );
                    } else {
                        empty = true;
                    }

                } else if( m_join.getJoinType() == 23 ) { // left outer join
                    if( m_left.getRowCount() != 0 ) {
                        do {
                            // Stays true until a matching pair makes addJoinedRow() return true,
                            // that is, until the pair is stored or dropped by the record selection
                            // filter. A pair rejected by the join cycle filter does not count, so
                            // the left row can still get a null-padded row.
                            boolean wasJoined = true;
                            do {
                                if( matchesCondition() ) {
                                    if( addJoinedRow( true, true, false ) ) {
                                        wasJoined = false;
                                    }
                                }
                            } while( m_right.next() );
                            m_right.setRowPosition( 0 );
                            if( wasJoined ) {
                                // The right half is null. fillNullValues is true, so the join
                                // cycle filter is not applied to this row.
                                addJoinedRow( true, false, true );
                            }
                        } while( m_left.next() );
                    } else {
                        empty = true;
                    }

                } else if( m_join.getJoinType() == 22 ) { // right outer join
                    // The roles are swapped: the right side drives the outer loop, so the result
                    // is ordered by right rows.
                    if( m_right.getRowCount() != 0 ) {
                        do {
                            boolean wasJoined = true;
                            do {
                                if( matchesCondition() ) {
                                    if( addJoinedRow( true, true, false ) ) {
                                        wasJoined = false;
                                    }
                                }
                            } while( m_left.next() );
                            // The left side is rewound for every right row.
                            m_left.setRowPosition( 0 );
                            if( wasJoined ) {
                                addJoinedRow( false, true, true );
                            }
                        } while( m_right.next() );
                    } else {
                        empty = true;
                    }

                } else if( m_join.getJoinType() == 24 ) { // full outer join
                    // rows in the right join source, who were not joined
                    boolean[] temp = new boolean[m_right.getRowCount()];
                    // Every right row starts as not joined. An entry is cleared when that right
                    // row forms a pair for which addJoinedRow() returns true.
                    for( int i = 0; i < temp.length; i++ ) {
                        temp[i] = true;
                    }

                    // This loop runs once even when the left side is empty, so the guard below
                    // keeps it from adding a padded row for a non-existent left row.
                    do {
                        boolean wasJoined = true;
                        do {
                            if( matchesCondition() ) {
                                if( addJoinedRow( true, true, false ) ) {
                                    wasJoined = false;
                                    // Right row positions are used as indexes here. This relies on
                                    // positions starting at 0, as the rewinds to 0 do.
                                    temp[m_right.getRowPosition()] = false;
                                }
                            }
                        } while( m_right.next() );
                        m_right.setRowPosition( 0 );
                        if( wasJoined && m_left.getRowCount() != 0 ) {
                            addJoinedRow( true, false, true );
                        }
                    } while( m_left.next() );

                    // find out which rows in the right data were not joined
                    for( int i = 0; i < temp.length; i++ ) {
                        // Unjoined right rows are appended after all left-driven rows, in
                        // right-side order.
                        if( temp[i] ) {
                            m_right.setRowPosition( i );
                            addJoinedRow( false, true, true );
                        }
                    }
                }
            }
        } catch( EngineStoppedException e ) {
            // the rows joined so far are kept
            BaseUtils.error( "Joining of data failed because the engine was stopped." );
        }

        // Both sources are rewound to the first row before finishJoin() drops them.
        m_left.setRowPosition( 0 );
        m_right.setRowPosition( 0 );

        // Also runs after an engine stop, so the rows joined up to that point become the result.
        finishJoin( empty );
    }

    /**
     * Checks, if the two rows data match all conditions.
     *
     * @return true, if the data matches all conditions, otherwise false.
     * @throws ReportException if the data is of an invalid type
     */
    private boolean matchesCondition() throws ReportException
    {
        // All links must hold. The first link that fails returns false.
        for( int i = 0; i < m_joinConditionLeftIdx.length; i++ ) { //iterate across all condition links

            Object left = m_left.getObject( m_joinConditionLeftIdx[i] );
            Object right = m_right.getObject( m_joinConditionRightIdx[i] );
            // A null on either side fails every link type, including "not equal".
            if( left == null || right == null ) {
                return false;
            }

            int compare;
            try {
                // A comparison failure is rethrown as InvalidDataType naming both column names.
                compare = Collations.compare( left, right );
            } catch( Exception e ) {
                Object[] args =
                    new Object[]{ m_left_names.elementAt( m_joinConditionLeftIdx[i] ),
                        m_right_names.elementAt( m_joinConditionRightIdx[i] ) };
                throw ReportExceptionFactory.createReportExceptionWithCause( e, ReportErrorCode.InvalidDataType, args );
            }

            // A link type other than 1 to 6 does not reject the pair.
            switch( m_join.getConditionLinkType( i ) ) {
                case 1: // equal
                    if( compare != 0 ) {
                        return false;
                    }
                    break;
                case 2: // greater
                    // compare < 1 rejects zero and every negative result, which is the same as
                    // compare <= 0.
                    if( compare < 1 ) {
                        return false;
                    }
                    break;
                case 3: // greater or equal
                    if( compare < 0 ) {
                        return false;
                    }
                    break;
                case 4: // less
                    // compare > -1 rejects zero and every positive result.
                    if( compare > -1 ) {
                        return false;
                    }
                    break;
                case 5: // less or equal
                    if( compare > 0 ) {
                        return false;
                    }
                    break;
                case 6: // not equal
                    if( compare == 0 ) {
                        return false;
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Makes the given row from the given row sources to a joined row and add it to the joinedData list.
     * But this method also applies local filters. If the record selection filter gets true, then the method does not add a row into joinedData and returns true.
     *
     * @param left if the left data should be join
     * @param right if the right data should be join
     * @param fillNullValues if the row is an unmatched outer row; the join cycle filter is not applied to such a row
     * @return false, if the join cycle filter rejected the row, otherwise true.
     * @throws EngineStoppedException if the engine was stopped
     */
    private final boolean addJoinedRow( boolean left, boolean right, boolean fillNullValues ) throws EngineStoppedException
    {
        // Checked for every candidate row so that a large cross product can be stopped. joinRows()
        // catches the exception and keeps the rows already stored.
        if( m_renderer.isEngineStopped() ) {
            //we have to cancel this potentially time-consuming operation.
            throw new EngineStoppedException();
        }

        int lc = 0;
        // A side without rows takes its width from the field names, and its values are forced to
        // null. For example, 3 left columns and an empty right side with 2 names give 5 values,
        // with positions 3 and 4 null.
        if( m_left.getRowCount() != 0 ) {
            lc = m_left.getRowLength();
        } else {
            if( m_left_names != null ) {
                lc = m_left_names.size();
            }
            left = false;
        }

        int rc = 0;
        if( m_right.getRowCount() != 0 ) {
            rc = m_right.getRowLength();
        } else {
            if( m_right_names != null ) {
                rc = m_right_names.size();
            }
            right = false;
        }

        // A one-row table, so it can back a temporary ArrayRowSource.
        Object[][] joinedData = new Object[1][lc + rc];
        for( int i = 0; i < lc; i++ ) {
            if( left ) {
                joinedData[0][i] = m_left.getObject( i );
            } else {
                joinedData[0][i] = null;
            }
        }
        for( int i = 0; i < rc; i++ ) {
            if( right ) {
                joinedData[0][i + lc] = m_right.getObject( i );
            } else {
                joinedData[0][i + lc] = null;
            }
        }
        // The renderer evaluates filters against its current row source, so the candidate becomes
        // that source. It stays set after return, which is why the constructor clears it.
        m_joinedRows = new ArrayRowSource( joinedData, m_renderer );
        m_renderer.setRowSource( m_joinedRows );
        m_renderer.setRowPosition( 1 );
        // Record selection runs first. A rejected row is not stored, yet the method returns true,
        // so outer joins treat it as matched.
        if( m_executeLocalFilter && m_renderer.filterRecordSelection() ) {
            return true;
        }
        // The join cycle filter applies only to real pairs. Rejecting a pair returns false.
        if( !fillNullValues && m_renderer.filterJoinCycle() ) {
            return false;
        }
        // The stored array is the same one the temporary row source holds.
        m_joinedData.add( joinedData[0] );

        return true;
    }

    /**
     * Releases the given RowSources and initializes the local RowSource with join data.
     *
     * @param empty if the m_joinedData is empty and no local RowSource have to be initialized
     */
    private void finishJoin( boolean empty )
    {

        // The condition indexes are needed only while joining.
        m_joinConditionLeftIdx = null;
        m_joinConditionRightIdx = null;

        if( !empty ) {
            // toArray never returns null here. The result has length 0 when no row passed the
            // filters.
            Object[][] joinedData = m_joinedData.toArray( new Object[0][0] );
            m_joinedData = null;
            if( joinedData != null && joinedData.length != 0 ) {
                BaseUtils.info( "Join data contain " + joinedData.length + " rows and " + joinedData[0].length + " columns" );
            } else {
                BaseUtils.info( "Join data is empty!" );
            }
            m_joinedRows = new ArrayRowSource( joinedData, m_renderer );
        } else {
            BaseUtils.info( "Join data is empty!" );
            m_joinedData = null;
            m_joinedRows = new ArrayRowSource( new Object[0][0], m_renderer );
        }

        // The sources are dropped once the join is built, so close() finds both references null
        // afterwards.
        m_left = null;
        m_right = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabaseFieldList getRequiredColumns()
    {
        return m_requiredColumns;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        if( m_left != null ) {
            m_left.close();
        }
        if( m_right != null ) {
            m_right.close();
        }
    }
}

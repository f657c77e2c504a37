package com.inet.report.database.xml;

import com.inet.report.Field;
import com.inet.report.database.SimpleResultSet;

import java.sql.ResultSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Reads the rows of one table of a tree structured data file: every occurrence of the node with the name of the table
 * is a row, its leaves are the columns.
 */
class TreeTableReader extends TreeDataReader
{
    private final String         table;

    private final String         schema;

    private final String[]       columns;

    private final List<Object[]> rows    = new ArrayList<>();

    /** For each column: its values typed as the structure types a leaf. */
    private final TreeNode[]     leaves;

    /** For each open node: the values of its row, or null if the node is no row of the table. */
    private final Deque<Object[]> open   = new ArrayDeque<>();

    /** The marker for open nodes that are no rows, since the deque holds no nulls. */
    private static final Object[] NO_ROW = new Object[0];

    private final TreeStructureReader structure = new TreeStructureReader();

    /**
     * Creates the reader.
     *
     * @param tables the catalog, schema (the name of the root node) and name of the table
     * @param columns the names of the columns to read
     */
    TreeTableReader( String[] tables, String[] columns )
    {
        // A one-element array has no schema, so a node with the table name matches at any place.
        this.schema = tables.length > 1 ? tables[1] : null;
        this.table = tables[tables.length - 1];
        this.columns = columns;
        leaves = new TreeNode[columns.length];
        for( int i = 0; i < columns.length; i++ ) {
            leaves[i] = new TreeNode( columns[i] );
        }
    }

    @Override
    void startNode( String name )
    {
        // Forwarded so that getRoot describes the whole file, not only the table.
        structure.startNode( name );
        // Every start pushes an entry, NO_ROW for other nodes, so each pop in endNode stays paired
        // with its start.
        open.push( isTable( name ) ? new Object[columns.length] : NO_ROW );
    }

    /**
     * Returns whether a node that starts is a row of the table.
     *
     * @param name the name of the node
     * @return true for a row
     */
    private boolean isTable( String name )
    {
        if( !name.equals( table ) ) {
            return false;
        }
        // path.peekLast is the outermost open node, the root. It is compared ignoring case, and a
        // table node at the top level always matches.
        return schema == null || path.isEmpty() || schema.equalsIgnoreCase( path.peekLast() );
    }

    @Override
    void value( String name, Object value )
    {
        structure.value( name, value );
        Object[] row = open.peek();
        // Only leaves directly under a row node are collected. Leaves of nested nodes, and values
        // with no open node, are skipped.
        if( row == null || row == NO_ROW ) {
            return;
        }
        for( int i = 0; i < columns.length; i++ ) {
            if( columns[i].equals( name ) ) {
                // A leaf that repeats in a row overwrites the earlier value, so the last one wins.
                row[i] = value;
                leaves[i].addValue( value );
            }
        }
    }

    @Override
    void endNode( String name )
    {
        structure.endNode( name );
        Object[] row = open.pop();
        // An identity check against the marker; a real row with no columns is a different array.
        if( row != NO_ROW ) {
            rows.add( row );
        }
    }

    @Override
    TreeNode getRoot()
    {
        return structure.getRoot();
    }

    /**
     * Returns the rows that were read.
     *
     * @return the rows with the columns in the requested order
     */
    ResultSet getResultSet()
    {
        // a column with values of mixed types is a string column, so its numbers and booleans are read as text
        for( int i = 0; i < columns.length; i++ ) {
            // For example, values 1 and "a" in one column both become the texts "1" and "a".
            if( leaves[i].getType() == Field.STRING ) {
                for( Object[] row : rows ) {
                    if( row[i] != null ) {
                        row[i] = row[i].toString();
                    }
                }
            }
        }
        return new SimpleResultSet( columns, rows );
    }
}

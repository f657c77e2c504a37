package com.inet.report.database.xml;

import com.inet.report.DatabaseField;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.RelativePathDataFactory;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.i18n.ReportErrorCode;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * The DataFactory for using a DataSource containing a file with a tree structure.
 * This factory expects that the datasource property called "file" is used to search for the file.
 *
 */
public abstract class TreeDataFactory extends RelativePathDataFactory
{

    @Override
    @Nonnull
    public Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource ds, String catalog ) throws ReportException
    {
        HashMap<String, TableSourceInfo> res = new HashMap<String, TableSourceInfo>();
        // The root node name is used as the schema of every table.
        TreeNode root = loadTree( ds, new TreeStructureReader() );
        // add a table for every node with leaf children
        addTableSourceInfos( root.getName(), root, res );
        return res;
    }

    @Override
    @Nonnull
    public List<ColumnInfo> getColumns( @Nonnull Datasource ds, String catalog, String schema, String name, int type ) throws ReportException
    {
        TreeNode root = loadTree( ds, new TreeStructureReader() );
        // A null schema skips this check. Otherwise it must equal the root name, ignoring case.
        if( schema != null && !schema.equalsIgnoreCase( root.getName() ) )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.TableNotFound, schema + '.' + name );
        }
        // If several nodes share the name, the first one found depth-first is used.
        ArrayList<ColumnInfo> columns = findColumns( root, name );
        if( columns == null )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.TableNotFound, name );
        }
        return columns;
    }

    @Override
    @Nonnull
    public TableData getTableSourceData( @Nonnull TableSource ts, @Nonnull List<DatabaseField> usedFields ) throws ReportException
    {
        // Column names are the short names of the used fields, in the order of usedFields.
        String[] columns = new String[usedFields.size()];
        for( int i = 0; i < columns.length; i++ )
        {
            columns[i] = usedFields.get( i ).getShortName();
        }
        @Nonnull
        String[] tables = DatabaseUtils.parseSourceName( getConfiguration(), ts.getDatabaseIdentifier() );
        @Nonnull
        Datasource datasource = ts.getDatasource();
        TreeTableReader reader = new TreeTableReader( tables, columns );
        // The returned root is not needed here, because the result set is taken from reader.
        loadTree( datasource, reader );

        try
        {
            return new TableData( reader.getResultSet() );
        }
        catch( Exception e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * load the tree for the attached source.
     *
     * @param datasource holding the data file path.
     * @param tableSourceReader the reader that builds the tree
     * @return a root node of the tree.
     * @throws ReportException if no data file could be read
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "URL created internally and not from user input")
    private TreeNode loadTree( @Nonnull Datasource datasource, @Nonnull TreeDataReader tableSourceReader ) throws ReportException
    {
        // Each path is tried in order, and the first one read without an exception wins. Errors
        // from earlier paths are dropped; if all fail, only the last is rethrown. An empty list
        // ends in an IllegalStateException instead of a ReportException.
        List<String> pathList = getFilePaths( datasource );
        tableSourceReader.setLocale( datasource.getEngine().getLocale() );
        Exception error = null;
        Iterator<String> iter = pathList.iterator();
        while( iter.hasNext() )
        {
            try
            {
                String path = iter.next();
                URL url;
                try
                {
                    url = new URL( path );
                }
                catch( MalformedURLException e )
                {
                    // try again with file:, maybe we have a simple path like "dir/test.json"
                    url = new URL( "file:" + path );
                }
                URLConnection conn = url.openConnection();
                TreeEventReader reader = createReader( conn );
                tableSourceReader.read( reader );
                return tableSourceReader.getRoot();
            }
            catch( Exception e )
            {
                error = e;
            }
        }
        if( error != null )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( error );
        }
        throw new IllegalStateException( "No data file found." );

    }

    /**
     * Create a reader for an opened connection to the data file.
     *
     * @param conn to use for the reading.
     * @return a reader for the data file.
     * @throws Exception if the file can not be opened.
     */
    @Nonnull
    abstract TreeEventReader createReader( URLConnection conn ) throws Exception;

    /**
     * returns the names of the paths for the datasource. The datasource property "file" is searched.
     *
     * @param datasource holding the hints for the path
     * @return the list of possible paths and file names
     * @throws ReportException if no data file is configured
     */
    @Nonnull
    private List<String> getFilePaths( Datasource datasource ) throws ReportException
    {

        // get the file path of the data directory from the datasource
        DataSourceConfiguration config = datasource.getDataSourceConfiguration();
        // A missing configuration and a missing or empty "file" property both report NoDataFile.
        if( config == null )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.NoDataFile, datasource.getDataSourceConfigurationName() );
        }
        String fileName = config.getProperty( "file" );
        if( fileName == null || fileName.isEmpty() )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.NoDataFile, config.getConfigurationName() );
        }

        return super.getPathNames( datasource, fileName );
    }



    /**
     * Collect a table source info for every node that has children without children.
     *
     * @param schema the schema of the table sources
     * @param rootNode to collect the tables from.
     * @param result that contains all TableSourceInfos.
     */
    private void addTableSourceInfos( String schema, TreeNode rootNode, HashMap<String, TableSourceInfo> result )
    {
        // A node with at least one leaf child becomes one table named after the node, created at
        // its first leaf. Non-leaf children are always searched recursively. If a name occurs in
        // several branches, only the last one put is kept.
        TableSourceInfo tsi = null;
        for( TreeNode child : rootNode.getChildren() )
        {
            if( child.getChildCount() == 0 )
            {
                if( tsi == null )
                {
                    tsi = new TableSourceInfo( null, schema, rootNode.getName(), 0 );
                    result.put( tsi.getName(), tsi );
                }
            }
            else
            {
                addTableSourceInfos( schema, child, result );
            }
        }
    }

    /**
     * Find the columns of a table with the given name.
     *
     * @param rootNode the node to start the search
     * @param searchedName the name of the table
     * @return the columns of the table or null if not found
     */
    @Nullable
    private ArrayList<ColumnInfo> findColumns( TreeNode rootNode, String searchedName )
    {
        // The match is case-sensitive and includes the start node itself. A matching node without
        // leaf children yields an empty list rather than null, so getColumns does not report
        // TableNotFound for it.
        if( searchedName.equals( rootNode.getName() ) )
        {
            ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();
            for( TreeNode child : rootNode.getChildren() )
            {
                if( child.getChildCount() == 0 )
                {
                    int dataType = child.getType();
                    columns.add( new ColumnInfo( child.getName(), dataType ) );
                }
            }
            return columns;
        }
        for( TreeNode child : rootNode.getChildren() )
        {
            // Leaf children cannot hold tables, so only non-leaf children are searched.
            if( child.getChildCount() > 0 )
            {
                ArrayList<ColumnInfo> result = findColumns( child, searchedName );
                if( result != null )
                {
                    return result;
                }
            }
        }
        return null;
    }


}

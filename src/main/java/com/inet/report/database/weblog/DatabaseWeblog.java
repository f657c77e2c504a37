/*
 * Serves W3C-format log files as tables for a datasource. Table names are built from the file
 * names found in the datasource's directories: a `.log` file with no other dot is listed without
 * its extension, and a `.csv` file keeps its full name. To read a table, openStream finds its file
 * by searching those directories in order. W3cLogDatabase then parses the stream into column
 * descriptions (getColumns) or a result set (getTableSourceData). Any failure along the way
 * reaches the caller as a ReportException.
 */
package com.inet.report.database.weblog;

import com.inet.annotations.InternalApi;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.TableSource;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.RelativePathDataFactory;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.report.database.csvdata.W3cLogDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Handler for the ".log" files of Weblog.
 *
 */
@InternalApi
public class DatabaseWeblog extends RelativePathDataFactory
{

    @Override
    @Nonnull
    public Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource ds, String catalog ) throws ReportException
    {
        return super.getTableSourceInfos( ds, catalog, (name)->{
            // lastDot is the index where the `.log` suffix would start, e.g. 6 for "access.log".
            int lastDot = name.length() - 4;
            // Searching from lastDot - 1 only finds a dot before the suffix, so "access.log"
            // yields "access" while "a.b.log" is not taken as a log table.
            if( name.endsWith( ".log" ) && name.lastIndexOf( '.', lastDot - 1 ) < 0 )
            {
                return name.substring( 0, lastDot );
            }
            if (name.endsWith(".csv"))
            {
                return name;
            }
            // Names that are neither plain `.log` nor `.csv` files map to null.
            return null;
        } );
    }

    /**
     * Open the stream of a table source.
     *
     * @param ts the TableSource pointing to the data
     * @return the InputStream for the given table source
     * @throws Exception if the file can not be opened
     */
    @Nonnull
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "file name generated for the log file" )
    private InputStream openStream( @Nonnull TableSource ts ) throws Exception
    {
        Datasource datasource = ts.getDatasource();
        String logName = ts.getDatabaseIdentifier();
        // A name without a dot came from a stripped `.log` file, so the suffix is put back; `.csv`
        // names already carry their extension and stay as they are.
        if( logName.indexOf( '.' ) < 0 )
        {
            logName = logName + ".log";
        }
        File logFile = null;
        List<String> pathes = getPathNames( datasource );
        // The directories are tried in the order getPathNames returns them, and the first one
        // holding the file wins.
        for( int i = 0; i < pathes.size(); i++ )
        {
            File candidate = new File( pathes.get( i ), logName );
            if( candidate.exists() )
            {
                logFile = candidate;
                break;
            }
        }
        if( logFile == null )
        {
            // With no match, the first directory is used anyway, so FileInputStream reports the
            // missing file at that location.
            logFile = new File( pathes.get( 0 ), logName );
        }
        return new FileInputStream( logFile );
    }

    @Override
    @Nonnull
    public List<ColumnInfo> getColumns( @Nonnull TableSource ts ) throws ReportException
    {
        // The stream is closed once the column list has been read.
        try (InputStream in = openStream( ts ))
        {
            return new W3cLogDatabase( in ).getColumns();
        }
        catch( Exception e )
        {
            // Every failure, from the missing file to a parse error, is wrapped as the cause of a
            // ReportException.
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    @Override
    @Nonnull
    public TableData getTableSourceData( @Nonnull TableSource ts ) throws ReportException
    {
        try
        {
            InputStream in = openStream(ts);
            return new TableData( new W3cLogDatabase( in ).getResultSet());
        }
        catch( Exception e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    @Override
    public boolean getReportDataPerInstance()
    {
        return true;
    }
}

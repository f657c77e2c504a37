package com.inet.report.rowsource;

import com.inet.lib.list.IntList;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.list.DatabaseFieldList;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

/**
 * This class reads the current row from result set into an array.
 *
 *
 */
public class RowReader
{

    /**
     * The list of types of each column.
     * @see java.sql.Types
     */
    private final int[] columnTypes;

    /**
     * The count of columns of the report.
     */
    private final int m_columnCount;

    /**
     * The list of column indexes, which should convert into object.
     * This filter is used to read only required values from the result set. Only these columns are required for the report building.
     *
     * @see #readRow(ResultSet)
     */
    private IntList m_columnIndexes;

    /**
     * Creates an instance of the RowReader.
     *
     * @param resultSet to read metadata
     * @param request the request which supplies the required column indexes
     * @param requiredColumns the list of fields, which are required in the report RowSource or null, if all columns are required.
     * @throws SQLException by reading metadata
     */
    public RowReader( ResultSet resultSet, ReportRequest request, DatabaseFieldList requiredColumns )
        throws SQLException
    {
        // Metadata is read once, and the column types are cached for every row.
        ResultSetMetaData metaData = resultSet.getMetaData();
        m_columnCount = metaData.getColumnCount();

        // A null list means every column is read.
        m_columnIndexes = request.getColumnIndexes(m_columnCount, requiredColumns );

        columnTypes = new int[m_columnCount];

        // JDBC columns are 1-based, while the array is 0-based.
        for( int i = 1; i <= m_columnCount; i++ ) {
            columnTypes[i - 1] = metaData.getColumnType( i );
        }
    }

    /**
     * Reads the current row from the result set and places it into an object array.
     *
     * @param set the result set
     * @return the object array
     * @throws SQLException by reading data from the ResultSet
     */
    public Object[] readRow( ResultSet set ) throws SQLException
    {
        Object[] result = new Object[m_columnCount];
        for( int i = 1; i <= m_columnCount; i++ ) {
            // Skipped columns stay null without being read, so every row still has exactly
            // m_columnCount entries.
            if( m_columnIndexes != null && !m_columnIndexes.contains( i ) ) {
                result[i - 1] = null;
            } else {
                result[i - 1] = readValue( columnTypes[i - 1], set, i );
            }
        }
        return result;
    }

    /**
     * Reads one column value from the result set dependent from the types,
     * converts this to Java standard types and return it.
     * <p>
     * Java standard types are java.lang.Object/java.lang.String/java.lang.Integer/java.lang.Double and so on.
     * </p>
     *
     * @param type the sql type of the column
     * @param set the result set
     * @param current the column index
     * @return the object
     * @throws SQLException by reading data from the ResultSet
     */
    public static Object readValue( int type, ResultSet set, final int current ) throws SQLException
    {
        Object result;
        switch( type ) {
            case Types.BLOB:
                try {
                    Blob blob = set.getBlob( current );
                    if( blob != null ) {
                        // Blob positions start at 1. The whole content is read, with the length
                        // cast to int.
                        result = blob.getBytes( 1, (int)blob.length() );
                    } else {
                        result = null;
                    }
                } catch( Throwable t ) {
                    // Any failure of getBlob falls back to getObject. A Blob returned there is
                    // converted as well.
                    result = set.getObject( current );
                    if( result instanceof Blob ) {
                        Blob blob = (Blob)result;
                        result = blob.getBytes( 1, (int)blob.length() );
                    }
                }
                break;
            case Types.CLOB:
            case Types.NCLOB:
                Clob clob = set.getClob( current );
                if( clob != null ) {
                    // Clob positions also start at 1, and the whole text is read.
                    result = clob.getSubString( 1, (int)clob.length() );
                } else {
                    result = null;
                }
                break;
            case Types.BINARY: //byte[] already
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case 2000: //java_object
            case 1111:
                // These types are read directly as byte arrays.
                result = set.getBytes( current );
                break;
            default:
                result = set.getObject( current );

                // Type-specific handling applies only to a non-null getObject result.
                boolean nonNullResult = result != null;
                if( nonNullResult ) {
                    switch( type ) {
                        case Types.CHAR:
                        case Types.NCHAR: {
                            if( result instanceof String ) {
                                String stringVal = (String)result;
                                if( stringVal.length() > 0 ) {
                                    // Only trailing whitespace is removed. For example, "  ab  "
                                    // becomes "  ab", and an all-whitespace string becomes ""
                                    // because the index stays -1.
                                    int lastNonWhitepsace = -1;
                                    for( int i = 0; i < stringVal.length(); i++ ) {
                                        char c = stringVal.charAt( i );
                                        if( !Character.isWhitespace( c ) ) {
                                            lastNonWhitepsace = i;
                                        }
                                    }
                                    // nicht trimmen, sondern nur alle Whitespaces _nach_ dem letzten Text-Zeichen loeschen!
                                    result = stringVal.substring( 0, lastNonWhitepsace + 1 );
                                }
                                // Returns early and skips the Blob and stream handling below.
                                // Non-String values fall through.
                                return result;
                            }
                            break;
                        }
                        case Types.LONGVARCHAR:
                            if( !(result instanceof String) ) {
                                result = set.getString( current );
                            }
                            break;
                        case Types.DATE:
                            // java.sql.Date, Time and Timestamp extend java.util.Date and are
                            // kept. Only other objects are read again.
                            if( !(result instanceof Date) ) {
                                result = set.getDate( current );
                            }
                            break;
                        case Types.TIMESTAMP:
                        case -101:
                        case -102:
                            if( !(result instanceof Date) ) {
                                result = set.getTimestamp( current );
                            }
                            // Returns directly and skips the conversions below.
                            return result;
                        case Types.TIME:
                            if( !(result instanceof Date) ) {
                                result = set.getTime( current );
                            }
                            break;
                    }
                }

                // Some drivers return a Blob or a stream for other types. These are turned into
                // byte arrays.
                if( result instanceof Blob ) {
                    Blob blob = (Blob)result;
                    result = blob.getBytes( 1, (int)blob.length() );
                } else if( result instanceof InputStream ) {
                    try {
                        InputStream is = (InputStream)result;
                        result = IOFunctions.readBytes( is );
                        is.close();
                    } catch( IOException e ) {
                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( "Could not read InputStream. caused by:" );
                            BaseUtils.debug( e );
                        }
                    }
                }

                // For these types a null from getObject is retried through getString.
                if( result == null ) {
                    switch( type ) {
                        case -10:
                        case Types.NVARCHAR:
                        case Types.ROWID:
                            result = set.getString( current );
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
        return result;
    }

    /**
     * @return the count of columns in the current ResultSet.
     */
    int getColumnCount()
    {
        return m_columnCount;
    }
}

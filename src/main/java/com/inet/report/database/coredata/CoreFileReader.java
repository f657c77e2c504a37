package com.inet.report.database.coredata;

import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.FormulaRange;
import com.inet.report.ParameterApplier;
import com.inet.report.ReportDataHandler;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportRenderer;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.TableData;
import com.inet.report.database.fetch.DataCollector;
import com.inet.report.database.fetch.FetchTables;
import com.inet.report.database.fetch.JoinedDataCollector;
import com.inet.report.formula.number.NumberConverter;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nonnull;

/**
 * @see CoreFileWriter
 */
public class CoreFileReader implements CoreDataSource
{
    /**
     * Decoded content of one table entry: the column names and the row values, each row holding
     * one value per column.
     */
    public static class TableContent
    {
        private String[] columnNames;

        private Object[][] rows;
    }

    /**
     * The calendar fields to copy from the core data timezone.
     */
    private static final int[] copiedCalendarFields = {
                                                       Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,
                                                       Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};

    private ZipFile zipFile;

    private Calendar defaultCalendar;

    private Calendar zoneCalendar;

    private TimeZone timeZone;

    /**
     * Opens the archive and reads the zone ID that CoreFileWriter stored in the "timezone" entry.
     * Each byte is appended as one char, so only single-byte (ASCII) zone IDs come back unchanged.
     */
    public CoreFileReader( File file ) throws IOException
    {
        zipFile = new ZipFile( file );

        try
        {
            InputStream in = openEntry( "timezone" );
            StringBuilder sb = new StringBuilder();
            int c;
            while( ( c = in.read() ) != -1 )
            {
                sb.append( ( char )c );
            }
            in.close();
            timeZone = TimeZone.getTimeZone( sb.toString() );
        }
        catch( FileNotFoundException ignore )
        {
            // fall-back for logfile without timezone.
            timeZone = TimeZone.getDefault();
        }

        // Both calendars are reused by every toLocalMillis call. Their state changes on each value
        // read, so one reader must not decode values on several threads at once.
        zoneCalendar = Calendar.getInstance( timeZone );
        defaultCalendar = Calendar.getInstance();
    }

    @Override
    public void fetchData( Engine engine, FetchTables fetchTables, DataCollector collector ) throws ReportException
    {
        // The table entry and its ".properties" entry are both named by the core file key. If
        // either is missing, openEntry throws FileNotFoundException, which is rethrown as a
        // ReportException.
        ReportRenderer<?> renderer = ParameterApplier.getEngineState( engine );
        renderer.setFormulaField( ( FormulaField )null );
        try
        {
            String coreFileKey = CoreData.getCoreFileKey( renderer );
            try (InputStream in = openEntry( coreFileKey ))
            {
                TableContent table = readTable( in );
                TableData data = new TableData( table.columnNames, table.rows );
                // The collector is cast to JoinedDataCollector, so any other DataCollector fails
                // with a ClassCastException.
                List<Field> fields = ReportDataHandler.createFieldList( table.columnNames, renderer );

                ( ( JoinedDataCollector )collector ).addJoinedData( fetchTables.getTableSources(), data, fields, true, true, true, null );
            }
            try (InputStream in = openEntry( coreFileKey + ".properties" ))
            {
                Properties prop = new Properties();
                prop.load( in );

                // The writer stores the inverse of isSortLocally. A missing key reads as "false",
                // which means the data is sorted locally.
                boolean isOriginalField = !"true".equals( prop.getProperty( "sortExecutedOnDB", "false" ) );
                renderer.getDataHandler().setSortLocally( isOriginalField );
            }
        }
        catch( IOException ex )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    @Nonnull
    @Override
    public List<ColumnInfo> getColumns(String tableName) throws IOException
    {
        CoreData.MapProperties table = readProperties( CoreData.createTableFileName( tableName ) );
        if( table != null )
        {
            List<ColumnInfo> fieldInfos = new ArrayList<>();
            for( Map.Entry<Object, Object> entry : table.entrySet() )
            {
                if( entry.getKey() instanceof String && entry.getValue() instanceof String )
                {
                    // Each entry maps a column name to an int type. Entries that are not String
                    // pairs are skipped. A non-numeric value throws NumberFormatException.
                    fieldInfos.add( new ColumnInfo( ( String )entry.getKey(), Integer.parseInt( ( String )entry.getValue() ) ) );
                }
            }
            return fieldInfos;
        }
        return Collections.emptyList();
    }

    private CoreData.MapProperties readProperties( String property ) throws IOException
    {
        try (InputStream in = openEntry( property ))
        {
            CoreData.MapProperties properties = new CoreData.MapProperties();
            properties.load( in );
            return properties;
        }
    }

    @Override
    public void close()
    {
        try
        {
            zipFile.close();
        }
        catch( IOException e )
        {
            // ignore
        }
    }

    /**
     * Open a file (entry) from this archive.
     *
     * @param name name of the entry to open
     * @return an IntputStream with the wanted content
     * @throws IOException if the entry do not exist
     */
    private InputStream openEntry( String name ) throws IOException
    {
        // All entries live under "CoreData/", matching the fs.getPath("CoreData", ...) calls in
        // CoreFileWriter.
        ZipEntry entry = zipFile.getEntry( "CoreData/" + name );
        if( entry == null )
        {
            throw new FileNotFoundException( "Entry not found: " + name );
        }

        return zipFile.getInputStream( entry );
    }

    /**
     * Read a table entry from the given input stream.
     * The stream should contain the table with the following layout.
     * First 16 bytes for future usages,
     * Second follow the table data stored as following:
     * <ul>
     * <li>A string array (String[]) containing all column names. Each value (String) is stored by {@link java.io.DataOutput#writeUTF(String)}.</li>
     * <li>A number of rows (int) within the following table data.</li>
     * <li>A number of columns (int) per row. This number should match the number of column names.</li>
     * <li>The actual data, rows times the columns, as objects (Object[][]). Each object is stored by {@link CoreFileWriter#writeValue(com.inet.shared.utils.MemoryStream, Object)}.</li>
     * </ul>
     *
     * @param in the stream to read from
     * @return an array of column names and an array of rows
     * @throws IOException if any stream operation fails
     */
    private TableContent readTable( InputStream in ) throws IOException
    {
        // The wrapper is not closed here. The caller's try-with-resources closes the underlying
        // entry stream.
        @SuppressWarnings( "resource" )
        CoreDataInputStream stream = new CoreDataInputStream( new BufferedInputStream( in ) );
        // Matches the 16 zero bytes CoreFileWriter.writeCore writes before the rows.
        stream.skipBytes( 16 ); // reserved for future versions

        TableContent ret = new TableContent();
        int columnCount = stream.readInt();
        ret.columnNames = new String[columnCount];
        for( int i = 0; i < columnCount; i++ )
        {
            ret.columnNames[i] = stream.readUTF();
        }
        int rowCount = stream.readInt();
        // Rows are sized by this second count, which the writer takes from the same column list as
        // the names.
        int columnCount2 = stream.readInt();
        Object[][] rows = new Object[rowCount][columnCount2];
        ret.rows = rows;
        // equal values share one instance
        Map<Object, Object> objects = new HashMap<Object, Object>();
        // Equal non-null values are replaced by the first instance read, which saves memory for
        // repeated values. Sharing follows equals, so Integer 5 and Long 5 stay separate
        // instances. byte[] uses identity equality and is never shared.
        for( int i = 0; i < rowCount; i++ )
        {
            Object[] row = rows[i];
            for( int j = 0; j < columnCount2; j++ )
            {
                Object v = readValue( stream );
                if( v != null )
                {
                    Object v2 = objects.get( v );
                    if( v2 != null )
                    {
                        v = v2;
                    }
                    else
                    {
                        objects.put( v, v );
                    }
                }
                row[j] = v;
            }
        }
        return ret;
    }

    /**
     * Read a value from the stream. The object was written by {@link CoreFileWriter#writeValue(com.inet.shared.utils.MemoryStream, Object)}
     *
     * @param stream the stream to read from
     * @return the object
     * @throws IOException is read fails
     * @see CoreFileWriter#writeValue(com.inet.shared.utils.MemoryStream, Object)
     */
    private Object readValue( CoreDataInputStream stream ) throws IOException
    {
        // Tags must match CoreFileWriter.writeValue. End of stream reads as -1 and ends in the
        // "Datatype not supported" IOException.
        int type = stream.read();
        switch( type )
        {
            case 0:
            {
                return null;
            }
            case 1:
            {
                return Boolean.valueOf( stream.readBoolean() );
            }
            case 3:
            {
                return new Double( stream.readDouble() );
            }
            case 2:
            {
                return new Float( stream.readFloat() );
            }
            case 5:
            {
                return Short.valueOf( stream.readShort() );
            }
            case 7:
            {
                return new Long( stream.readLong() );
            }
            case 6:
            {
                return Integer.valueOf( stream.readInt() );
            }
            case 4:
            {
                return Byte.valueOf( stream.readByte() );
            }
            case 8:
            {
                return stream.readString();
            }
            case 9:
            {
                // Time, Timestamp and Date keep the wall-clock fields of the file's zone rather
                // than the instant; see toLocalMillis.
                return new Time( toLocalMillis( stream.readLong() ) );
            }
            case 10:
            {
                // Only the millisecond value from getTime() is stored, so Timestamp nanos finer
                // than a millisecond are lost.
                return new Timestamp( toLocalMillis( stream.readLong() ) );
            }
            case 11:
            {
                return new Date( toLocalMillis( stream.readLong() ) );
            }
            case 12:
            {
                int length = stream.readInt();
                byte[] data = new byte[length];
                stream.readFully( data );
                return data;
            }
            case 14:
            {
                int scale = stream.readInt();
                int length = stream.readInt();
                byte[] value = new byte[length];
                stream.readFully( value );
                // The unscaled value is read as two's-complement big-endian bytes. For example,
                // 12.34 is stored as scale 2 with bytes 0x04 0xD2 (1234), giving 1234 × 10^-2.
                return new BigDecimal( new BigInteger( value ), scale );
            }
            case 16:
            {
                double value = stream.readDouble();
                // Only a double was stored, so precision beyond a double is not available here.
                return NumberConverter.create( value, true );
            }
            case 32:
            {
                // From is always read before to. Either one may itself be a range.
                Object from = readValue( stream );
                Object to = readValue( stream );
                return new FormulaRange( from, to );
            }
            default:
            {
                throw new IOException( "Datatype not supported! :" + type );
            }
        }
    }

    /**
     * Transforms the time value from the timezone of the core file to the local timezone.
     * This is done by copying {@link Calendar#YEAR}, {@link Calendar#MONTH}, {@link Calendar#DAY_OF_MONTH},
     * {@link Calendar#HOUR_OF_DAY}, {@link Calendar#MINUTE}, {@link Calendar#SECOND} and {@link Calendar#MILLISECOND}.
     * The rest is used from the local timezone.
     *
     * @param utcMillis the time value from the core file
     * @return the millis above transformed to local timezone
     */
    private long toLocalMillis( long utcMillis )
    {
        // Copies the wall-clock fields from the file zone into the local zone. For example, 12:00
        // in a UTC file read on a UTC+2 machine becomes 12:00 local, an instant two hours earlier.
        // The offset and daylight saving come from the local zone.
        zoneCalendar.setTimeInMillis( utcMillis );
        for( int field : copiedCalendarFields )
        {
            defaultCalendar.set( field, zoneCalendar.get( field ) );
        }
        return defaultCalendar.getTimeInMillis();
    }

    /**
     * Data input stream that can also read the strings written into the core file.
     */
    public static class CoreDataInputStream extends DataInputStream
    {
        /**
         * @param in the source stream
         */
        private CoreDataInputStream( InputStream in )
        {
            super( in );
        }

        /**
         * Reads a string stored as compressed length followed by two bytes per character.
         *
         * @return the read String or null
         * @throws IOException e
         */
        public String readString() throws IOException
        {
            // A first length byte of 0 decodes as -1 and means a null string. For example, "Ab" is
            // 0x82, 0x00 0x41, 0x00 0x62.
            int utflen = readCompressedInt();
            if( utflen < 0 )
            {
                return null;
            }

            char[] chararr = new char[utflen];
            for( int count = 0; count < utflen; count++ )
            {
                // The high byte comes first because Java evaluates the left read() first.
                // Surrogate pairs pass through as two chars.
                int value = ( ( read() & 0xFF ) << 8 ) | ( read() & 0xFF );
                chararr[count] = ( char )value;
            }

            return new String( chararr );
        }

        /**
         * Reads an int of variable length. The position of the highest set bit in the first byte gives the number of bytes.
         *
         * @return the int value, -1 for a first byte 0
         * @throws IOException if read fails
         */
        protected final int readCompressedInt() throws IOException
        {
            // The marker bit is the highest set bit of the first byte. Its position gives the byte
            // count: 0x80 means 1 byte, 0x40 means 2, and so on up to 0x10 for 4. Markers 0x08 to
            // 0x01 mean negative values of 1 to 4 bytes. The bits below the marker are the top
            // value bits.
            int first = read() & 0xff; // high byte
            int noBytesToRead;
            if( first == 0 )
            {
                return -1;
            }
            // find the highest set bit, it marks the number of bytes
            int bit = 128;
            noBytesToRead = 1;
            while( noBytesToRead < 8 )
            {
                if( ( first & bit ) == bit )
                {
                    break;
                }

                bit = bit >> 1;
                noBytesToRead++;
            }

            // more than 4 means a negative value with noBytesToRead - 4 bytes
            if( noBytesToRead > 4 )
            {
                // For example, 0x0F has marker 0x08, giving 1 byte: 7 - 8 = -1. The marker
                // subtraction sign-extends the value.
                noBytesToRead -= 4;
                first = first ^ bit; // remove the marker bit
                first -= bit; // make the value negative
            }
            else
            {
                first = first ^ bit; // remove the marker bit
            }

            for( int i = 1; i < noBytesToRead; ++i )
            {
                // The shift binds tighter than the | and &, so each byte is appended below the
                // bits read so far. For example, 0x41 0x00 decodes as 1 << 8 | 0 = 256.
                first = first << 8 | read() & 255;
            }

            return first;
        }
    }

}

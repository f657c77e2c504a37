package com.inet.report.database.coredata;

import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseField;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FormulaRange;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportRenderer;
import com.inet.report.SQLField;
import com.inet.report.formula.number.NumberConverter;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.rowsource.RowSource;
import com.inet.shared.utils.MemoryStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;

import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * @see CoreFileReader
 */
public class CoreFileWriter
{

    /**
     * Formats the 15-digit timestamp part of generated core file names.
     */
    private static DateFormat dateFormat = new SimpleDateFormat( "yyMMddHHmmssSSS" );

    /**
     * Path to the core archive.
     */
    private Path corePath;

    /**
     * Creates a core file and a CoreFileWriter for it.
     *
     * @param rpt the {@link ReportRenderer} to get the file names from
     * @param target the target file to store the corefile, or null for a generated name in the core directory
     * @return the CoreFileWriter object or null if the file could not be created
     * @throws IOException if the core can not be opened
     * @throws ReportException if for example the file not created
     * @see #getCorePath()
     */
    @SuppressFBWarnings( value = { "PREDICTABLE_RANDOM", "PATH_TRAVERSAL_IN" }, justification = "only used for random name; file to get the name for the report" )
    public static @Nullable CoreFileWriter createCoreFile( ReportRenderer<?> rpt, @Nullable File target ) throws IOException, ReportException
    {
        Engine engine = rpt.getEngine();
        URL reportFile = engine.getReportFile();

        File file = target;
        if( target != null )
        {
            File dir = file.getParentFile();
            if( dir != null )
            {
                dir.mkdirs();
            }
        }
        else
        {
            // The base name is the report file name, URL-decoded. If it is empty, the report title
            // is used, then "". A trailing ".rpt" is stripped.
            String name = new File( URLDecoder.decode( reportFile.getPath(), "UTF-8" ) ).getName();
            if( name.isEmpty() )
            {
                name = engine.getReportTitle();
                if( name == null )
                {
                    name = "";
                }
            }
            if( name.endsWith( ".rpt" ) )
            {
                name = name.substring( 0, name.length() - 4 );
            }

            // generate unique name: CCcore.<name>.<yyMMddHHmmssSSS><random>.rpt
            try
            {
                // For example, Sales.rpt gives "CCcore.Sales.<15 digits><3 digits>.rpt".
                // createNewFile returns false when the file already exists, so the loop retries
                // with a new timestamp and random part. An unwritable directory throws and returns
                // null.
                do
                {
                    file = new File( CoreDataPath.getCoreDir(), "CCcore." + name + "." + dateFormat.format( new Date() ) + String.format( "%03d", new Random().nextInt( 1000 ) ) + ".rpt" );
                }
                while( !file.createNewFile() );
            }
            catch( Exception e )
            {
                BaseUtils.error( e );
                if( BaseUtils.isInfo() )
                {
                    BaseUtils.info( "Could not capture data." );
                }
                return null;
            }

            // A null core directory yields a relative file with no parent. This is reported as an
            // invalid prefix.
            if( file.getParent() == null )
            {
                if( BaseUtils.isError() )
                {
                    BaseUtils.error( "The core file prefix is invalid and contains no path info: \"" + CoreDataPath.getCoreFilePrefix() + "\"." );
                }
                if( BaseUtils.isInfo() )
                {
                    BaseUtils.info( "Could not capture data." );
                }
                return null;
            }
        }

        // The report is saved into the file first. The zip file system opened by initFileSystem
        // then adds the CoreData entries to that same archive, so this order must stay.
        RDC.saveEngine( file, engine );
        engine.relocateFile( reportFile );

        CoreFileWriter coreWriter = new CoreFileWriter();
        coreWriter.initFileSystem( file );

        return coreWriter;
    }

    /**
     * Called from {@link #createCoreFile(ReportRenderer, File)}.
     *
     * @param target the zip file to store the core data
     * @throws IOException if the core can not be opened
     */
    private void initFileSystem( File target ) throws IOException
    {
        // Every operation opens and closes its own zip file system. Written entries are committed
        // to the file when it is closed.
        corePath = target.toPath();
        try (FileSystem fs = openFileSystem())
        {
            Files.createDirectories( fs.getPath( "CoreData" ) );
            try (OutputStream os = Files.newOutputStream( fs.getPath( "CoreData", "timezone" ) ))
            {
                // Written as UTF-8. CoreFileReader reads it back byte by byte.
                os.write( TimeZone.getDefault().getID().getBytes( Charset.forName( "UTF8" ) ) );
            }
        }
    }

    /**
     * Returns the path to the project (zipped file).
     *
     * @return the path.
     * @see #createCoreFile(ReportRenderer, File)
     */
    public Path getCorePath()
    {
        return corePath;
    }

    private FileSystem openFileSystem() throws IOException
    {
        // The cast selects the (Path, ClassLoader) overload. A bare null would be ambiguous with
        // newFileSystem(Path, Map) on newer JDKs.
        return FileSystems.newFileSystem( corePath, ( ClassLoader )null );
    }

    /**
     * Writes the data of the renderer into the archive located at {@link #getCorePath()}. An already existing entry
     * is not written again.
     *
     * @param renderer the renderer with the real data
     * @throws ReportException forwarded exception
     */
    public void writeCore( ReportRenderer<?> renderer ) throws ReportException
    {
        try
        {
            // Without database columns no entry is written at all, so a later fetchData for this
            // key fails with a missing entry.
            String fileName = CoreData.getCoreFileKey( renderer );
            if( BaseUtils.isInfo() )
            {
                BaseUtils.info( "write binary core called: " + fileName );
            }
            // no data received, nothing to write
            if( renderer.getDatabaseColumns() == null )
            {
                if( BaseUtils.isInfo() )
                {
                    BaseUtils.info( "writing core file failed because of no received data" );
                }
                return;
            }
            try (FileSystem fs = openFileSystem())
            {
                Path path = fs.getPath( "CoreData", fileName );
                // The first write for a key wins. Both the table and its ".properties" entry are
                // skipped when the table already exists.
                if( Files.exists( path ) )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "Core path '" + path + "' already exists. Duplicate will be skipped." );
                    }
                }
                else
                {
                    try (OutputStream os = new FastBufferedOutputStream( Files.newOutputStream( path ), 65536 ))
                    {
                        // 16 zero bytes kept free for later format data. CoreFileReader skips
                        // them.
                        os.write( new byte[16] ); // reserved for future versions
                        writeRows( renderer, os );
                    }

                    try (OutputStream os = new FastBufferedOutputStream( Files.newOutputStream( fs.getPath( "CoreData", fileName + ".properties" ) ) ))
                    {
                        Properties prop = new Properties();
                        boolean isOriginalField = renderer.getDataHandler().isSortLocally();
                        // Stored inverted. CoreFileReader inverts it back into setSortLocally.
                        prop.setProperty( "sortExecutedOnDB", Boolean.toString( !isOriginalField ) );
                        prop.store( os, "" );
                    }
                }
            }
        }
        catch( Throwable e )
        {
            // Every failure, including Errors, is wrapped into a ReportException.
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Writes the value object to the stream by object type. The type is always written as byte. The value of primitive
     * types is written as primitive (e.g double see {@link MemoryStream#writeDouble(double)}. {@link Time}, {@link Date}
     * and {@link Timestamp} is written as long compatible with Date. {@link FormulaRange} and its from / to values read
     * and write with a recursive call. If the object type is not known it is tried to write as String and error is
     * logged. This null is a legal value.
     * <p>
     * {@link BigDecimal} is a full fidelity datatype than Java has. It has an infinite precision. Each operation on
     * BigDecimal returns a BigDecimal with an exact result. With this type we can store a complete value wthout any fail
     * in precision, only depends on the architecture size of the memory of a machine.
     *
     * @param stream the stream form {@link #writeRows(ReportRenderer, OutputStream)}
     * @param value the value to store
     */
    public void writeValue( MemoryStream stream, Object value )
    {
        // Order matters. Time and Timestamp are subclasses of java.util.Date and must be tested
        // before Date. The generic Number branch must come after every specific number type. Tags
        // must match CoreFileReader.readValue.
        if( value == null )
        {
            stream.write( 0 );
        }
        else if( value instanceof Boolean )
        {
            stream.write( 1 );
            stream.writeBoolean( ( ( Boolean )value ).booleanValue() );
        }
        else if( value instanceof Float )
        {
            stream.write( 2 );
            stream.writeFloat( ( ( Float )value ).floatValue() );
        }
        else if( value instanceof Double )
        {
            stream.write( 3 );
            stream.writeDouble( ( ( Double )value ).doubleValue() );
        }
        else if( value instanceof Byte )
        {
            stream.write( 4 );
            stream.writeByte( ( ( Byte )value ).intValue() );
        }
        else if( value instanceof Short )
        {
            stream.write( 5 );
            stream.writeShort( ( ( Short )value ).shortValue() );
        }
        else if( value instanceof Integer )
        {
            stream.write( 6 );
            stream.writeInt( ( ( Integer )value ).intValue() );
        }
        else if( value instanceof Long )
        {
            stream.write( 7 );
            stream.writeLong( ( ( Long )value ).longValue() );
        }
        else if( value instanceof String )
        {
            stream.write( 8 );
            // Must produce the layout that CoreDataInputStream.readString reads: a compressed
            // length, then two bytes per char.
            stream.writeStringJava2( ( String )value );
        }
        else if( value instanceof Time )
        {
            stream.write( 9 );
            stream.writeLong( ( ( Time )value ).getTime() );
        }
        else if( value instanceof Timestamp )
        {
            stream.write( 10 );
            stream.writeLong( ( ( Timestamp )value ).getTime() );
        }
        else if( value instanceof Date )
        {
            stream.write( 11 );
            stream.writeLong( ( ( Date )value ).getTime() );
        }
        else if( value instanceof byte[] )
        {
            stream.write( 12 );
            byte[] bytes = ( byte[] )value;
            stream.writeInt( bytes.length );
            stream.write( bytes );
        }
        else if( value instanceof BigDecimal )
        {
            stream.write( 14 );

            BigDecimal bigValue = ( BigDecimal )value;
            stream.writeInt( bigValue.scale() );
            // Minimal two's-complement big-endian bytes. For example, -1 gives {0xFF} and 1234
            // gives {0x04, 0xD2}.
            byte[] longData = bigValue.unscaledValue().toByteArray();
            stream.writeInt( longData.length );
            stream.write( longData ); // BigInteger does not provide a method to fill a stream.
        }
        else if( NumberConverter.isInstance( value ) )
        {
            stream.write( 16 );
            // Only the double value is kept, so it is read back through NumberConverter.create
            // from a double.
            stream.writeDouble( ( ( NumberConverter )value ).doubleValue() );
        }
        else if( value instanceof FormulaRange )
        {
            stream.write( 32 );
            writeValue( stream, ( ( FormulaRange )value ).getFrom() );
            writeValue( stream, ( ( FormulaRange )value ).getTo() );
        }
        else if( value instanceof Number ) // must be after the specific number types, else they are stored as double
        {
            // Other Number types, such as BigInteger, are read back as Double and can lose
            // precision. For example, 2^53 + 1 rounds to 2^53.
            stream.write( 3 );
            stream.writeDouble( ( ( Number )value ).doubleValue() );
        }
        else
        {
            // Unknown types are stored with the String tag, so they are read back as their
            // toString() text.
            stream.write( 8 );
            stream.writeStringJava2( value.toString() );
            BaseUtils.error( "[WriteCoreFile] Unknown datatype: " + value.getClass() );
        }
    }

    /**
     * Write the rows of of columns.
     * The output stream is closed by caller.
     *
     * @param rs the renderer with the real data
     * @param os the output stream to store the table
     * @throws Exception any database errors
     */
    private void writeRows( ReportRenderer<?> rs, OutputStream os ) throws Exception
    {
        MemoryStream stream = new MemoryStream();

        //prepare columnNames to write...
        List<Field> fields = rs.getDatabaseColumns();
        // A null required-column list means all database fields are written.
        RowSource rowSource = rs.getDataHandler().getOriginalRowSource();
        DatabaseFieldList list = rowSource.getRequiredColumns();
        List<Field> result = new ArrayList<>();
        for( int i = 0; i < fields.size(); i++ )
        {
            Field field = fields.get( i );
            if( isFieldIncluded( list, field, rs ) )
            {
                if( field.getName() == null )
                {
                    // The field itself is renamed, so a name is always written for every column.
                    field.setName( "null" );
                }
                result.add( field );
            }
        }
        // write the column count and the column names
        int colCount = result.size();
        stream.writeInt( colCount );

        for( int i = 0; i < colCount; i++ )
        {
            stream.writeUTF( result.get( i ).getName() );
        }

        // write the row count and the column count
        int rowCount = rowSource.getRowCount();
        // The reader expects the name count, then the row count, then the value count per row. The
        // values of each row must be exactly the columns in result, in this column order.
        stream.writeInt( rowCount );
        stream.writeInt( result.size() );
        fields = rs.getDatabaseColumns();
        rowCount = rowSource.getRowCount();
        for( int row = 0; row < rowCount; row++ )
        {
            rowSource.setRowPosition( row ); // for stream source set the record currently written
            // Values come only from positions that exist both in the field list and in the current
            // row.
            int rsColumns = Math.min( fields.size(), rowSource.getRowLength() );
            for( int column = 0; column < rsColumns; column++ )
            {
                // Membership follows Field.equals, because the list is fetched again above.
                if( result.contains( fields.get( column ) ) )
                {
                    Object o = rowSource.getObject( column );
                    writeValue( stream, o );
                }
            }
            // Flushes after every 1000 rows (after rows 999, 1999, ...) so the memory stream stays
            // small. With fewer rows, the header and all values are written by the final writeTo.
            if( row % 1000 == 999 )
            {
                stream.writeTo( os ); //write column values to stream by flushing it
                stream.reset();
            }
        }
        stream.writeTo( os ); //write column values to stream
    }

    /**
     * Check if the field used by report.
     *
     * @param fields the used fields
     * @param field the field to compare
     * @param rs the report for calculation state
     * @return if this field should written by core writer
     */
    private static boolean isFieldIncluded( DatabaseFieldList fields, Field field, ReportRenderer<?> rs )
    {
        // SQL fields are always written. Database fields are written only if required. Any other
        // field is never written.
        if( field instanceof SQLField )
        {
            return true;
        }

        if( field instanceof DatabaseField )
        {
            if( fields == null )
            {
                return true;
            }
            return fields.contains( ( DatabaseField )field );
        }

        return false;
    }

    /**
     * Stores the user properties in the archive, without the "saveData" entry and without null values.
     *
     * @param properties the properties
     * @throws IOException any archive operation fail
     */
    public void saveUserProperties( Properties properties ) throws IOException
    {
        // The clone keeps the caller's properties unchanged. A non-String key throws
        // ClassCastException.
        Properties userProp = ( Properties )properties.clone();
        Enumeration<?> keys = userProp.keys();
        while( keys.hasMoreElements() )
        {
            String key = ( String )keys.nextElement();
            if( "saveData".equals( key ) )
            {
                userProp.remove( key );
            }
            else
            {
                // getProperty returns null for non-String values, so those entries are dropped as
                // well.
                if( userProp.getProperty( key ) == null )
                {
                    userProp.remove( key ); // remove null values
                }
            }
        }
        // Stored as "CoreData/user.properties". An existing entry is replaced.
        writeProperties( "user.properties", userProp );
    }

    /**
     * Save properties to the archive.
     *
     * @param fileName name of the entry inside the archive
     * @param properties properties to store
     * @throws IOException any archive operation fail
     */
    public void writeProperties( String fileName, Properties properties ) throws IOException
    {
        try
        {
            try (FileSystem fs = openFileSystem())
            {
                try (OutputStream os = Files.newOutputStream( fs.getPath( "CoreData", fileName ) ))
                {
                    properties.store( os, "" );
                }
            }
        }
        catch( IOException ex )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( ex );
            }
            throw ex;
        }
    }

    /**
     * Check if the file exists.
     *
     * @param fileName the file name
     * @return if the file exists
     */
    public boolean coreFileExists( String fileName )
    {
        try (FileSystem fs = openFileSystem())
        {
            return Files.exists( fs.getPath( "CoreData", fileName ) );
        }
        catch( IOException ex )
        {
            // Any failure to open the archive reports the entry as absent.
            return false;
        }
    }

}

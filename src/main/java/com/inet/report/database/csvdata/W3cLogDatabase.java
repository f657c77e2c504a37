package com.inet.report.database.csvdata;

import com.inet.report.database.ColumnInfo;
import com.inet.report.database.SimpleResultSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Database Implementation for W3C Log Files
 */
public class W3cLogDatabase extends CsvDatabase
{
  private String[] fieldNames;

  /**
   * Create a new database for the given data.
   *
   * @param data the raw data stream.
   */
  public W3cLogDatabase( @Nonnull InputStream data )
  {
    super( data, null, (char)0 );
  }

  /**
   * Create a new reader that skips w3c format comments <code>#</code> and takes
   * the field names from the <code>#Fields: </code> line.
   *
   * @param input the buffered reader to be used.
   */
  @Override
  @Nonnull
  CsvFieldReader createReader( @Nonnull BufferedReader input )
  {
    return new CsvFieldReader( input )
    {
      @Override
      StringBuilder readField() throws IOException
      {
        while( true )
        {
          StringBuilder field = super.readField();
          if( field == null )
          {
            return null;
          }
          // Empty lines are skipped so they never become records.
          if( field.length() == 0 )
          {
            continue;
          }
          if( field.charAt( 0 ) != '#' )
          {
            return field;
          }
          // The field names are taken from the directive line and split on single spaces; other
          // "#" lines are dropped.
          if( field.indexOf( "#Fields: " ) == 0 )
          {
            String strFields = field.substring( 9 );
            W3cLogDatabase.this.fieldNames = strFields.split( " " );
          }
        }
      }
    };
  }

  @Nonnull
  public List<ColumnInfo> getColumns()
  {
    int columnCount = getColumnCount();
    CsvRecordReader recordReader = new CsvRecordReader( getReader(), getDelimiter(), columnCount );
    List<Object[]> initialList = recordReader.readRows( 10000 );
    CsvTypeAnalyzer headerNamer = fieldNames != null ? new DefaultHeaderNamer( initialList, columnCount, Locale.US ) : new CsvTypeAnalyzer( initialList, columnCount, Locale.US );
    headerNamer.analyze();
    //TODO: add logic from Database
    int[] columnTypes = headerNamer.getColumnTypes();
    List<ColumnInfo> result = new ArrayList<>();
    // we have a buffered reader. Create column descriptor
    String[] strtHeaders = fieldNames != null ? fieldNames : headerNamer.getHeaders();
    for( int i = 0; i < columnTypes.length; i++ )
    {
      // More detected columns than names in the directive line would throw an
      // ArrayIndexOutOfBoundsException here.
      String columnName = strtHeaders[i];
      result.add( new ColumnInfo( columnName, columnTypes[i] ) );
    }
    return result;
  }

  @Nonnull
  public ResultSet getResultSet()
  {
    int columnCount = getColumnCount();
    CsvRecordReader recordReader = new CsvRecordReader( getReader(), getDelimiter(), columnCount );
    List<Object[]> initialList = recordReader.readRows( 10000 );
    CsvTypeAnalyzer headerNamer = fieldNames != null ? new DefaultHeaderNamer( initialList, columnCount, Locale.US ) : new CsvTypeAnalyzer( initialList, columnCount, Locale.US );
    headerNamer.analyze();
    String[] strtHeaders = fieldNames != null ? fieldNames : headerNamer.getHeaders();
    return new CsvResultSet( strtHeaders, initialList, recordReader, headerNamer );
  }

  /**
   * {@link CsvTypeAnalyzer} implementation with automatically created generic
   * header names, for logs whose <code>#Fields: </code> line names the columns;
   * CSV files without it take their header row from {@link CsvTypeAnalyzer}.
   */
  private static class DefaultHeaderNamer extends CsvTypeAnalyzer
  {
    DefaultHeaderNamer( List<Object[]> sampleData, int columnCount, Locale locale )
    {
      super( sampleData, columnCount, locale );
    }

    @Override
    void assignHeaders( String[] headers, DataTypes[] allTypes )
    {
      for( int i = 0; i < headers.length; i++ )
      {
        // Names are one based, so the first column is "col1".
        headers[i] = "col" + ( i + 1 );
      }
    }
  }

  /**
   * Result set that reads further rows on demand and converts their values with
   * the converters of the type analyzer.
   */
  static class CsvResultSet extends SimpleResultSet
  {
    private CsvRecordReader recordReader;

    private CsvTypeAnalyzer typeAnalyzer;

    /**
     * Create a new instance.
     *
     * @param headers the target headers.
     * @param sampleData the already loaded rows.
     * @param recordReader the recordReader that produced the data.
     * @param typeAnalyzer the analyzer that provides the value converters.
     */
    CsvResultSet( String[] headers, List<Object[]> sampleData, CsvRecordReader recordReader, CsvTypeAnalyzer typeAnalyzer )
    {
      super( headers, sampleData );
      this.recordReader = recordReader;
      this.typeAnalyzer = typeAnalyzer;
    }

    @Override
    public boolean next() throws SQLException
    {
      // Rows already in the list are served first; new rows are only read when the list is empty.
      if( getRowCount() > 0 )
      {
        return super.next();
      }
      Object[] row = recordReader.readRow();
      if( row == null )
      {
        // reading done
        recordReader.close();
        return super.next();
      }
      ValueConverter[] converters = typeAnalyzer.getConverters();
      // convert all strings to final format
      for( int i = 0; i < converters.length; i++ )
      {
        try
        {
          ValueConverter converter = converters[i];
          if( converter != null )
          {
            //set converted value, here row has still raw string values
            row[i] = converter.convert( (String)row[i] );
          }
        }
        catch( Exception ex )
        {
          row[i] = null;
        }
      }
      getAllRows().add( row );

      return super.next();
    }
  }
}

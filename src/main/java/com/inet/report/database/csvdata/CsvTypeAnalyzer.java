package com.inet.report.database.csvdata;

import com.inet.report.BaseUtils;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Finds the type of each column of CSV rows from a sample of the rows and the names of the columns. The first row is
 * taken as the header if its texts do not fit the types of the other rows. After {@link #analyze()} the texts of the
 * sample rows are converted to the values of their column types.
 */
class CsvTypeAnalyzer
{
    /** The value types of the fields of a report: number, boolean, date, time, string and date time. */
    private static final int     NUMBER = 6, BOOLEAN = 8, DATE = 9, TIME = 10, STRING = 11, DATETIME = 15;

    private final List<Object[]> sampleData;

    private final int            columnCount;

    private final Locale         locale;

    private String[]             headers;

    private int[]                columnTypes;

    private ValueConverter<?>[]  converters;

    /**
     * Creates the analyzer.
     *
     * @param sampleData the first rows with the texts of the fields; the header row is removed from it
     * @param columnCount the number of columns
     * @param locale the locale for dates and numbers
     */
    CsvTypeAnalyzer( @Nonnull List<Object[]> sampleData, int columnCount, Locale locale )
    {
        this.sampleData = sampleData;
        this.columnCount = columnCount;
        this.locale = locale != null ? locale : Locale.getDefault();
    }

    /**
     * Finds the header, the column types and the converters, and converts the sample rows.
     */
    void analyze()
    {
        headers = new String[columnCount];
        int rowCount = sampleData.size();
        // Scans without the first row, so the first row can then be tested as a header against the
        // types of the rows below it.
        DataTypes[] allTypes = scan( 1 );
        assignHeaders( headers, allTypes );
        // assignHeaders shrinks the sample only when it takes the first row as the header. An
        // unchanged size means row 0 is data, so it is scanned again with the rest, or its texts
        // would not count for the types.
        if( sampleData.size() == rowCount ) {
            // the first row is data
            allTypes = scan( 0 );
        }
        columnTypes = new int[columnCount];
        converters = new ValueConverter<?>[columnCount];
        for( int i = 0; i < columnCount; i++ ) {
            DataTypes types = allTypes[i];
            // A column whose texts fit several types takes the first branch that matches. So an
            // empty, text or IPv4-like column stays a string with no converter, boolean wins over
            // number, and time wins over date.
            if( types.getMaxLength() == 0 || types.isText() || types.isIPv4Possible() ) {
                columnTypes[i] = STRING;
            } else if( types.isBooleanPossible() && isBooleanColumn( i ) ) {
                columnTypes[i] = BOOLEAN;
                // Null or empty gives null. Any other text that is not "true", ignoring case and
                // spaces, gives FALSE.
                converters[i] = value -> value == null || value.isEmpty() ? null : Boolean.valueOf( "true".equalsIgnoreCase( value.trim() ) );
            } else if( types.isNumberPossible() ) {
                columnTypes[i] = NUMBER;
                converters[i] = new NumberValueConverter( types );
            } else if( types.isTimePossible() ) {
                columnTypes[i] = TIME;
                converters[i] = new TimeValueConverter( types );
            } else if( types.isDatePossible() ) {
                DateValueConverter converter = new DateValueConverter( types );
                columnTypes[i] = converter.isDateTime() ? DATETIME : DATE;
                converters[i] = converter;
            } else {
                columnTypes[i] = STRING;
            }
        }
        // Converts the sample rows in place. Only String cells of columns with a converter change,
        // and cells past the end of a short row are left alone.
        for( Object[] row : sampleData ) {
            for( int i = 0; i < columnCount && i < row.length; i++ ) {
                if( converters[i] != null && row[i] instanceof String ) {
                    try {
                        row[i] = converters[i].convert( (String)row[i] );
                    } catch( Exception e ) {
                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( "CSV value not converted: " + row[i] + " " + e );
                        }
                        // A text that does not fit its column becomes null instead of stopping the
                        // analysis.
                        row[i] = null;
                    }
                }
            }
        }
    }

    /**
     * Returns whether all texts of a column are "true" or "false".
     *
     * @param column the column
     * @return true for a boolean column
     */
    private boolean isBooleanColumn( int column )
    {
        for( Object[] row : sampleData ) {
            // A short row counts as a missing value, and empty texts below do not count against
            // the boolean type.
            Object value = column < row.length ? row[column] : null;
            if( value instanceof String ) {
                String text = ( (String)value ).trim();
                if( !text.isEmpty() && !"true".equalsIgnoreCase( text ) && !"false".equalsIgnoreCase( text ) ) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Scans the texts of the sample rows.
     *
     * @param firstRow the first row to scan
     * @return the data types of each column
     */
    private DataTypes[] scan( int firstRow )
    {
        DataTypes[] types = new DataTypes[columnCount];
        for( int i = 0; i < columnCount; i++ ) {
            types[i] = new DataTypes( locale );
        }
        // Missing cells of short rows are skipped, and texts are trimmed before they are typed.
        for( int r = firstRow; r < sampleData.size(); r++ ) {
            Object[] row = sampleData.get( r );
            for( int i = 0; i < columnCount && i < row.length; i++ ) {
                if( row[i] instanceof String ) {
                    types[i].scanValue( ( (String)row[i] ).trim() );
                }
            }
        }
        return types;
    }

    /**
     * Sets the names of the columns. This implementation takes the first row as the header if a text of it does not
     * fit the type of its column in the other rows, or if all columns are texts and the first row has no empty
     * field; the header row is then removed from the sample. Otherwise it names the columns "col1", "col2", ...
     *
     * @param headers receives the names
     * @param allTypes the types of the columns without the first row
     */
    void assignHeaders( String[] headers, DataTypes[] allTypes )
    {
        for( int i = 0; i < headers.length; i++ ) {
            // The default names count from 1: col1, col2, ...
            headers[i] = "col" + ( i + 1 );
        }
        if( sampleData.isEmpty() ) {
            return;
        }
        Object[] first = sampleData.get( 0 );
        boolean header = true;
        boolean mismatch = false;
        for( int i = 0; i < columnCount; i++ ) {
            Object value = i < first.length ? first[i] : null;
            // A missing, non-text or blank field in the first row rules out a header, since every
            // column needs a name.
            if( !( value instanceof String ) || ( (String)value ).trim().isEmpty() ) {
                header = false;
                break;
            }
            if( !allTypes[i].isText() && allTypes[i].getMaxLength() > 0 ) {
                DataTypes check = new DataTypes( locale );
                check.scanValue( ( (String)value ).trim() );
                // For example, a number column whose first row holds "Amount" is a mismatch. Empty
                // columns and columns that are already text give no evidence.
                if( check.isText() || ( allTypes[i].isNumberPossible() && !check.isNumberPossible() ) ) {
                    mismatch = true;
                }
            }
        }
        // A single row, or a sample whose columns are all text, cannot be told apart by type, so
        // its first row is taken as the header.
        if( header && ( mismatch || sampleData.size() == 1 || allText( allTypes ) ) ) {
            for( int i = 0; i < columnCount; i++ ) {
                // The cast holds because header stays true only if every field was a non-empty
                // String.
                headers[i] = ( (String)first[i] ).trim();
            }
            // This changes the caller's list; analyze detects the header by the change in size.
            sampleData.remove( 0 );
        }
    }

    /**
     * Returns whether all columns hold texts.
     *
     * @param allTypes the types of the columns
     * @return true if all are texts
     */
    private static boolean allText( DataTypes[] allTypes )
    {
        for( DataTypes types : allTypes ) {
            // A column with only empty texts counts as text here.
            if( !types.isText() && types.getMaxLength() > 0 ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the names of the columns.
     *
     * @return the names
     */
    String[] getHeaders()
    {
        return headers;
    }

    /**
     * Returns the value type of each column, e.g. the number 6.
     *
     * @return the types
     */
    int[] getColumnTypes()
    {
        return columnTypes;
    }

    /**
     * Returns the converter of each column, null for text columns.
     *
     * @return the converters
     */
    ValueConverter<?>[] getConverters()
    {
        return converters;
    }
}

package com.inet.report.database.csvdata;

import com.inet.report.BaseUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Splits the lines of a CSV file into fields. A field that starts with a double or single quote ends at the matching
 * quote; a doubled quote inside is one quote character.
 */
class CsvRecordReader
{
    private final CsvFieldReader reader;

    private final char           delimiter;

    private final int            columnCount;

    /**
     * Creates the reader.
     *
     * @param reader the reader of the lines
     * @param delimiter the delimiter of the fields
     * @param columnCount the number of columns; a row gets this many fields, -1 to keep the fields of each line
     */
    CsvRecordReader( @Nonnull CsvFieldReader reader, char delimiter, int columnCount )
    {
        this.reader = reader;
        this.delimiter = delimiter;
        this.columnCount = columnCount;
    }

    /**
     * Reads the next row. Empty lines are skipped.
     *
     * @return the texts of the fields, null at the end of the data
     */
    @Nullable
    Object[] readRow()
    {
        try {
            StringBuilder line;
            do {
                // Each call yields one line, and empty lines are skipped here.
                line = reader.readField();
                if( line == null ) {
                    return null;
                }
            } while( line.length() == 0 );
            List<String> fields = split( line );
            // With a fixed column count, short lines are padded with null and extra fields are
            // dropped, e.g. count 3 and "a,b" give ["a", "b", null].
            int count = columnCount < 0 ? fields.size() : columnCount;
            Object[] row = new Object[count];
            for( int i = 0; i < count && i < fields.size(); i++ ) {
                row[i] = fields.get( i );
            }
            return row;
        } catch( IOException e ) {
            BaseUtils.printStackTrace( e );
            return null;
        }
    }

    /**
     * Reads rows.
     *
     * @param max the largest number of rows
     * @return the rows
     */
    @Nonnull
    List<Object[]> readRows( int max )
    {
        List<Object[]> rows = new ArrayList<>();
        Object[] row;
        while( rows.size() < max && ( row = readRow() ) != null ) {
            rows.add( row );
        }
        return rows;
    }

    /**
     * Closes the data.
     */
    void close()
    {
        reader.close();
    }

    /**
     * Splits a line into fields.
     *
     * @param line the line
     * @return the fields
     */
    private List<String> split( CharSequence line )
    {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        char quote = 0;
        boolean fieldStart = true;
        for( int i = 0; i < line.length(); i++ ) {
            char ch = line.charAt( i );
            if( quote != 0 ) {
                if( ch == quote ) {
                    // A doubled quote inside a quoted field gives one quote, e.g. 'it''s' gives
                    // it's.
                    if( i + 1 < line.length() && line.charAt( i + 1 ) == quote ) {
                        field.append( ch );
                        i++;
                    } else {
                        // Text after the closing quote is appended to the same field, e.g. "ab"c
                        // gives abc.
                        quote = 0;
                    }
                } else {
                    field.append( ch );
                }
            } else if( ch == delimiter ) {
                fields.add( field.toString() );
                field.setLength( 0 );
                fieldStart = true;
                // With a space delimiter, a run of spaces separates only once, e.g. "a   b" gives
                // two fields. A leading space still yields an empty first field.
                if( delimiter == ' ' ) {
                    while( i + 1 < line.length() && line.charAt( i + 1 ) == ' ' ) {
                        i++;
                    }
                }
                continue;
            } else if( fieldStart && ( ch == '"' || ch == '\'' ) ) {
                quote = ch;
            } else {
                field.append( ch );
            }
            fieldStart = false;
        }
        // The last field is always added, so a line that ends with the delimiter gets a trailing
        // empty field and no line yields zero fields.
        fields.add( field.toString() );
        return fields;
    }
}

package com.inet.report.database.csvdata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * The analysis of CSV data: delimiter, headers, column types and rows.
 */
public class AnalyserTest {

    @Test
    public void detectsDelimiterHeadersTypesAndQuotedValues() {
        String csv = "name;amount;count\nAnna;12.5;3\n\"Bob; Jr.\";7.25;4\n";
        // The delimiter argument is zero; the semicolon must be found from the data.
        Analyser analyser = new Analyser( csv.getBytes( StandardCharsets.UTF_8 ), Locale.US, "UTF-8", (char)0 );
        assertArrayEquals( new String[] { "name", "amount", "count" }, analyser.getHeaders() );
        assertArrayEquals( new int[] { 11, 6, 6 }, analyser.getColumnTypes() );
        List<Object[]> rows = analyser.getRows();
        assertEquals( 2, rows.size() );
        // Quotes keep the semicolon inside the value and are themselves removed.
        assertEquals( "Bob; Jr.", rows.get( 1 )[0] );
        // Values come back as Number, read with the decimal point of Locale.US.
        assertEquals( 7.25, ( (Number)rows.get( 1 )[1] ).doubleValue() );
    }

    @Test
    public void textThatEndsInTheMiddleOfADatePatternIsText() {
        // "Thursday," looks like the start of a date but ends after the comma; the column must
        // stay text and keep the comma.
        String csv = "day;count\nThursday,;3\nFriday;4\n";
        Analyser analyser = new Analyser( csv.getBytes( StandardCharsets.UTF_8 ), Locale.US, "UTF-8", (char)0 );
        assertArrayEquals( new String[] { "day", "count" }, analyser.getHeaders() );
        // The same type codes as the name and count columns in the test above.
        assertArrayEquals( new int[] { 11, 6 }, analyser.getColumnTypes() );
        assertEquals( "Thursday,", analyser.getRows().get( 0 )[0] );
    }
}

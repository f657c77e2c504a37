/*
 * Wraps in-memory CSV bytes in a CsvDatabase and analyses them eagerly in the constructor. All
 * rows are read using the delimiter and column count from the superclass. CsvTypeAnalyzer then
 * derives the column types and headers from those rows. The getters only return these stored
 * results.
 */
package com.inet.report.database.csvdata;

import com.inet.http.servlet.ClientLocale;
import com.inet.lib.io.FastByteArrayInputStream;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Analyse the data
 */
public class Analyser extends CsvDatabase {

  private final Locale locale;
  private List<Object[]> rows;
  private int[] columnTypes;
  private String[] headers;

  public Analyser( @Nonnull byte[] data, @Nullable Locale locale, @Nullable String encoding, char delimiter ) {
    super(new FastByteArrayInputStream(data), toCharset(encoding), delimiter);
    // Set before analyse() runs, because the type analysis uses it; null falls back to the thread
    // locale.
    this.locale = locale != null ? locale : ClientLocale.getThreadLocale();
    analyse();
  }
  
  @Nullable
  private static Charset toCharset( @Nullable String encoding ) {
    try {
      // Unknown or malformed names make Charset.forName throw subclasses of
      // IllegalArgumentException, which are mapped to null just like a null name.
      return encoding == null ? null : Charset.forName( encoding );
    } catch( IllegalArgumentException e ) {
      return null;
    }
  }

  /**
   * @return the data scanned
   */
  public List<Object[]> getRows() {
    return rows;
  }

  /**
   * @return the analyzed column types
   */
  public int[] getColumnTypes() {
    return columnTypes;
  }

  /**
   * @return the analyzed headers
   */
  public String[] getHeaders() {
    return headers;
  }
  
  private void analyse() {
    int colCount = getColumnCount();
    rows = new CsvRecordReader(getReader(), getDelimiter(), colCount).readRows(Integer.MAX_VALUE);
    CsvTypeAnalyzer columnTypeTracker = new CsvTypeAnalyzer(rows, colCount, locale);
    columnTypeTracker.analyze();
    columnTypes = columnTypeTracker.getColumnTypes();
    headers = columnTypeTracker.getHeaders();
  }

}

/*
 * Lists five delimiter characters (tab, space, comma, semicolon, pipe), each constant returning
 * its own char from getDelimiter.
 */
package com.inet.report.database.csvdata;

import com.inet.annotations.InternalApi;

/**
 * Only internal used
 */
@InternalApi
public enum CsvDelimiters {
  tab('\t'),
  space(' '),
  comma(','),
  semicolon(';'),
  pipe('|');
  
  private final char delimiter;

  private CsvDelimiters( char delimiter ) {
    this.delimiter = delimiter;
  }
  
  public char getDelimiter() {
    return delimiter;
  }

}

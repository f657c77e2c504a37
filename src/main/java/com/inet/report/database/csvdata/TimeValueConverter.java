package com.inet.report.database.csvdata;

import java.sql.Time;

import javax.annotation.Nonnull;

/**
 * Time value converter.
 * Convert a String value to a java.sql.Time object
 */
public class TimeValueConverter implements ValueConverter<Time> {

  private final int maxSeparators;

  /**
   * Create a new time value converter
   * 
   * @param types the analyzed types 
   */
  public TimeValueConverter( @Nonnull DataTypes types ) {
    this.maxSeparators = types.getMaxSeparators();
  }

  @Override
  public Time convert( String value ) throws Exception {
    if( value == null || value.isEmpty() ) {
      return null;
    }
    // With one separator the values look like "21:20", which Time.valueOf rejects. Hours and
    // minutes are parsed by hand and seconds become 0.
    if( maxSeparators == 1 ) {
      //21:20
      int index = value.indexOf( ':' );
      int h = Integer.parseInt( value.substring( 0, index ) );
      int m = Integer.parseInt( value.substring( index + 1 ) );
      return new Time( h, m, 0 );
    } else {
      // Values must be hh:mm:ss here, or Time.valueOf throws IllegalArgumentException.
      return Time.valueOf( value );
    }
  }

}

package com.inet.report.database.csvdata;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Date value converter.
 * Convert a String value to a java.sql.Date object
 */
public class DateValueConverter implements ValueConverter<Date> {

  private final boolean dateTime;
  private final SimpleDateFormat format;

  /**
   * Create a new date converter.
   * 
   * @param types the analyzed types
   */
  public DateValueConverter( @Nonnull DataTypes types ) {
    // Needs a DataTypes whose scanValue created the date scanner. The first entry of no() is used
    // for every value.
    @SuppressWarnings( "unchecked" )
    //Select first parser that is successful
    DateFormatMatcher.PatternEntry format = types.getDateTimeScanner().getPatterns().get( 0 );
    String pattern = format.getPattern();
    Locale locale = format.getLocale();
    // A ':' after the first character marks a time part, so values become Timestamp; otherwise
    // java.sql.Date.
    this.dateTime = pattern.indexOf( ':' ) > 0;
    this.format = new SimpleDateFormat( pattern, locale );
  }

  /**
   * @return true if the data contains a time
   */
  public boolean isDateTime() {
    return dateTime;
  }

  @Override
  @Nullable
  public Date convert( String value ) throws Exception {
    if( value == null || value.isEmpty() ) {
      return null;
    }
    // The SimpleDateFormat holds parse state, so one converter must not be used by several threads
    // at once.
    Date date = format.parse( value );
    return dateTime ? new Timestamp( date.getTime() ) : new java.sql.Date( date.getTime() );
  }

}

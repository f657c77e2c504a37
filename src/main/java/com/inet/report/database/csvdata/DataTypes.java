/*
 * Infers which types remain possible for one column as its values are passed to scanValue one
 * after another. Each value is walked character by character to clear the boolean, number, time
 * and IPv4 flags and to drive a separator state machine. It is then checked against length and
 * separator statistics kept across values, and last matched against date patterns. Flags are only
 * ever cleared, so the getters report what all non-null values scanned so far allow.
 */
package com.inet.report.database.csvdata;

import java.util.Locale;

/**
 * Collects the data types for row based values.
 */
public class DataTypes {

  private boolean booleanPossible = true;
  private boolean numberPossible = true;
  private boolean timePossible = true;
  private boolean datePossible = true;
  private boolean ipv4Possible = true;
  private int separatorCount;
  private int length;
  /**
   * Per-value number state: 0 no separator, 1 one dot, 2 several dots, 3 one comma, 4 several
   * commas, 5 dots then a comma (1.234,5), 6 commas then a dot (1,234.5).
   */
  private int state;
  /**
   * Shortest non-empty length; 0 means none seen yet.
   */
  private int minLength;
  private int maxLength;
  private int maxSeparators;
  /**
   * Number format merged from the states of all values, in the same codes as state.
   */
  private int numberType;

  private final Locale locale;

  private DateFormatMatcher dateTimeScanner;

  /**
   * Create a new data types scanner
   * 
   * @param locale the locale
   */
  public DataTypes( Locale locale ) {
    this.locale = locale;
  }

  /**
   * Scan a String value
   * 
   * @param value to scan
   */
  public void scanValue( String value ) {
    // Null is skipped without touching any statistic; an empty string still updates them.
    if( value == null ) {
      return;
    }
    reset();
    length = value.length();
    for( int i = 0; i < length; i++ ) {
      scanChar( value.charAt( i ), i );
    }
    updateStatistics();
    if( datePossible && length > 0 ) {
      // the complex date/time parser checks must be done only when no min/max constrain fails
      if( dateTimeScanner == null ) {
        //log files
        dateTimeScanner = new DateFormatMatcher( Locale.ENGLISH, Locale.getDefault(), locale );
        //ISO format
        dateTimeScanner.addPattern( "yyyy-MM-dd", Locale.ENGLISH );
        dateTimeScanner.addPattern( "yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH );
        dateTimeScanner.addPattern( "dd/MMM/yyyy:HH:mm:ss Z", Locale.ENGLISH );
        dateTimeScanner.addPattern( "yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH );
        dateTimeScanner.addPattern( "yyyy-MM-dd'T'HH:mm:ssX", Locale.ENGLISH );
        dateTimeScanner.addPattern( "yyyy-MM-dd'T'HH:mm:ss.SX", Locale.ENGLISH );//with millisecond and ISO Zone
      }
      // The matcher is built lazily on the first value reaching here; date stays possible only
      // while it reports at least one pattern.
      dateTimeScanner.scanValue( value );
      datePossible = dateTimeScanner.patternCount() > 0;
    }
  }

  private void reset() {
    separatorCount = 0;
    state = 0;
  }

  private void scanChar( char ch, int index ) {
    switch( ch ) {
      // Falls through into the space case, so a slash counts as a separator and clears the same
      // flags, but not date.
      case '/':
        numberPossible = false;
      case ' ':
        ipv4Possible = false;
        numberPossible = false;
        timePossible = false;
        booleanPossible = false;
        separatorCount++;
        break;
      case ':':
        ipv4Possible = false;
        numberPossible = false;
        booleanPossible = false;
        separatorCount++;
        break;
      case ',':
        // For example, 1,234,567 goes 0 to 3 to 4, and 1.234,5 goes 0 to 1 to 5; a comma after
        // state 5 or 6 rules out a number.
        if( numberPossible ) {
          switch( state ) {
            case 0:
              state = 0x03;
              break;
            case 0x01:
            case 0x02:
              //State where 12345,2345 is possible. Later we have to check if we the separator hold this state
              state = 0x05;
              break;
            case 0x03:
              state = 0x04;
              break;
            case 0x05:
            case 0x06:
              //State 12345,23 followed by ,
              numberPossible = false;
              break;
          }
        }
        ipv4Possible = false;
        booleanPossible = false;
        timePossible = false;
        separatorCount++;
        break;
      case '-':
        ipv4Possible = false;
        booleanPossible = false;
        timePossible = false;
        separatorCount++;
        // A dash at the first position keeps number possible as a minus sign, e.g. -42.
        if( index > 0 ) {
          numberPossible = false;
        }
        break;
      case '.':
        // For example, 1,234.5 goes 3 to 6 at the dot; a further dot then rules out a number.
        if( numberPossible ) {
          switch( state ) {
            case 0:
              state = 1;
              break;
            case 1://no format possible with more than one .
              state = 2;
              break;
            case 3:
            case 4:
              //Only state 0,000,000.0 is possible
              state = 6;
              break;
            case 5:
            case 6:
              //State 00,000.0 followed by .
              numberPossible = false;
              break;
          }
        }
        booleanPossible = false;
        timePossible = false;
        separatorCount++;
        break;
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        booleanPossible = false;
        break;
      default:
        // Letters clear IPv4, number and time but keep boolean and date, whose values can contain
        // letters.
        ipv4Possible = false;
        numberPossible = false;
        timePossible = false;
    }
  }

  private void updateStatistics() {
    if( length > 0 ) {
      // Time and date need at least one separator and the same count as the maximum seen before
      // this value, since maxSeparators is updated only below; e.g. 12:30 then 12:30:15 gives 2
      // against 1 and clears both.
      if( (separatorCount != maxSeparators && maxLength > 0) || separatorCount == 0 ) {
        //with different separators date is unlikely
        timePossible = false;
        datePossible = false;
      }
      minLength = minLength > 0 ? Math.min( minLength, length ) : length;
    }
    if( booleanPossible ) {
      // Only lengths 0, 4 and 5 keep boolean, fitting values such as true and false; empty values
      // leave it open.
      switch( length ) {
        case 0:
        case 4:
        case 5:
          break;
        default:
          booleanPossible = false;
      }
    }
    if( ipv4Possible && length > 0 && separatorCount != 3 ) {
      //4 numbers are needed for IP4
      ipv4Possible = false;
    }
    maxLength = Math.max( maxLength, length );
    maxSeparators = Math.max( maxSeparators, separatorCount );

    // The first value with separators sets numberType, and later values narrow it. For example,
    // 1.5 (state 1) then 1,234.5 (state 6) gives 6, while 1.234.567 (state 2) then 1,234.5 rules
    // out a number. A state-0 value changes nothing, since no inner case handles 0.
    if( numberPossible && numberType != state ) {
      //Compare the number format:
      switch( numberType ) {
        case 0:
          numberType = state;
          break;
        //Check the number types
        case 1:
          //State where 12.345 or 0.00 is possible
          switch( state ) {
            case 2:
              numberType = 2;
              break;
            case 3:
            case 4:
            case 6:
              numberType = 6;
              break;
            case 5:
              numberType = 5;
              break;
          }
          break;
        case 2:
          //State where 12.345 or 12,345 are possible
          switch( state ) {
            case 3:
            case 5:
              numberType = 5;
              break;
            case 4:
            case 6:
              numberPossible = false;
              break;
          }
          break;
        case 3:
          //State where 12,345 or 0.00 or ,5 are possible
          switch( state ) {
            case 1:
            case 6:
              numberType = 6;
              break;
            case 2:
            case 5:
              numberType = 5;
              break;
            case 4:
              numberType = 4;
              break;
          }
          break;
        case 4:
          //State where 12,345 or 0.00 or .5 are possible
          switch( state ) {
            case 1:
            case 6:
              numberType = 6;
              break;
            case 2:
            case 5:
              numberPossible = false;
              break;
          }
          break;
        case 5:
          //State where 12,345 or ,5 are possible
          switch( state ) {
            case 4:
            case 6:
              numberPossible = false;
              break;
          }
          break;
        case 6:
          //State where 0.00 or .5 are possible
          switch( state ) {
            case 2:
            case 5:
              numberPossible = false;
              break;
          }
          break;
      }
    }
  }

  boolean isText() {
    return !(booleanPossible | numberPossible | this.timePossible | datePossible | ipv4Possible);
  }

  public boolean isIPv4Possible() {
    return ipv4Possible;
  }

  public boolean isNumberPossible() {
    return numberPossible;
  }

  public boolean isBooleanPossible() {
    return booleanPossible;
  }

  public boolean isTimePossible() {
    return timePossible;
  }

  public boolean isDatePossible() {
    return datePossible;
  }

  public Locale getLocale() {
    return locale;
  }

  public DateFormatMatcher getDateTimeScanner() {
    return dateTimeScanner;
  }

  int getNumberType() {
    return numberType;
  }

  int getMinLength() {
    return minLength;
  }

  public int getMaxLength() {
    return maxLength;
  }

  int getMaxSeparators() {
    return maxSeparators;
  }
}

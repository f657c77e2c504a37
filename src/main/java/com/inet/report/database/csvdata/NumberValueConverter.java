package com.inet.report.database.csvdata;

import java.text.NumberFormat;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Number value converter.
 * Convert a String value to a Number
 */
public class NumberValueConverter implements ValueConverter<Number> {

  private final NumberFormat numberFormat;

  /**
   * Create a new number converter
   * 
   * @param types the analyzed types
   */
  public NumberValueConverter( DataTypes types ) {
    // English reads '.' as decimal and ',' as grouping, German the reverse: "1.234" parses to
    // 1.234 in English but to 1234 in German.
    switch( types.getNumberType() ) {
      case 0 ://Undetermined use US
      case 1 ://0.00       
      case 4 ://0.00 or .5
      case 6 ://e.g. .5
        numberFormat = NumberFormat.getNumberInstance( Locale.ENGLISH );
        break;
      case 2 ://0,000.0        
      case 3 ://0,000.0 or ,5         
      case 5 ://0,000        
        numberFormat = NumberFormat.getNumberInstance( Locale.GERMAN );
        break;
      default:
        // DataTypes only produces types 0 to 6.
        throw new IllegalStateException( "Invalid Number Type:" + types.getNumberType() );
    }
  }

  @Override
  @Nullable
  public Number convert( String value ) throws Exception {
    if( value == null || value.isEmpty() || value.equals( "-" ) ) {
      //- is frequently used as null value replacement
      return null;
    }
    // parse returns a Long for integral results, otherwise a Double, and stops at the first
    // unusable character.
    return numberFormat.parse( value );
  }

}

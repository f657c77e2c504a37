package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.IntList;
import com.inet.lib.list.StringIntMap;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class stores the formatting of a grid line.
 *
 * @see com.inet.report.CrossTab
 */
@PublicApi
public class CrossTabGridLineFormat implements Serializable, Cloneable {

  /** The width of the grid line. */
  public int width = 1;

  /** The line style. */
  public int style = 1;

  /** The grid line color. */
  public int color = 0;

  /** Indicator for the first lines in the array of grid lines. */
  public static final int ROW_LABELS_VERTICAL_LINE = 0;

  /** Indicator for the second lines in the array of grid lines. */
  public static final int ROW_LABELS_HORIZONTAL_LINE = 1;

  /** Indicator for the third lines in the array of grid lines. */
  public static final int ROW_LABELS_TOP_BORDER = 2;

  /** Indicator for the fourth lines in the array of grid lines. */
  public static final int ROW_LABELS_BOTTOM_BORDER = 3;

  /** Indicator for the fifth lines in the array of grid lines. */
  public static final int ROW_LABELS_LEFT_BORDER = 4;

  /** Indicator for the sixth lines in the array of grid lines. */
  public static final int ROW_LABELS_RIGHT_BORDER = 5;

  /** Indicator for the seventh lines in the array of grid lines. */
  public static final int COL_LABELS_VERTICAL_LINE = 6;

  /** Indicator for the eighth lines in the array of grid lines. */
  public static final int COL_LABELS_HORIZONTAL_LINE = 7;

  /** Indicator for the ninth lines in the array of grid lines. */
  public static final int COL_LABELS_TOP_BORDER = 8;

  /** Indicator for the tenth lines in the array of grid lines. */
  public static final int COL_LABELS_BOTTOM_BORDER = 9;

  /** Indicator for the eleventh lines in the array of grid lines. */
  public static final int COL_LABELS_LEFT_BORDER = 10;

  /** Indicator for the twelfth lines in the array of grid lines. */
  public static final int COL_LABELS_RIGHT_BORDER = 11;

  /** Indicator for the thirteenth lines in the array of grid lines. */
  public static final int CELLS_VERTICAL_LINE = 12;

  /** Indicator for the fourteenth lines in the array of grid lines. */
  public static final int CELLS_HORIZONTAL_LINE = 13;

  /** Indicator for the fifteenth lines in the array of grid lines. */
  public static final int CELLS_BOTTOM_BORDER = 14;

  /** Indicator for the sixteenth lines in the array of grid lines. */
  public static final int CELLS_RIGHT_BORDER = 15;

  /**
   * Fill the array with the default values.
   *
   * @param a array to fill
   */
  static void fillDefaults( ArrayList<CrossTabGridLineFormat> a ) {

    // Defaults are only added to an empty list; a list that already has entries, even fewer than
    // 16, is left unchanged.
    if( a.size() == 0 ) {
      // 16 entries, one per index constant from ROW_LABELS_VERTICAL_LINE (0) to CELLS_RIGHT_BORDER
      // (15).
      for( int i = 0; i < 16; i++ ) {
        CrossTabGridLineFormat cglf = new CrossTabGridLineFormat();
        cglf.style = 1;
        cglf.color = 0;
        // The default width is 20, not the field initializer's 1; isDefault tests against 20, so a
        // freshly constructed format is not considered default.
        cglf.width = 20;
        a.add( cglf );
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Object clone() throws CloneNotSupportedException {

    return super.clone();
  }

  /**
   * Tests for default settings of the grid line.
   *
   * @param style the style of the grid line.
   * @param width the width of the grid line.
   * @param color the color of the grid line.
   * @return are all properties default.
   */
  static boolean isDefault( int style, int width, int color ) {
    if( style != 1 ) {
      return false;
    }
    if( width != 20 ) {
      return false;
    }
    if( color != 0 ) {
      return false;
    }
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // Uses the same three fields as equals, so equal formats have equal hash codes.
    final int prime = 31;
    int result = 1;
    result = prime * result + color;
    result = prime * result + style;
    result = prime * result + width;
    return result;
  }

  /** {@inheritDoc} */
  @Override
  public boolean equals( Object obj ) {
    if( this == obj ) {
      return true;
    }
    if( obj == null ) {
      return false;
    }
    if( getClass() != obj.getClass() ) {
      return false;
    }
    CrossTabGridLineFormat other = (CrossTabGridLineFormat)obj;
    if( color != other.color ) {
      return false;
    }
    if( style != other.style ) {
      return false;
    }
    if( width != other.width ) {
      return false;
    }
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return "GridLineFormat: width " + width + ", style " + style + ", color " + color;
  }

  /**
   * Add the parsed value to the export array.
   *
   * @param key identifier to the value
   * @param value value to apply
   * @param a export array
   */
  static void addParsedValue( int key, String value, ArrayList<Object> a ) {
    switch( key ) {
      case 462:
        a.add( Boolean.valueOf( value ) );
        break;
      case 463:
        // A value that is not an integer throws NumberFormatException.
        a.add( new Integer( value ) );
        break;
      default:
        break;
    }
  }

  /**
   * Add the parsed value to the export array.
   *
   * @param key identifier to the value
   * @param value value to apply
   * @param a export array
   */
  static void addParsedGridLine( int key, String value, IntList a ) {
    switch( key ) {
      case 464:
        // The parsed integer is appended, so the list order follows the order in the XML.
        a.addElement( Integer.parseInt( value ) );
        break;
      default:
        break;
    }
  }

  /**
   * Register strings to identfy values in the map.
   *
   * @param map map to fill
   */
  static void registerKeys( StringIntMap map ) {
    // These keys must match the cases in addParsedValue and addParsedGridLine.
    map.put( "gridLineStyleBool", 462 );
    map.put( "gridLineStyleInt", 463 );
    map.put( "gridLineFormat", 464 );
  }

  /**
   * Print out an XML string for the array.
   *
   * @param sb stringbuilder for out
   * @param indent XML indentation
   * @param a array to dump
   */
  static void writeGridLines( StringBuilder sb, int indent, ArrayList<CrossTabGridLineFormat> a ) {
    String wi = BaseUtils.getIndent( indent );
    for( int i = 0; i < a.size(); i++ ) {
      CrossTabGridLineFormat dom = a.get( i );
      // Only lines that differ from the defaults are written; the id attribute keeps the array
      // index so a reader can place each line back into its slot.
      if( !isDefault( dom.style, dom.width, dom.color ) ) {
        sb.append( wi + "<GridLineStyle " );
        sb.append( AbstractLineElement.LineAttribute.Id.name().toLowerCase() + "=\""
            + ReportXmlWriter.intToString( i ) + "\" " );
        sb.append( AbstractLineElement.LineAttribute.Style.name().toLowerCase() + "=\""
            + ReportXmlWriter.intToString( dom.style ) + "\" " );
        sb.append( AbstractLineElement.LineAttribute.LineWidth.name().toLowerCase() + "=\""
            + ReportXmlWriter.intToString( dom.width ) + "\" " );
        sb.append( AbstractLineElement.LineAttribute.Color.name().toLowerCase() + "=\""
            + ReportXmlWriter.intToString( dom.color ) + "\"" );
        sb.append( "/>\n" );
      }
    }
  }
} //class CrossTabGridLineFormat

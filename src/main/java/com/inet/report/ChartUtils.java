package com.inet.report;

import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import com.inet.jfree.chart.labels.FormattedLabelGenerator;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYSeries;
import com.inet.jfree.data.xy.XYZSeries;
import com.inet.lib.util.ColorUtils;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.Legend;
import com.inet.report.chart.LegendPlacement;
import com.inet.report.chart.ReportChartBuilder;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.DatasetFields;
import com.inet.report.chart.format.Abbreviation;
import com.inet.report.chart.format.ChartFormat;
import com.inet.report.chart.format.FixedNumberFormat;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.chart.jfree.CategoryLabel;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.AreaStyle;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.CategoryItemLabelFormatter;
import com.inet.report.chart.plot.Chart3DPlot;
import com.inet.report.chart.plot.Chart3DStyle;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.CombinedPlot;
import com.inet.report.chart.plot.ContinuousBarStyle;
import com.inet.report.chart.plot.GanttPlot;
import com.inet.report.chart.plot.LineStyle;
import com.inet.report.chart.plot.PiePlot;
import com.inet.report.chart.plot.PieStyle;
import com.inet.report.chart.plot.StandardPlot;
import com.inet.report.chart.plot.StockPlot;
import com.inet.report.chart.plot.XYPlot;
import com.inet.report.i18n.Msg;
import com.inet.report.rowsource.ComparableValue;
import com.inet.report.rowsource.DateSortKey;
import com.inet.report.rowsource.ReportRequest;
import com.inet.report.rowsource.SummarySortKey;
import com.inet.report.rowsource.TextSortKey;
import com.inet.report.rowsource.WrappedValue;
import com.inet.report.util.EngineUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.sql.Date;
import java.sql.Time;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nonnull;

import org.jfree.ui.RectangleEdge;
import org.jfree.util.PaintUtilities;

/**
 * Provides utilities for the dynamic created charts.
 */
public final class ChartUtils {

  /**
   * Converts the index into a 360 degree angle
   *
   * @param i the index in the range 0 <= i < count.
   * @param count the total count.
   * @return the angle.
   */
  static Double toAngle( int i, double count ) {
    // Example: i = 3 and count = 12 give 90 degrees. A count of 0 gives Infinity or NaN rather
    // than an exception.
    return new Double( i * 360.0 / count );
  }

  /**
   * Gets whether the given kind is a pie chart kind.
   *
   * @param kind the chart kind.
   * @return whether the kind is a pie chart kind.
   */
  public static boolean isPieKind( int kind ) {
    return kind == 268 || kind == 271;
  }

  /**
   * Gets whether the given kind is a bar chart kind.
   *
   * @param kind the chart kind.
   * @return whether the kind is a bar chart kind.
   */
  public static boolean isBarKind( int kind ) {
    return kind == 2 || kind == 5;
  }

  /**
   * Gets whether the given kind is a line chart kind.
   *
   * @param kind the chart kind.
   * @return whether the kind is a line chart kind.
   */
  public static boolean isLineKind( int kind ) {
    return kind == 533 || kind == 535;
  }

  static boolean containsX( XYSeries series, Double d ) {
    boolean contains = false;

    for( int i = 0; i < series.getItemCount(); i++ ) {
      // Equality uses Double.equals, so 0.0 and -0.0 differ and NaN matches NaN.
      if( series.getX( i ).equals( d ) ) {
        contains = true;
        break;
      }
    }

    return contains;
  }

  /**
   * Creates the stroke for the given line style and line width.
   *
   * @param lineStyle the line style.
   * @param lineWidth the line width, limited to the range 10 to 90.
   * @return the stroke.
   */
  public static Stroke createStroke( int lineStyle, int lineWidth ) {
    BasicStroke stroke;
    // Values below 10 are raised to 10 and values above 90 are lowered to 90 before rounding, so a
    // width of 0 or a negative width still produces a 0.5 wide stroke for the sized styles.
    lineWidth = Math.max( lineWidth, 10 );
    lineWidth = Math.min( lineWidth, 90 );
    // Rounds the clamped width down to a multiple of 10, then halves it in twentieths, so the
    // stroke width is always one of 0.5, 1.0 ... 4.5. Example: lineWidth 37 becomes 30, and w = 30
    // / 20 = 1.5.
    lineWidth = lineWidth - lineWidth % 10;
    float w = lineWidth / 20f;
    switch( lineStyle ) {
      // Style 0 uses width 0, which BasicStroke draws as the thinnest line the device can render,
      // whatever lineWidth was.
      case 0:
        stroke = new BasicStroke( 0, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );
        break;
      case 1:
        stroke = new BasicStroke( w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );
        break;
      case 3:
        // The dash and the gap are both five times the line width, so a 1.5 wide line gets 7.5
        // long dashes and 7.5 long gaps.
        float[] dash = new float[]{ 5 * w, 5 * w };
        stroke = new BasicStroke( w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f, dash, 0.0f );
        break;
      case 4:
        // A single entry dash array makes the dash and the gap the same length, one line width
        // each; with round caps the dashes show as dots.
        float[] dot = new float[]{ 1 * w };
        stroke = new BasicStroke( w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f, dot, 0.0f );
        break;
      // Any style not listed here, including 2, falls back to a plain 1 wide stroke and ignores
      // lineWidth.
      default:
        stroke = new BasicStroke( 1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );
        break;
    }
    return stroke;
  }

  /**
   * Returns the IllegalArgumentException for the null parameter.
   *
   * @param name the name of the parameter.
   * @return the IllegalArgumentException.
   */
  public static IllegalArgumentException nullParameterException( String name ) {
    return new IllegalArgumentException( "Parameter '" + name + "' is null." );
  }

  /**
   * Returns the IllegalArgumentException for the no color parameter.
   *
   * @param name the name of the parameter.
   * @return the IllegalArgumentException.
   */
  public static IllegalArgumentException noColorException( String name ) {
    return new IllegalArgumentException( "No color is not permitted as parameter '" + name + "'." );
  }

  /**
   * Checks the alignment. Throws the IllegalArgumentException if it is not an supported alignment.
   *
   * @param alignment the alignment to check.
   */
  public static void checkAlignment( int alignment ) {
    if( alignment != 0 && alignment != 2 && alignment != 1 ) {
      throw new IllegalArgumentException( "Alignment is not supported: " + alignment );
    }
  }

  /**
   * Checks the position.
   *
   * @param position the position to check.
   */
  public static void checkPosition( int position ) {
    if( position != 13 && position != 12 && position != 11 && position != 10 ) {
      throw new IllegalArgumentException( "Position not supported: " + position );
    }
  }

  /**
   * Generates the {@link SummaryField}.
   *
   * @param chart the dataset of the chart.
   * @param summaryOperation the summary operation.
   * @param firstField the first field.
   * @param secondField the second field.
   * @param nth the nth.
   * @param showPercent the show percent flag.
   * @return the new {@link SummaryField}.
   */
  public static @Nonnull SummaryField createSummaryField( BaseDataset chart, int summaryOperation, Field firstField,
                                                         Field secondField, int nth, boolean showPercent ) {
    final String checkSummaryField = DChartUtilities.createErrorMessageForCheckSummaryField( firstField,
        summaryOperation, true, chart.getChart(), showPercent );
    // An empty message from the checker means the field passed; any other text becomes the
    // exception message unchanged.
    if( checkSummaryField.length() > 0 ) {
      throw new IllegalArgumentException( checkSummaryField );
    }
    SummaryField summaryField = new SumField( chart.getChart().getEngine().renderer, chart.getChart() );
    summaryField.setField( firstField );
    summaryField.setSummaryFieldType( 3 );
    summaryField.setSummaryOperation( summaryOperation );
    if( DChartUtilities.isNthRequired( summaryOperation ) ) {
      // A negative nth is only rejected when the operation needs an nth; otherwise it is ignored
      // and never stored.
      if( nth < 0 ) {
        BaseUtils.error( "This summary field needs nth." );
        throw new IllegalArgumentException( "The nth value is less than zero." );
      }
      summaryField.setSummaryNth( nth );
    }
    // The second field is only checked and stored when the operation needs one, so a supplied
    // second field is dropped for other operations.
    if( DChartUtilities.isSecondFieldRequired( summaryOperation ) ) {
      final String checkSecondField = DChartUtilities.createErrorMessageForCheckSummaryField( secondField,
          summaryOperation, false, chart.getChart(), showPercent );
      if( checkSecondField.length() > 0 ) {
        throw new IllegalArgumentException( checkSecondField );
      }
      summaryField.setField2nd( secondField );
    }
    return summaryField;
  }

  /**
   * Create a private {@link SummaryField}.
   *
   * @param renderer the renderer.
   * @param holder the holder.
   * @param sumField the sumField to copy.
   * @param namePrefix the namePrefix.
   * @return the new {@link SummaryField}.
   */
  public static SummaryField createPrefixedSummaryField( ReportRenderer renderer, ReferenceHolder holder,
                                                         SummaryField sumField, String namePrefix ) {
    if( sumField == null ) {
      throw new IllegalArgumentException( "Parameter 'sumField' is null" );
    }
    // An empty prefix would give the copy the same name as the source field, so both null and an
    // empty prefix are refused.
    if( namePrefix == null || namePrefix.length() == 0 ) {
      throw new IllegalArgumentException( "Empty 'namePrefix' is not permitted" );
    }
    final SumField newSumField = new SumField( renderer, holder );
    try {
      newSumField.setName( namePrefix + sumField.getName() );
    } catch( IllegalArgumentException e ) {
      // When the prefixed name is rejected the prefix is doubled and the whole creation is
      // retried, so "p" becomes "pp", then "pppp". The recursion only stops once setName accepts a
      // name.
      return createPrefixedSummaryField( renderer, holder, sumField, namePrefix + namePrefix );
    }
    // The copy is always a plain, non running total summary, whatever the source was.
    newSumField.setRunningTotal( false );
    newSumField.setSummaryFieldType( 3 );
    newSumField.setField( sumField.getField() );
    newSumField.setSummaryOperation( sumField.getSummaryOperation() );
    newSumField.setSummaryNth( sumField.getSummaryNth() );
    newSumField.setField2nd( sumField.getField2nd() );
    newSumField.setGroup( sumField.getGroup() );
    return newSumField;
  }

  /**
   * Validates the {@link SummaryField}. Create and return a error message if the summary field is not OK.
   *
   * @param fieldToCheck the summary field to check.
   * @param operation the operation to check.
   * @param primaryField is the summary field primary or secondary?
   * @param chart the chart.
   * @return the error message or an empty {@link String}
   */
  static String validateSummaryField( Field fieldToCheck, int operation, boolean primaryField, Chart2 chart ) {
    StringBuilder result = new StringBuilder();
    final Field field = fieldToCheck;
    // A null field ends the check at once with a single message, so the type and operation checks
    // below never see null.
    if( field == null ) {
      if( primaryField ) {
        result.append( EngineUtils.CHART_MSG.getMsg( "FieldIsNull" ) );
      } else {
        result.append( EngineUtils.CHART_MSG.getMsg( "SecondFieldIsNull" ) );
      }
      return result.toString();
    }
    // Only database, formula, SQL and summary fields can be summarized; every other field kind is
    // reported before its value type is read.
    if( !( field instanceof DatabaseField ) && !( field instanceof FormulaField ) && !( field instanceof SQLField )
        && !( field instanceof SummaryField ) ) {
      result.append( EngineUtils.CHART_MSG.getMsg( "UnsupportedFieldType" ) );
      return result.toString();
    }
    if( primaryField ) {
      // Both operation lists need value type 6 or 7; they differ only in the message they report.
      // Operations in neither list pass without a type check.
      switch( operation ) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 7:
        case 8:
        case 10:
        case 11:
        case 12:
        case 13:
        case 19: {
          final int valueType = field.getValueType();
          if( valueType != 6 && valueType != 7 ) {
            result.append( EngineUtils.CHART_MSG.getMsg( "OnlyNumberFieldSupported", SummaryField
                .getOperationName( operation ) ) );
          }
          break;
        }
        case 4:
        case 5:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 20: {
          final int valueType = field.getValueType();
          if( valueType != 6 && valueType != 7 ) {
            result.append( EngineUtils.CHART_MSG.getMsg( "ChartSupportsNumberOnly" ) );
          }
          break;
        }
        default:
          break;
      }
    } else {
      final int valueType = field.getValueType();
      if( valueType != 6 && valueType != 7 ) {
        result.append( EngineUtils.CHART_MSG.getMsg( "OnlyNumberSecondFieldSupported", SummaryField
            .getOperationName( operation ) ) );
      }
    }
    return result.toString();
  }

  /**
   * Validates the {@link SummaryField}. Create and return a error message if the summary field is not OK.
   *
   * @param fieldToCheck the summary field to check.
   * @param operation the operation to check.
   * @param chart the chart.
   * @return the error message or an empty {@link String}
   */
  static String validateChartField( Field fieldToCheck, int operation, Chart2 chart ) {
    StringBuilder result = new StringBuilder();
    final Field field = fieldToCheck;
    if( field == null ) {
      result.append( EngineUtils.CHART_MSG.getMsg( "FieldIsNull" ) );
      return result.toString();
    }
    if( !( field instanceof DatabaseField ) && !( field instanceof FormulaField ) && !( field instanceof SQLField )
        && !( field instanceof SummaryField ) ) {
      result.append( EngineUtils.CHART_MSG.getMsg( "UnsupportedFieldType" ) );
      return result.toString();
    }
    // The operations in the first list are always reported, whatever the field's value type. The
    // second list accepts only value types 9, 15 and 10.
    switch( operation ) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 19:
        result.append( EngineUtils.CHART_MSG.getMsg( "ChartSupportsDateOnly" ) );
        break;
      case 4:
      case 5:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 20:
        final int valueType = field.getValueType();
        if( valueType != 9 && valueType != 15 && valueType != 10 ) {
          result.append( EngineUtils.CHART_MSG.getMsg( "ChartSupportsDateOnly" ) );
        }
        break;
      default:
        break;
    }
    return result.toString();
  }

  /**
   * Creates a {@link Group} from the given {@link Field}.
   *
   * @param field the field to group.
   * @param iChart the chart.
   * @return a {@link Group}.
   */
  public static Group createGroup( Field field, Chart2 iChart ) {
    if( field == null ) {
      throw new IllegalArgumentException( EngineUtils.CHART_MSG.getMsg( "GroupFieldIsNull" ) );
    }
    // Summary, special and group fields are refused as group fields before the group is created.
    if( field instanceof SummaryField || field instanceof SpecialField || field instanceof GroupField ) {
      throw new IllegalArgumentException( EngineUtils.CHART_MSG.getMsg( "NotSupportedGroupFieldType" ) );
    }
    final Group group = new GroupComponent( iChart.getEngine().renderer, iChart );
    // Value type 10 and value types 9 and 15 get different section settings; every other type
    // keeps the group's default.
    if( field.getValueType() == 10 ) {
      group.setSectionWillBePrinted( 10 );
    } else {
      if( field.getValueType() == 9 || field.getValueType() == 15 ) {
        group.setSectionWillBePrinted( 0 );
      }
    }
    group.setField( field );
    group.setGroupType( 1 );
    return group;
  }

  /**
   * Assigns a localized summary field name.
   *
   * @param baseDataset the dataset.
   * @param summaryField the summary field to assign.
   */
  public static void assignLocalizedName( BaseDataset baseDataset, SummaryField summaryField ) {
    int prefix = 0;
    String name = null;
    // Counts the prefix up from 0 until the generated name is not already a data field of the
    // dataset. This loops forever if every generated name is taken.
    do {
      name = DChartUtilities.generateLocalizedSummaryFieldName( summaryField.getField(), summaryField
          .getSummaryOperation(), summaryField.getSummaryNth(), prefix, summaryField.getShowPercentVal() );
      prefix++;
    } while( baseDataset.getDataField( name ) != null );
    // Assigns the field directly rather than through a setter.
    summaryField.name = name;
  }

  /**
   * Converts <code>null</code> into an empty {@link String}.
   *
   * @param s the {@link String} to check.
   * @return the parameter or an empty {@link String}.
   */
  public static String nullToEmpty( String s ) {
    if( s == null ) {
      return "";
    }
    return s;
  }

  /**
   * Computes the row range including to the given {@link Element}.
   *
   * @param element the element to check.
   * @return the row range. Return value[0] is the start and [1] is the end of the row range.
   */
  public static int[] getRowRange( Element element ) {
    int[] rowRange = new int[2];
    Section section = ( (Section)element.getParent() );
    ReportRenderer renderer = element.renderer;
    // Every section type except 31 and 32 spans all rows, from 0 to rowCount - 1.
    boolean isHierarchialGroup = ( section.sectionType != 31 )
        && ( section.sectionType != 32 );
    ReportDataHandler dataHandler = renderer.getDataHandler();
    if( isHierarchialGroup ) {
      rowRange[0] = 0;
      rowRange[1] = dataHandler.getRowCount() - 1;
    } else {
      // The current row position is saved here and restored at the end, so the caller's position
      // is unchanged after the scan.
      int rowPosition = dataHandler.getRowPosition();
      int start = 0;
      int end = 0;
      Area parent = section.getParent();
      Group group = parent.getGroup();
      // Section type 31 scans forward from the current row. The range ends one row before the next
      // row whose group change mark is nonzero and at most the group's number, or at the last row
      // if there is no such row.
      if( section.sectionType == 31 ) {
        start = dataHandler.getRowSource().getRowPosition();
        end = start;
        int groupNumber = getGroupIndex( group, renderer.getGroups() );
        for( int i = start + 1; i < dataHandler.getRowCount(); i++ ) {
          // A change mark of 0 means no group change at that row; a mark of n or lower closes a
          // group of level n.
          if( ( dataHandler.getRowSource().getGroupChangeMarksElement( i ) != 0 )
              && ( dataHandler.getRowSource().getGroupChangeMarksElement( i ) <= groupNumber ) ) {
            end = i - 1;
            break;
          } else if( i == dataHandler.getRowCount() - 1 ) {
            end = dataHandler.getRowCount() - 1;
          }
        }
      } else {
        // The other section type scans backward. The range starts at the nearest earlier row that
        // opens this group level, or at row 0.
        end = dataHandler.getRowSource().getRowPosition();
        start = end;
        int groupNumber = getGroupIndex( group, renderer.getGroups() );
        byte change = dataHandler.getRowSource().getGroupChangeMarksElement(
            dataHandler.getRowSource().getRowPosition() );
        // If the current row itself opens this group level, the range is that single row and no
        // scan is done.
        if( change == 0 || change > groupNumber ) {
          for( int i = end - 1; i >= 0; i-- ) {
            byte data = dataHandler.getRowSource().getGroupChangeMarksElement( i );
            if( ( data != 0 ) && ( data <= groupNumber ) ) {
              start = i;
              break;
            } else if( i == 0 ) {
              start = 0;
            }
          }
        }
      }
      rowRange[0] = start;
      rowRange[1] = end;
      renderer.getDataHandler().setRowPosition( rowPosition );
    }
    return rowRange;
  }

  /**
   * Converts the plot orientation of the chart to {@link PlotOrientation}.
   *
   * @param chart the chart.
   * @return the converted {@link PlotOrientation}.
   */
  public static PlotOrientation toPlotOrientation( Chart2 chart ) {
    // Any orientation other than the exact horizontal string, including an unknown one, is treated
    // as vertical.
    if( chart.getPlotOrientation().equals( "PlotOrientation.HORIZONTAL" ) ) {
      return PlotOrientation.HORIZONTAL;
    }
    return PlotOrientation.VERTICAL;
  }

  /**
   * Converts the {@link Legend} to {@link RectangleEdge}.
   *
   * @param legend the legend.
   * @return the converted {@link RectangleEdge}.
   */
  public static org.jfree.ui.RectangleEdge toRectangleEdge( Legend legend ) {
    final LegendPlacement legendPlacement = legend.getLegendPlacement();
    if( legendPlacement.equals( LegendPlacement.BOTTOM ) ) {
      return org.jfree.ui.RectangleEdge.BOTTOM;
    } else if( legendPlacement.equals( LegendPlacement.LEFT ) ) {
      return org.jfree.ui.RectangleEdge.LEFT;
    } else if( legendPlacement.equals( LegendPlacement.RIGHT ) ) {
      return org.jfree.ui.RectangleEdge.RIGHT;
    }
    // Any placement other than bottom, left and right returns null.
    return null;
  }

  /**
   * Copies the style from the {@link ChartTitle} to the {@link TextTitle}.
   *
   * @param chartTitle the {@link ChartTitle}.
   * @param textTitle the {@link TextTitle}.
   */
  public static void copyTitleStyle( ChartTitle chartTitle, TextTitle textTitle ) {
    textTitle.setFont( chartTitle.getFont() );
    textTitle.setPaint( ColorUtils.toJavaColor( chartTitle.getColor() ) );
    textTitle.setText( ReportChartBuilder.resolveTitle( chartTitle ) );
  }

  /**
   * Returns the axis from the {@link AbstractPlot}. If the requested axis is not present <code>null</code>
   * will be returned.
   *
   * @param plot the plot.
   * @param axis the axis constant from {@link BaseAxis}
   * @return the axis or <code>null</code>.
   */
  public static BaseAxis getAxis( AbstractPlot plot, int axis ) {
    // A null plot, an unknown plot type or an unknown axis constant all return null rather than
    // throwing. Axis 1 is only present on a Chart3DPlot.
    if( plot != null ) {
      if( plot instanceof GanttPlot ) {
        switch( axis ) {
          case 0:
            return ( (GanttPlot)plot ).getCategoryAxis();
          case 1:
            return null;
          case 2:
            return ( (GanttPlot)plot ).getDataAxis();
          default:
            break;
        }
      } else if( plot instanceof StandardPlot ) {
        switch( axis ) {
          case 0:
            return ( (StandardPlot)plot ).getCategoryAxis();
          case 1:
            // A StandardPlot that is not 3D has no series axis and falls through to null.
            if( plot instanceof Chart3DPlot ) {
              return ( (Chart3DPlot)plot ).getSeriesAxis();
            }
            break;
          case 2:
            return ( (StandardPlot)plot ).getDataAxis();
          default:
            break;
        }
      } else if( plot instanceof PiePlot ) {
        // Pie plots have no axes at all.
        return null;
      } else if( plot instanceof StockPlot ) {
        switch( axis ) {
          case 0:
            return ( (StockPlot)plot ).getCategoryAxis();
          case 1:
            return null;
          case 2:
            return ( (StockPlot)plot ).getDataAxis();
          default:
            break;
        }
      } else if( plot instanceof XYPlot ) {
        switch( axis ) {
          case 0:
            return ( (XYPlot)plot ).getCategoryAxis();
          case 1:
            return null;
          case 2:
            return ( (XYPlot)plot ).getDataAxis();
        }
      }
    }
    return null;
  }

  /**
   * Returns the {@link Group} which precedes this {@link Group}.
   *
   * @param group the current group.
   * @param engine the engine.
   * @return the previous group; or <code>null</code> if there is none.
   */
  public static Group getPreviousGroup( Group group, Engine engine ) {
    if( group == null ) {
      throw new IllegalArgumentException( "The SummaryField has no group" );
    }
    Group previousGroup = null;
    // Groups without a field are skipped, so they never count as the previous group.
    for( int i = 0; i < engine.renderer.getGroups().length; i++ ) {
      if( engine.renderer.getGroups()[i].getField() != null ) {
        // is this group?
        if( group.equals( engine.renderer.getGroups()[i] ) ) {
          // The first group with a field has no predecessor and returns null. A group that is not
          // found returns the last group that has a field.
          return previousGroup;
        }
        previousGroup = engine.renderer.getGroups()[i];
      }
    }
    return previousGroup;
  }

  /**
   * Returns the {@link List} of all axes from the {@link AbstractPlot}.
   *
   * @param plot the plot.
   * @return the {@link List} of all axes.
   */
  public static List getAxes( AbstractPlot plot ) {
    List axes = new ArrayList();
    // StandardPlot is tested last because the more specific plot types are checked first. A 3D
    // plot lists only its series axis, and a pie or unknown plot gives an empty list.
    if( plot instanceof GanttPlot ) {
      axes.add( ( (GanttPlot)plot ).getCategoryAxis() );
      axes.add( ( (GanttPlot)plot ).getDataAxis() );
    } else if( plot instanceof StockPlot ) {
      axes.add( ( (StockPlot)plot ).getCategoryAxis() );
      axes.add( ( (StockPlot)plot ).getDataAxis() );
    } else if( plot instanceof XYPlot ) {
      axes.add( ( (XYPlot)plot ).getCategoryAxis() );
      axes.add( ( (XYPlot)plot ).getDataAxis() );
    } else if( plot instanceof StandardPlot ) {
      if( plot instanceof Chart3DPlot ) {
        axes.add( ( (Chart3DPlot)plot ).getSeriesAxis() );
      } else {
        axes.add( ( (StandardPlot)plot ).getCategoryAxis() );
        axes.add( ( (StandardPlot)plot ).getDataAxis() );
      }
    }
    return axes;
  }

  /**
   * Opaque the transparent elements of the markers.
   *
   * @param markers the markers to opaque.
   */
  public static void opaqueMarkers( Collection markers ) {
    Iterator iterator = markers.iterator();
    while( iterator.hasNext() ) {
      Marker marker = (Marker)iterator.next();
      // The marker is made fully opaque.
      if( marker.getAlpha() < 1 ) {
        marker.setAlpha( 1 );
      }
      // The cast assumes every marker paint is a Color. A gradient or other Paint throws a
      // ClassCastException.
      Color fill = (Color)marker.getPaint();
      // Only a translucent fill equal to the exact light grey default, at 0.8 brightness and 0.5
      // alpha, is replaced by its opaque RGB. Other translucent fills are kept.
      if( fill.getAlpha() < 255 ) {
        if( PaintUtilities.equal( fill, new Color( 0.8f, 0.8f, 0.8f, 0.5f ) ) ) {
          marker.setPaint( new Color( fill.getRed(), fill.getGreen(), fill.getBlue() ) );
        }
      }
      Color outline = (Color)marker.getOutlinePaint();
      // A null outline is allowed and left as it is. Any translucent outline becomes opaque with
      // the same RGB.
      if( ( outline != null ) && ( outline.getAlpha() < 255 ) ) {
        marker.setOutlinePaint( new Color( outline.getRed(), outline.getGreen(), outline.getBlue() ) );
      }
    }
  }

  /**
   * Converts {@link Paint} objects to {@link Color} objects.
   *
   * @param paints the array with the {@link Paint} objects.
   * @return the {@link Color} objects.
   */
  public static Color[] toColors( Paint[] paints ) {
    Color[] result = new Color[paints.length];
    for( int i = 0; i < result.length; i++ ) {
      // Each entry is cast to Color, so any other Paint throws a ClassCastException. A null entry
      // stays null.
      result[i] = (Color)paints[i];
    }
    return result;
  }

  /**
   * Return if the{@link ChartFormat} is a percent sign format.
   *
   * @param format the {@link ChartFormat}.
   * @return <code>true</code> if it is a percent format.
   */
  public static boolean isPercentFormat( ChartFormat format ) {
    if( format instanceof FixedNumberFormat ) {
      // Type 1 is the percent type of a FixedNumberFormat; every other format kind is never a
      // percent format.
      return ( (FixedNumberFormat)format ).getType() == 1;
    }
    return false;
  }

  /**
   * Creates a item label generator.
   *
   * @param plot the plot.
   * @param locale the locale.
   * @return the generator.
   */
  public static CategoryItemLabelGenerator createItemLabelGenerator( AbstractPlot plot, Locale locale ) {
    CategoryItemLabelGenerator generator = null;
    NumberFormat numberFormat = NumberFormat.getInstance( locale );
    // Formatting properties are set on the plot's own format object, which changes the plot's
    // format in place. The default time zone and the given locale are used.
    if( plot.getItemLabelFormat() instanceof NumberFormat ) {
      ChartFormat chartFormat = plot.getItemLabelFormat();
      chartFormat.setFormatingProperties( new FormatingProperties( TimeZone.getDefault(), locale, -1 ) );
      numberFormat = (NumberFormat)chartFormat;
    }
    StringBuilder format = new StringBuilder();
    // Percent formats use placeholder {3} and all others use {2}. When the label is also shown,
    // {0} comes first, followed by three spaces.
    if( isPercentFormat( plot.getItemLabelFormat() ) ) {
      format.append( "{3}" );
    } else {
      format.append( "{2}" );
    }
    if( plot.isShowValue() ) {
      if( plot.isShowLabel() ) {
        format = new StringBuilder( "{0}   " ).append( format );
      }
      boolean applicable = isSimpleStyle( plot.getStyle() );
      FormulaField formulaField = plot.getItemLabelFormatFormula();
      // The formula based formatter is only used for simple styles that have a formula which is
      // not empty; otherwise the standard generator is used.
      if( !applicable || formulaField == null || formulaField.isEmpty() ) {
        generator = new StandardCategoryItemLabelGenerator( format.toString(), numberFormat, numberFormat );
      } else {
        generator = new CategoryItemLabelFormatter( format.toString(), numberFormat, numberFormat );
      }
    } else if( plot.isShowLabel() ) {
      generator = new StandardCategoryItemLabelGenerator( "{0}", numberFormat, numberFormat );
    }
    return generator;
  }

  /**
   * Checks for 'simple' styles.
   *
   * @param style the style to check.
   * @return <code>true</code> if know the label generator.
   */
  public static boolean isSimpleStyle( ChartStyle style ) {
    boolean applicable = true;
    // Each style kind has its own test. Pie and 3D styles never count as simple, and an unknown
    // style always does.
    if( style instanceof BarStyle && !( (BarStyle)style ).isSimpleBar() ) {
      applicable = false;
    } else if( style instanceof LineStyle && !( (LineStyle)style ).isSimpleLine() ) {
      applicable = false;
    } else if( style instanceof AreaStyle && !( (AreaStyle)style ).isPercentArea() ) {
      applicable = false;
    } else if( style instanceof ContinuousBarStyle && !( (ContinuousBarStyle)style ).isSimpleBar() ) {
      applicable = false;
    } else if( style instanceof PieStyle ) {
      applicable = false;
    } else if( style instanceof Chart3DStyle ) {
      applicable = false;
    }
    return applicable;
  }

  /**
   * Creates a item label generator.
   *
   * @param plot the plot.
   * @param multiRows if multi rows.
   * @param summOnSeries if summary on series.
   * @param locale the locale.
   * @return the generator.
   */
  public static CategoryItemLabelGenerator createLabelGenerator( AbstractPlot plot, boolean multiRows,
                                                                 boolean summOnSeries, Locale locale ) {
    CategoryItemLabelGenerator generator = null;
    NumberFormat numberFormat = NumberFormat.getInstance( locale );
    if( plot.getItemLabelFormat() instanceof NumberFormat ) {
      ChartFormat chartFormat = plot.getItemLabelFormat();
      chartFormat.setFormatingProperties( new FormatingProperties( TimeZone.getDefault(), locale, -1 ) );
      numberFormat = (NumberFormat)chartFormat;
    }
    final boolean percent = isPercentFormat( plot.getItemLabelFormat() );
    if( plot.isShowValue() ) {
        StringBuilder format = new StringBuilder();
        if( plot.isShowLabel() ) {
          format.append( "{0}   " );
        }
      // Summaries on series use the cumulative generators; the percent variant is chosen from the
      // item label format.
      if( summOnSeries ) {
        if( percent ) {
          generator = FormattedLabelGenerator.getPercentCumulativeInstance( format.append( "{2}" ).toString(),
              numberFormat );
        } else {
          generator = FormattedLabelGenerator.getCumulativeInstance( format.append( "{2}" ).toString(),
              numberFormat );
        }
      } else {
        if( percent ) {
          generator = FormattedLabelGenerator.getPercentInstance( format.append( "{2}" ).toString(), numberFormat );
        } else {
          generator = FormattedLabelGenerator.getInstance( format.append( "{2}" ).toString(), numberFormat );
        }
      }
    } else if( plot.isShowLabel() ) {
      generator = FormattedLabelGenerator.getInstance( "{0}", numberFormat );
    }
    return generator;
  }

    /**
     * Creates the number {@link TickUnits}.
     *
     * @param locale the locale of the number formats.
     * @return the {@link TickUnits}.
     */
    public static TickUnitSource createNumberTickUnits(Locale locale) {
        if( locale == null ) {
            throw new IllegalArgumentException( "Parameter 'locale' is null." );
        }
        final TickUnits units = new TickUnits();

        // One decimal format is built per precision. format10e8 is only used by the 2.5e-7 unit,
        // because 2.5e-7 needs one more decimal place than 1e-7.
        final DecimalFormat format10e8 = (DecimalFormat)NumberFormat.getNumberInstance(locale);
        format10e8.applyPattern( "0.00000000" );

        final DecimalFormat format10e7 = (DecimalFormat)NumberFormat.getNumberInstance(locale);
        format10e7.applyPattern( "0.0000000" );

        final DecimalFormat format10e6 = (DecimalFormat)NumberFormat.getNumberInstance(locale);
        format10e6.applyPattern( "0.000000" );

        final DecimalFormat format10e5 = (DecimalFormat)NumberFormat.getNumberInstance(locale);
        format10e5.applyPattern( "0.00000" );

        final DecimalFormat format10e4 = (DecimalFormat)NumberFormat.getNumberInstance(locale);
        format10e4.applyPattern( "0.0000" );

        final DecimalFormat format10e3 = (DecimalFormat)NumberFormat.getNumberInstance(locale);
        format10e3.applyPattern( "0.000" );

        final DecimalFormat format10e2 = (DecimalFormat)NumberFormat.getNumberInstance(locale);
        format10e2.applyPattern( "0.00" );

        final DecimalFormat format10e1 = (DecimalFormat)NumberFormat.getNumberInstance(locale);
        format10e1.applyPattern( "0.0" );

        final DecimalFormat format10e0 = (DecimalFormat)NumberFormat.getNumberInstance(locale);
        format10e0.applyPattern( "#,##0" );

        final DecimalFormat format10e0t3 = (DecimalFormat)NumberFormat.getNumberInstance(locale);
        format10e0t3.applyPattern( "#,###,##0" );

        final DecimalFormat format10e0t6 = (DecimalFormat)NumberFormat.getNumberInstance(locale);
        format10e0t6.applyPattern( "#,###,###,##0" );

        // The units come in three runs, 1, 2.5 and 5 times each power of ten from 1e-7 to 1e11.
        // TickUnits is expected to keep its list sorted by size, so the order in which they are
        // added does not matter.
        units.add( new NumberTickUnit( 1e-7, format10e7 ) );
        units.add( new NumberTickUnit( 1e-6, format10e6 ) );
        units.add( new NumberTickUnit( 1e-5, format10e5 ) );
        units.add( new NumberTickUnit( 1e-4, format10e4 ) );
        units.add( new NumberTickUnit( 1e-3, format10e3 ) );
        units.add( new NumberTickUnit( 1e-2, format10e2 ) );
        units.add( new NumberTickUnit( 1e-1, format10e1 ) );
        units.add( new NumberTickUnit( 1, format10e0 ) );
        units.add( new NumberTickUnit( 10, format10e0 ) );
        units.add( new NumberTickUnit( 100, format10e0 ) );
        units.add( new NumberTickUnit( 1e3, format10e0 ) );
        units.add( new NumberTickUnit( 1e4, format10e0 ) );
        units.add( new NumberTickUnit( 1e5, format10e0 ) );
        // From 1e6 upward the grouped patterns are used. The patterns differ only in how many
        // grouping positions they spell out.
        units.add( new NumberTickUnit( 1e6, format10e0t3 ) );
        units.add( new NumberTickUnit( 1e7, format10e0t3 ) );
        units.add( new NumberTickUnit( 1e8, format10e0t3 ) );
        units.add( new NumberTickUnit( 1e9, format10e0t6 ) );
        units.add( new NumberTickUnit( 1e10, format10e0t6 ) );
        units.add( new NumberTickUnit( 1e11, format10e0t6 ) );

        // A 2.5 step needs one more decimal place than the 1 step of the same power, so 2.5e-2
        // uses three decimals while 1e-2 uses two.
        units.add( new NumberTickUnit( 2.5e-7, format10e8 ) );
        units.add( new NumberTickUnit( 2.5e-6, format10e7 ) );
        units.add( new NumberTickUnit( 2.5e-5, format10e6 ) );
        units.add( new NumberTickUnit( 2.5e-4, format10e5 ) );
        units.add( new NumberTickUnit( 2.5e-3, format10e4 ) );
        units.add( new NumberTickUnit( 2.5e-2, format10e3 ) );
        units.add( new NumberTickUnit( 2.5e-1, format10e2 ) );
        units.add( new NumberTickUnit( 2.5, format10e1 ) );
        units.add( new NumberTickUnit( 25, format10e0 ) );
        units.add( new NumberTickUnit( 250, format10e0 ) );
        units.add( new NumberTickUnit( 2.5e3, format10e0 ) );
        units.add( new NumberTickUnit( 2.5e4, format10e0 ) );
        units.add( new NumberTickUnit( 2.5e5, format10e0 ) );
        units.add( new NumberTickUnit( 2.5e6, format10e0t3 ) );
        units.add( new NumberTickUnit( 2.5e7, format10e0t3 ) );
        units.add( new NumberTickUnit( 2.5e8, format10e0t3 ) );
        units.add( new NumberTickUnit( 2.5e9, format10e0t6 ) );
        units.add( new NumberTickUnit( 2.5e10, format10e0t6 ) );
        units.add( new NumberTickUnit( 2.5e11, format10e0t6 ) );

        units.add( new NumberTickUnit( 5e-7, format10e7 ) );
        units.add( new NumberTickUnit( 5e-6, format10e6 ) );
        units.add( new NumberTickUnit( 5e-5, format10e5 ) );
        units.add( new NumberTickUnit( 5e-4, format10e4 ) );
        units.add( new NumberTickUnit( 5e-3, format10e3 ) );
        units.add( new NumberTickUnit( 5e-2, format10e2 ) );
        units.add( new NumberTickUnit( 5e-1, format10e1 ) );
        units.add( new NumberTickUnit( 5, format10e0 ) );
        units.add( new NumberTickUnit( 50, format10e0 ) );
        units.add( new NumberTickUnit( 5e2, format10e0 ) );
        units.add( new NumberTickUnit( 5e3, format10e0 ) );
        units.add( new NumberTickUnit( 5e4, format10e0 ) );
        units.add( new NumberTickUnit( 5e5, format10e0 ) );
        units.add( new NumberTickUnit( 5e6, format10e0t3 ) );
        units.add( new NumberTickUnit( 5e7, format10e0t3 ) );
        units.add( new NumberTickUnit( 5e8, format10e0t3 ) );
        units.add( new NumberTickUnit( 5e9, format10e0t6 ) );
        units.add( new NumberTickUnit( 5e10, format10e0t6 ) );
        units.add( new NumberTickUnit( 5e11, format10e0t6 ) );

        return units;
    }

  /**
   * Return a filtered {@link TickUnitSource}.
   *
   * @param locale the locale of the number formats.
   * @param minimumAxisRange the minimum range.
   * @return the filtered {@link TickUnitSource}.
   */
  public static TickUnitSource filterTickUnits(Locale locale, double minimumAxisRange ) {
      if( locale == null ) {
          throw new IllegalArgumentException( "Parameter 'locale' is null." );
      }
    final TickUnits filtered = new TickUnits();
    final TickUnits units = (TickUnits)createNumberTickUnits(locale);
    for( int i = 0; i < units.size(); i++ ) {
      // Units smaller than the minimum range are dropped. A minimum above 5e11 leaves the result
      // empty.
      if( units.get( i ).getSize() >= minimumAxisRange ) {
        filtered.add( units.get( i ) );
      }
    }
    return filtered;
  }

  /**
   * Computes the scale factor of the {@link ChartFormat}.
   *
   * @param format the {@link ChartFormat}.
   * @return the scale
   */
  public static double getFormatScale( ChartFormat format ) {
    if( format instanceof FixedNumberFormat ) {
      final FixedNumberFormat numberFormat = (FixedNumberFormat)format;
      final Abbreviation abbreviation = numberFormat.getAbbreviation();
      double scale = 1;
      // A percent format scales by 0.01. The abbreviation multiplies the scale, and each decimal
      // place divides it by 10. Example: a percent format in thousands with 2 decimals gives 0.01
      // * 1000 / 100 = 0.1.
      if( numberFormat.getType() == 1 ) {
        scale = 0.01;
      }
      if( abbreviation.equals( Abbreviation.ABBREVIATION_BILLIONS ) ) {
        scale *= 1e9;
      } else if( abbreviation.equals( Abbreviation.ABBREVIATION_MILLIONS ) ) {
        scale *= 1e6;
      } else if( abbreviation.equals( Abbreviation.ABBREVIATION_THOUSANDS ) ) {
        scale *= 1000;
      }
      final int decimals = numberFormat.getNumberOfDecimalPlaces();
      for( int i = 0; i < decimals; i++ ) {
        scale /= 10;
      }
      return scale;
    }
    // A format that is not a FixedNumberFormat gives scale 0, not 1.
    return 0;
  }

  /**
   * Creates the date {@link TickUnits} and apply the {@link FormatingProperties}.
   *
   * @param properties the {@link FormatingProperties}.
   * @return the created {@link TickUnits}.
   */
  public static TickUnitSource createDateTickUnits( FormatingProperties properties ) {
    final TickUnits units = new TickUnits();
    final Locale locale = properties.getLocale();
    DateFormat sdfHMSM = new SimpleDateFormat( "HH:mm:ss.SSS", locale );
    DateFormat sdfHMS = new SimpleDateFormat( "HH:mm:ss", locale );
    DateFormat sdfHM = new SimpleDateFormat( "HH:mm", locale );
    DateFormat sdfdMHM = new SimpleDateFormat( "d-MMM, HH:mm", locale );
    DateFormat sdfdM = new SimpleDateFormat( "d-MMM", locale );
    DateFormat sdfMy = new SimpleDateFormat( "MMM-yyyy", locale );
    DateFormat sdfy = new SimpleDateFormat( "yyyy", locale );
    // applyProperties works on a clone and leaves the format it is given unchanged, so each
    // format is replaced by the returned clone.
    sdfHMSM = applyProperties( sdfHMSM, properties );
    sdfHMS = applyProperties( sdfHMS, properties );
    sdfHM = applyProperties( sdfHM, properties );
    sdfdMHM = applyProperties( sdfdMHM, properties );
    sdfdM = applyProperties( sdfdM, properties );
    sdfMy = applyProperties( sdfMy, properties );
    sdfy = applyProperties( sdfy, properties );
    // Each unit gives its size, then the minor tick unit and count, then the label format. The
    // sizes grow from 1 millisecond to 100 years.
    units.add( new DateTickUnit( DateTickUnit.MILLISECOND, 1, sdfHMSM ) );
    units.add( new DateTickUnit( DateTickUnit.MILLISECOND, 5, DateTickUnit.MILLISECOND, 1, sdfHMSM ) );
    units.add( new DateTickUnit( DateTickUnit.MILLISECOND, 10, DateTickUnit.MILLISECOND, 1, sdfHMSM ) );
    units.add( new DateTickUnit( DateTickUnit.MILLISECOND, 25, DateTickUnit.MILLISECOND, 5, sdfHMSM ) );
    units.add( new DateTickUnit( DateTickUnit.MILLISECOND, 50, DateTickUnit.MILLISECOND, 10, sdfHMSM ) );
    units.add( new DateTickUnit( DateTickUnit.MILLISECOND, 100, DateTickUnit.MILLISECOND, 10, sdfHMSM ) );
    units.add( new DateTickUnit( DateTickUnit.MILLISECOND, 250, DateTickUnit.MILLISECOND, 10, sdfHMSM ) );
    units.add( new DateTickUnit( DateTickUnit.MILLISECOND, 500, DateTickUnit.MILLISECOND, 50, sdfHMSM ) );
    units.add( new DateTickUnit( DateTickUnit.SECOND, 1, DateTickUnit.MILLISECOND, 50, sdfHMS ) );
    units.add( new DateTickUnit( DateTickUnit.SECOND, 5, DateTickUnit.SECOND, 1, sdfHMS ) );
    units.add( new DateTickUnit( DateTickUnit.SECOND, 10, DateTickUnit.SECOND, 1, sdfHMS ) );
    units.add( new DateTickUnit( DateTickUnit.SECOND, 30, DateTickUnit.SECOND, 5, sdfHMS ) );
    units.add( new DateTickUnit( DateTickUnit.MINUTE, 1, DateTickUnit.SECOND, 5, sdfHM ) );
    units.add( new DateTickUnit( DateTickUnit.MINUTE, 2, DateTickUnit.SECOND, 10, sdfHM ) );
    units.add( new DateTickUnit( DateTickUnit.MINUTE, 5, DateTickUnit.MINUTE, 1, sdfHM ) );
    units.add( new DateTickUnit( DateTickUnit.MINUTE, 10, DateTickUnit.MINUTE, 1, sdfHM ) );
    units.add( new DateTickUnit( DateTickUnit.MINUTE, 15, DateTickUnit.MINUTE, 5, sdfHM ) );
    units.add( new DateTickUnit( DateTickUnit.MINUTE, 20, DateTickUnit.MINUTE, 5, sdfHM ) );
    units.add( new DateTickUnit( DateTickUnit.MINUTE, 30, DateTickUnit.MINUTE, 5, sdfHM ) );
    units.add( new DateTickUnit( DateTickUnit.HOUR, 1, DateTickUnit.MINUTE, 5, sdfHM ) );
    units.add( new DateTickUnit( DateTickUnit.HOUR, 2, DateTickUnit.MINUTE, 10, sdfHM ) );
    units.add( new DateTickUnit( DateTickUnit.HOUR, 4, DateTickUnit.MINUTE, 30, sdfHM ) );
    units.add( new DateTickUnit( DateTickUnit.HOUR, 6, DateTickUnit.HOUR, 1, sdfHM ) );
    units.add( new DateTickUnit( DateTickUnit.HOUR, 12, DateTickUnit.HOUR, 1, sdfdMHM ) );
    units.add( new DateTickUnit( DateTickUnit.DAY, 1, DateTickUnit.HOUR, 1, sdfdM ) );
    units.add( new DateTickUnit( DateTickUnit.DAY, 2, DateTickUnit.HOUR, 1, sdfdM ) );
    units.add( new DateTickUnit( DateTickUnit.DAY, 7, DateTickUnit.DAY, 1, sdfdM ) );
    units.add( new DateTickUnit( DateTickUnit.DAY, 15, DateTickUnit.DAY, 1, sdfdM ) );
    units.add( new DateTickUnit( DateTickUnit.MONTH, 1, DateTickUnit.DAY, 1, sdfMy ) );
    units.add( new DateTickUnit( DateTickUnit.MONTH, 2, DateTickUnit.DAY, 1, sdfMy ) );
    units.add( new DateTickUnit( DateTickUnit.MONTH, 3, DateTickUnit.MONTH, 1, sdfMy ) );
    units.add( new DateTickUnit( DateTickUnit.MONTH, 4, DateTickUnit.MONTH, 1, sdfMy ) );
    units.add( new DateTickUnit( DateTickUnit.MONTH, 6, DateTickUnit.MONTH, 1, sdfMy ) );
    units.add( new DateTickUnit( DateTickUnit.YEAR, 1, DateTickUnit.MONTH, 1, sdfy ) );
    units.add( new DateTickUnit( DateTickUnit.YEAR, 2, DateTickUnit.MONTH, 3, sdfy ) );
    units.add( new DateTickUnit( DateTickUnit.YEAR, 5, DateTickUnit.YEAR, 1, sdfy ) );
    units.add( new DateTickUnit( DateTickUnit.YEAR, 10, DateTickUnit.YEAR, 1, sdfy ) );
    units.add( new DateTickUnit( DateTickUnit.YEAR, 25, DateTickUnit.YEAR, 5, sdfy ) );
    units.add( new DateTickUnit( DateTickUnit.YEAR, 50, DateTickUnit.YEAR, 10, sdfy ) );
    units.add( new DateTickUnit( DateTickUnit.YEAR, 100, DateTickUnit.YEAR, 20, sdfy ) );
    return units;
  }

  /**
   * Checks if it is a percent style.
   *
   * @param style the style to check.
   * @return <code>true</code> if it is a percent style.
   */
  public static boolean isPercentStyle( ChartStyle style ) {
    if( style instanceof BarStyle ) {
      return ( (BarStyle)style ).isPercentBar();
    } else if( style instanceof LineStyle ) {
      return ( (LineStyle)style ).isPercentLine();
    } else if( style instanceof AreaStyle ) {
      return ( (AreaStyle)style ).isPercentArea();
    }
    return false;
  }

  /**
   * Converts the report's date time unit to the date tick unit.
   *
   * @param creDateTimeUnit the report's date time unit.
   * @return the date tick unit.
   */
  public static int toDateUnit( int creDateTimeUnit ) {
    // Report date time units 1 to 7 and 9 map to tick unit constants. Unit 8 and every unknown
    // value fall back to 1.
    switch( creDateTimeUnit ) {
      case 1:
        return 6;
      case 2:
        return 5;
      case 3:
        return 4;
      case 4:
        return 3;
      case 5:
        return 2;
      case 6:
        return 7;
      case 7:
        return 1;
      case 9:
        return 0;
      default:
        return 1;
    }
  }

  /**
   * Creates a date format for the given time unit.
   *
   * @param unit the time unit.
   * @param properties the {@link FormatingProperties}.
   * @return the created date format.
   */
  public static DateFormat createDateFormat( int unit, FormatingProperties properties ) {
    DateFormat format = null;
    switch( unit ) {
      // Units 0, 1, 2 and 7 show a short date only; every other unit shows a short date and time.
      case 0:
      case 1:
      case 2:
      case 7:
        format = DateFormat.getDateInstance( DateFormat.SHORT, properties.getLocale() );
        break;
      default:
        format = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, properties.getLocale() );
        break;
    }
    // The result is a clone with the properties applied; the format created above is not returned.
    return applyProperties( format, properties );
  }

  /**
   * Checks if the chart can be used by multiple groups and for subreports.
   *
   * @param chart the chart to check.
   * @param renderer the renderer to check.
   * @return <code>true</code> if the chart can reused.
   */
  static boolean canReuseChart( Chart2 chart, ReportRenderer renderer ) {
    // combined charts are never reused
    if( chart.getPlot() instanceof CombinedPlot ) {
      return false;
    }
    final BaseDataset dataset = chart.getPlot().getDataset();
    Group[] groups = DatasetFields.getGroups( dataset );
    SummaryField[] summaryFields = DatasetFields.getSummaryFields( dataset );
    int renderGroupCount = renderer.getGroupCount();
    // A chart with more groups than the renderer can never match the renderer's groups.
    if( groups.length > renderGroupCount ) {
      return false;
    }
    // get groups of the element
    int start = 0;
    final Section section = (Section)chart.getParent();
    final Area area = section.getParent();
    // In area types 5 and 6 the chart groups must start right after the area's own group.
    // Elsewhere they start at the renderer's first group.
    boolean appliesToDetailArea = ( area.getType() == 5 )
        || ( area.getType() == 6 );
    if( appliesToDetailArea ) {
      final Group group = area.getGroup();
      for( int i = 0; i < renderer.getGroupCount(); i++ ) {
        if( isSameGroup( group, renderer.getGroup( i ) ) ) {
          start = i + 1;
          break;
        }
      }
    }
    // check chart groups
    if( 0 < groups.length ) {
      if( start >= renderGroupCount ) {
        return false;
      }
      if( !isSameGroup( groups[0], renderer.getGroup( start ) ) ) {
        return false;
      }
      if( 1 < groups.length ) {
        int index = start + 1;
        if( index >= renderGroupCount ) {
          return false;
        }
        if( !isSameGroup( groups[1], renderer.getGroup( index ) ) ) {
          return false;
        }
      }
    }
    // check chart summary fields
    final SummaryField[] drawedSummaryFields = renderer.summaryFields;
    if( drawedSummaryFields == null ) {
      return false;
    }
    if( summaryFields.length > drawedSummaryFields.length ) {
      return false;
    }
    // Each chart summary must match some summary that the renderer uses. Matching is by content,
    // so one rendered summary can match several chart summaries.
    for( int i = 0; i < summaryFields.length; i++ ) {
      boolean found = false;
      for( int j = 0; j < drawedSummaryFields.length; j++ ) {
        if( drawedSummaryFields[j].isUsed() ) {
          if( isSameSummaryField( summaryFields[i], drawedSummaryFields[j] ) ) {
            found = true;
            break;
          }
        }
      }
      if( !found ) {
        return false;
      }
    }
    return true;
  }

  /**
   * Check if two Group objects are similar.
   *
   * @param group1 the first group to check.
   * @param group2 the second group to check.
   * @return <code>true</code> if the groups are the of same grouping.
   */
  static boolean isSameGroup( Group group1, Group group2 ) {
    if( group1 == null || group2 == null ) {
      return false;
    }
    if( group1.getField() == null || group2.getField() == null ) {
      return false;
    }
    if( group1.getField().getName() == null || group2.getField().getName() == null ) {
      return false;
    }
    // Hierarchical grouping or a group direction formula on either group always makes the groups
    // differ.
    if( group1.getHierarchicalGrouping() || group2.getHierarchicalGrouping() ) {
      return false;
    }
    if( group1.getGroupDirectionFormula() != null || group2.getGroupDirectionFormula() != null ) {
      return false;
    }
    if( !group1.getField().getName().equals( group2.getField().getName() ) ) {
      return false;
    }
    if( group1.getSort() != group2.getSort() ) {
      return false;
    }
    if( group1.getSectionWillBePrinted() != group2.getSectionWillBePrinted() ) {
      return false;
    }
    // Sort 3 also compares the specified order and sort 4 the summary order; a missing order on
    // either side means no match.
    if( group1.getSort() == 3 ) {
      if( group1.getSpecifiedOrder() == null || group2.getSpecifiedOrder() == null ) {
        return false;
      }
      if( !group1.getSpecifiedOrder().equals( group2.getSpecifiedOrder() ) ) {
        return false;
      }
    }
    if( group1.getSort() == 4 ) {
      if( group1.getBySummaryOrder() == null || group2.getBySummaryOrder() == null ) {
        return false;
      }
      if( !group1.getBySummaryOrder().equals( group2.getBySummaryOrder() ) ) {
        return false;
      }
    }
    return true;
  }

  /**
   * Check if two SummaryField objects are similar.
   *
   * @param summaryField1 the first SummaryField to check.
   * @param summaryField2 the second SummaryField to check.
   * @return <code>true</code> if the {@link SummaryField} are the of same summary operation.
   */
  static boolean isSameSummaryField( SummaryField summaryField1, SummaryField summaryField2 ) {
    if( !isSameSummaryBase( summaryField1, summaryField2 ) ) {
      return false;
    }
    // The groups are only compared when at least one summary has a group; two ungrouped summaries
    // match.
    if( summaryField1.getGroup() != null || summaryField2.getGroup() != null ) {
      if( !isSameGroup( summaryField1.getGroup(), summaryField2.getGroup() ) ) {
        return false;
      }
    }
    return true;
  }

  /**
   * Check if two SummaryFields are similar.
   *
   * @param summaryField1 the first SummaryField to check.
   * @param summaryField2 the second SummaryField to check.
   * @return <code>true</code> if the {@link SummaryField} are the of same basic summary operation.
   */
  static boolean isSameSummaryBase( SummaryField summaryField1, SummaryField summaryField2 ) {
    if( summaryField1 == null || summaryField2 == null ) {
      return false;
    }
    // The summaries are rejected only if both fields are null. If just one is null, the name
    // lookup below throws a NullPointerException.
    if( summaryField1.getField() == null && summaryField2.getField() == null ) {
      return false;
    }
    SummaryField rtsf1 = summaryField1;
    // For operation 20 with a summary field as its source, the inner summary is compared in its
    // place.
    if( summaryField1.getSummaryOperation() == 20 && summaryField1.getField() instanceof SummaryField ) {
      rtsf1 = (SummaryField)summaryField1.getField();
    }
    SummaryField rtsf2 = summaryField2;
    if( summaryField2.getSummaryOperation() == 20 && summaryField2.getField() instanceof SummaryField ) {
      rtsf2 = (SummaryField)summaryField2.getField();
    }
    // Two null names are rejected. A single null name on the first side throws a
    // NullPointerException in the equals call.
    if( rtsf1.getField().getName() == null && rtsf2.getField().getName() == null ) {
      return false;
    }
    if( !rtsf1.getField().getName().equals( rtsf2.getField().getName() ) ) {
      return false;
    }
    if( rtsf1.getSummaryOperation() != rtsf2.getSummaryOperation() ) {
      return false;
    }
    if( DChartUtilities.isSecondFieldRequired( rtsf1.getSummaryOperation() ) ) {
      if( rtsf1.getField2nd() == null || rtsf2.getField2nd() == null ) {
        return false;
      }
      if( !rtsf1.getField2nd().getName().equals( rtsf2.getField2nd().getName() ) ) {
        return false;
      }
    }
    if( DChartUtilities.isNthRequired( rtsf1.getSummaryOperation() ) ) {
      if( rtsf1.getSummaryNth() != rtsf2.getSummaryNth() ) {
        return false;
      }
    }
    if( rtsf1.getShowPercentVal() != rtsf2.getShowPercentVal() ) {
      return false;
    }
    return true;
  }

  /**
   * Checks for a valid line style.
   *
   * @param style the style to check.
   */
  public static void checkLineStyle( int style ) {
    // Allows exactly the styles that createStroke sizes; style 2 is rejected.
    if( style == 0 || style == 3 || style == 4 || style == 1 ) {
      return;
    }
    throw new IllegalArgumentException( "This line style " + style + " is not supported." );
  }

  /**
   * Creates a new {@link FormatingProperties} object for the chart axis.
   *
   * @param chart the chart.
   * @return the new {@link FormatingProperties} objects.
   */
  public static FormatingProperties createFormatingProperties( Chart2 chart ) {
    final ReportRenderer renderer = chart.getEngine().renderer;
    return new FormatingProperties( renderer.getTimeZone(), renderer.locale, renderer.getNumeralLanguage() );
  }

  /**
   * Apply the {@link FormatingProperties} to the {@link DateFormat} and return a new {@link DateFormat} object.
   *
   * @param format the {@link DateFormat}.
   * @param properties the {@link FormatingProperties}.
   * @return a cloned and modified {@link DateFormat}.
   */
  public static DateFormat applyProperties( DateFormat format, FormatingProperties properties ) {
    // The format is cloned so that the caller's format is not changed. Only a ChartFormat takes
    // the whole properties object; a plain DateFormat gets only the time zone and the first day of
    // the week.
    final DateFormat cloned = (DateFormat)format.clone();
    if( cloned instanceof ChartFormat ) {
      ( (ChartFormat)cloned ).setFormatingProperties( properties );
    } else {
      cloned.setTimeZone( properties.getTimeZone() );
      cloned.getCalendar().setFirstDayOfWeek( properties.getFirstDayOfWeek() );
    }
    return cloned;
  }

  /**
   * Converts the {@link Object} to a {@link Comparable}.
   *
   * @param object the object to convert.
   * @param index a index number.
   * @param context the current ReportRequest.
   * @return the {@link Comparable}.
   */
  public static Comparable toComparable( Object object, int index, ReportRequest context ) {
    Object result = object;
    // Category labels are returned as they are, before any unwrapping.
    if( object instanceof CategoryLabel ) {
      return (CategoryLabel)object;
    }
    if( object instanceof SummarySortKey ) {
      SummarySortKey key = (SummarySortKey)object;
      // For the "other" bucket the display name is used instead of the key.
      if( key.isOther() ) {
        result = key.getOtherName();
      } else {
        result = key.getKey();
      }
    }
    if( result instanceof WrappedValue ) {
      result = ( (WrappedValue)result ).getKey();
    }
    if( result instanceof ComparableValue ) {
      return (ComparableValue)result;
    }
    // Any value that is not already a ComparableValue is turned into its display String, so it
    // compares as text.
    return formatValue( result, context.getReport() );
  }

  /**
   * Formats the given value.
   *
   * @param value the value to format.
   * @param renderer the report renderer.
   * @return the formatted value.
   */
  private static String formatValue( Object value, ReportRenderer renderer ) {
      if (value instanceof Object[]) {
          // For an array only the first element is formatted; an empty array gives an empty
          // string.
          if (((Object[]) value).length > 0) {
              value = ((Object[]) value)[0];
          } else {
              return "";
          }
      }
      if( value == null ) {
      return "";
      }
      String strvalue;

      if (value instanceof Number) {
          // Integer and Long are printed without locale grouping; other numbers use the locale's
          // number format.
          if ((value instanceof Integer) || (value instanceof Long)) {
              strvalue = value.toString();
          } else {
              strvalue = NumberFormat.getNumberInstance(renderer.locale).format(value);
          }
      }
      else if (value instanceof Time) {
          strvalue = DateFormat.getTimeInstance(
                  DateFormat.SHORT,
                  renderer.locale).format(value);
      } else if (value instanceof Date) {
          strvalue = DateFormat.getDateInstance(
                  DateFormat.SHORT,
                  renderer.locale).format(value);
      } else if (value instanceof java.util.Date) {
          strvalue = DateFormat.getDateTimeInstance(
                  DateFormat.SHORT,
                  DateFormat.SHORT,
                  renderer.locale).format(value);
      } else if( value instanceof byte[] ) {
      // Bytes are decoded with the platform default charset.
      strvalue = new String( (byte[])value );
    } else if( value instanceof Boolean ) {
      strvalue = ( (Boolean)value ).booleanValue() ? Msg.getMsg( renderer.locale, "True" ) : Msg.getMsg(
          renderer.locale, "False" );
    } else if( value instanceof DateSortKey ) {
      // Recurses on the sort key's extra value, so a null extra gives an empty string.
      strvalue = formatValue( ( (DateSortKey)value ).getExtra(), renderer );
    } else if( value instanceof TextSortKey ) {
      strvalue = ( (TextSortKey)value ).toString();
    } else {
      strvalue = String.valueOf( value );
    }
    return strvalue;
  }

  /**
   * Returns the one based index of the group, counting only groups with a field.
   *
   * @param group the group to find.
   * @param groups all groups.
   * @return the index of the group, or 1 if it was not found.
   */
  private static int getGroupIndex( Group group, Group[] groups ) {
    // Groups without a field are not counted. Example: if the groups are field, none, field and
    // the group is the third, the result is 3 - 1 + 1 = 3 - 1 = 2.
    int emptyGroup = 0;
    for( int i = 0; i < groups.length; i++ ) {
      if( groups[i].getField() == null ) {
        emptyGroup++;
      } else {
        if( group.equals( groups[i] ) ) {
          return ( i - emptyGroup + 1 );
        }
      }
    }
    // A group that is not found counts as level 1.
    return 1;
  }

  /**
   * @param object the object to convert.
   * @return the the {@link Object} as a primitive type. Return 0.0 if the object is <code>null</code>.
   */
  static double toDouble( Object object ) {
    if( object == null ) {
      return 0.0;
    }
    // A value that is not a Number throws a ClassCastException.
    return ( (Number)object ).doubleValue();
  }

  static XYSeries createSeries( boolean twoDimension, Comparable key ) {
    // The three dimensional case uses the XYZSeries subtype.
    return twoDimension ? new XYSeries( key ) : new XYZSeries( key );
  }

    /**
     * Returns the ratio of the data item with depending on Zoom.
     *
     * @param zoom the zoom.
     * @return the ratio.
     */
    public static double getWidthRatio(int zoom) {
        // Zoom 0 to 4 gives widths of 0.1 to 0.5; any other zoom gets the default of 0.3, the same
        // as zoom 2.
        double ratio = 0.3d;
        switch (zoom) {
            case 0:
                ratio = 0.1d;
                break;
            case 1:
                ratio = 0.2d;
                break;
            case 2:
                ratio = 0.3d;
                break;
            case 3:
                ratio = 0.4d;
                break;
            case 4:
                ratio = 0.5d;
                break;
            default:
                break;
        }
        return ratio;
    }

    /**
     * Returns the gap ratio.
     *
     * @param zoom the zoom value.
     * @return the gap ratio.
     */
    public static double getGapRatio(int zoom)
    {
        // Zoom 0 to 4 gives gaps from 0.5 up to 2.0; any other zoom gets 1.0, the same as zoom 2.
        double ratio = 1.0d;
        switch (zoom)
        {
            case 0 :
                ratio = 0.5d;
                break;
            case 1 :
                ratio = 0.75d;
                break;
            case 2 :
                ratio = 1.0d;
                break;
            case 3 :
                ratio = 1.5d;
                break;
            case 4 :
                ratio = 2.0d;
                break;
        }
        return ratio;
    }

}

/*
 * Translates report chart axis models into JFreeChart axis, plot and renderer settings for
 * category, polar and XY plots. Each public configure method fetches two report axes through
 * ChartUtils.getAxis with indices 0 and 2. It applies the first to the plot's domain (or angle)
 * side and the second to its range (or radius) side, then dispatches on the concrete model type
 * (discrete number, continuous number, continuous date, group axis) to private helpers. Shared
 * helpers set label fonts and colors, inversion, manual ranges, tick units from a step width or
 * division count, and value or interval markers evaluated from formulas. The class holds no state;
 * all results are written into the passed JFree objects.
 */
package com.inet.report.chart.axis;

import org.jfree.chart.axis.Axis;
import com.inet.jfree.chart.axis.AngledTickLabels;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPosition;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.CategoryLabelWidthType;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import com.inet.jfree.chart.plot.InetPolarPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import com.inet.jfree.chart.renderer.category.BarRenderer3D;
import com.inet.jfree.chart.renderer.category.StackedAreaRenderer3D;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import com.inet.jfree.data.category.InetCategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYDataset;
import com.inet.lib.util.ColorUtils;
import com.inet.report.FormulaEvaluator;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.ReportChartBuilder;
import com.inet.report.chart.format.ChartFormat;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.AreaStyle;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.ContinuousBarStyle;
import com.inet.report.chart.plot.ContinuousStyle;
import com.inet.report.chart.plot.LineStyle;

import java.awt.Color;
import java.awt.Stroke;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.jfree.text.TextBlockAnchor;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

/**
 * Configures JFree axis objects from report chart axis models.
 */
public class AxisStyler {

  /**
   * Configures a JFree category plot from a report chart plot.
   *
   * @param jfreePlot plot to configure
   * @param chartPlot source report chart plot
   * @param properties report formatting properties
   * @param builder source chart builder
   * @param clearRanges {@code true} to ignore axis ranges
   */
  public static void configureCategoryPlot( CategoryPlot jfreePlot, AbstractPlot chartPlot, FormatingProperties properties, ReportChartBuilder builder,
                                            boolean clearRanges ) {
    // Index 0 is used as the category (domain) axis and index 2 as the value (range) axis. Either
    // may be null, and then that side of the plot keeps whatever JFree settings it already had.
    BaseAxis xAxis = ChartUtils.getAxis( chartPlot, 0 );
    BaseAxis yAxis = ChartUtils.getAxis( chartPlot, 2 );

    if( xAxis != null ) {
      jfreePlot.setDomainGridlinesVisible( xAxis.isGridlinesVisible() );
      jfreePlot.setDomainGridlinePaint( ColorUtils.toJavaColor( xAxis.getGridlineColor() ) );

      CategoryAxis categoryAxis = jfreePlot.getDomainAxis();
      // Tick marks on the category axis are switched off unconditionally, whatever the model says.
      categoryAxis.setTickMarksVisible( false );
      // With a 3D bar or 3D stacked-area renderer the category axis line is hidden. Its color is
      // instead given to a renderer wall and to the first background range marker, so the 3D wall
      // takes the place of the axis line.
      if( !(jfreePlot.getRenderer() instanceof BarRenderer3D) && !(jfreePlot.getRenderer() instanceof StackedAreaRenderer3D) ) {
        categoryAxis.setAxisLinePaint( ColorUtils.toJavaColor( xAxis.getAxisLineColor() ) );
      } else {
        categoryAxis.setAxisLineVisible( false );
        Color background = ColorUtils.toJavaColor( xAxis.getAxisLineColor() );
        // The collection is null-checked before iterating, and only its first element is
        // considered; it is recolored only when it is a ValueMarker.
        final Collection<?> background1 = jfreePlot.getRangeMarkers( Layer.BACKGROUND );
        if( background1 != null ) {
          // only the first background marker is recolored
          Iterator<?> it = background1.iterator();
          if( it.hasNext() ) {
            final Marker pm = (Marker)it.next();
            if( pm instanceof ValueMarker ) {
              ( (ValueMarker)pm ).setPaint( background );
            }
          }
        }
        if( jfreePlot.getRenderer() instanceof BarRenderer3D ) {
          // Which wall represents the category axis depends on orientation: the bottom wall for
          // vertical plots and the left wall for horizontal ones. The range axis block below uses
          // the opposite walls.
          if( jfreePlot.getOrientation() == PlotOrientation.VERTICAL ) {
            ( (BarRenderer3D)jfreePlot.getRenderer() ).setBottomWallPaint( background );
          } else {
            ( (BarRenderer3D)jfreePlot.getRenderer() ).setLeftWallPaint( background );
          }
        }
        if( jfreePlot.getRenderer() instanceof StackedAreaRenderer3D ) {
          if( jfreePlot.getOrientation() == PlotOrientation.VERTICAL ) {
            ( (StackedAreaRenderer3D)jfreePlot.getRenderer() ).setBottomWallPaint( background );
          } else {
            ( (StackedAreaRenderer3D)jfreePlot.getRenderer() ).setLeftWallPaint( background );
          }
        }
      }

      // ON_MAX places the domain axis at top/right and ON_MIN at bottom/left. Any other position
      // hides the axis, while the gridline settings made above still apply.
      AxisPosition position = xAxis.getAxisPosition();
      if( position.equals( AxisPosition.ON_MAX ) ) {
        jfreePlot.setDomainAxisLocation( AxisLocation.TOP_OR_RIGHT );
      } else if( position.equals( AxisPosition.ON_MIN ) ) {
        jfreePlot.setDomainAxisLocation( AxisLocation.BOTTOM_OR_LEFT );
      } else {
        categoryAxis.setVisible( false );
      }

      applyAxisLabelStyle( categoryAxis, xAxis );
      // Inverse order on the category axis is realized by reversing both rows and columns of the
      // dataset itself, not through the axis object; other dataset types ignore the flag.
      if( jfreePlot.getDataset() instanceof InetCategoryDataset ) {
        ( (InetCategoryDataset)jfreePlot.getDataset() ).setInvertedColumns( xAxis.isInverseOrder() );
        ( (InetCategoryDataset)jfreePlot.getDataset() ).setInvertedRows( xAxis.isInverseOrder() );
      }

      // Label stepping and wrapping for a group axis need the extended category axis subclass;
      // with a plain JFree CategoryAxis this step is skipped.
      if( xAxis instanceof GroupAxis && categoryAxis instanceof com.inet.jfree.chart.axis.CategoryAxis ) {
        applyGroupAxisLabels( (com.inet.jfree.chart.axis.CategoryAxis)categoryAxis, (GroupAxis)xAxis );
      }
    }

    if( yAxis != null ) {
      jfreePlot.setRangeGridlinesVisible( yAxis.isGridlinesVisible() );
      jfreePlot.setRangeGridlinePaint( ColorUtils.toJavaColor( yAxis.getGridlineColor() ) );

      ValueAxis valueAxis = jfreePlot.getRangeAxis();

      // The range axis line is hidden for 3D renderers; its color is moved to the left wall
      // (vertical plots) or the bottom wall (horizontal plots) just below.
      if( jfreePlot.getRenderer() instanceof BarRenderer3D || jfreePlot.getRenderer() instanceof StackedAreaRenderer3D ) {
        valueAxis.setAxisLineVisible( false );
      }
      applyAxisLabelStyle( valueAxis, yAxis );

      if( jfreePlot.getRenderer() instanceof BarRenderer3D ) {
        Color color = ColorUtils.toJavaColor( yAxis.getAxisLineColor() );
        if( jfreePlot.getOrientation() == PlotOrientation.VERTICAL ) {
          ( (BarRenderer3D)jfreePlot.getRenderer() ).setLeftWallPaint( color );
        } else {
          ( (BarRenderer3D)jfreePlot.getRenderer() ).setBottomWallPaint( color );
        }
      } else if( jfreePlot.getRenderer() instanceof StackedAreaRenderer3D ) {
        Color color = ColorUtils.toJavaColor( yAxis.getAxisLineColor() );
        if( jfreePlot.getOrientation() == PlotOrientation.VERTICAL ) {
          ( (StackedAreaRenderer3D)jfreePlot.getRenderer() ).setLeftWallPaint( color );
        } else {
          ( (StackedAreaRenderer3D)jfreePlot.getRenderer() ).setBottomWallPaint( color );
        }
      }

      // On the range side the mapping is ON_MIN to TOP_OR_LEFT and ON_MAX to BOTTOM_OR_RIGHT; any
      // other position hides the value axis.
      AxisPosition position = yAxis.getAxisPosition();
      if( position.equals( AxisPosition.ON_MIN ) ) {
        jfreePlot.setRangeAxisLocation( AxisLocation.TOP_OR_LEFT );
      } else if( position.equals( AxisPosition.ON_MAX ) ) {
        jfreePlot.setRangeAxisLocation( AxisLocation.BOTTOM_OR_RIGHT );
      } else {
        valueAxis.setVisible( false );
      }

      // The percent-style flag is computed once here and passed on, so that
      // applyContinuousAxisSettings leaves the auto-range zero inclusion alone for percent styles.
      boolean percentToAutoAxisStyle = ChartUtils.isPercentStyle( chartPlot.getStyle() );
      if( yAxis instanceof DiscreteNumberAxis ) {
        applyDiscreteAxisSettings( valueAxis, (DiscreteNumberAxis)yAxis, percentToAutoAxisStyle, clearRanges );
      }
      if( yAxis instanceof ContinuousNumberAxis ) {
        ContinuousNumberAxis continuousAxis = (ContinuousNumberAxis)yAxis;
        applyContinuousAxisSettings( valueAxis, continuousAxis, percentToAutoAxisStyle );
        // Markers built from the continuous axis model are appended to the plot's range markers;
        // each call appends them again, so repeated configuration of the same plot adds them once
        // more.
        List markers = createMarkers( continuousAxis, builder );
        Iterator it = markers.iterator();
        while( it.hasNext() ) {
          jfreePlot.addRangeMarker( (Marker)it.next() );
        }
      }
      if( valueAxis instanceof NumberAxis && yAxis instanceof DiscreteNumberAxis ) {
        // Tick units come after applyDiscreteAxisSettings because the division-count path reads
        // the axis range that call may have set. The final false makes XY range measurement use y
        // bounds.
        applyNumberTickUnits( (NumberAxis)valueAxis, (DiscreteNumberAxis)yAxis, jfreePlot.getDataset(), chartPlot.getStyle(), properties.getLocale(), false );
      }
      // A date range axis is handled only when the JFree axis is a DateAxis and the model is a
      // ContinuousDateAxis; its markers are read through the MarkedAxis view of the model.
      if( valueAxis instanceof DateAxis && yAxis instanceof ContinuousDateAxis ) {
        applyDateAxisSettings( (DateAxis)valueAxis, (ContinuousDateAxis)yAxis, clearRanges, properties );
        Iterator it = createMarkers( (MarkedAxis)yAxis, builder ).iterator();
        while( it.hasNext() ) {
          jfreePlot.addRangeMarker( (Marker)it.next() );
        }
      }
    }
  }

  /**
   * Configures a JFree polar plot from a report chart polar plot.
   *
   * @param jfreePlot polar plot to configure
   * @param chartPlot source report chart polar plot
   * @param locale formatting locale
   * @param clearRanges {@code true} to ignore axis ranges
   */
  public static void configurePolarPlot( InetPolarPlot jfreePlot, AbstractPlot chartPlot, Locale locale, boolean clearRanges ) {
    // Index 0 drives the angular gridlines and labels, index 2 the radial value axis.
    BaseAxis xAxis = ChartUtils.getAxis( chartPlot, 0 );
    BaseAxis yAxis = ChartUtils.getAxis( chartPlot, 2 );

    if( xAxis != null ) {
      jfreePlot.setAngleGridlinesVisible( xAxis.isGridlinesVisible() );
      jfreePlot.setAngleGridlinePaint( ColorUtils.toJavaColor( xAxis.getGridlineColor() ) );

      // Only NONE hides the angle labels; any other position shows them, because a polar plot has
      // no top/bottom placement.
      if( xAxis.getAxisPosition().equals( AxisPosition.NONE ) ) {
        jfreePlot.setAngleLabelsVisible( false );
      } else {
        jfreePlot.setAngleLabelsVisible( true );
      }
      jfreePlot.setAngleLabelFont( xAxis.getTickLabelFont() );
      jfreePlot.setAngleLabelPaint( ColorUtils.toJavaColor( xAxis.getTickLabelColor() ) );
    }

    if( yAxis != null ) {
      jfreePlot.setRadiusGridlinesVisible( yAxis.isGridlinesVisible() );
      jfreePlot.setRadiusGridlinePaint( ColorUtils.toJavaColor( yAxis.getGridlineColor() ) );

      AxisPosition position = yAxis.getAxisPosition();

      ValueAxis valueAxis = jfreePlot.getAxis();
      applyAxisLabelStyle( valueAxis, yAxis );

      // Unlike the Cartesian plots, visibility is also set back to true for any non-NONE position,
      // so a plot configured again after being hidden is shown.
      if( position.equals( AxisPosition.NONE ) ) {
        valueAxis.setVisible( false );
      } else {
        valueAxis.setVisible( true );
      }

      if( yAxis instanceof DiscreteNumberAxis ) {
        // Polar plots get no percent handling and no markers; tick units measure range bounds
        // (final false).
        applyDiscreteAxisSettings( valueAxis, (DiscreteNumberAxis)yAxis, false, clearRanges );
        if( valueAxis instanceof NumberAxis ) {
          applyNumberTickUnits( (NumberAxis)valueAxis, (DiscreteNumberAxis)yAxis, jfreePlot.getDataset(), chartPlot.getStyle(), locale, false );
        }
      }
    }
  }

  /**
   * Configures a JFree XY plot from a report chart XY plot.
   *
   * @param jfreePlot XY plot to configure
   * @param chartPlot source report chart plot
   * @param properties report formatting properties
   * @param builder source chart builder
   * @param clearRanges {@code true} to ignore axis ranges
   * @param ignoreContinuousAxisSettings {@code true} to mark the continuous domain axis of a continuous style as inverted in direction
   */
  public static void configureXYPlot( XYPlot jfreePlot, AbstractPlot chartPlot, FormatingProperties properties, ReportChartBuilder builder,
                                      boolean clearRanges, boolean ignoreContinuousAxisSettings ) {
    BaseAxis xAxis = ChartUtils.getAxis( chartPlot, 0 );
    BaseAxis yAxis = ChartUtils.getAxis( chartPlot, 2 );

    if( xAxis != null ) {
      // When the caller asks for this and the style is continuous, the report model itself is
      // changed to inverted direction. The flag stays on the model after the call, and the
      // continuous and date helpers below read it to flip the inversion.
      boolean acrosZeroHelper = ignoreContinuousAxisSettings && chartPlot.getStyle() instanceof ContinuousStyle;
      if( acrosZeroHelper ) {
        if( xAxis instanceof ContinuousNumberAxis ) {
          ( (ContinuousNumberAxis)xAxis ).setInvertedDirection( true );
        }
        if( xAxis instanceof ContinuousDateAxis ) {
          ( (ContinuousDateAxis)xAxis ).setInvertedDirection( true );
        }
      }
      jfreePlot.setDomainGridlinesVisible( xAxis.isGridlinesVisible() );
      jfreePlot.setDomainGridlinePaint( ColorUtils.toJavaColor( xAxis.getGridlineColor() ) );

      ValueAxis valueAxis = jfreePlot.getDomainAxis();

      applyAxisLabelStyle( valueAxis, xAxis );

      // Same domain placement rules as the category plot: ON_MAX top/right, ON_MIN bottom/left,
      // otherwise hidden.
      AxisPosition position = xAxis.getAxisPosition();
      if( position.equals( AxisPosition.ON_MAX ) ) {
        jfreePlot.setDomainAxisLocation( AxisLocation.TOP_OR_RIGHT );
      } else if( position.equals( AxisPosition.ON_MIN ) ) {
        jfreePlot.setDomainAxisLocation( AxisLocation.BOTTOM_OR_LEFT );
      } else {
        valueAxis.setVisible( false );
      }

      // Percent styles are not considered for XY axes; false is passed to every helper that takes
      // the flag.
      if( xAxis instanceof DiscreteNumberAxis ) {
        applyDiscreteAxisSettings( valueAxis, (DiscreteNumberAxis)xAxis, false, clearRanges );
      }
      if( xAxis instanceof ContinuousNumberAxis ) {
        applyContinuousAxisSettings( valueAxis, (ContinuousNumberAxis)xAxis, false );
        Iterator it = createMarkers( (ContinuousNumberAxis)xAxis, builder ).iterator();
        while( it.hasNext() ) {
          jfreePlot.addDomainMarker( (Marker)it.next() );
        }
      }
      if( valueAxis instanceof NumberAxis && xAxis instanceof DiscreteNumberAxis ) {
        // The literal true here makes findXYRange measure the dataset's x (domain) bounds, since
        // this axis is the domain axis.
        applyNumberTickUnits( (NumberAxis)valueAxis, (DiscreteNumberAxis)xAxis, jfreePlot.getDataset(), chartPlot.getStyle(), properties.getLocale(), true );
      }
      // Date domain axes receive the fixed range, format and step settings, plus the model's
      // markers as domain markers.
      if( valueAxis instanceof DateAxis && xAxis instanceof ContinuousDateAxis ) {
        applyDateAxisSettings( (DateAxis)valueAxis, (ContinuousDateAxis)xAxis, clearRanges, properties );
        Iterator it = createMarkers( (MarkedAxis)xAxis, builder ).iterator();
        while( it.hasNext() ) {
          jfreePlot.addDomainMarker( (Marker)it.next() );
        }
      }
    }

    if( yAxis != null ) {
      jfreePlot.setRangeGridlinesVisible( yAxis.isGridlinesVisible() );

      jfreePlot.setRangeGridlinesVisible( yAxis.isGridlinesVisible() );
      jfreePlot.setRangeGridlinePaint( ColorUtils.toJavaColor( yAxis.getGridlineColor() ) );

      ValueAxis valueAxis = jfreePlot.getRangeAxis();

      applyAxisLabelStyle( valueAxis, yAxis );

      // Same range placement rules as the category plot: ON_MIN top/left, ON_MAX bottom/right,
      // otherwise hidden.
      AxisPosition position = yAxis.getAxisPosition();
      if( position.equals( AxisPosition.ON_MIN ) ) {
        jfreePlot.setRangeAxisLocation( AxisLocation.TOP_OR_LEFT );
      } else if( position.equals( AxisPosition.ON_MAX ) ) {
        jfreePlot.setRangeAxisLocation( AxisLocation.BOTTOM_OR_RIGHT );
      } else {
        valueAxis.setVisible( false );
      }

      if( yAxis instanceof DiscreteNumberAxis ) {
        applyDiscreteAxisSettings( valueAxis, (DiscreteNumberAxis)yAxis, false, clearRanges );
      }
      if( yAxis instanceof ContinuousNumberAxis ) {
        applyContinuousAxisSettings( valueAxis, (ContinuousNumberAxis)yAxis, false );
        Iterator it = createMarkers( (ContinuousNumberAxis)yAxis, builder ).iterator();
        while( it.hasNext() ) {
          jfreePlot.addRangeMarker( (Marker)it.next() );
        }
      }
      if( valueAxis instanceof NumberAxis && yAxis instanceof DiscreteNumberAxis ) {
        applyNumberTickUnits( (NumberAxis)valueAxis, (DiscreteNumberAxis)yAxis, jfreePlot.getDataset(), chartPlot.getStyle(), properties.getLocale(), false );
      }
    }
  }

  /**
   * Sets label thinning and layout for a group axis. A step formula overrides the stored step only
   * when it yields a Number whose intValue is positive. For example, a result of 2.7 becomes step
   * 2, while 0, a negative value or a non-number keeps the stored step.
   */
  private static void applyGroupAxisLabels( com.inet.jfree.chart.axis.CategoryAxis result, GroupAxis model ) {
    int labelStep = model.getShowEachNthTickLabel();

    if( model.getShowEachNthTickLabelFormula() != null ) {
      Object o = FormulaEvaluator.evalObjectProperty( model.getShowEachNthTickLabelFormula(), labelStep, null );
      if( o != null && o instanceof Number ) {
        int i = ( (Number)o ).intValue();
        if( i > 0 ) {
          labelStep = i;
        }
      }
    }

    result.setShowEachNthTickLabel( labelStep );

    // If none of the three explicit label settings is present, or auto-fit is on, the axis
    // auto-adjusts its labels with the default line count. No rotation, width or line limit is
    // applied in that case.
    boolean labelSettings = model.getTickLabelMaximumLines() == null && model.getTickLabelRotationAngle() == null && model.getTickLabelWidthRatio() == null;

    if( model.isAutoFitTickLabel() || labelSettings ) {
      result.setAutoAdjustTickLabels( true );
      result.setMaximumCategoryLabelLines( GroupAxis.DEFAULT_MAXIMUM_LINES );
      return;
    }

    result.setAutoAdjustTickLabels( false );

    double angle = GroupAxis.DEFAULT_ROTATION_ANGLE;
    if( model.getTickLabelRotationAngle() != null ) {
      angle = model.getTickLabelRotationAngle();
    }
    // A magnitude beyond π only switches the top and bottom anchors to the mirrored set. The
    // number itself is still used unchanged as a radian rotation.
    boolean degree = false;
    if( angle > Math.PI || angle < -Math.PI ) {
      degree = true;
    }

    // An angle of exactly 0 leaves the axis' existing label positions untouched. Otherwise the
    // rotation is negated, so a model angle of 0.5 rotates the labels by -0.5 radians.
    if( angle != 0 ) {
      CategoryLabelPositions positions;
      if( degree ) {
        positions = new CategoryLabelPositions(
            new CategoryLabelPosition( RectangleAnchor.BOTTOM, TextBlockAnchor.CENTER_RIGHT, TextAnchor.CENTER_RIGHT, -angle, CategoryLabelWidthType.RANGE, 0.5f ),
            new CategoryLabelPosition( RectangleAnchor.TOP, TextBlockAnchor.CENTER_LEFT, TextAnchor.TOP_LEFT, -angle, CategoryLabelWidthType.RANGE, 0.5f ),
            createRightLabelPosition( angle ),
            createLeftLabelPosition( angle ) );
      } else {
        positions = new CategoryLabelPositions(
            new CategoryLabelPosition( RectangleAnchor.BOTTOM, TextBlockAnchor.CENTER_LEFT, TextAnchor.CENTER_LEFT, -angle, CategoryLabelWidthType.RANGE, 0.5f ),
            new CategoryLabelPosition( RectangleAnchor.TOP, TextBlockAnchor.CENTER_RIGHT, TextAnchor.CENTER_RIGHT, -angle, CategoryLabelWidthType.RANGE, 0.5f ),
            createRightLabelPosition( angle ),
            createLeftLabelPosition( angle ) );
      }
      result.setCategoryLabelPositions( positions );
    }

    // The width ratio is clamped to [0, 1]; for example 1.4 becomes 1 and -0.2 becomes 0.
    float widthRatio = GroupAxis.DEFAULT_WIDTH_RATIO;
    if( model.getTickLabelWidthRatio() != null ) {
      widthRatio = model.getTickLabelWidthRatio();
    }
    if( widthRatio < 0 ) {
      widthRatio = 0f;
    }
    if( widthRatio > 1 ) {
      widthRatio = 1f;
    }
    result.setMaximumCategoryLabelWidthRatio( widthRatio );

    // The line count is at least 1; a configured 0 or negative value becomes 1.
    int maxLines = GroupAxis.DEFAULT_MAXIMUM_LINES;
    if( model.getTickLabelMaximumLines() != null ) {
      maxLines = model.getTickLabelMaximumLines();
    }
    if( maxLines < 1 ) {
      maxLines = 1;
    }
    result.setMaximumCategoryLabelLines( maxLines );
  }

  /**
   * Builds the position anchored on the RECTANGLE RIGHT side, with its text anchors chosen from
   * the rotation normalized into degrees.
   */
  private static CategoryLabelPosition createRightLabelPosition( double rotateTextAngle ) {
    //takes a rotation angle and creates the label position for the right side, chosen by the angle in degrees [0,360)
    double angle = Math.toDegrees( rotateTextAngle );

    // Normalizes any angle into [0, 360). For example, -0.5 rad is about -28.6°, and (-28.6 % 360
    // + 360) % 360 gives 331.4°. That falls into the last bucket, so the anchors are CENTER_RIGHT.
    double posAngle = ( ( angle % 360 ) + 360 ) % 360;

    CategoryLabelPosition position;

    RectangleAnchor categoryAnchor = RectangleAnchor.RIGHT;
    TextBlockAnchor labelAnchor = null;
    TextAnchor rotateAnchor = null;
    // Degree buckets: [0,70) and [290,360) anchor the block at its right edge, [70,110) at its
    // bottom center, [110,250) at its left edge, and [250,290) at its top center.
    if( posAngle < 70 ) {
      labelAnchor = TextBlockAnchor.CENTER_RIGHT;
      rotateAnchor = TextAnchor.CENTER;
    } else if( posAngle < 110 ) {
      labelAnchor = TextBlockAnchor.BOTTOM_CENTER;
      rotateAnchor = TextAnchor.CENTER;
    } else if( posAngle < 180 ) {
      labelAnchor = TextBlockAnchor.CENTER_LEFT;
      rotateAnchor = TextAnchor.CENTER;
    } else if( posAngle < 250 ) {
      labelAnchor = TextBlockAnchor.CENTER_LEFT;
      rotateAnchor = TextAnchor.CENTER;
    } else if( posAngle < 290 ) {
      labelAnchor = TextBlockAnchor.TOP_CENTER;
      rotateAnchor = TextAnchor.TOP_CENTER;
    } else {
      labelAnchor = TextBlockAnchor.CENTER_RIGHT;
      rotateAnchor = TextAnchor.CENTER_RIGHT;
    }
    // The rotation is negated to match the other positions that applyGroupAxisLabels builds.
    position = new CategoryLabelPosition( categoryAnchor, labelAnchor, rotateAnchor, -rotateTextAngle, CategoryLabelWidthType.RANGE, 0.5f );
    return position;
  }

  /**
   * Mirror of createRightLabelPosition for the LEFT category anchor. Each bucket uses the opposite
   * block anchor; for example 90° gives TOP_CENTER where the right side gives BOTTOM_CENTER.
   */
  private static CategoryLabelPosition createLeftLabelPosition( double rotateTextAngle ) {
    //takes a rotation angle and creates the label position for the left side, chosen by the angle in degrees [0,360)
    double angle = Math.toDegrees( rotateTextAngle );

    // Same normalization into [0, 360) as on the right side, so negative and large angles fall
    // into the same buckets.
    double posAngle = ( ( angle % 360 ) + 360 ) % 360;

    CategoryLabelPosition position;

    RectangleAnchor categoryAnchor = RectangleAnchor.LEFT;
    TextBlockAnchor labelAnchor = null;
    TextAnchor rotateAnchor = null;
    if( posAngle < 70 ) {
      labelAnchor = TextBlockAnchor.CENTER_LEFT;
      rotateAnchor = TextAnchor.CENTER;
    } else if( posAngle < 110 ) {
      labelAnchor = TextBlockAnchor.TOP_CENTER;
      rotateAnchor = TextAnchor.CENTER;
    } else if( posAngle < 180 ) {
      labelAnchor = TextBlockAnchor.CENTER_RIGHT;
      rotateAnchor = TextAnchor.CENTER;
    } else if( posAngle < 250 ) {
      labelAnchor = TextBlockAnchor.CENTER_RIGHT;
      rotateAnchor = TextAnchor.CENTER;
    } else if( posAngle < 290 ) {
      labelAnchor = TextBlockAnchor.BOTTOM_CENTER;
      rotateAnchor = TextAnchor.BOTTOM_CENTER;
    } else {
      labelAnchor = TextBlockAnchor.CENTER_LEFT;
      rotateAnchor = TextAnchor.CENTER_LEFT;
    }
    position = new CategoryLabelPosition( categoryAnchor, labelAnchor, rotateAnchor, -rotateTextAngle, CategoryLabelWidthType.RANGE, 0.5f );
    return position;
  }

  /**
   * Builds one list entry per model marker, in index order, with color and stroke taken from the
   * model. Values are the stored numbers unless a formula is set and the builder has a data
   * helper. Date formulas get the stored value wrapped as a Timestamp, and their result is
   * converted back to epoch milliseconds.
   */
  private static List<Marker> createMarkers( MarkedAxis axis, ReportChartBuilder builder ) {
    List lst = new ArrayList();
    Marker marker = null;
    for( int i = 0; i < axis.getMarkersCount(); i++ ) {
      marker = null;
      AbstractMarker mm = axis.getMarker( i );
      Color color = ColorUtils.toJavaColor( mm.getColor() );
      Stroke stroke = ChartUtils.createStroke( mm.getLineStyle(), mm.getLineWidth() );

      if( axis.getMarker( i ) instanceof LineMarker ) {
        LineMarker hl = (LineMarker)mm;
        double value;
        // Without a data helper the stored value is used even when a formula is present. A
        // non-date formula receives the stored value as its default.
        if( hl.getValueFormula() != null && ( builder.getDataHelper() != null ) ) {
          if( hl.isValueFormulaDate() ) {
            Timestamp ts = new Timestamp( (long)hl.getValue() );
            value = ( (Timestamp)FormulaEvaluator.evalObjectProperty( hl.getValueFormula(), ts, null ) ).getTime();
          } else {
            value = FormulaEvaluator.evalDoubleProperty( hl.getValueFormula(), hl.getValue(), null );
          }
        } else {
          value = hl.getValue();
        }
        marker = new ValueMarker( value, color, stroke );
      } else if( axis.getMarker( i ) instanceof IntervalMarker ) {
        IntervalMarker il = (IntervalMarker)mm;
        double startValue;
        if( il.getFirstValueFormula() != null && ( builder.getDataHelper() != null ) ) {
          if( il.isFirstValueFormulaDate() ) {
            Timestamp ts = new Timestamp( (long)il.getFirstValue() );
            startValue = ( (Timestamp)FormulaEvaluator.evalObjectProperty( il.getFirstValueFormula(), ts, null ) ).getTime();
          } else {
            startValue = FormulaEvaluator.evalDoubleProperty( il.getFirstValueFormula(), il.getFirstValue(), null );
          }
        } else {
          startValue = il.getFirstValue();
        }
        double endValue;
        if( il.getSecondValueFormula() != null && ( builder.getDataHelper() != null ) ) {
          if( il.isFirstValueFormulaDate() ) {
            Timestamp ts = new Timestamp( (long)il.getSecondValue() );
            endValue = ( (Timestamp)FormulaEvaluator.evalObjectProperty( il.getSecondValueFormula(), ts, null ) ).getTime();
          } else {
            endValue = FormulaEvaluator.evalDoubleProperty( il.getSecondValueFormula(), il.getSecondValue(), null );
          }
        } else {
          endValue = il.getSecondValue();
        }
        // The interval is normalized so that start ≤ end; for example first 80 and second 20 give
        // an interval marker from 20 to 80.
        marker = new org.jfree.chart.plot.IntervalMarker( Math.min( startValue, endValue ), Math.max( startValue, endValue ), color, stroke, null, null, 1 );
      }
      lst.add( marker );
    }
    return lst;
  }

  /**
   * The title font and color go to the axis label, and the tick font and color go to the tick
   * labels. The model's title is dereferenced without a null check.
   */
  private static void applyAxisLabelStyle( Axis axis, BaseAxis model ) {
    ChartTitle title = model.getTitle();
    axis.setLabelFont( title.getFont() );
    axis.setLabelPaint( ColorUtils.toJavaColor( title.getColor() ) );
    axis.setTickLabelFont( model.getTickLabelFont() );
    axis.setTickLabelPaint( ColorUtils.toJavaColor( model.getTickLabelColor() ) );
  }

  /**
   * Line color and inversion are always applied. The range settings are skipped when clearRanges
   * is true.
   */
  private static void applyDiscreteAxisSettings( ValueAxis valueAxis, DiscreteNumberAxis yAxis, boolean percentToAutoAxisStyle, boolean clearRanges ) {
    valueAxis.setAxisLinePaint( ColorUtils.toJavaColor( yAxis.getAxisLineColor() ) );

    valueAxis.setInverted( yAxis.isInverseOrder() );

    if( clearRanges ) {
      return;
    }

    NumberRange range = yAxis.getRange();
    // The auto-range flag is copied first. A manual range without bounds therefore turns auto
    // ranging off and keeps the axis' current range.
    valueAxis.setAutoRange( range.isAutoRange() );
    if( !range.isAutoRange() ) {
      if( range.hasBounds() ) {
        valueAxis.setRange( range.getLowerBound(), range.getUpperBound() );
      }
    }
  }

  /**
   * Inversion is the exclusive-or of inverted direction and inverse order, so both true gives a
   * non-inverted axis. Zero is forced into the auto range only when the model does not use
   * automatic scale, and never for percent styles.
   */
  private static void applyContinuousAxisSettings( ValueAxis valueAxis, ContinuousNumberAxis yAxis, boolean percentToAutoAxisStyle ) {
    valueAxis.setVerticalTickLabels( yAxis.isRotateLabels() );
    if( valueAxis instanceof AngledTickLabels ) {
      ( (AngledTickLabels)valueAxis ).setVerticalTickLabelAngle( Math.toRadians( yAxis.getLabelAngle() ) );
    }
    if( yAxis.isInvertedDirection() ) {
      valueAxis.setInverted( !yAxis.isInverseOrder() );
    } else {
      valueAxis.setInverted( yAxis.isInverseOrder() );
    }
    if( valueAxis instanceof NumberAxis && !percentToAutoAxisStyle ) {
      ( (NumberAxis)valueAxis ).setAutoRangeIncludesZero( !yAxis.isAutomaticScale() );
    }
  }

  /**
   * Chooses tick formatting and spacing for a number axis. Spacing comes from an explicit step
   * width first, otherwise from a division count turned into a step length, otherwise from the
   * standard tick units.
   */
  private static void applyNumberTickUnits( NumberAxis valueAxis, DiscreteNumberAxis yAxis, Dataset dataset, ChartStyle style, Locale locale, boolean acrosZeroHelper ) {
    NumberFormat defaultFormat = null;

    boolean percentToAutoAxisStyle = ChartUtils.isPercentStyle( style );

    if( percentToAutoAxisStyle ) {
      // The percent format shows two decimals; for example 0.125 is printed as 12.50% in an
      // English locale.
      DecimalFormat percentFormat = (DecimalFormat)NumberFormat.getPercentInstance( locale );
      percentFormat.applyPattern( "0.00%" );
      defaultFormat = percentFormat;
    } else {
      defaultFormat = NumberFormat.getNumberInstance( locale );
    }

    if( yAxis.getTickLabelFormat() instanceof NumberFormat ) {
      ChartFormat chartFormat = yAxis.getTickLabelFormat();
      // A NumberFormat tick label format from the model overrides both defaults. It receives the
      // system default time zone and the given locale, and this changes the model's own format
      // object.
      chartFormat.setFormatingProperties( new FormatingProperties( TimeZone.getDefault(), locale, -1 ) );
      defaultFormat = (NumberFormat)chartFormat;
    }

    TickUnitSource tickUnits = ChartUtils.createNumberTickUnits( locale );

    Double stepWidth = yAxis.getStepWidth();
    Number numberOfDivisions = yAxis.getNumberOfDivisions();

    // A formula result replaces the stored step width only when it is positive, and the division
    // count only when its intValue is positive. For example, 2.5 divisions is kept as 2.5, while
    // 0.7 is rejected because its intValue is 0.
    if( yAxis.getStepWidthFormula() != null ) {
      Number n = (Number)FormulaEvaluator.evalObjectProperty( yAxis.getStepWidthFormula(), stepWidth, null );
      if( n != null && n.doubleValue() > 0 ) {
        stepWidth = Double.valueOf( n.doubleValue() );
      }
    }
    if( yAxis.getNumberOfDivisionsFormula() != null ) {
      Number n = (Number)FormulaEvaluator.evalObjectProperty( yAxis.getNumberOfDivisionsFormula(), numberOfDivisions, null );
      if( n != null && !(n.intValue() <= 0) ) {
        numberOfDivisions = Double.valueOf( n.doubleValue() );
      }
    }

    // The format override and scale filtering happen only with an explicit NumberFormat or a
    // percent style. When neither a step nor a division count exists, the standard units are
    // filtered by the format's scale.
    if( yAxis.getTickLabelFormat() instanceof NumberFormat || percentToAutoAxisStyle ) {
      valueAxis.setNumberFormatOverride( defaultFormat );

      if( stepWidth == null && numberOfDivisions == null && !percentToAutoAxisStyle ) {
        double formatScale = ChartUtils.getFormatScale( yAxis.getTickLabelFormat() );
        tickUnits = ChartUtils.filterTickUnits( locale, formatScale );
      }
    }
    valueAxis.setStandardTickUnits( tickUnits );

    if( stepWidth != null ) {
      // An explicit step width is used as it is, with the chosen format, and the division logic is
      // skipped entirely.
      valueAxis.setTickUnit( new NumberTickUnit( stepWidth, defaultFormat ), false, true );
    } else if( numberOfDivisions != null ) {
      NumberRange range = yAxis.getRange();
      double length = 0;
      double divisions = numberOfDivisions.doubleValue();
      double min = 0, max = 0;
      // With an auto range the length is measured from the data; with a manual range it comes from
      // the bounds, or is 0 when there are none, which skips the step.
      if( range.isAutoRange() ) {
        boolean ignoreNegative = false;
        // With automatic scale, zero is not forced into the measured data range.
        if( yAxis instanceof ContinuousNumberAxis ) {
          ignoreNegative = ( (ContinuousNumberAxis)yAxis ).isAutomaticScale();
        }
        if( dataset instanceof CategoryDataset ) {
          Range dataRange = findCategoryRange( ignoreNegative, (CategoryDataset)dataset, style );
          length = rangeLength( dataRange );
          if( dataRange != null ) {
            min = dataRange.getLowerBound();
            max = dataRange.getUpperBound();
          }
        } else if( dataset instanceof XYDataset ) {
          Range dataRange = findXYRange( ignoreNegative, acrosZeroHelper, (XYDataset)dataset );
          length = rangeLength( dataRange );
          if( dataRange != null ) {
            min = dataRange.getLowerBound();
            max = dataRange.getUpperBound();
          }
        }
      } else {
        if( range.hasBounds() ) {
          length = range.getUpperBound() - range.getLowerBound();
        }
      }

      // For example, data 0..95 with 4 divisions gives stepLen 23.75. getCeilingTickUnit then
      // picks the smallest standard unit at least that large. A length of 0 skips the tick unit
      // entirely.
      double stepLen = length / divisions;
      if( stepLen > 0 ) {
        TickUnitSource units = valueAxis.getStandardTickUnits();
        if( units != null ) {
          NumberTickUnit unit = (NumberTickUnit)units.getCeilingTickUnit( stepLen );
          valueAxis.setTickUnit( unit, false, true );

          // For auto ranges the axis is stretched so that the divisions fit exactly. An
          // all-positive range gets upper = min + size·divisions, e.g. 0 + 25·4 = 100. An
          // all-negative range gets lower = max − size·divisions.
          if( range.isAutoRange() ) {
            double lower = valueAxis.getRange().getLowerBound();
            double upper = valueAxis.getRange().getUpperBound();
            if( lower >= 0 && upper >= 0 ) {
              valueAxis.setUpperBound( ( unit.getSize() * divisions ) + min );
            } else if( lower <= 0 && upper <= 0 ) {
              valueAxis.setLowerBound( ( -1 * unit.getSize() * divisions ) + max );
            } else {
              // For a range that crosses zero, each side is widened to at least half the span. For
              // example, unit 20 and 4 divisions give val = 40, so a -30..50 axis becomes -40..50.
              double val = ( unit.getSize() * divisions ) / 2;
              valueAxis.setUpperBound( Math.max( upper, val ) );
              valueAxis.setLowerBound( Math.min( lower, -1 * val ) );
            }
          }
        }
      }
    }
  }

  /**
   * Picks how the data extent is measured for each style. Simple bars, plain lines and unknown
   * styles use value bounds; stacked bars and non-percent areas use stacked totals; percent
   * variants use the fixed range 0..1. Zero is added to the simple bar and line bounds unless
   * ignoreNegativeBounds is set, so values 20..80 become 0..80. A bar style that is none of the
   * listed kinds yields null.
   */
  private static Range findCategoryRange( boolean ignoreNegativeBounds, CategoryDataset dataset, ChartStyle style ) {
    Range result = null;
    if( style instanceof BarStyle ) {
      if( ( (BarStyle)style ).isSimpleBar() ) {
        result = DatasetUtilities.findRangeBounds( dataset );
        if( result != null ) {
          if( !ignoreNegativeBounds ) {
            result = Range.expandToInclude( result, 0 );
          }
        }
      } else if( ( (BarStyle)style ).isStackedBar() ) {
        result = DatasetUtilities.findStackedRangeBounds( dataset );
      } else if( ( (BarStyle)style ).isPercentBar() ) {
        result = new Range( 0, 1 );
      }
    } else if( style instanceof LineStyle ) {
      if( ( (LineStyle)style ).isPercentLine() ) {
        result = new Range( 0, 1 );
      } else {
        result = DatasetUtilities.findRangeBounds( dataset );
        if( result != null ) {
          if( !ignoreNegativeBounds ) {
            result = Range.expandToInclude( result, 0 );
          }
        }
      }
    } else if( style instanceof AreaStyle ) {
      if( ( (AreaStyle)style ).isPercentArea() ) {
        result = new Range( 0, 1 );
      } else {
        result = DatasetUtilities.findStackedRangeBounds( dataset );
      }
    } else if( style instanceof ContinuousBarStyle ) {
      if( ( (ContinuousBarStyle)style ).isSimpleBar() ) {
        result = DatasetUtilities.findRangeBounds( dataset );
        if( result != null ) {
          if( !ignoreNegativeBounds ) {
            result = Range.expandToInclude( result, 0 );
          }
        }
      } else if( ( (ContinuousBarStyle)style ).isStackedBar() ) {
        result = DatasetUtilities.findStackedRangeBounds( dataset );
      }
    } else {
      result = DatasetUtilities.findRangeBounds( dataset );
    }

    return result;
  }

  /**
   * A null range counts as length 0, so the caller sets no tick unit.
   */
  private static double rangeLength( Range range ) {
    if( range == null ) {
      return 0;
    }
    return range.getUpperBound() - range.getLowerBound();
  }

  /**
   * acrosZeroHelper selects the x (domain) bounds instead of the y (range) bounds. Zero is
   * included unless ignoreNegativeBounds is set.
   */
  private static Range findXYRange( boolean ignoreNegativeBounds, boolean acrosZeroHelper, XYDataset dataset ) {
    Range result = null;
    if( acrosZeroHelper ) {
      result = DatasetUtilities.findDomainBounds( dataset );
    } else {
      result = DatasetUtilities.findRangeBounds( dataset );
    }
    if( result != null ) {
      if( !ignoreNegativeBounds ) {
        result = Range.expandToInclude( result, 0 );
      }
    }
    return result;
  }

  /**
   * Applies line color, exclusive-or inversion, an optional fixed date range, label rotation, tick
   * format and an optional fixed step to a date axis. clearRanges suppresses both the fixed range
   * and the fixed step.
   */
  private static void applyDateAxisSettings( DateAxis valueAxis, ContinuousDateAxis yAxis, boolean clearRanges, FormatingProperties props ) {
    valueAxis.setAxisLinePaint( ColorUtils.toJavaColor( yAxis.getAxisLineColor() ) );

    if( yAxis.isInvertedDirection() ) {
      valueAxis.setInverted( !yAxis.isInverseOrder() );
    } else {
      valueAxis.setInverted( yAxis.isInverseOrder() );
    }

    if( !clearRanges ) {
      DateRange dateRange = yAxis.getDateRange();
      valueAxis.setAutoRange( dateRange.isAutoRange() );
      if( !dateRange.isAutoRange() ) {
        if( dateRange.hasBounds() ) {
          // Expression needs to be evaluated
          if( dateRange.getUpperBoundFormula() != null ) {
            Object value = FormulaEvaluator.evalObjectProperty( dateRange.getUpperBoundFormula(), new Date( 0 ), null );
            if( value != null && value instanceof Date ) {
              valueAxis.setMaximumDate( (Date)value );
            }
          } else {
            valueAxis.setMaximumDate( dateRange.getUpperBound() );
          }
          if( dateRange.getLowerBoundFormula() != null ) {
            Object value = FormulaEvaluator.evalObjectProperty( dateRange.getLowerBoundFormula(), new Date( 0 ), null );
            if( value != null && value instanceof Date ) {
              valueAxis.setMinimumDate( (Date)value );
            }
          } else {
            valueAxis.setMinimumDate( dateRange.getLowerBound() );
          }
        }
      }
    }

    // Label rotation and angle are applied whether or not ranges are cleared.
    valueAxis.setVerticalTickLabels( yAxis.isRotateLabels() );
    if( valueAxis instanceof AngledTickLabels ) {
      ( (AngledTickLabels)valueAxis ).setVerticalTickLabelAngle( Math.toRadians( yAxis.getLabelAngle() ) );
    }

    // A DateFormat from the model overrides the tick labels. Otherwise the standard date units
    // built from the properties drive the automatic tick choice.
    ChartFormat format = yAxis.getTickLabelFormat();
    if( format instanceof DateFormat ) {
      valueAxis.setDateFormatOverride( ChartUtils.applyProperties( (DateFormat)format, props ) );
    } else {
      valueAxis.setStandardTickUnits( ChartUtils.createDateTickUnits( props ) );
    }

    // A fixed step needs a step type, and the count defaults to 1, so a type without a count gives
    // one tick per unit of that type. The step format is the model's DateFormat if present,
    // otherwise one created for the step type.
    if( !clearRanges && yAxis.getDateStepWidthType() != null ) {
      int dtstepType = ChartUtils.toDateUnit( yAxis.getDateStepWidthType() );
      int dtstep = 1;
      if( yAxis.getNumberOfDateSteps() != null ) {
        dtstep = yAxis.getNumberOfDateSteps();
      }
      DateFormat dtstepFormat = null;
      if( format instanceof DateFormat ) {
        dtstepFormat = ChartUtils.applyProperties( (DateFormat)format, props );
      } else {
        dtstepFormat = ChartUtils.createDateFormat( dtstepType, props );
      }
      valueAxis.setTickUnit( new DateTickUnit( dtstepType, dtstep, dtstepFormat ) );
    }
  }
}

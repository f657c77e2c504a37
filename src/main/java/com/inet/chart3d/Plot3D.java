package com.inet.chart3d;

import com.inet.chart3d.axis.Axis3D;
import com.inet.chart3d.axis.Axis3DType;
import com.inet.chart3d.axis.AxisType;
import com.inet.chart3d.axis.ValueAxis3D;
import com.inet.chart3d.geom.Bar3D;
import com.inet.chart3d.geom.Box3D;
import com.inet.chart3d.geom.Canvas3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Polygon3D;
import com.inet.chart3d.painter.FacePainter;
import com.inet.chart3d.painter.Painter3DUtils;
import com.inet.chart3d.painter.ShapePainter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.text.TextUtilities;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

/**
 * A plot that shows a category dataset in three dimensions: the categories (columns) along the
 * width, the series (rows) along the depth and the values along the height, drawn as bars of
 * different shapes, floating cubes, connected areas or surfaces, in front of a floor and two walls.
 */
public class Plot3D extends Plot {

  /** Boxes. */
  public static final int BAR = 0;

  /** Pyramids. */
  public static final int PYRAMID = 1;

  /** Octagonal prisms. */
  public static final int OCTAGON = 2;

  /** Boxes with cut corners. */
  public static final int CUTCORNER = 3;

  /** Cylinders. */
  public static final int CYLINDER = 4;

  /** Cones. */
  public static final int CONE = 5;

  /** Cubes floating at the height of their values. */
  public static final int FLOATING_CUBES = 6;

  /** An area for each series, connecting the values of the categories. */
  public static final int AREA_CONNECTED_SERIES = 7;

  /** An area for each category, connecting the values of the series. */
  public static final int AREA_CONNECTED_GROUPS = 8;

  /** A surface through all values. */
  public static final int SURFACE = 9;

  /** A solid block under a surface through all values. */
  public static final int SURFACE_SOLID = 10;

  /** The walls between the values of a surface. */
  public static final int SURFACE_HONEYCOMB = 11;

  /** The width and depth of a bar as part of its cell. */
  private static final double BAR_SIZE = 0.6;

  private CategoryDataset dataset;

  private int chartStyle = BAR;

  private final Map<AxisType, Axis3D> axes = new EnumMap<AxisType, Axis3D>( AxisType.class );

  private final List<Paint> paints = new ArrayList<Paint>();

  private Paint wallPaint = new Color( 0xE0, 0xE0, 0xE0 );

  private Paint floorPaint = new Color( 0xC0, 0xC0, 0xC0 );

  /**
   * Rotation and elevation in degrees, then the distance as a multiple of the scene size.
   */
  private double[] viewParams = { 30, 20, 0 };

  private boolean colorByRows;

  private boolean drawOutline = true;

  private boolean summaryValuesVisible;

  private boolean summaryValuesLabelsVisible;

  private Font summaryValuesFont = new Font( "SansSerif", Font.PLAIN, 8 );

  private Paint summaryValuesPaint = Color.BLACK;

  private NumberFormat summaryValuesFormatter = NumberFormat.getNumberInstance();

  private boolean columnInverted;

  private boolean rowInverted;

  private boolean inverted;

  private Paint columnAxisPaint = Color.GRAY;

  private Paint rowAxisPaint = Color.GRAY;

  private Paint summaryAxisPaint = Color.GRAY;

  private boolean gridLinesVisible = true;

  private Paint gridLinesPaint = Color.LIGHT_GRAY;

  private Range range;

  private boolean autoSummaryAxisFormatting = true;

  /**
   * Null means automatic. An explicit step takes precedence over this.
   */
  private Integer divisionsCount;

  private Double stepWidth;

  /**
   * Creates a plot.
   * 
   * @param dataset the dataset, may be null
   */
  public Plot3D( CategoryDataset dataset ) {
    this.dataset = dataset;
    setInsets( new RectangleInsets( 4, 4, 4, 4 ) );
  }

  @Override
  public String getPlotType() {
    return "3D Plot";
  }

  /**
   * @return the dataset, may be null
   */
  public CategoryDataset getDataset() {
    return dataset;
  }

  /**
   * @param style one of the style constants
   */
  public void setChartStyle( int style ) {
    // This relies on the style constants being contiguous from BAR to SURFACE_HONEYCOMB.
    if( style < BAR || style > SURFACE_HONEYCOMB ) {
      throw new IllegalArgumentException( "Unknown 3D chart style: " + style );
    }
    this.chartStyle = style;
    fireChangeEvent();
  }

  /**
   * @return the style, one of the style constants
   */
  public int getChartStyle() {
    return chartStyle;
  }

  /**
   * Sets an axis; it replaces the axis of the same role.
   * 
   * @param axis the axis
   */
  public void setAxis( Axis3D axis ) {
    // There is one axis per AxisType; the type of the given axis is the key.
    axes.put( axis.getType(), axis );
    fireChangeEvent();
  }

  /**
   * Returns an axis.
   * 
   * @param type the axis
   * @return the axis, null if not set
   */
  public Axis3D getAxis( Axis3DType type ) {
    return axes.get( type.getAxisType() );
  }

  /**
   * Returns the paint of an item: by its row (series), or by its column (category) when the colors
   * change along the rows.
   * 
   * @param row the row
   * @param column the column
   * @return the paint
   */
  public Paint getPaint( int row, int column ) {
    // Colours are fetched lazily and kept, so each series or category keeps its colour across
    // drawings. An index below 0 uses the first colour, and gray is used when no drawing supplier
    // is set.
    int index = Math.max( 0, colorByRows ? column : row );
    while( paints.size() <= index ) {
      paints.add( getDrawingSupplier() != null ? getDrawingSupplier().getNextPaint() : Color.GRAY );
    }
    return paints.get( index );
  }

  /**
   * @param paint the paint of the walls
   */
  public void setWallPaint( Paint paint ) {
    this.wallPaint = paint;
    fireChangeEvent();
  }

  /**
   * @param paint the paint of the floor
   */
  public void setFloorPaint( Paint paint ) {
    this.floorPaint = paint;
    fireChangeEvent();
  }

  /**
   * Sets the view: the rotation around the vertical axis and the elevation in degrees, and the
   * viewing distance as a multiple of the scene size (0 for a parallel projection).
   * 
   * @param params the three view parameters
   */
  public void setViewParams( double[] params ) {
    if( params == null || params.length != 3 ) {
      throw new IllegalArgumentException( "Three view parameters are required." );
    }
    // A copy is stored, so later changes to the caller's array do not affect the plot.
    this.viewParams = params.clone();
    fireChangeEvent();
  }

  /**
   * @param byRows true to change the colors along each row (by category), false to color by series
   */
  public void setColorByRows( boolean byRows ) {
    this.colorByRows = byRows;
    // The kept colours belonged to the other kind of index, so they are fetched again.
    paints.clear();
    fireChangeEvent();
  }

  /**
   * @return whether the faces get an outline
   */
  public boolean isDrawOutline() {
    return drawOutline;
  }

  /**
   * @param draw whether the faces get an outline
   */
  public void setDrawOutline( boolean draw ) {
    this.drawOutline = draw;
    fireChangeEvent();
  }

  /**
   * @param visible whether the values are written at the items
   */
  public void setSummaryValuesVisible( boolean visible ) {
    this.summaryValuesVisible = visible;
    fireChangeEvent();
  }

  /**
   * @param visible whether the category and series names are written at the items
   */
  public void setSummaryValuesLabelsVisible( boolean visible ) {
    this.summaryValuesLabelsVisible = visible;
    fireChangeEvent();
  }

  /**
   * @return the font of the values at the items
   */
  public Font getSummaryValuesFont() {
    return summaryValuesFont;
  }

  /**
   * @param font the font of the values at the items
   */
  public void setSummaryValuesFont( Font font ) {
    this.summaryValuesFont = font;
    fireChangeEvent();
  }

  /**
   * @return the paint of the values at the items
   */
  public Paint getSummaryValuesPaint() {
    return summaryValuesPaint;
  }

  /**
   * @param paint the paint of the values at the items
   */
  public void setSummaryValuesPaint( Paint paint ) {
    this.summaryValuesPaint = paint;
    fireChangeEvent();
  }

  /**
   * @return the format of the values at the items
   */
  public NumberFormat getSummaryValuesFormatter() {
    return summaryValuesFormatter;
  }

  /**
   * @param format the format of the values at the items
   */
  public void setSummaryValuesFormatter( NumberFormat format ) {
    this.summaryValuesFormatter = format;
    fireChangeEvent();
  }

  /**
   * @param inverted whether the columns run in reverse order
   */
  public void setColumnInverted( boolean inverted ) {
    this.columnInverted = inverted;
    fireChangeEvent();
  }

  /**
   * @param inverted whether the rows run in reverse order
   */
  public void setRowInverted( boolean inverted ) {
    this.rowInverted = inverted;
    fireChangeEvent();
  }

  /**
   * @param inverted whether the values grow downwards
   */
  public void setInverted( boolean inverted ) {
    this.inverted = inverted;
    fireChangeEvent();
  }

  /**
   * @param paint the paint of the column axis line
   */
  public void setColumnAxisPaint( Paint paint ) {
    this.columnAxisPaint = paint;
    fireChangeEvent();
  }

  /**
   * @param paint the paint of the row axis line
   */
  public void setRowAxisPaint( Paint paint ) {
    this.rowAxisPaint = paint;
    fireChangeEvent();
  }

  /**
   * @param paint the paint of the value axis line
   */
  public void setSummaryAxisPaint( Paint paint ) {
    this.summaryAxisPaint = paint;
    fireChangeEvent();
  }

  /**
   * @param visible whether gridlines are drawn on the walls at the value ticks
   */
  public void setGridLinesVisible( boolean visible ) {
    this.gridLinesVisible = visible;
    fireChangeEvent();
  }

  /**
   * @param paint the paint of the gridlines
   */
  public void setGridLinesPaint( Paint paint ) {
    this.gridLinesPaint = paint;
    fireChangeEvent();
  }

  /**
   * @param range the fixed value range, null for a range that follows the data
   */
  public void setRange( Range range ) {
    this.range = range;
    fireChangeEvent();
  }

  /**
   * @param auto true to format the value ticks automatically, false to use the format of the value axis
   */
  public void setAutoSummaryAxisFormatting( boolean auto ) {
    this.autoSummaryAxisFormatting = auto;
    fireChangeEvent();
  }

  /**
   * @param count the number of divisions of the value axis, null for automatic
   */
  public void setDivisionsCount( Integer count ) {
    this.divisionsCount = count;
    fireChangeEvent();
  }

  /**
   * @param step the step between the value ticks, null for automatic
   */
  public void setStepWidth( Double step ) {
    this.stepWidth = step;
    fireChangeEvent();
  }

  /**
   * The geometry of one drawing: data, value scale and projection.
   */
  private final class Scene {

    private final int rows;

    private final int columns;

    private final double min;

    private final double max;

    private final double step;

    private final double height;

    private final Canvas3D canvas;

    private final RenderContext3D context;

    private final boolean frontIsZ0;

    private final boolean rightIsX1;

    Scene( Graphics2D g2, Rectangle2D area ) {
      rows = dataset.getRowCount();
      columns = dataset.getColumnCount();
      // Starting at 0 keeps zero inside the automatic range, so bars always grow from zero. For
      // values 3 to 17 the range is 0 to 17.
      double lo = 0;
      double hi = 0;
      for( int r = 0; r < rows; r++ ) {
        for( int c = 0; c < columns; c++ ) {
          double v = DatasetValues.getValue( dataset, r, c );
          lo = Math.min( lo, v );
          hi = Math.max( hi, v );
        }
      }
      if( range != null ) {
        lo = range.getLowerBound();
        hi = range.getUpperBound();
      }
      // An empty or reversed range is widened to 1 so that the step and y() never divide by zero.
      // For example, all values 0 gives 0 to 1.
      if( hi - lo <= 0 ) {
        hi = lo + 1;
      }
      double s;
      // The order of precedence is an explicit step, then a number of divisions, then a rounded
      // fifth of the range.
      if( stepWidth != null && stepWidth.doubleValue() > 0 ) {
        s = stepWidth.doubleValue();
      } else if( divisionsCount != null && divisionsCount.intValue() > 0 ) {
        s = ( hi - lo ) / divisionsCount.intValue();
      } else {
        s = niceStep( ( hi - lo ) / 5 );
      }
      // Only the automatic range is widened out to whole steps. For values -3 to 17 the step is
      // niceStep(4) = 5, and the range becomes -5 to 20.
      if( range == null ) {
        lo = Math.floor( lo / s ) * s;
        hi = Math.ceil( hi / s ) * s;
      }
      min = lo;
      max = hi;
      step = s;
      // Must be set before point() is called below. The height is 0.75 of the larger of columns
      // and rows, and at least 1; 4 columns and 3 rows give 3.
      height = Math.max( 1, Math.max( columns, rows ) * 0.75 );

      double rotation = viewParams[0];
      double elevation = viewParams[1];
      double size = Math.max( height, Math.max( columns, rows ) );
      double distance = viewParams[2] > 0 ? viewParams[2] * size : 0;
      // This canvas has scale 1 and no offset. It only measures the screen extent of the eight
      // corners of the scene box, from which the real scale and centre are derived.
      Canvas3D unit = new Canvas3D( g2, rotation, elevation, distance, 1, 0, 0 );
      double minX = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE;
      double minY = Double.MAX_VALUE;
      double maxY = -Double.MAX_VALUE;
      for( int i = 0; i < 8; i++ ) {
        Point3D p = unit.project( point( ( i & 1 ) == 0 ? 0 : columns, ( i & 2 ) == 0 ? 0 : height, ( i & 4 ) == 0 ? 0 : rows ) );
        minX = Math.min( minX, p.getScreenX() );
        maxX = Math.max( maxX, p.getScreenX() );
        minY = Math.min( minY, p.getScreenY() );
        maxY = Math.max( maxY, p.getScreenY() );
      }
      // room for the labels and titles of the axes
      double w = area.getWidth() * 0.7;
      double h = area.getHeight() * 0.7;
      // The 1e-6 floor keeps a flat projected extent from dividing by zero. The smaller ratio fits
      // the box into 70% of the area in both directions.
      double scale = Math.min( w / Math.max( 1e-6, maxX - minX ), h / Math.max( 1e-6, maxY - minY ) );
      double cx = area.getCenterX() - ( minX + maxX ) / 2 * scale;
      double cy = area.getCenterY() - ( minY + maxY ) / 2 * scale;
      canvas = new Canvas3D( g2, rotation, elevation, distance, scale, cx, cy );
      context = new RenderContext3D( Plot3D.this, canvas );
      // A smaller depth is nearer the viewer, as the back-to-front sort in drawItems assumes.
      // These two flags pick the near and far sides for the walls, axes and block faces, so they
      // must follow the canvas assignment.
      frontIsZ0 = depth( point( columns / 2.0, 0, 0 ) ) < depth( point( columns / 2.0, 0, rows ) );
      rightIsX1 = depth( point( columns, 0, rows / 2.0 ) ) < depth( point( 0, 0, rows / 2.0 ) );
    }

    /**
     * Returns a point of the scene; x, y and z run from 0 to the columns, height and rows.
     */
    Point3D point( double x, double y, double z ) {
      // Moves the centre of the box to the origin. With 4 columns, x from 0 to 4 becomes -2 to 2.
      return new Point3D( x - columns / 2.0, y - height / 2, z - rows / 2.0 );
    }

    /**
     * Gives 0 while the canvas is not yet set, which is during the constructor before the final
     * canvas is created.
     */
    double depth( Point3D p ) {
      return canvas == null ? 0 : canvas.project( p ).x();
    }

    /**
     * Returns the height of a value.
     */
    double y( double value ) {
      // Clamped into min..max, so with a fixed range an item never leaves the box.
      double v = Math.max( min, Math.min( max, value ) );
      double y = ( v - min ) / ( max - min ) * height;
      return inverted ? height - y : y;
    }

    /**
     * Returns the dataset value of a displayed cell.
     */
    double value( int row, int column ) {
      return DatasetValues.getValue( dataset, dataRow( row ), dataColumn( column ) );
    }

    /**
     * The mapping from display index to data index is its own inverse. With 5 rows and rowInverted
     * set, row 0 shows data row 4.
     */
    int dataRow( int row ) {
      return rowInverted ? rows - 1 - row : row;
    }

    int dataColumn( int column ) {
      return columnInverted ? columns - 1 - column : column;
    }

    /**
     * Returns the code of the block sides that face the viewer, as the face painters expect it.
     */
    int visibleSides() {
      // There is one code per combination of near z side and near x side.
      if( frontIsZ0 ) {
        return rightIsX1 ? 5 : 7;
      }
      return rightIsX1 ? 6 : 8;
    }
  }

  /**
   * Rounds a step up to 1, 2 or 5 times a power of ten.
   */
  private static double niceStep( double raw ) {
    if( raw <= 0 ) {
      return 1;
    }
    // A non-positive raw step returns 1 above, which also keeps log10 off zero and negatives. A
    // raw step of 3.2 gives 5, and 0.034 gives 0.05.
    double magnitude = Math.pow( 10, Math.floor( Math.log10( raw ) ) );
    double f = raw / magnitude;
    double nice = f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10;
    return nice * magnitude;
  }

  @Override
  public void draw( Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState, PlotRenderingInfo info ) {
    if( info != null ) {
      info.setPlotArea( area );
    }
    Rectangle2D dataArea = (Rectangle2D)area.clone();
    getInsets().trim( dataArea );
    if( info != null ) {
      info.setDataArea( dataArea );
    }
    drawBackground( g2, dataArea );
    if( dataset == null || dataset.getRowCount() == 0 || dataset.getColumnCount() == 0 ) {
      drawNoDataMessage( g2, dataArea );
      drawOutline( g2, dataArea );
      return;
    }
    Shape clip = g2.getClip();
    g2.clip( dataArea );
    // Walls, then items, then axes, so the items cover the walls and the axis lines and labels
    // stay on top. The clip is restored afterwards.
    Scene scene = new Scene( g2, dataArea );
    drawWalls( g2, scene );
    drawItems( scene );
    drawAxes( g2, scene );
    g2.setClip( clip );
    drawOutline( g2, dataArea );
  }

  /**
   * Draws the floor and the two walls at the far sides, with the gridlines.
   */
  private void drawWalls( Graphics2D g2, Scene s ) {
    // The walls stand on the sides opposite the viewer.
    double zFar = s.frontIsZ0 ? s.rows : 0;
    double xFar = s.rightIsX1 ? 0 : s.columns;
    Polygon3D floor = new Polygon3D( new Point3D[] { s.point( 0, 0, 0 ), s.point( s.columns, 0, 0 ), s.point( s.columns, 0, s.rows ),
                    s.point( 0, 0, s.rows ) } );
    Polygon3D backWall = new Polygon3D( new Point3D[] { s.point( 0, 0, zFar ), s.point( s.columns, 0, zFar ), s.point( s.columns, s.height, zFar ),
                    s.point( 0, s.height, zFar ) } );
    Polygon3D sideWall = new Polygon3D( new Point3D[] { s.point( xFar, 0, 0 ), s.point( xFar, 0, s.rows ), s.point( xFar, s.height, s.rows ),
                    s.point( xFar, s.height, 0 ) } );
    Stroke stroke = g2.getStroke();
    for( Object[] face : new Object[][] { { floor, floorPaint }, { backWall, wallPaint }, { sideWall, wallPaint } } ) {
      // A null paint leaves the face unfilled, but its outline is still drawn.
      if( face[1] != null ) {
        s.canvas.setPaint( (Paint)face[1] );
        s.canvas.fillPolygon( (Polygon3D)face[0] );
      }
      s.canvas.setPaint( Color.GRAY );
      s.canvas.setStroke( new BasicStroke( 0.5f ) );
      s.canvas.drawPolygon( (Polygon3D)face[0] );
    }
    if( gridLinesVisible && gridLinesPaint != null ) {
      s.canvas.setPaint( gridLinesPaint );
      s.canvas.setStroke( new BasicStroke( 0.5f ) );
      // The step/1e6 slack keeps the top tick when repeated addition lands just above max.
      for( double v = s.min; v <= s.max + s.step / 1e6; v += s.step ) {
        double y = s.y( v );
        line( g2, s, s.point( 0, y, zFar ), s.point( s.columns, y, zFar ) );
        line( g2, s, s.point( xFar, y, 0 ), s.point( xFar, y, s.rows ) );
      }
    }
    g2.setStroke( stroke );
  }

  private static void line( Graphics2D g2, Scene s, Point3D a, Point3D b ) {
    Point3D p = s.canvas.project( a );
    Point3D q = s.canvas.project( b );
    g2.draw( new Line2D.Double( p.getScreenX(), p.getScreenY(), q.getScreenX(), q.getScreenY() ) );
  }

  /**
   * Draws the items from back to front.
   */
  private void drawItems( final Scene s ) {
    List<Object[]> items = new ArrayList<Object[]>();
    // The base is the height of zero clamped into the range. With a range of 10 to 50 the blocks
    // rise from the bottom of the box.
    double base = s.y( Math.max( s.min, Math.min( s.max, 0 ) ) );
    int sides = s.visibleSides();
    switch( chartStyle ) {
      case AREA_CONNECTED_SERIES:
      case AREA_CONNECTED_GROUPS: {
        boolean bySeries = chartStyle == AREA_CONNECTED_SERIES;
        int lines = bySeries ? s.rows : s.columns;
        int points = bySeries ? s.columns : s.rows;
        for( int l = 0; l < lines; l++ ) {
          // At least one block is made per line, so a single point still shows as a thin block.
          for( int p = 0; p < Math.max( 1, points - 1 ); p++ ) {
            int r0 = bySeries ? l : p;
            int c0 = bySeries ? p : l;
            int r1 = bySeries ? l : Math.min( p + 1, points - 1 );
            int c1 = bySeries ? Math.min( p + 1, points - 1 ) : l;
            double t0 = s.y( s.value( r0, c0 ) );
            double t1 = s.y( s.value( r1, c1 ) );
            // With several points, a block spans from the centre of cell p to the centre of cell
            // p+1. A single point spans 0.2 to 0.8 of its cell.
            double a0 = points > 1 ? p + 0.5 : p + 0.2;
            double a1 = points > 1 ? p + 1.5 : p + 0.8;
            double b0 = l + 0.2;
            double b1 = l + 0.8;
            Point3D[] v = bySeries
                            ? new Point3D[] { s.point( a0, base, b0 ), s.point( a1, base, b0 ), s.point( a1, base, b1 ), s.point( a0, base, b1 ),
                                            s.point( a0, t0, b0 ), s.point( a1, t1, b0 ), s.point( a1, t1, b1 ), s.point( a0, t0, b1 ) }
                            : new Point3D[] { s.point( b0, base, a0 ), s.point( b1, base, a0 ), s.point( b1, base, a1 ), s.point( b0, base, a1 ),
                                            s.point( b0, t0, a0 ), s.point( b1, t0, a0 ), s.point( b1, t1, a1 ), s.point( b0, t1, a1 ) };
            // The block takes the data row and column of its far end, which selects its paint.
            Box3D block = new Box3D( v, s.dataRow( r1 ), s.dataColumn( c1 ) );
            block.setVisibleSides( sides );
            items.add( new Object[] { block, centerDepth( s, v ) } );
          }
        }
        break;
      }
      case SURFACE:
      case SURFACE_SOLID:
      case SURFACE_HONEYCOMB: {
        // Each block joins the centres of four neighbouring cells. A single row or column
        // collapses to the 0.2 to 0.8 band of its cell.
        int rowSteps = Math.max( 1, s.rows - 1 );
        int columnSteps = Math.max( 1, s.columns - 1 );
        for( int r = 0; r < rowSteps; r++ ) {
          for( int c = 0; c < columnSteps; c++ ) {
            int r1 = Math.min( r + 1, s.rows - 1 );
            int c1 = Math.min( c + 1, s.columns - 1 );
            double x0 = s.columns > 1 ? c + 0.5 : 0.2;
            double x1 = s.columns > 1 ? c + 1.5 : 0.8;
            double z0 = s.rows > 1 ? r + 0.5 : 0.2;
            double z1 = s.rows > 1 ? r + 1.5 : 0.8;
            Point3D[] v = { s.point( x0, base, z0 ), s.point( x1, base, z0 ), s.point( x1, base, z1 ), s.point( x0, base, z1 ),
                            s.point( x0, s.y( s.value( r, c ) ), z0 ), s.point( x1, s.y( s.value( r, c1 ) ), z0 ),
                            s.point( x1, s.y( s.value( r1, c1 ) ), z1 ), s.point( x0, s.y( s.value( r1, c ) ), z1 ) };
            Box3D block = new Box3D( v, s.dataRow( r ), s.dataColumn( c1 ) );
            block.setVisibleSides( sides );
            items.add( new Object[] { block, centerDepth( s, v ) } );
          }
        }
        break;
      }
      default:
        for( int r = 0; r < s.rows; r++ ) {
          for( int c = 0; c < s.columns; c++ ) {
            double value = s.value( r, c );
            double margin = ( 1 - BAR_SIZE ) / 2;
            Bar3D bar;
            if( chartStyle == FLOATING_CUBES ) {
              // The cube height shrinks with the ratio of height to the larger grid size, so that
              // it is never taller than 0.6. With 4 columns the height is 3, and the cube is 0.6 *
              // 0.75 = 0.45, centred on the value.
              double cube = BAR_SIZE * Math.min( 1, s.height / Math.max( 1, Math.max( s.rows, s.columns ) ) );
              bar = new Bar3D( s.point( c + margin, s.y( value ) - cube / 2, r + margin ), BAR_SIZE, cube, BAR_SIZE, s.dataRow( r ),
                               s.dataColumn( c ), value );
            } else {
              double top = s.y( value );
              // Top minus base is negative for values below zero, and for every positive value
              // when inverted. Negating the value then keeps its sign matching the direction of
              // the bar.
              bar = new Bar3D( s.point( c + margin, base, r + margin ), BAR_SIZE, top - base, BAR_SIZE, s.dataRow( r ), s.dataColumn( c ),
                               inverted ? -value : value );
            }
            items.add( new Object[] { bar, Double.valueOf( s.depth( s.point( c + 0.5, s.height / 2, r + 0.5 ) ) ) } );
          }
        }
    }
    // Sorted by descending depth so the farthest items are painted first and nearer ones cover
    // them.
    Collections.sort( items, ( a, b ) -> Double.compare( (Double)b[1], (Double)a[1] ) );
    ShapePainter shapePainter = ShapePainter.create( chartStyle );
    FacePainter facePainter = FacePainter.create( chartStyle == SURFACE_HONEYCOMB );
    for( Object[] item : items ) {
      if( item[0] instanceof Bar3D ) {
        Bar3D bar = (Bar3D)item[0];
        Painter3DUtils.drawSortedPolygons( shapePainter.createBarPolygons( bar, s.canvas, s.context ), s.canvas, s.context );
        if( summaryValuesVisible || summaryValuesLabelsVisible ) {
          Painter3DUtils.drawSummaryValue( bar, s.canvas, s.context, summaryValuesVisible, summaryValuesLabelsVisible );
        }
      } else if( chartStyle == SURFACE ) {
        Box3D block = (Box3D)item[0];
        Polygon3D top = new Polygon3D( new Point3D[] { block.getVertex( 4 ), block.getVertex( 5 ), block.getVertex( 6 ), block.getVertex( 7 ) } );
        top.setPaint( getPaint( block.getRow(), block.getColumn() ) );
        Painter3DUtils.drawPolygons( new Polygon3D[] { top }, s.canvas, s.context, false );
      } else {
        facePainter.drawBlock( (Box3D)item[0], s.canvas, s.context );
      }
    }
  }

  private static Double centerDepth( Scene s, Point3D[] vertices ) {
    double x = 0;
    double y = 0;
    double z = 0;
    for( Point3D p : vertices ) {
      x += p.x();
      y += p.y();
      z += p.z();
    }
    return Double.valueOf( s.depth( new Point3D( x / vertices.length, y / vertices.length, z / vertices.length ) ) );
  }

  /**
   * Draws the axis lines, the tick labels and the titles.
   */
  private void drawAxes( Graphics2D g2, Scene s ) {
    double zNear = s.frontIsZ0 ? 0 : s.rows;
    double zFar = s.frontIsZ0 ? s.rows : 0;
    double xNear = s.rightIsX1 ? s.columns : 0;
    double xFar = s.rightIsX1 ? 0 : s.columns;
    g2.setStroke( new BasicStroke( 1f ) );
    g2.setPaint( columnAxisPaint );
    line( g2, s, s.point( 0, 0, zNear ), s.point( s.columns, 0, zNear ) );
    g2.setPaint( rowAxisPaint );
    line( g2, s, s.point( xNear, 0, 0 ), s.point( xNear, 0, s.rows ) );
    g2.setPaint( summaryAxisPaint );
    line( g2, s, s.point( xFar, 0, zNear ), s.point( xFar, s.height, zNear ) );

    Axis3D columnAxis = getAxis( Axis3DType.COLUMN_AXIS );
    // A missing axis is still labelled, with default fonts and no title. Only an axis that is set
    // to invisible hides its labels.
    if( columnAxis == null || columnAxis.isVisible() ) {
      for( int c = 0; c < s.columns; c++ ) {
        label( g2, s, columnAxis, String.valueOf( dataset.getColumnKey( s.dataColumn( c ) ) ), s.point( c + 0.5, 0, zNear ), TextAnchor.TOP_CENTER );
      }
      title( g2, s, columnAxis, s.point( s.columns / 2.0, 0, zNear ), 14, TextAnchor.TOP_CENTER );
    }
    Axis3D rowAxis = getAxis( Axis3DType.ROW_AXIS );
    if( rowAxis == null || rowAxis.isVisible() ) {
      TextAnchor anchor = s.rightIsX1 ? TextAnchor.CENTER_LEFT : TextAnchor.CENTER_RIGHT;
      for( int r = 0; r < s.rows; r++ ) {
        label( g2, s, rowAxis, String.valueOf( dataset.getRowKey( s.dataRow( r ) ) ), s.point( xNear, 0, r + 0.5 ), anchor );
      }
      title( g2, s, rowAxis, s.point( xNear, 0, s.rows / 2.0 ), 14, TextAnchor.TOP_CENTER );
    }
    // The second value axis stands at the opposite corner with a mirrored anchor, so its labels
    // point outward.
    drawValueAxis( g2, s, getAxis( Axis3DType.SUMMARY_AXIS ), xFar, zNear, s.rightIsX1 ? TextAnchor.CENTER_RIGHT : TextAnchor.CENTER_LEFT );
    drawValueAxis( g2, s, getAxis( Axis3DType.SECOND_SUMMARY_AXIS ), xNear, zFar, s.rightIsX1 ? TextAnchor.CENTER_LEFT : TextAnchor.CENTER_RIGHT );
  }

  private void drawValueAxis( Graphics2D g2, Scene s, Axis3D axis, double x, double z, TextAnchor anchor ) {
    if( axis != null && !axis.isVisible() ) {
      return;
    }
    // A fresh default format is used unless automatic formatting is off and the axis has a format
    // of its own.
    NumberFormat format = NumberFormat.getNumberInstance();
    if( !autoSummaryAxisFormatting && axis instanceof ValueAxis3D && ( (ValueAxis3D)axis ).getNumberFormat() != null ) {
      format = ( (ValueAxis3D)axis ).getNumberFormat();
    }
    for( double v = s.min; v <= s.max + s.step / 1e6; v += s.step ) {
      // Values within step/1e9 of zero are printed as 0, so accumulated rounding does not show as
      // "-0".
      label( g2, s, axis, format.format( Math.abs( v ) < s.step / 1e9 ? 0 : v ), s.point( x, s.y( v ), z ), anchor );
    }
    title( g2, s, axis, s.point( x, s.height, z ), -14, TextAnchor.BOTTOM_CENTER );
  }

  private static void label( Graphics2D g2, Scene s, Axis3D axis, String text, Point3D at, TextAnchor anchor ) {
    Point3D p = s.canvas.project( at );
    g2.setFont( axis != null ? axis.getTickLabelFont() : new Font( "SansSerif", Font.PLAIN, 8 ) );
    g2.setPaint( axis != null ? axis.getTickLabelColor() : Color.BLACK );
    // Side labels move 4 pixels away from the axis, and labels under an axis move 3 pixels down.
    double dx = anchor == TextAnchor.CENTER_RIGHT ? -4 : anchor == TextAnchor.CENTER_LEFT ? 4 : 0;
    double dy = anchor == TextAnchor.TOP_CENTER ? 3 : 0;
    TextUtilities.drawAlignedString( text, g2, (float)( p.getScreenX() + dx ), (float)( p.getScreenY() + dy ), anchor );
  }

  private static void title( Graphics2D g2, Scene s, Axis3D axis, Point3D at, double offset, TextAnchor anchor ) {
    // A missing axis or an empty title draws no title.
    if( axis == null || axis.getTitle().length() == 0 ) {
      return;
    }
    Point3D p = s.canvas.project( at );
    g2.setFont( axis.getTitleFont() );
    g2.setPaint( axis.getTitleColor() );
    TextUtilities.drawAlignedString( axis.getTitle(), g2, (float)p.getScreenX(), (float)( p.getScreenY() + offset ), anchor );
  }
}

/*
 * Produces chart previews that draw a chart with built-in sample data instead of report data. When
 * the class is constructed or refreshed, it builds one sample dataset for each plot of the chart.
 * Each dataset comes from a SampleDatasets generator chosen by the plot's style and by the kind of
 * dataset bound to that plot. The chart and the cached datasets are kept together and handed to
 * chart.paint by three render paths: an image with an inset margin, drawing onto a caller's
 * Graphics2D with zoom, and a zoomed image of a requested pixel size. The datasets are built only
 * in refresh, so refresh must be called again after the chart's plots, styles or dataset kinds
 * change.
 */
package com.inet.report;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import com.inet.jfree.data.category.StockCategoryDataset;
import com.inet.jfree.data.general.DatasetItemLabels;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.xy.XYDataset;
import com.inet.report.chart.SampleDatasets;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.GroupAxis;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.GanttForEachRecordDataset;
import com.inet.report.chart.dataset.GanttOneGroupDataset;
import com.inet.report.chart.dataset.GanttTwoGroupsDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.StockForAllRecordsDataset;
import com.inet.report.chart.dataset.StockForEachRecordDataset;
import com.inet.report.chart.dataset.StockOneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;
import com.inet.report.chart.dataset.XYForAllRecordsDataset;
import com.inet.report.chart.dataset.XYForEachRecordDataset;
import com.inet.report.chart.dataset.XYOneGroupDataset;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.AreaStyle;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.Chart3DStyle;
import com.inet.report.chart.plot.ChartPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.CombinedPlot;
import com.inet.report.chart.plot.ContinuousAreaStyle;
import com.inet.report.chart.plot.ContinuousBarStyle;
import com.inet.report.chart.plot.ContinuousLineStyle;
import com.inet.report.chart.plot.GanttPlot;
import com.inet.report.chart.plot.GanttStyle;
import com.inet.report.chart.plot.LineStyle;
import com.inet.report.chart.plot.MultiplePieStyle;
import com.inet.report.chart.plot.PieStyle;
import com.inet.report.chart.plot.PolarStyle;
import com.inet.report.chart.plot.StandardPlot;
import com.inet.report.chart.plot.StockPlot;
import com.inet.report.chart.plot.StockStyle;
import com.inet.report.chart.plot.XYStyle;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class DChartSample
{
  /**
   * Chart whose settings are painted; assigned only in refresh, together with the datasets built
   * from it.
   */
  private Chart2 chart;
  /**
   * Cached sample data, in the same order as the chart's plots: one element for a single
   * AbstractPlot, one per subplot for a CombinedPlot. The array is null when the plot is neither
   * type, and an element is null when no sample matches that plot's style and dataset kind.
   */
  private Dataset[] datasets;

  /**
   * Delegates to refresh so that the datasets exist before any render method runs; the chart must
   * be non-null because createDatasets calls getPlot on it.
   */
  public DChartSample(Chart2 chart)
  {
    refresh(chart);
  }

  /**
   * Same as the three-argument form with an offset of 0, so the chart fills the whole image.
   */
  public BufferedImage getImage(int width, int height)
  {
    return getImage(width, height, 0);
  }

  /**
   * The offset is an empty margin on every side, so the paint area shrinks by twice the offset in
   * each direction. For example, width 200, height 100 and offset 10 paint into a rectangle at
   * (10,10) of size 180 by 80. An offset above half the width gives a negative rectangle width.
   */
  public BufferedImage getImage(int width, int height, int offset)
  {
    // Type 2 is BufferedImage.TYPE_INT_ARGB, so pixels the chart does not paint stay transparent;
    // a width or height of zero or less makes the BufferedImage constructor throw
    // IllegalArgumentException.
    BufferedImage image = new BufferedImage(width, height, 2);
    Graphics2D g = image.createGraphics();
    chart.paint(g, datasets, new Rectangle2D.Double(offset, offset, width - 2 * offset, height - 2 * offset));
    // The graphics context was created here, so it is released here; the painted pixels remain in
    // the returned image.
    g.dispose();
    return image;
  }

  /**
   * Paints onto a Graphics2D supplied by the caller and disposes it at the end, so the caller must
   * not draw with g2 after this returns. Width and height are in unscaled units, and zoom
   * multiplies them on the device.
   */
  public void drawChart(Graphics2D g2, double zoom, int width, int height)
  {
    // Scaling comes before paint so that every coordinate, the target rectangle included, is
    // multiplied by zoom; width 300 at zoom 2 covers 600 device units.
    g2.scale(zoom, zoom);
    // The stored back color is saved, replaced by -1 only for this paint, and written back
    // afterwards, so the chart's own setting is the same after the call as before.
    int backColor = chart.getBackColor();
    chart.setBackColor(-1);
    // Fractional metrics make glyph advances use subpixel precision, which keeps text widths
    // proportional when the graphics is scaled.
    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    chart.paint(g2, datasets, new Rectangle2D.Double(0.0D, 0.0D, width, height));
    chart.setBackColor(backColor);
    g2.dispose();
  }

  /**
   * Returns null for a non-positive size instead of letting BufferedImage throw. The chart is laid
   * out in origwidth by origheight units and scaled by zoom into a width by height image. For
   * example, origwidth 400 at zoom 0.5 needs an image 200 wide; a wider image leaves a transparent
   * strip, and a narrower one cuts the chart off.
   */
  public BufferedImage getScaledImage(int width, int height, double zoom, int origwidth, int origheight)
  {
    if ((width <= 0) || (height <= 0))
      return null;

    // ARGB image, as in getImage, so the background outside the chart stays transparent.
    BufferedImage image = new BufferedImage(width, height, 2);
    Graphics2D g = image.createGraphics();
    g.scale(zoom, zoom);
    // The back color is swapped for -1 and restored after painting, exactly as in drawChart.
    int backColor = chart.getBackColor();
    chart.setBackColor(-1);
    g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    chart.paint(g, datasets, new Rectangle2D.Double(0.0D, 0.0D, origwidth, origheight));
    chart.setBackColor(backColor);
    // Unlike drawChart, this graphics was created locally, so disposing it has no effect on the
    // caller.
    g.dispose();

    return image;
  }

  /**
   * The chart must be assigned before the datasets are rebuilt, because createDatasets reads
   * this.chart; swapping these two lines would build samples for the previous chart.
   */
  public void refresh(Chart2 newChart)
  {
    this.chart = newChart;
    this.datasets = createDatasets();
  }

  // one sample dataset per plot; null if the plot type is not supported
  private Dataset[] createDatasets()
  {
    // The plot type decides the array shape: AbstractPlot is tested first, so a plot that matched
    // both tests would take the single-dataset branch.
    ChartPlot plot = this.chart.getPlot();
    Dataset[] result = null;
    int i;
    if ((plot instanceof AbstractPlot))
    {
      result = new Dataset[1];
      result[0] = createDataset((AbstractPlot)plot);
    }
    else if ((plot instanceof CombinedPlot))
    {
      // The array length equals the subplot count, and index i is filled from getPlot(i), so
      // sample i lines up with subplot i when painted.
      result = new Dataset[((CombinedPlot)plot).size()];
      for (i = 0; i < result.length; ++i)
        result[i] = createDataset(((CombinedPlot)plot).getPlot(i));

    }

    // Null for any other plot type; this null is stored in datasets and passed to paint unchanged.
    return result;
  }

  // picks sample data matching the plot's style and the kind of its dataset
  private Dataset createDataset(AbstractPlot plot)
  {
    // Stays null when no branch below matches, for example BAR2D with a dataset that is none of
    // OneGroup, TwoGroups, ForEachRecord or ForAllRecords, and the method then returns null.
    Object sample = null;
    BaseDataset dataset = plot.getDataset();
    ChartStyle style = plot.getStyle();

    // Defaults to false and changes only when the plot is a StandardPlot, GanttPlot or StockPlot
    // whose category axis is non-null. The value is passed only to the generators that take an
    // inverse-order argument; the others ignore the axis setting.
    boolean inverseOrder = false;
    if ((plot instanceof StandardPlot)) {
      BaseAxis baseAxis = ((StandardPlot)plot).getCategoryAxis();
      if (baseAxis != null)
        inverseOrder = baseAxis.isInverseOrder();

    }
    else if ((plot instanceof GanttPlot)) {
      GroupAxis groupAxis = ((GanttPlot)plot).getCategoryAxis();
      if (groupAxis != null)
        inverseOrder = groupAxis.isInverseOrder();

    }
    else if ((plot instanceof StockPlot)) {
      GroupAxis stockAxis = ((StockPlot)plot).getCategoryAxis();
      if (stockAxis != null)
        inverseOrder = stockAxis.isInverseOrder();

    }

    // A single else-if chain over the styles, where the first style that is equal wins. Inside
    // each branch the dataset kind picks the generator, and OneGroupDataset and TwoGroupsDataset
    // always share a branch.
    if (style.equals(BarStyle.BAR2D))
    {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesThreeYearDataset(inverseOrder);
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createSingleSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createSumPerYearDataset(inverseOrder); 
    }
    else if (style.equals(BarStyle.BAR2D_BOXED)) {      
    	  // Box-and-whisker sample: a ForEachRecordDataset with exactly one data field gets the
    	  // single box dataset. Every other case gets the multi-box dataset, including other
    	  // dataset kinds and a null dataset, because instanceof on null is false. Neither
    	  // generator receives inverseOrder.
    	  if ((dataset instanceof ForEachRecordDataset))
    	  {
    		  if (((ForEachRecordDataset)dataset).getDataFieldsCount() == 1)
    			  sample = SampleDatasets.createBoxAndWhiskerDataset();
    		  else
    			  sample = SampleDatasets.createMultiBoxAndWhiskerDataset();
    	  }
    	  else
    	  { 
    		  sample = SampleDatasets.createMultiBoxAndWhiskerDataset();
    	  }
      
    }
    else if (style.equals(BarStyle.BAR3D)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesThreeYearDataset(inverseOrder);
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createSingleSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createSumPerYearDataset(inverseOrder); 
    }
    else if (style.equals(BarStyle.BAR2D_STACKED)) {
      // Stacked bars differ from plain bars only for ForEachRecordDataset, which gets two series
      // instead of one so that the stacking shows.
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesThreeYearDataset(inverseOrder);
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createTwoSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createSumPerYearDataset(inverseOrder); 
    }
    else if (style.equals(BarStyle.BAR3D_STACKED)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesThreeYearDataset(inverseOrder);
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createTwoSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createSumPerYearDataset(inverseOrder); 
    }
    else if (style.equals(BarStyle.BAR2D_PERCENT)) {
      // Percent bars use the short three-series sample for group datasets and the interleaved
      // two-series sample for each-record datasets; ForAllRecords still gets the sum per year.
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesShortDataset(inverseOrder);
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createInterleavedTwoSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createSumPerYearDataset(inverseOrder); 
    }
    else if (style.equals(BarStyle.BAR3D_PERCENT)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesShortDataset(inverseOrder);
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createInterleavedTwoSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createSumPerYearDataset(inverseOrder); 
    }
    else if (style.equals(LineStyle.LINE)) {
      // Line styles give ForAllRecordsDataset the ratio sample, where the bar styles use the sum
      // per year.
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesTenYearDataset(inverseOrder);
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createSingleSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createRatioDataset(inverseOrder); 
    }
    else if (style.equals(LineStyle.LINE_STACKED)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesSevenYearDataset(inverseOrder);
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createTwoSeriesSevenYearDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createRatioDataset(inverseOrder); 
    }
    else if (style.equals(LineStyle.LINE_PERCENT)) {
      // Percent lines use probability samples: seven years for group datasets and two series for
      // each-record datasets.
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createProbabilitySevenYearDataset(inverseOrder);
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createProbabilityTwoSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createRatioDataset(inverseOrder); 
    }
    else if (style.equals(LineStyle.LINE_MARKER)) {
      // The three marker styles below map dataset kinds to exactly the same generators as LINE,
      // LINE_STACKED and LINE_PERCENT.
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesTenYearDataset(inverseOrder);
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createSingleSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createRatioDataset(inverseOrder); 
    }
    else if (style.equals(LineStyle.LINE_MARKER_STACKED)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesSevenYearDataset(inverseOrder);
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createTwoSeriesSevenYearDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createRatioDataset(inverseOrder); 
    }
    else if (style.equals(LineStyle.LINE_MARKER_PERCENT)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createProbabilitySevenYearDataset(inverseOrder);
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createProbabilityTwoSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createRatioDataset(inverseOrder); 
    }
    else if (style.equals(AreaStyle.AREA2D_STACKED)) {
      // Stacked areas, in 2D and 3D, use the same generators as LINE; percent areas use the
      // alternate ten-year sample and the interleaved two-series sample.
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesTenYearDataset(inverseOrder);
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createSingleSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createRatioDataset(inverseOrder); 
    }
    else if (style.equals(AreaStyle.AREA2D_PERCENT)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesTenYearAltDataset(inverseOrder);
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createInterleavedTwoSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createRatioDataset(inverseOrder); 
    }
    else if (style.equals(AreaStyle.AREA3D_STACKED)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesTenYearDataset(inverseOrder);
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createSingleSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createRatioDataset(inverseOrder); 
    }
    else if (style.equals(AreaStyle.AREA3D_PERCENT)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesTenYearAltDataset(inverseOrder);
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createInterleavedTwoSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createRatioDataset(inverseOrder); 
    }
    else if (style.equals(PieStyle.PIE2D)) {
      // The pie and ring styles use one generator for all four category dataset kinds; any other
      // dataset kind still leaves sample null, because each assignment sits behind an instanceof
      // test.
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createPieDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createPieDataset();
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createPieDataset(); 
    }
    else if (style.equals(PieStyle.PIE3D)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createPieDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createPieDataset();
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createPieDataset(); 
    }
    else if (style.equals(MultiplePieStyle.PIE3D_MULTIPLE)) {
      // Multiple pies use a fixed three-series sample that ignores inverseOrder for every dataset
      // kind.
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesFixedDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createThreeSeriesFixedDataset();
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createThreeSeriesFixedDataset(); 
    }
    else if (style.equals(PieStyle.RING2D)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createPieDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createPieDataset();
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createPieDataset(); 
    }
    else if (style.equals(PieStyle.RING3D)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createPieDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createPieDataset();
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createPieDataset(); 
    }
    else if (style.equals(Chart3DStyle.BAR)) {
      // For the 3D styles, group datasets get the five-year sample, which takes no inverse-order
      // argument; the ForEachRecord and ForAllRecords samples still receive inverseOrder.
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesFiveYearDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createSingleSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createSumPerYearDataset(inverseOrder); 
    }
    else if (style.equals(Chart3DStyle.PYRAMID)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesFiveYearDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createSingleSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createSumPerYearDataset(inverseOrder); 
    }
    else if (style.equals(Chart3DStyle.OCTAGON)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesFiveYearDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createSingleSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createSumPerYearDataset(inverseOrder); 
    }
    else if (style.equals(Chart3DStyle.CUTCORNER)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesFiveYearDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createSingleSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createSumPerYearDataset(inverseOrder); 
    }
    else if (style.equals(Chart3DStyle.CYLINDER)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesFiveYearDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createSingleSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createSumPerYearDataset(inverseOrder); 
    }
    else if (style.equals(Chart3DStyle.CONE)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesFiveYearDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createSingleSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createSumPerYearDataset(inverseOrder); 
    }
    else if (style.equals(Chart3DStyle.SURFACE)) {
      // The surface styles switch ForAllRecordsDataset to the two-category sample and
      // ForEachRecordDataset to two series.
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesFiveYearDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createTwoSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createTwoCategoryDataset();
    }
    else if (style.equals(Chart3DStyle.SURFACE_SOLID)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesFiveYearDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createTwoSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createTwoCategoryDataset();
    }
    else if (style.equals(Chart3DStyle.SURFACE_HONEYCOMB)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesFiveYearDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createTwoSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createTwoCategoryDataset();
    }
    else if (style.equals(XYStyle.SCATTER)) {
      // XY styles test the XY dataset kinds instead of the category kinds, so an XY style bound to
      // a OneGroupDataset finds no sample.
      if ((dataset instanceof XYOneGroupDataset))
        sample = SampleDatasets.createScatterDataset();
      else if ((dataset instanceof XYForEachRecordDataset))
        sample = SampleDatasets.createScatterDataset();
      else if ((dataset instanceof XYForAllRecordsDataset))
        sample = SampleDatasets.createScatterDataset();
    }
    else if (style.equals(PolarStyle.POLAR)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createPolarDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createPolarDataset();
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createPolarDataset();
    }
    else if (style.equals(PolarStyle.POLAR_STACKED)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createFilledPolarDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createFilledPolarDataset();
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createFilledPolarDataset();
    }
    else if (style.equals(XYStyle.BUBBLE)) {
      if ((dataset instanceof XYOneGroupDataset))
        sample = SampleDatasets.createBubbleDataset();
      else if ((dataset instanceof XYForEachRecordDataset))
        sample = SampleDatasets.createBubbleDataset();
      else if ((dataset instanceof XYForAllRecordsDataset))
        sample = SampleDatasets.createBubbleDataset();
    }
    else if (style.equals(StockStyle.STOCK_HIGH_LOW)) {
      // Both stock styles give StockOneGroupDataset the plain stock sample and the two other stock
      // kinds the five-year stock sample, each with inverseOrder.
      if ((dataset instanceof StockOneGroupDataset))
        sample = SampleDatasets.createStockDataset(inverseOrder);
      else if ((dataset instanceof StockForEachRecordDataset))
        sample = SampleDatasets.createStockFiveYearDataset(inverseOrder);
      else if ((dataset instanceof StockForAllRecordsDataset))
        sample = SampleDatasets.createStockFiveYearDataset(inverseOrder);
    }
    else if (style.equals(StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE)) {
      if ((dataset instanceof StockOneGroupDataset))
        sample = SampleDatasets.createStockDataset(inverseOrder);
      else if ((dataset instanceof StockForEachRecordDataset))
        sample = SampleDatasets.createStockFiveYearDataset(inverseOrder);
      else if ((dataset instanceof StockForAllRecordsDataset))
        sample = SampleDatasets.createStockFiveYearDataset(inverseOrder);
    }
    else if (style.equals(Chart3DStyle.FLOATING_CUBES)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesFiveYearDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createSingleSeriesDataset(inverseOrder);
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createSumPerYearDataset(inverseOrder); 
    }
    else if (style.equals(Chart3DStyle.AREA_CONNECTED_SERIES)) {
      // Both connected-area styles reverse the surface mapping: ForEachRecordDataset gets the
      // two-category sample and ForAllRecordsDataset gets two series.
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesFiveYearDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createTwoCategoryDataset();
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createTwoSeriesDataset(inverseOrder);
    }
    else if (style.equals(Chart3DStyle.AREA_CONNECTED_GROUPS)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesFiveYearDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createTwoCategoryDataset();
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createTwoSeriesDataset(inverseOrder);
    }
    else if (style.equals(GanttStyle.GANTT)) {
      // Gantt checks only GanttOneGroup, GanttTwoGroups and GanttForEachRecord; any other dataset
      // leaves sample null.
      if (((dataset instanceof GanttOneGroupDataset)) || ((dataset instanceof GanttTwoGroupsDataset))) {
        sample = SampleDatasets.createGanttDataset(inverseOrder);
      }
      else if ((dataset instanceof GanttForEachRecordDataset))
        sample = SampleDatasets.createGanttDataset(inverseOrder);
    }
    // From here on, each continuous style is a separate if statement outside the else-if chain, so
    // it is evaluated after the chain whatever happened there. A match assigns sample; otherwise
    // the chain's result is kept.
    if (style.equals(ContinuousBarStyle.BAR_NUMBER)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createSinCosXYDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createSineXYDataset();
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createSineXYDataset();
    }
    // Date-based continuous bars use time-series generators, while BAR_NUMBER uses XY generators
    // with numeric x values.
    if (style.equals(ContinuousBarStyle.BAR_DATE)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createSinCosTimeSeriesDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createSineTimeSeriesDataset();
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createSineTimeSeriesDataset();
    }
    // Stacked continuous bars take their series count from the dataset kind: three for group
    // datasets, two for each-record datasets and six for all-records datasets.
    if (style.equals(ContinuousBarStyle.BAR_STACKED_NUMBER)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesXYDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createTwoSeriesXYDataset();
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createSixSeriesXYDataset();
    }
    if (style.equals(ContinuousBarStyle.BAR_STACKED_DATE)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createThreeSeriesTimeDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createTwoSeriesTimeDataset();
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createSixSeriesTimeDataset();
    }
    // Continuous lines map dataset kinds to exactly the same generators as the matching continuous
    // bar styles.
    if (style.equals(ContinuousLineStyle.LINE_NUMBER)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createSinCosXYDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createSineXYDataset();
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createSineXYDataset();
    }
    if (style.equals(ContinuousLineStyle.LINE_DATE)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createSinCosTimeSeriesDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createSineTimeSeriesDataset();
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createSineTimeSeriesDataset();
    }
    // Continuous areas use the table generators instead of the XY or time-series ones used by bars
    // and lines.
    if (style.equals(ContinuousAreaStyle.AREA_NUMBER)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createSinCosTableDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createSineTableDataset();
      else if ((dataset instanceof ForAllRecordsDataset))
        sample = SampleDatasets.createSineTableDataset();
    }
    if (style.equals(ContinuousAreaStyle.AREA_DATE)) {
      if (((dataset instanceof OneGroupDataset)) || ((dataset instanceof TwoGroupsDataset))) {
        sample = SampleDatasets.createSinCosTimeTableDataset();
      }
      else if ((dataset instanceof ForEachRecordDataset))
        sample = SampleDatasets.createSineTimeTableDataset();
      else if ((dataset instanceof ForAllRecordsDataset)) {
        sample = SampleDatasets.createSineTimeTableDataset();
      }

    }

    // label every item with the formula name and its index
    FormulaField labelFormula = plot.getItemLabelFormatFormula();
    // Labels are added only when the plot shows values and the label formula is present and
    // non-empty; otherwise the sample is returned without labels.
    if ((plot.isShowValue()) && (labelFormula != null) && (!labelFormula.isEmpty()))
    {
      // Item count to label. It stays 0 for an unrecognised sample type and for a null sample, so
      // the loop adds nothing and DatasetItemLabels is never called with null.
      int i = 0;
      // The type tests run in order and the first match sets the count: columns for category and
      // stock datasets, items for pies. A category sample with 3 columns and a formula named f
      // gets the labels f#0, f#1 and f#2.
      if ((sample instanceof DefaultCategoryDataset))
        i = ((DefaultCategoryDataset)sample).getColumnCount();
      else if ((sample instanceof StockCategoryDataset))
        i = ((StockCategoryDataset)sample).getColumnCount();
      else if ((sample instanceof DefaultPieDataset))
        i = ((DefaultPieDataset)sample).getItemCount();
      else if ((sample instanceof XYDataset)) {
        // Only series 0 is counted, so in an XY sample whose other series hold more items, the
        // items past that count get no label.
        i = ((XYDataset)sample).getItemCount(0);
      }
      for (int j = 0; j < i; ++j) {
        // Each label is the formula name, a hash sign and the index, stored at the same index j it
        // names.
        DatasetItemLabels.addItemLabel((Dataset)sample, labelFormula.getName() + "#" + j, j);
      }
    }
    // A null sample passes through the cast unchanged, giving a null element in the datasets
    // array.
    return (Dataset)sample;
  }

  /**
   * Static access to the three-series five-year sample, the same generator the 3D styles use for
   * group datasets; it needs no chart or instance.
   */
  public static CategoryDataset getSample3DDataset()
  {
    return SampleDatasets.createThreeSeriesFiveYearDataset();
  }
}

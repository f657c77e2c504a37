package com.inet.report.renderer.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.CrossTabGridLineFormat;

/**
 * Factory for creating CrossTabBodyModel instances.
 * This factory works with CellRow[][] data structures.
 */
class CrossTabBodyFactory
{

  /**
   * Create a CrossTabBodyModel from CellRow[][] data.
   *
   * @param cells The 2D CellRow array containing the cell data.
   * @param summarySize the size of the summaries in each group
   * @param fs The format settings.
   * @param paGen The CrossTab context.
   * @param isSummaryHorizontal Are we in a horizontal summary mode?
   * @return CellRow body model
   */
  static CrossTabBodyModel createBody( CellRow[][] cells, int summarySize, CrossTabFormatSettings fs,
                                       CrossTabContext paGen, boolean isSummaryHorizontal )
  {
    // build body layout config
    boolean background0 = false;
    int paddingTop0 = 0;
    int paddingBottom0 = 0;
    // Background and the two padding values are enabled only when the border is shown; otherwise
    // they stay off and 0.
    if( fs.isShowBorder() )
    {
      background0 = true;
      paddingTop0 = fs.getPaddingHorizontal();
      paddingBottom0 = fs.getPaddingVertical();
    }

    // All lines stay null without a grid. Null lines are skipped when lines are collected for
    // drawing.
    CrossTabGridLineFormat top0 = null;
    CrossTabGridLineFormat bottom0 = null;
    CrossTabGridLineFormat left0 = null;
    CrossTabGridLineFormat right0 = null;
    CrossTabGridLineFormat vertical0 = null;
    CrossTabGridLineFormat horizontal0 = null;
    if( fs.isShowGrid() )
    {
      CrossTabGridLineFormat[] gridLineFormat = fs.getGridLineFormats();
      // The slots read here are fixed; the order of the format array must not change without
      // updating them.
      top0 = gridLineFormat[5];
      bottom0 = gridLineFormat[15];
      left0 = gridLineFormat[9];
      right0 = gridLineFormat[14];
      vertical0 = gridLineFormat[12];
      horizontal0 = gridLineFormat[13];
    }

    // The first three arguments are 1, 1 and the summary size. The summary direction is passed
    // twice, once from the settings and once from the caller.
    CrossTabLayoutConfig bodyConfig = new CrossTabLayoutConfig( 1, 1, summarySize,
        fs.isSummaryHorizontal(), top0, bottom0, left0, right0, vertical0, horizontal0, background0, paddingTop0,
        paddingBottom0, isSummaryHorizontal );

    // create body model
    CrossTabBodyModel ret = new CrossTabBodyModel( cells, bodyConfig, paGen );
    // The layout is dumped only in debug mode, after the model is fully built.
    if( BaseUtils.isDebug() )
    {
      ret.dumpLayout( "Body", BaseUtils.getLogStream() );
    }
    return ret;
  }
}

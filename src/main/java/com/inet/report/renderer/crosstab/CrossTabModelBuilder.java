package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.rowsource.RowSource;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Builder for CrossTab models
 */
public class CrossTabModelBuilder
{

  /**
   * Build CrossTab models with model side trimming when required.
   * <p>
   * When Repeat Header OR Keep Together is requested,
   * a {@link CrosstabTrimmer} is created to prune the model.
   */
  public static @Nonnull CrossTabContext build( CrossTabDescriptionSection headerSection,
                                                List<CrossTabCell2> rowContainers,
                                                List<CrossTabCell2> columnContainers,
                                                @Nonnull CellRow @Nonnull [][] cells, int summarySize,
                                                CrossTabFormatSettings fs, RowSource rowSource,
                                                com.inet.report.renderer.base.CrossTabState renderResult )
  {
    // Extract flags from CrossTabFormatSettings
    boolean isRepeatHeader = fs.isRepeatHeader();
    // Trimming runs only for repeat header or keep together. Otherwise the inputs go to the
    // context unchanged.
    boolean isKeepTogether = fs.isKeepTogether();

    // Check if we need to trim the model for RepeatHeader or KeepTogether
    boolean needsTrimming = isRepeatHeader || isKeepTogether;

    // The trimmer is given the untrimmed lists and grid; both prunes then work on that one
    // trimmer.
    if( needsTrimming )
    {
      // Create trimmer with the original unmodified model
      CrosstabTrimmer trimmer =
          new CrosstabTrimmer( rowContainers, columnContainers, cells,
              fs.isSummaryHorizontal(), summarySize );

      // Apply trimming based on flags
      if( isRepeatHeader )
      {
        // Repeat header prunes the row headers; keep together prunes the column headers. Both run
        // when both are set.
        trimmer.pruneRowHeaders();
      }
      if( isKeepTogether )
      {
        trimmer.pruneColumnHeaders();
      }

      // Get the trimmed model
      rowContainers = trimmer.getRowHeaders();
      // The parameters are replaced so the context below gets the trimmed headers and cells.
      columnContainers = trimmer.getColumnHeaders();
      cells = trimmer.getCells();
    }

    // Build CrossTabContext with the (potentially trimmed) model
    return new CrossTabContext(
        headerSection, rowContainers, columnContainers, cells, summarySize, fs, renderResult );
  }
}

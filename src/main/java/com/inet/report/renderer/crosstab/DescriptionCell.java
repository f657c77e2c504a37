package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabDescriptionSection;

/**
 * A CrossTab cell that holds a description section.
 *
 * <p>This cell wraps a CrossTabDescriptionSection and provides integration with the CrossTab
 * layout system.</p>
 */
public class DescriptionCell extends CrossTabCell
{

  /**
   * The wrapped section
   */
  private final CrossTabDescriptionSection section;

  /**
   * Row span
   */
  private int rowSpan;

  /**
   * Column span
   */
  private int colSpan;

  /**
   * Create a new cell.
   *
   * @param section The CrossTabDescriptionSection.
   */
  public DescriptionCell( CrossTabDescriptionSection section)
  {
    // Spans start at 1 and are changed through the setters. The renderer uses the column span to
    // set the header scope of the cells that follow.
    this.rowSpan = 1;
    this.colSpan = 1;
    this.section = section;
  }

  /**
   * Get the width.
   *
   * @return The width.
   */
  int getWidth()
  {
    // Only the left border is added. Example: border 1 and section width 100 give 101.
    return getLeftBorderSize() + section.getWidth();
  }

  /**
   * Get the height.
   *
   * @return The height.
   */
  int getHeight()
  {
    // Only the top border is added to the section height.
    return getTopBorderSize() + section.getHeight();
  }

  /**
   * Returns the wrapped section.
   *
   * @return The section.
   */
  public CrossTabDescriptionSection getDescriptionSection()
  {
    return section;
  }

  /**
   * Get the rowspan.
   *
   * @return The rowspan.
   */
  @Override
  public int getRowSpan()
  {
    return rowSpan;
  }

  /**
   * Set the rowspan.
   *
   * @param span the span
   */
  void setRowSpan( int span )
  {
    rowSpan = span;
  }

  /**
   * Get the colspan.
   *
   * @return The colspan.
   */
  @Override
  public int getColumnSpan()
  {
    return colSpan;
  }

  /**
   * Set the colspan.
   *
   * @param span the span
   */
  void setColSpan( int span )
  {
    colSpan = span;
  }
}

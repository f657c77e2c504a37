package com.inet.chart3d;

import com.inet.chart3d.geom.Canvas3D;

/**
 * What the painters of a 3D plot need while the plot is drawn: the plot and the canvas.
 */
public class RenderContext3D {

  private final Plot3D plot;

  private final Canvas3D canvas;

  /**
   * Creates a context.
   * 
   * @param plot the plot that is drawn
   * @param canvas the canvas it is drawn on
   */
  public RenderContext3D( Plot3D plot, Canvas3D canvas ) {
    // Each drawing creates a new context with a canvas fitted to that drawing's area.
    this.plot = plot;
    this.canvas = canvas;
  }

  /**
   * @return the plot that is drawn
   */
  public Plot3D getPlot() {
    return plot;
  }

  /**
   * @return the canvas the plot is drawn on
   */
  public Canvas3D getCanvas() {
    return canvas;
  }
}

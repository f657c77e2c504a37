package com.inet.chart3d.axis;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;

/**
 * An axis of a 3D plot: its title and the look of its title and tick labels.
 */
public abstract class Axis3D {

  private final String title;

  /**
   * The role is the key under which the plot stores the axis; setting another axis of the same
   * role replaces this one.
   */
  private final AxisType type;

  private Font titleFont = new Font( "SansSerif", Font.BOLD, 10 );

  private Paint titleColor = Color.BLACK;

  private Font tickLabelFont = new Font( "SansSerif", Font.PLAIN, 8 );

  private Paint tickLabelColor = Color.BLACK;

  /**
   * Invisible hides the tick labels and title only; the plot still draws the axis line.
   */
  private boolean visible = true;

  /**
   * Creates an axis.
   * 
   * @param title the title, may be empty
   * @param type the role of the axis
   */
  protected Axis3D( String title, AxisType type ) {
    // A null title is stored as empty, so getTitle never returns null; the plot checks only its
    // length.
    this.title = title == null ? "" : title;
    this.type = type;
  }

  /**
   * @return the title
   */
  public String getTitle() {
    return title;
  }

  /**
   * @return the role of the axis
   */
  public AxisType getType() {
    return type;
  }

  /**
   * @return the font of the title
   */
  public Font getTitleFont() {
    return titleFont;
  }

  /**
   * @param font the font of the title
   */
  public void setTitleFont( Font font ) {
    this.titleFont = font;
  }

  /**
   * @return the color of the title
   */
  public Paint getTitleColor() {
    return titleColor;
  }

  /**
   * @param color the color of the title
   */
  public void setTitleColor( Paint color ) {
    this.titleColor = color;
  }

  /**
   * @return the font of the tick labels
   */
  public Font getTickLabelFont() {
    return tickLabelFont;
  }

  /**
   * @param font the font of the tick labels
   */
  public void setTickLabelFont( Font font ) {
    this.tickLabelFont = font;
  }

  /**
   * @return the color of the tick labels
   */
  public Paint getTickLabelColor() {
    return tickLabelColor;
  }

  /**
   * @param color the color of the tick labels
   */
  public void setTickLabelColor( Paint color ) {
    this.tickLabelColor = color;
  }

  /**
   * @return whether the axis labels and title are drawn
   */
  public boolean isVisible() {
    return visible;
  }

  /**
   * @param visible whether the axis labels and title are drawn
   */
  public void setVisible( boolean visible ) {
    // Unlike the plot's setters, the setters here fire no change event, so changes appear at the
    // next drawing.
    this.visible = visible;
  }
}

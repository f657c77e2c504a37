package com.inet.report.beans;

import java.awt.Component;
import java.awt.Graphics;

/**
 * Example java bean for rendering a progressbar.
 */
public class ProgressBar extends Component
{
  private int minimum = 0;

  private int maximum = 100;

  private int value = 50;

  private boolean alignLeft = true;

  /**
   * {@inheritDoc}
   */
  @Override
  public void paint( Graphics g )
  {
    //nothing to draw if minimum is not below maximum
    if( minimum >= maximum )
    {
      return;
    }

    // calculate width of the progress part
    int progressWith = 0;
    if( value >= maximum )
    {
      progressWith = getWidth();
    }
    else if( value <= minimum )
    {
      progressWith = 0;
    }
    else
    {
      // For minimum 0, maximum 200, value 50 and width 80, part is 0.25 and the bar is 20 pixels
      // wide.
      double part = (double)( value - minimum ) / ( maximum - minimum );
      progressWith = (int)( getWidth() * part );
    }

    //draw background
    if( getBackground() != null && progressWith != getWidth() )
    {
      g.setColor( getBackground() );
      g.fillRect( 0, 0, getWidth(), getHeight() );
    }

    // draw progress part
    if( alignLeft )
    {
      g.setColor( getForeground() );
      g.fillRect( 0, 0, progressWith, getHeight() );
    }
    else
    {
      g.setColor( getForeground() );
      // Right-aligned bars grow leftwards from the right edge. A width of 80 with a bar of 20
      // starts at x 60.
      g.fillRect( getWidth() - progressWith, 0, progressWith, getHeight() );
    }
  }

  /**
   * @return the maximum
   */
  public int getMaximum()
  {
    return maximum;
  }

  /**
   * @param maximum the maximum to set
   */
  public void setMaximum( int maximum )
  {
    this.maximum = maximum;
  }

  /**
   * @return the minimum
   */
  public int getMinimum()
  {
    return minimum;
  }

  /**
   * @param minimum the minimum to set
   */
  public void setMinimum( int minimum )
  {
    this.minimum = minimum;
  }

  /**
   * @return the value
   */
  public int getValue()
  {
    return value;
  }

  /**
   * @param value the value to set
   */
  public void setValue( int value )
  {
    this.value = value;
  }

  /**
   * @return the alignLeft
   */
  public boolean isAlignLeft()
  {
    return alignLeft;
  }

  /**
   * @param alignLeft the alignLeft to set
   */
  public void setAlignLeft( boolean alignLeft )
  {
    this.alignLeft = alignLeft;
  }
}

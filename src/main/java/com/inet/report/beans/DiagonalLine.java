package com.inet.report.beans;

import java.awt.Component;
import java.awt.Graphics;

/**
 * Example java bean for rendering a diagonal line.
 */
public class DiagonalLine extends Component
{

  private boolean fromUpperLeftToLowerRight = true;

  /**
   * {@inheritDoc}
   */
  @Override
  public void paint( Graphics g )
  {
    g.setColor( getForeground() );
    // Right and bottom end at size minus one, because drawLine includes its last pixel. For
    // example, a width of 10 ends at x + 9.
    if( fromUpperLeftToLowerRight )
    {
      g.drawLine( 0, 0, getWidth() - 1, getHeight() - 1 );
    }
    else
    {
      g.drawLine( getWidth() - 1, 0, 0, getHeight() - 1 );
    }
  }

  /**
   * @return the fromUpperLeftToLowerRight
   */
  public boolean isFromUpperLeftToLowerRight()
  {
    return fromUpperLeftToLowerRight;
  }

  /**
   * @param fromUpperLeftToLowerRight the fromUpperLeftToLowerRight to set
   */
  public void setFromUpperLeftToLowerRight( boolean fromUpperLeftToLowerRight )
  {
    this.fromUpperLeftToLowerRight = fromUpperLeftToLowerRight;
  }

}

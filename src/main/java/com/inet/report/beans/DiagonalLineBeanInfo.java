/*
 * Describes the diagonal line bean to bean introspection: a fixed descriptor with its name and
 * display texts, one editable property, and a 16x16 color icon loaded from a resource next to the
 * bean class.
 */
package com.inet.report.beans;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import javax.swing.ImageIcon;

/**
 * The belonging bean info class for {@link DiagonalLine}
 */
public class DiagonalLineBeanInfo extends SimpleBeanInfo
{

  /**
   * Shared by every descriptor built below, so all of them target the same bean class.
   */
  private static Class<?> beanClass = DiagonalLine.class;

  /**
   * {@inheritDoc}
   */
  @Override
  public BeanDescriptor getBeanDescriptor()
  {
    BeanDescriptor beanDescriptor = new BeanDescriptor( beanClass );
    beanDescriptor.setName( "com.inet.report.beans.DiagonalLine" );
    beanDescriptor.setDisplayName( "Example bean for displaying a diagonal line" );
    beanDescriptor.setShortDescription( "This bean allows you to display a diagonal line" );
    return beanDescriptor;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PropertyDescriptor[] getPropertyDescriptors()
  {
    try
    {
      // PropertyDescriptor looks up isFromUpperLeftToLowerRight and setFromUpperLeftToLowerRight
      // on the bean class, so renaming either accessor makes this constructor throw.
      PropertyDescriptor fromTopLeftToBottomRight = new PropertyDescriptor( "fromUpperLeftToLowerRight", beanClass );
      fromTopLeftToBottomRight
          .setDisplayName( "should line be draw from upper left to lower right (if false from upper right to lower left)" );
      return new PropertyDescriptor[]{fromTopLeftToBottomRight};
    }
    catch( IntrospectionException e )
    {
      //this should never happen
      throw new Error( e.toString() );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public java.awt.Image getIcon( int iconKind )
  {
    java.awt.Image img = null;
    switch( iconKind )
    {
      // only a small color icon is available
      case BeanInfo.ICON_COLOR_16x16:
        // The gif is resolved relative to the bean class's package; every other icon kind falls
        // through to null.
        img = new ImageIcon( beanClass.getResource( "line.gif" ) ).getImage();
        break;
      default:
        break;
    }
    return img;
  }
}

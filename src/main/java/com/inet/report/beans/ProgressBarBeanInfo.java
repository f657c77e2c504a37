/*
 * Supplies bean metadata for the progress bar: a descriptor with display texts, descriptors for
 * value, minimum and maximum, and a 16x16 color icon from a resource next to the class. The bean's
 * alignLeft accessor pair gets no descriptor here.
 */
package com.inet.report.beans;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import javax.swing.ImageIcon;

/**
 * The belonging bean info class for {@link ProgressBar}
 */
public class ProgressBarBeanInfo extends SimpleBeanInfo
{

  /**
   * Every descriptor below is bound to this class.
   */
  private static Class<?> beanClass = ProgressBar.class;

  /**
   * {@inheritDoc}
   */
  @Override
  public BeanDescriptor getBeanDescriptor()
  {
    BeanDescriptor beanDescriptor = new BeanDescriptor( beanClass );
    beanDescriptor.setName( "com.inet.report.beans.ProgressBar" );
    beanDescriptor.setDisplayName( "Example progressbar" );
    beanDescriptor.setShortDescription( "A simple progressbar showing a value in relation to a set min/max value." );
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
      // Each int property needs getX and setX on ProgressBar; if one is renamed, the constructor
      // throws IntrospectionException.
      PropertyDescriptor maximumProperty = new PropertyDescriptor( "maximum", beanClass );
      maximumProperty.setDisplayName( "The maximum value of the progressbar" );
      PropertyDescriptor minimumProperty = new PropertyDescriptor( "minimum", beanClass );
      minimumProperty.setDisplayName( "The minimum value of the progressbar" );
      PropertyDescriptor valueProperty = new PropertyDescriptor( "value", beanClass );
      valueProperty.setDisplayName( "The current value of the progressbar" );
      return new PropertyDescriptor[]{valueProperty, minimumProperty, maximumProperty};
    }
    catch( IntrospectionException e )
    {
      //this should never happen
      Error toThrow = new Error( e.toString() );
      // initCause keeps the IntrospectionException as the Error's cause, so its stack trace
      // survives alongside the message text.
      toThrow.initCause( e );
      throw toThrow;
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
        // Any iconKind other than ICON_COLOR_16x16 leaves img null.
        img = new ImageIcon( beanClass.getResource( "progressbar.gif" ) ).getImage();
        break;
      default:
        break;
    }
    return img;
  }

}

/*
 * Supplies bean metadata for the SVG bean: a descriptor with display texts, four properties
 * covering the source location, antialiasing, original size and aspect ratio, and a 16x16 color
 * icon from a resource beside the class.
 */
package com.inet.report.beans;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import javax.swing.ImageIcon;

/**
 * The belonging bean info class for {@link SVG}
 */
public class SVGBeanInfo extends SimpleBeanInfo
{
  private static Class<?> beanClass = SVG.class;

  /**
   * {@inheritDoc}
   */
  @Override
  public BeanDescriptor getBeanDescriptor()
  {
    BeanDescriptor beanDescriptor = new BeanDescriptor( beanClass );
    beanDescriptor.setName( "com.inet.report.beans.SVG" );
    beanDescriptor.setDisplayName( "Example bean for rendering an SVG from an URL" );
    beanDescriptor.setShortDescription( "An element for rendering an SVG from an URL" );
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
      // The local is named pathOrUrlToImage but describes the pathOrUrlToSVG property; the bean
      // class must offer a getter and setter for this and each of the other three names, else
      // IntrospectionException is thrown and rethrown as an Error carrying only its message.
      PropertyDescriptor pathOrUrlToImage = new PropertyDescriptor( "pathOrUrlToSVG", beanClass );
      pathOrUrlToImage.setDisplayName( "URL to SVG or a path to the SVG (e.g. 'file:c:/picture.svg' or 'C:/picture.svg')" );
      PropertyDescriptor antialiasing = new PropertyDescriptor( "drawAntialiased", beanClass );
      antialiasing.setDisplayName( "Sets the property for antialiased drawing." );
      PropertyDescriptor initSize = new PropertyDescriptor( "originalSize", beanClass );
      initSize.setDisplayName( "Drawing in original size." );
      PropertyDescriptor keepRatio = new PropertyDescriptor( "keepRatio", beanClass );
      keepRatio.setDisplayName( "Keep aspect ratio." );
      // The four descriptors are returned in this order: source, antialiasing, original size,
      // aspect ratio.
      return new PropertyDescriptor[]{pathOrUrlToImage, antialiasing, initSize, keepRatio};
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
        // The gif is resolved relative to the class's package; other icon kinds give null.
        img = new ImageIcon( beanClass.getResource( "svg.gif" ) ).getImage();
        break;
      default:
        break;
    }
    return img;
  }

}

/*
 * Supplies bean metadata for the image bean: a descriptor naming it, three properties for its
 * source, scaling and aspect ratio, and a 16x16 color icon read from a resource beside the class.
 * Tools that introspect the bean read these descriptors for its properties rather than deriving
 * them by reflection.
 */
package com.inet.report.beans;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import javax.swing.ImageIcon;

/**
 * The belonging bean info class for {@link Image}
 */
public class ImageBeanInfo extends SimpleBeanInfo
{
  /**
   * Used by the bean descriptor and each property descriptor, binding them all to the image bean.
   */
  private static Class<?> beanClass = Image.class;

  /**
   * {@inheritDoc}
   */
  @Override
  public BeanDescriptor getBeanDescriptor()
  {
    BeanDescriptor beanDescriptor = new BeanDescriptor( beanClass );
    beanDescriptor.setName( "com.inet.report.beans.Image" );
    beanDescriptor.setDisplayName( "Example bean for rendering an image from an URL" );
    beanDescriptor.setShortDescription( "An element for rendering an image from an URL" );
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
      // The names must match the bean's accessors: pathOrUrlToImage uses get and set, while the
      // boolean scaleToFit and keepRatio use is and set.
      PropertyDescriptor pathOrUrlToImage = new PropertyDescriptor( "pathOrUrlToImage", beanClass );
      pathOrUrlToImage.setDisplayName( "URL to image or a path to the image (e.g. 'file:c:/picture.jpg' or 'C:/picture.jpg')" );
      PropertyDescriptor scaleToFit = new PropertyDescriptor( "scaleToFit", beanClass );
      scaleToFit.setDisplayName( "Scale the image to element size" );
      PropertyDescriptor keepRatio = new PropertyDescriptor( "keepRatio", beanClass );
      keepRatio.setDisplayName( "Keep aspect ratio" );
      return new PropertyDescriptor[]{pathOrUrlToImage, scaleToFit, keepRatio};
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
        // Only ICON_COLOR_16x16 yields an image; the mono and 32x32 kinds return null.
        img = new ImageIcon( beanClass.getResource( "picture.gif" ) ).getImage();
        break;
      default:
        break;
    }
    return img;
  }

}

/*
 * Supplies bean metadata for the HTML bean: a descriptor with display texts and two properties,
 * page and text; no icon is offered for any kind.
 */
package com.inet.report.beans;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * The belonging bean info class for {@link Html}
 */
public class HtmlBeanInfo extends SimpleBeanInfo
{

  private static Class<?> beanClass = Html.class;

  /**
   * {@inheritDoc}
   */
  @Override
  public BeanDescriptor getBeanDescriptor()
  {
    BeanDescriptor beanDescriptor = new BeanDescriptor( beanClass );
    beanDescriptor.setName( "com.inet.report.beans.Html" );
    beanDescriptor.setDisplayName( "Example bean for html content" );
    beanDescriptor.setShortDescription( "A simple element for showing html files, text or URLs" );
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
      // Each descriptor needs a matching getter and setter on the bean class, here inherited from
      // JEditorPane; a missing accessor raises IntrospectionException, which is rethrown as an
      // Error.
      PropertyDescriptor page = new PropertyDescriptor( "page", beanClass );
      page.setDisplayName( "URL to the html file" );
      PropertyDescriptor text = new PropertyDescriptor( "text", beanClass );
      text.setDisplayName( "The html text" );
      return new PropertyDescriptor[]{page, text};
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
    // Returning null tells the introspector that no icon exists for any requested kind.
    return null;
  }
}

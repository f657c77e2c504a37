package com.inet.report.beans;

import com.inet.report.encode.DecoderFactory;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Properties;

/**
 * This class is set internal when a bean could not be created.
 */
public class ErrorJavaBean extends Component
{
  /**
   * In the properties of this bean the Java bean class is stored
   */
  public static final String ORIGINAL_CLASS = "ErrorJavaBean.originalClassName";
  /**
   * The java bean class of this bean.
   */
  public static final String CLASS_NAME = ErrorJavaBean.class.getName();
  /**
   * The properties constant for the saved java bean properties of this bean
   */
  public static final String PROPERTIES = "properties";
  /**
   * The constant for the java bean formulas of this bean
   */
  public static final String FORMULAS = "formulas";

  /**
   * Both start non-null, so paint can read them before any setter has run.
   */
  private Properties properties = new Properties();
  private Properties formulas = new Properties();

  /**
   * @param properties the saved properties of the original bean
   */
  public void setProperties( Properties properties )
  {
    this.properties = properties;
  }

  /**
   * @return the saved properties of the original bean
   */
  public Properties getProperties()
  {
    return this.properties;
  }

  /**
   * @param formulas the formulas of the original bean
   */
  public void setFormulas( Properties formulas )
  {
    this.formulas = formulas;
  }

  /**
   * @return the formulas of the original bean
   */
  public Properties getFormulas()
  {
    return this.formulas;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void paint( Graphics g )
  {
    String errorMessage = null;

    // The class name is read under ORIGINAL_CLASS. Without that entry the message names "unknown".
    String originalClassName = properties.getProperty( ErrorJavaBean.ORIGINAL_CLASS );
    if( originalClassName != null )
    {
      errorMessage = "The java bean \"" + originalClassName + "\" could not be found in classpath";
    }
    else
    {
      errorMessage = "The java bean \"" + "unknown" + "\" could not be found in classpath";
    }

    java.awt.Image errorImage = DecoderFactory.getErrorImage( errorMessage, getWidth(), getHeight() );
    // The source and target rectangles are the same, so the error image is drawn unscaled and
    // fills the component.
    g.drawImage( errorImage, 0, 0, getWidth(), getHeight(), 0, 0, getWidth(), getHeight(), this );

  }

}

package com.inet.report.renderer.rtf;

import com.inet.report.renderer.doc.AbstractWriterCapabilities;
import com.inet.report.renderer.doc.SerializableFontLayout;

import java.util.Properties;

/**
* RTF special capabilities
*/
class RtfWriterCapabilities extends AbstractWriterCapabilities
{
  /**
   * Font metric.
   */
  private RtfFontTable fontMetrics;
  
  /**
   * The user settings.
   */
  private Properties userProperties;

  RtfWriterCapabilities(RtfFontTable fontMetrics)
  {
    this.fontMetrics = fontMetrics;
  }
  
  /**
   * Sets the user properties. 
   * @param props the properties
   */
  void setUserProperties(Properties props)
  {
    userProperties = props;
  }
  
  /**
   * If true then the document model pages must be written as single pages
   * one after the other to the resulting document.
   */
  @Override
  public boolean isSinglePage()
  {
    // Same check as in RtfDocumentWriter.setUserProperties; null properties give false.
    return userProperties != null && Boolean.parseBoolean(userProperties.getProperty("editable"));
  }
  
  /**
   * Does not support group trees.
   * @return false
   */
  @Override
  public boolean isSupportsGroupTree()
  {
    return false;
  }
  
  /**
   * Returns the relevant twips
   * for drawing a border.
   */
  @Override
  public int getBorderThickness(int lineStyle, boolean shadow)
  {
    // a shadow adds 75 twips
    int ds = shadow ? 75 : 0;
    // Line styles 1, 3 and 4 give 20 twips and style 2 gives 80. Other styles give only the shadow
    // part. Example: style 2 with a shadow gives 155.
    switch(lineStyle) {
      case 1:
      case 3:
      case 4:
        return 20 + ds;
      case 2:
        return 80 + ds;
      default:
        return ds;
    }
  }
  
  /**
   * Right aligned texts are not processed from the right.
   * @return false
   */
  @Override
  public boolean processRightAlignedFromRight()
  {
    return false;
  }
  
  @Override
  public SerializableFontLayout getFontLayout(String fontName, int ccFontStyle, int sizeTwips, String text) {
    return SerializableFontLayout.get(fontMetrics.getFontLayout(fontName, ccFontStyle, sizeTwips, text));
  }
}

/*
 * Answers the layout questions of the document framework with constant values for the xlsx export,
 * so each instance reports the same capabilities regardless of report or page. Only font
 * measurement varies: getFontLayout maps the font name through XlsxFont and asks the font cache
 * held since construction.
 */
package com.inet.report.renderer.xlsx;

import com.inet.font.cache.FontCache;
import com.inet.font.cache.FontCacheLocator;
import com.inet.report.renderer.doc.AbstractWriterCapabilities;
import com.inet.report.renderer.doc.SerializableFontLayout;
import com.inet.report.renderer.doc.WriterCapabilities;

/**
 * The capabilities for the XLSX writer are always fix.
 */
class XlsxWriterCapabilities extends AbstractWriterCapabilities
{

  /**
   * Looked up once per instance and reused for every font measurement.
   */
  private final FontCache fontCache;

  /**
   * Creates a new instance
   */
  XlsxWriterCapabilities()
  {
    fontCache = FontCacheLocator.get().getFontCache();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean supportMSO()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getBorderThickness(int borderThickness, boolean isStubCell)
  {
    // Every input thickness, stub cell or not, maps to 0.
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isSinglePage()
  {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean needRowHeights()
  {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean needsColumnWidths()
  {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean ignoreCrosstabGridLineWidth()
  {
    return true;
  }


  /**
   * {@inheritDoc}
   *
   */
  @Override
  public boolean writeLicenseWaterMarkBeforePage()
  {
    return true;
  }

  /* (non-Javadoc)
   * @see com.inet.report.renderer.doc.AbstractWriterCapabilities#usesFractionalMetricsForHTML()
   */
  @Override
  public boolean usesFractionalMetricsForHTML()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean processRightAlignedFromRight()
  {
    return false;
  }

  /* (non-Javadoc)
   * @see com.inet.report.renderer.doc.AbstractWriterCapabilities#getReportNormalizeType()
   */
  @Override
  public WriterCapabilities.NormalizeType getReportNormalizeType()
  {
    return WriterCapabilities.NormalizeType.ResetGroupIndentation;
  }

  @Override
  public SerializableFontLayout getFontLayout( String fontName, int ccFontStyle, int sizeTwips, String text )
  {
    // Resolving first makes the cache measure the font name that XlsxFont maps to, not the name
    // the report gives.
    fontName = XlsxFont.resolveFontName( fontName );
    // The cached layout is wrapped by SerializableFontLayout.get before it is returned to the
    // caller.
    return SerializableFontLayout.get( fontCache.getFontLayout( fontName, ccFontStyle, sizeTwips, false ) );
  }
}

package com.inet.report.renderer.factur.renderer;

import com.inet.annotations.InternalApi;
import com.inet.report.ReportException;
import com.inet.report.layout.Chunk;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.EditableLayout;
import com.inet.report.renderer.doc.TabInfo;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Render layout for the ZUGFeRD feature. This is just an empty printer so the layout in the display is ok.
 */
@InternalApi
public class FacturLayout implements EditableLayout
{
  @Override
  public byte[] drawImage( Image img, byte[] imgData, String imageKey, Rectangle borderRect, Rectangle imageRect, Adornment adornment, String url, String toolTip ) throws ReportException
  {
    // Always null: no image bytes are produced because this layout draws nothing.
    return null;
  }

  @Override
  public Graphics2D createGraphics( int x, int y, int width, int height, Adornment adornment, String url, String toolTip ) throws ReportException
  {
    // Always null; no graphics context exists, so removeGraphics has nothing to release.
    return null;
  }

  @Override
  public void removeGraphics( Graphics2D g, Exception ex )
  {
  }

  /**
   * Text, tab and newline calls are accepted and discarded so layout proceeds without output.
   */
  @Override
  public void drawChunk( Chunk chunk, int alignment, int backColor ) throws ReportException
  {
  }

  @Override
  public void tabs( final @Nonnull List<? extends TabInfo> tabs)
  {
  }

  @Override
  public void tab( int x, int align )
  {
  }

  @Override
  public void newline( )
  {
  }
}

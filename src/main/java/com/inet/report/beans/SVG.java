package com.inet.report.beans;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.SuppressFBWarnings;

import com.inet.report.BaseUtils;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.SVGDecoder;
import com.inet.report.encode.Decoder;

/**
 * Example java bean for rendering an SVG from an URL or a file path. The SVG is drawn in the size of the
 * component, or in its original size, optionally keeping its aspect ratio.
 */
@Deprecated
public class SVG extends Component
{

  private String pathOrUrlToSVG;

  private boolean drawAntialiased;

  private boolean originalSize;

  private boolean keepRatio;

  /**
   * Creates the URL of the SVG: first as URL, else as file path.
   */
  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "just for creating the url" )
  private URL getUrl()
  {
    // A string that parses as a URL is used as one; any other is taken as a file path, a relative
    // one against the working directory.
    try
    {
      return new URL( pathOrUrlToSVG );
    }
    catch( MalformedURLException ex )
    {
      // try it as file path
    }
    try
    {
      return new File( pathOrUrlToSVG ).toURI().toURL();
    }
    catch( MalformedURLException ex )
    {
      return null;
    }
  }

  /**
   * Reads the SVG and returns its decoder, or null if it is not an SVG or can't be read.
   */
  private SVGDecoder getDecoder()
  {
    URL url = getUrl();
    if( url == null )
    {
      return null;
    }
    // The source is opened and read on every paint. A failure logs a warning each time and draws
    // nothing.
    try( InputStream in = url.openStream() )
    {
      byte[] data = in.readAllBytes();
      Decoder decoder = DecoderFactory.getDecoder( data, 0, data.length );
      // Data of another image type gives null, so only SVGs are drawn.
      return decoder instanceof SVGDecoder ? (SVGDecoder)decoder : null;
    }
    catch( IOException ex )
    {
      BaseUtils.warning( "SVG bean: " + pathOrUrlToSVG + " can not be read: " + ex );
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void paint( Graphics g )
  {
    // Nothing is drawn without a source, for an empty component, or on a Graphics that is not a
    // Graphics2D.
    if( pathOrUrlToSVG == null || getWidth() <= 0 || getHeight() <= 0 || !( g instanceof Graphics2D ) )
    {
      return;
    }
    SVGDecoder decoder = getDecoder();
    if( decoder == null )
    {
      return;
    }
    // The hint and clip go to a copy, so the caller's Graphics stays unchanged; the finally block
    // disposes of the copy.
    Graphics2D g2d = (Graphics2D)g.create();
    try
    {
      if( drawAntialiased )
      {
        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
      }
      // the size of the decoder is in twips
      int svgWidth = Math.max( 1, decoder.getWidth() / 15 );
      int svgHeight = Math.max( 1, decoder.getHeight() / 15 );
      int w;
      int h;
      // Original size takes precedence over keepRatio.
      if( originalSize )
      {
        w = svgWidth;
        h = svgHeight;
      }
      else if( keepRatio )
      {
        // Example: a component of 200 x 100 and an SVG of 100 x 100 give scale min(2, 1) = 1, so
        // the SVG is drawn 100 x 100 at the top left.
        double scale = Math.min( (double)getWidth() / svgWidth, (double)getHeight() / svgHeight );
        w = Math.max( 1, (int)( svgWidth * scale ) );
        h = Math.max( 1, (int)( svgHeight * scale ) );
      }
      else
      {
        w = getWidth();
        h = getHeight();
      }
      // The clip keeps an original size that is larger than the component within its bounds.
      g2d.clipRect( 0, 0, getWidth(), getHeight() );
      BufferedImage img = decoder.getImage( g2d, w, h );
      if( img != null )
      {
        g2d.drawImage( img, 0, 0, w, h, this );
      }
    }
    finally
    {
      g2d.dispose();
    }
  }

  /**
   * @return the URL or file path of the SVG
   */
  public String getPathOrUrlToSVG()
  {
    return pathOrUrlToSVG;
  }

  /**
   * @param pathOrUrlToSVG the URL or file path of the SVG, an empty string for none
   */
  public void setPathOrUrlToSVG( String pathOrUrlToSVG )
  {
    // An empty string is stored as null, so paint draws nothing.
    this.pathOrUrlToSVG = "".equals( pathOrUrlToSVG ) ? null : pathOrUrlToSVG;
  }

  /**
   * @return true if the SVG is drawn antialiased
   */
  public boolean isDrawAntialiased()
  {
    return drawAntialiased;
  }

  /**
   * @param drawAntialiased true to draw the SVG antialiased
   */
  public void setDrawAntialiased( boolean drawAntialiased )
  {
    this.drawAntialiased = drawAntialiased;
  }

  /**
   * @return true if the SVG is drawn in its original size
   */
  public boolean isOriginalSize()
  {
    return originalSize;
  }

  /**
   * @param originalSize true to draw the SVG in its original size
   */
  public void setOriginalSize( boolean originalSize )
  {
    this.originalSize = originalSize;
  }

  /**
   * @return true if the aspect ratio of the SVG is kept
   */
  public boolean isKeepRatio()
  {
    return keepRatio;
  }

  /**
   * @param keepRatio true to keep the aspect ratio of the SVG
   */
  public void setKeepRatio( boolean keepRatio )
  {
    this.keepRatio = keepRatio;
  }
}

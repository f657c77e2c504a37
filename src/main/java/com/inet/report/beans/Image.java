package com.inet.report.beans;

import com.inet.report.ImageLoader;

import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.SuppressFBWarnings;

/**
 * Example java bean for rendering an image from an URL.
 */
@Deprecated
public class Image extends Component
{

  private String pathOrUrlToImage;

  private boolean scaleToFit;

  private boolean keepRatio;

  /**
   * Create the URL from the URL or local file path of the image.
   *
   * @return URL or null
   */
  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "just for creating the url" )
  private URL getUrl()
  {
    // 1. create URL with pathToImage as URL
    URL url = null;
    try
    {
      // A string without a known protocol, such as "C:/picture.jpg", fails here and is then tried
      // as a file path.
      url = new URL( pathOrUrlToImage );
    }
    catch( MalformedURLException ex )
    {
      // try it as file path below
    }
    //2. create URL with pathToImage as file path
    if( url == null )
    {
      try
      {
        url = new File( pathOrUrlToImage ).toURI().toURL();
      }
      catch( MalformedURLException ex )
      {
        // no URL can be created, null is returned
      }
    }
    // Null only when neither form yields a URL.
    return url;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void paint( Graphics g )
  {
    // Nothing is drawn without a path or when the component has no width.
    if( pathOrUrlToImage != null && getWidth() > 0 && !pathOrUrlToImage.equals( "" ) )
    {
      java.awt.Image img = ImageLoader.loadScaledImage( getUrl(), getWidth(), getHeight() );
      if( img == null )
      {
        // When no image can be obtained, painting ends and nothing is drawn.
        return;
      }
      int imgHeight = img.getHeight( this );
      int imgWidth = img.getWidth( this );
      if( scaleToFit )
      {
        if( keepRatio )
        {
          double ratX = (double)imgWidth / getWidth();
          double ratY = (double)imgHeight / getHeight();

          // Fit to the width first. For a 200x100 image in a 100x100 box, ratX is 2, giving
          // 100x50. For a 100x200 image, h would be 200, so the height is fitted instead, giving
          // 50x100.
          int h = (int)( imgHeight / ratX );
          int w = getWidth();
          if( h > getHeight() )
          {
            h = getHeight();
            w = (int)( imgWidth / ratY );
          }
          g.drawImage( img, 0, 0, w, h, 0, 0, imgWidth, imgHeight, this );
        }
        else
        {
          g.drawImage( img, 0, 0, getWidth(), getHeight(), this );
        }

      }
      else
      {
        // Unscaled, the image is cut to the component. A 300x50 image in a 100x80 box shows its
        // top-left 100x50.
        int w = Math.min( getWidth(), imgWidth );
        int h = Math.min( getHeight(), imgHeight );
        g.drawImage( img, 0, 0, w, h, 0, 0, w, h, this );
      }
    }
  }

  /**
   * @return the keepRatio
   */
  public boolean isKeepRatio()
  {
    return keepRatio;
  }

  /**
   * @param keepRatio the keepRatio to set
   */
  public void setKeepRatio( boolean keepRatio )
  {
    this.keepRatio = keepRatio;
  }

  /**
   * @return the scaleToFit
   */
  public boolean isScaleToFit()
  {
    return scaleToFit;
  }

  /**
   * @param scaleToFit the scaleToFit to set
   */
  public void setScaleToFit( boolean scaleToFit )
  {
    this.scaleToFit = scaleToFit;
  }

  /**
   * @return the pathOrUrlToImage or null
   */
  public String getPathOrUrlToImage()
  {
    return pathOrUrlToImage;
  }

  /**
   * @param pathOrUrlToImage the pathToImage to set as file or url. Can be null.
   */
  public void setPathOrUrlToImage( String pathOrUrlToImage )
  {
    // An empty string is stored as null, so "unset" has a single representation.
    if( "".equals( pathOrUrlToImage ) )
    {
      this.pathOrUrlToImage = null;
    }
    else
    {
      this.pathOrUrlToImage = pathOrUrlToImage;
    }
  }
}

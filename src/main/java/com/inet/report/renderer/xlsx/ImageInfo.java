package com.inet.report.renderer.xlsx;

import com.inet.graphics.encode.PNGEncoder;
import com.inet.report.ReportException;

import java.awt.Image;
import java.awt.Rectangle;

import javax.annotation.Nullable;

/**
 * An image of the Excel file: the picture, where it is placed and under which number it is stored
 * as "xl/media/imageN.png". Equal images (the same key or the same image object) share one number,
 * see {@link XmlWriter#registerImage(ImageInfo)}.
 */
class ImageInfo
{
  private final XmlWriter writer;

  private final Image image;

  private final String key;

  /** The visible part of the image, in twips. */
  private final Rectangle visibleBounds;

  /** The full size of the image, in twips; larger than the visible part if the image is clipped. */
  private final Rectangle fullBounds;

  /** The number the image is stored under. */
  private int index;

  /** The id of this placement of the image. */
  private int imageId;

  /**
   * Creates the information of a placed image.
   *
   * @param writer the writer of the file
   * @param image the picture
   * @param key a key of the picture that equal pictures share, or null
   * @param visibleBounds the visible part of the image in twips
   * @param fullBounds the full size of the image in twips
   */
  ImageInfo( XmlWriter writer, Image image, @Nullable String key, Rectangle visibleBounds, Rectangle fullBounds )
  {
    this.writer = writer;
    this.image = image;
    this.key = key;
    // Copies, so later changes to the caller's rectangles don't move this image.
    this.visibleBounds = new Rectangle( visibleBounds );
    this.fullBounds = new Rectangle( fullBounds );
  }

  /**
   * @return the picture
   */
  Image getImage()
  {
    return image;
  }

  /**
   * @return the key that equal pictures share, or null
   */
  @Nullable
  String getKey()
  {
    return key;
  }

  /**
   * @return the visible part of the image in twips
   */
  Rectangle getVisibleBounds()
  {
    return visibleBounds;
  }

  /**
   * @return the full size of the image in twips
   */
  Rectangle getFullBounds()
  {
    return fullBounds;
  }

  /**
   * @return the full size of the image in twips
   */
  Rectangle getBounds()
  {
    return fullBounds;
  }

  /**
   * @param index the number the image is stored under
   */
  void setIndex( int index )
  {
    this.index = index;
  }

  /**
   * @return the number the image is stored under
   */
  int getIndex()
  {
    return index;
  }

  /**
   * @return the number the image is stored under, "xl/media/imageN.png"
   */
  int getImageNumber()
  {
    return index;
  }

  /**
   * @return the relationship id of the image in the drawing: the image number
   */
  int getRelationId()
  {
    return index;
  }

  /**
   * @param imageId the id of this placement
   */
  void setImageId( int imageId )
  {
    // Placements of the same picture share the index, but each has its own id.
    this.imageId = imageId;
  }

  /**
   * @return the id of this placement
   */
  int getId()
  {
    return imageId;
  }

  /**
   * An image carries no link of its own; a linked image is written as a shape with the link.
   *
   * @return false
   */
  boolean hasHyperlink()
  {
    return getHyperlink() != null;
  }

  /**
   * @return the link of the image, null: links are held by the shape of the image
   */
  @Nullable
  String getHyperlink()
  {
    return null;
  }

  /**
   * @return the relationship id of the image's link: the image number
   */
  int getRelId()
  {
    return index;
  }

  /**
   * Stores the picture as PNG under its number.
   *
   * @param picture the picture
   * @throws ReportException if the picture can't be encoded
   */
  void exportImage( Image picture ) throws ReportException
  {
    byte[] data = PNGEncoder.getPNGImageData( picture );
    if( data == null )
    {
      // A picture that can't be encoded stops the export instead of writing an empty media part.
      throw new ReportException( "image " + index + " can not be encoded", 0 );
    }
    // The media part name uses the index, so setIndex has to be called first; otherwise the name
    // would be image0.png.
    writer.writeMedia( "image" + index + ".png", data );
  }
}

/*
 * Builds a colored tiling pattern whose single tile is one image. The constructor writes the
 * tile's content stream through the inherited drawing methods. writeDictEntries later emits the
 * pattern dictionary and embeds the image in the pattern's own resources, under the same key the
 * content stream draws.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

import java.awt.geom.AffineTransform;

/**
 * Tiling Pattern, which stores content stream in a PDF dictionary part.
 */
public class ImagePattern extends StrokeEnums
{

  private PdfImage tileForm;

  private AffineTransform matrix;

  private double xStep;

  private double yStep;

  private double bboxWidth;

  private double bboxHeight;

  public ImagePattern( PdfContext document, PdfImage tileForm, double xStep, double yStep, AffineTransform matrix )
  {
    super( document, StorageType.INDIRECT );
    this.tileForm = tileForm;
    this.xStep = xStep;
    this.yStep = yStep;
    // The bounding box equals the step, so neighboring tiles touch without gaps or overlap; steps
    // of 20 and 10 give a 20 by 10 box that repeats every 20 and 10 units.
    this.bboxWidth = xStep;
    this.bboxHeight = yStep;
    this.matrix = matrix;

    // create content stream
    saveState();
    // scale the image to the tile size
    concatMatrix( bboxWidth, 0, 0, bboxHeight, 0, 0 );
    // use image
    drawXObject( tileForm.getKey() );
    // PDF paints an image into the unit square, so the matrix above stretches it to fill the whole
    // tile; restoreState closes the saveState so the scaling stays inside the tile.
    restoreState();
  }

  @Override
  protected void writeDictEntries( MemoryStream output )
  {
    output.writeASCII( "/Type /Pattern\n" );
    output.writeASCII( "/PatternType 1\n" );
    output.writeASCII( "/PaintType 1\n" ); // Colored pattern
    output.writeASCII( "/TilingType 1\n" );

    output.write( '\n' );

    output.writeASCII( "/BBox [" );
    output.writeDoubleAsString( 0, 6 );
    output.write( ' ' );
    output.writeDoubleAsString( 0, 6 );
    output.write( ' ' );
    output.writeDoubleAsString( bboxWidth, 6 );
    output.write( ' ' );
    output.writeDoubleAsString( bboxHeight, 6 );
    output.writeASCII( "]\n" );
    output.writeASCII( "/XStep " );
    output.writeDoubleAsString( xStep, 6 );
    output.write( '\n' );
    output.writeASCII( "/YStep " );
    output.writeDoubleAsString( yStep, 6 );
    output.write( '\n' );
    // Without a matrix, pattern space keeps its default; the six values follow the PDF a b c d e f
    // order, which maps onto the transform's scale, shear and translate parts.
    if( matrix != null )
    {
      output.writeASCII( "/Matrix [" );
      output.writeDoubleAsString( matrix.getScaleX(), 8, false );
      output.write( ' ' );
      output.writeDoubleAsString( matrix.getShearY(), 8, false );
      output.write( ' ' );
      output.writeDoubleAsString( matrix.getShearX(), 8, false );
      output.write( ' ' );
      output.writeDoubleAsString( matrix.getScaleY(), 8, false );
      output.write( ' ' );
      output.writeDoubleAsString( matrix.getTranslateX(), 8, false );
      output.write( ' ' );
      output.writeDoubleAsString( matrix.getTranslateY(), 8, false );
      output.writeASCII( "]\n" );
    }
    // writeTo writes a reference when the image is indirect and its full body otherwise.
    output.writeASCII( "/Resources << /XObject << /" + tileForm.getKey() + " " );
    tileForm.writeTo( output );
    output.writeASCII( "  >> >>\n" );
  }

}

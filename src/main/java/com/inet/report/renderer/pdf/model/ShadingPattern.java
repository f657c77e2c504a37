/*
 * Wraps a shading in a type 2 pattern dictionary with its own matrix, so a page can use the
 * shading as a pattern resource through addPattern.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

import java.awt.geom.AffineTransform;

/**
 * Pattern with Shading inside.
 */
public class ShadingPattern extends PdfStructure
{

  private AffineTransform transform;

  private ObjectType shading;

  public ShadingPattern( PdfContext document, AffineTransform transform, ObjectType shading )
  {
    super( document, StorageType.INDIRECT );
    this.shading = shading;
    // The transform is copied, so later changes to the caller's transform do not alter the matrix
    // that gets written.
    this.transform = new AffineTransform( transform );
  }

  @Override
  protected void writeDictBody( MemoryStream output )
  {
    output.writeASCII( "/Type /Pattern\n/PatternType 2\n" );
    output.writeASCII( "/Matrix [" );
    output.writeDoubleAsString( transform.getScaleX(), 6 );
    output.write( ' ' );
    output.writeDoubleAsString( transform.getShearY(), 6 );
    output.write( ' ' );
    output.writeDoubleAsString( transform.getShearX(), 6 );
    output.write( ' ' );
    output.writeDoubleAsString( transform.getScaleY(), 6 );
    output.write( ' ' );
    output.writeDoubleAsString( transform.getTranslateX(), 6 );
    output.write( ' ' );
    output.writeDoubleAsString( transform.getTranslateY(), 6 );
    output.writeASCII( "]\n" );
    output.writeASCII( "/Shading \n" );
    // A direct shading is written inline here; an indirect one is written as a reference.
    shading.writeTo( output );
    output.write( '\n' );
  }

}

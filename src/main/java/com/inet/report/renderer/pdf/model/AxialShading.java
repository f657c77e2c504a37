package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * Pdf Shading structure for a axial shading, needed for gradients.
 */
public class AxialShading extends PdfStructure
{

  private double x1;

  private double y1;

  private double x2;

  private double y2;

  /**
   * The default domain [0 1] applies unless setDomain replaces it. The start point of the axis
   * maps to domainStart.
   */
  private double domainStart = 0;

  private double domainEnd = 1;

  private ColorStop function;

  /**
   * New instance
   *
   * @param document document
   * @param x1 x coordinate
   * @param y1 y coordinate
   * @param x2 x coordinate
   * @param y2 y coordinate
   * @param function gradient function
   */
  public AxialShading( PdfContext document, double x1, double y1, double x2, double y2, ColorStop function )
  {
    // Direct storage means the shading has no object number and is written inline wherever it is
    // used, such as inside a ShadingPattern.
    super( document, StorageType.DIRECT );
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
    this.function = function;
  }

  public void setDomain( double domainStart, double domainEnd )
  {
    this.domainStart = domainStart;
    this.domainEnd = domainEnd;
  }

  @Override
  protected void writeDictBody( MemoryStream output )
  {
    output.writeASCII( "  /ShadingType 2\n  /ColorSpace /DeviceRGB\n  /Coords [ " );
    output.writeDoubleAsString( x1, 6 );
    output.write( ' ' );
    output.writeDoubleAsString( y1, 6 );
    output.write( ' ' );
    output.writeDoubleAsString( x2, 6 );
    output.write( ' ' );
    output.writeDoubleAsString( y2, 6 );
    output.write( ' ' );
    output.writeASCII( " ]\n  /Domain [" );
    output.writeDoubleAsString( domainStart, 6 );
    output.write( ' ' );
    output.writeDoubleAsString( domainEnd, 6 );
    output.write( ' ' );
    output.writeASCII( "] \n" );
    // Extending both ends continues the end colors beyond the start and end points of the axis.
    output.writeASCII( "  /Extend [ true true ]\n" );
    output.writeASCII( "  /Function " );
    function.writeTo( output );
  }

}

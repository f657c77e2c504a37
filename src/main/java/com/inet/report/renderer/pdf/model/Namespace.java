package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * A namespace that describes a set of element and attribute names that may be used in a structure tree.
 */
public class Namespace extends PdfStructure
{

  private String uri;

  /**
   * @param context PdfContext
   * @param uri String
   */
  public Namespace( PdfContext context, String uri )
  {
    // Indirect storage registers the namespace with the object registry as soon as it is
    // constructed, which also gives it its object number.
    super( context, StorageType.INDIRECT );
    this.uri = uri;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void writeDictBody( MemoryStream ms )
  {
    ms.writeASCII( "/Type/Namespace/NS (" );
    ms.writeASCII( uri );
    ms.write( ')' );
  }
}

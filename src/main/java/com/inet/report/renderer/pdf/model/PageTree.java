/*
 * Collects the references of all pages in order and writes them as the Pages dictionary at the
 * foot of the document, once the page count is known. Each page gets its number from the order of
 * addPage calls, and pages compare their own size with the size captured here to decide whether
 * they need their own media box.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.PdfWriter.PageLayout;
import com.inet.report.util.UnitUtils;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

/**
 * Parent node of a page hierarchy, helper class during creation, cached, until the page numbers are known.
 */
public class PageTree extends PdfStructure
{

  private List<byte[]> pageRefs = new ArrayList<>( 1 );

  private int width;

  private int height;

  private final PageLayout image;

  /**
   * New instance
   *
   * @param document PdfContext
   * @param image PageLayout
   */
  protected PageTree( PdfContext document, PageLayout image )
  {
    super( document, StorageType.INDIRECT_FOOT );
    this.image = image;
    this.width = image.getWidth();
    this.height = image.getHeight();
  }

  public void addPage( PdfPage page )
  {
    // Numbers are 1-based: the first page added gets 1 and the third gets 3. The page already has
    // reference bytes because it registers itself as indirect when it is constructed.
    page.setPageNumber( pageRefs.size() + 1 );
    pageRefs.add( page.getReferenceBytes() );
  }

  @Override
  protected final void writeDictBody( MemoryStream output )
  {
    output.write( PdfTokens.pagesType );
    output.writeIntAsString( pageRefs.size() );
    output.write( PdfTokens.kidsKey );
    for( byte[] pageRef : pageRefs )
    {
      output.write( pageRef );
    }
    output.write( ']' );
    // In linear mode every page writes its own media box, so the shared one is left out here.
    if( !getDocument().getConfig().isLinear() )
    {
      output.write( PdfTokens.mediaBoxKey );
      output.writeFloatAsString( (float)UnitUtils.twipsToPoints( width ) );
      output.write( ' ' );
      output.writeFloatAsString( (float)UnitUtils.twipsToPoints( height ) );
      output.write( ']' );
    }
  }

  public int getWidth()
  {
    return image.getWidth();
  }

  public int getHeight()
  {
    return image.getHeight();
  }

  boolean isSizeDifferent( int width, int height )
  {
    return width != this.width || height != this.height;
  }

  /**
   * The index is 0-based and must point at a page that was already added.
   */
  public void setPage( int index, PdfPage page )
  {
    pageRefs.set( index, page.getReferenceBytes() );
  }

}

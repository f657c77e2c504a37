/*
 * Holds one page's dictionary entries and writes them when the page is output: contents,
 * resources, annotations, transparency group, media box and structure data. Sub-dictionaries for
 * images, forms, patterns and graphics states are created on first use inside one direct resources
 * dictionary. Each add method returns the name the content stream uses to refer to the added
 * resource. collectReferences gathers the indirect objects the page needs, and dispose drops all
 * of this state.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.PdfALevel;
import com.inet.report.util.UnitUtils;
import com.inet.shared.utils.BlendComposite;
import com.inet.shared.utils.MemoryStream;

import java.util.LinkedList;
import java.util.Set;

/**
 * PdfObject containing a content stream, media box, annotations, resources
 */
public class PdfPage extends PdfStructure
{

  private PageTree pageTree;

  private StrokeEnums contents;

  private ResourceDictionary resources;

  private ResourceDictionary xObjects;

  private ResourceDictionary patterns;

  private ResourceDictionary shadings;

  private ResourceDictionary graphicsStates;

  private LinkedList<StreamWritable> annotations = new LinkedList<>();

  /**
   * Name counters start at 1, so the first names handed out are p1, fm1 and gs1.
   */
  private int patternCounter = 1;

  private int shadingCounter = 1;

  private int formCounter = 1;

  private int graphicsStateCounter = 1;

  private int pageNumber;

  private boolean usesTransparency;

  /**
   * -1 means no structure parent key; in that case writeDictBody leaves out /StructParents.
   */
  private int structParents = -1;

  private boolean tabOrderStructure;

  private int width;

  private int height;

  /**
   * Written as the /Resources value when nothing has requested resources, so the key always has a
   * value.
   */
  private byte[] emptyResources = "<< >>".getBytes();

  /**
   * New instance, width and height are set from parentTree, if not null.
   *
   * @param document PdfContext
   * @param parentTree PageTree
   */
  protected PdfPage( PdfContext document, PageTree parentTree )
  {
    super( document, StorageType.INDIRECT );
    this.pageTree = parentTree;
    if( parentTree != null )
    {
      this.width = parentTree.getWidth();
      this.height = parentTree.getHeight();
    }
  }

  public PageTree getPageTree()
  {
    return pageTree;
  }

  @Override
  protected final void writeDictBody( MemoryStream output )
  {
    output.write( PdfTokens.pageType );
    output.write( pageTree.getReferenceBytes() );
    if( contents != null )
    {
      output.write( PdfTokens.contentsKey );
      output.write( contents.getReferenceBytes() );
    }
    // Resources are created as direct dictionaries, so writeTo puts them inline rather than as a
    // reference.
    output.write( PdfTokens.resourcesKey );
    if( resources != null )
    {
      resources.writeTo( output );
    }
    else
    {
      output.write( emptyResources );
    }
    if( !annotations.isEmpty() )
    {
      output.writeASCII( "/Annots [" );
      for( StreamWritable annotation : annotations )
      {
        annotation.write( output );
      }
      output.writeASCII( "]\n" );
    }
    // Added only when an image with a soft mask or a graphics state was added, and the
    // configuration does not turn transparency off.
    if( !getDocument().getConfig().isNoTransparency() && usesTransparency )
    {
      output.writeASCII( "/Group << /Type /Group " );
      output.writeASCII( " /S /Transparency " );
      output.writeASCII( " /CS /DeviceRGB " );
      output.writeASCII( " >>\n" );
    }
    // Except in linear mode, the page tree carries the shared media box, so a page writes its own
    // when the document is linear or its size differs. 11906 twips become about 595.3 points, and
    // the int cast truncates that to 595.
    if( getDocument().getConfig().isLinear() || pageTree.isSizeDifferent( width, height ) )
    {
      output.write( PdfTokens.mediaBoxKey );
      output.writeIntAsString( (int)UnitUtils.twipsToPoints( width ) );
      output.write( ' ' );
      output.writeIntAsString( (int)UnitUtils.twipsToPoints( height ) );
      output.write( ']' );
    }
    if( structParents != -1 )
    {
      output.writeASCII( "/StructParents " );
      output.writeIntAsString( structParents );
    }
    if( tabOrderStructure )
    {
      output.writeASCII( "/Tabs/S " );
    }
  }

  public void setContents( StrokeEnums contents )
  {
    this.contents = contents;
  }

  public StrokeEnums getContents()
  {
    return contents;
  }

  public ResourceDictionary getResources()
  {
    ensureResources();
    return resources;
  }

  private void ensureResources()
  {
    // A font sub-dictionary is created together with the resources, so any page that has resources
    // also has a /Font entry, even an empty one.
    if( resources == null )
    {
      resources = getDocument().getObjectRegistry().newDictionary( true );
      resources.putResource( "Font", getDocument().getObjectRegistry().newDictionary( true ) );
    }
  }

  /**
   * Search or create a graphics state dictionary and return its name.
   *
   * @param doc PdfContext
   * @param blend Blend
   * @return String graphics state name
   */
  public String addGraphicsState( PdfContext doc, BlendComposite blend )
  {
    // reuse an existing graphics state with an equal blend
    for( int i = 1; i < graphicsStateCounter; i++ )
    {
      // The loop runs only after at least one state has been added, which is also when
      // graphicsStates exists. An equal blend reuses the earlier name instead of adding a
      // duplicate.
      PdfWritable gsDict = graphicsStates.getResource( "gs" + i );
      if( gsDict != null && blend.equals( ((GraphicsStateDictionary)gsDict).getBlend() ) )
      {
        return "gs" + i;
      }
    }

    SoftMaskDictionary smDictionary = null;
    // A soft mask is built only when the blend has a mask and transparency is allowed. Under
    // PDF/A-3B the mask group is still drawn, but no soft-mask dictionary is made, so the graphics
    // state gets null.
    if( blend.getMask() != null && !doc.getConfig().isNoTransparency() )
    {
      // create object for soft mask
      SoftMaskImage softMaskImage = new SoftMaskImage( doc, blend.getMask() );
      StrokeEnums smDictionaryStrokeEnums = new StrokeEnums( doc, StorageType.DIRECT );
      TransparencyGroup smDictionaryTransparencyGroup = new TransparencyGroup( doc, getPageTree(), smDictionaryStrokeEnums, new TransparencyGroup2() );
      if( doc.getConfig().getPdfA() != PdfALevel.A_3B )
      {
        smDictionary = new SoftMaskDictionary( doc, smDictionaryTransparencyGroup );
        smDictionaryTransparencyGroup.addGraphicEntry( softMaskImage );
      }
      // draw image in the size of the mask
      smDictionaryTransparencyGroup.getContents().saveState();
      smDictionaryTransparencyGroup.getContents().concatMatrix( 1, 0, 0, 1, 0, 0 );
      // Scales the unit image to the mask size and flips it vertically: a 100 by 50 mask gives
      // [100 0 0 -50 0 50], so unit y 0 lands at 50 and unit y 1 lands at 0.
      smDictionaryTransparencyGroup.getContents().concatMatrix( blend.getMask().getWidth(), 0, 0, -blend.getMask().getHeight(), 0,
                                                                blend.getMask().getHeight() );
      smDictionaryTransparencyGroup.getContents().drawXObject( softMaskImage.getKey() );
      smDictionaryTransparencyGroup.getContents().restoreState();
    }
    GraphicsStateDictionary graphicsStateDictionary = new GraphicsStateDictionary( doc, blend, smDictionary );
    if( graphicsStates == null )
    {
      ResourceDictionary rd = getResources();
      graphicsStates = new ResourceDictionary( getDocument(), StorageType.DIRECT );
      rd.putResource( "ExtGState", graphicsStates );
    }
    // Any newly added graphics state marks the page as transparent, whether or not a mask was
    // built.
    usesTransparency = true;
    // Post-increment hands out the current counter: the first new state is gs1, and the counter
    // becomes 2.
    String id = "gs" + graphicsStateCounter++;
    graphicsStates.putResource( id, graphicsStateDictionary );
    return id;
  }

  public void addXObject( PdfImage pdfImage )
  {
    if( xObjects == null )
    {
      ResourceDictionary rd = getResources();
      xObjects = getDocument().getObjectRegistry().newDictionary( true );
      rd.putResource( "XObject", xObjects );
    }
    xObjects.putResource( pdfImage.getKey(), pdfImage );

    usesTransparency |= pdfImage.hasSoftMask();
  }

  /**
   * Add a shading or form to the resources
   *
   * @param shading ObjectType
   * @return name
   */
  public String addPattern( ObjectType shading )
  {
    if( patterns == null )
    {
      patterns = new ResourceDictionary( getDocument(), StorageType.DIRECT );
      ResourceDictionary rd = getResources();
      rd.putResource( "Pattern", patterns );
    }
    String name = "p" + patternCounter++;
    patterns.putResource( name, shading );
    return name;
  }

  public String addForm( TransparencyGroup form )
  {
    if( xObjects == null )
    {
      ResourceDictionary rd = getResources();
      xObjects = getDocument().getObjectRegistry().newDictionary( true );
      rd.putResource( "XObject", xObjects );
    }
    // Forms share the XObject dictionary with images but take their names from their own counter:
    // fm1, fm2 and so on.
    String name = "fm" + formCounter++;
    xObjects.putResource( name, form );
    return name;
  }

  public void addAnnotation( StreamWritable annotation )
  {
    annotations.add( annotation );
  }

  public int getPageNumber()
  {
    return pageNumber;
  }

  public void setPageNumber( int pageNumber )
  {
    this.pageNumber = pageNumber;
  }

  public ResourceDictionary getXObjects()
  {
    if( xObjects == null )
    {
      ResourceDictionary rd = getResources();
      xObjects = getDocument().getObjectRegistry().newDictionary( true );
      rd.putResource( "XObject", xObjects );
    }
    return xObjects;
  }

  @Override
  public void collectReferences( Set<ObjectType> objects )
  {
    // collectObjects skips nulls and objects already in the set, adds only indirect ones, and
    // recurses into their references.
    super.collectReferences( objects );
    collectObjects( objects, contents );
    collectObjects( objects, resources );
    collectObjects( objects, xObjects );
    collectObjects( objects, patterns );
    collectObjects( objects, shadings );
    collectObjects( objects, graphicsStates );
    collectObjects( objects, annotations );
  }

  /**
   * Cleanup cached resources.
   */
  public void dispose()
  {
    // writeDictBody reads annotations, which is null after this point, so the page must be written
    // before dispose is called.
    contents = null;
    resources = null;
    xObjects = null;
    patterns = null;
    shadings = null;
    graphicsStates = null;
    annotations = null;
  }

  public void setStructParents( int structParents )
  {
    this.structParents = structParents;
  }

  public void enableTabOrder()
  {
    this.tabOrderStructure = true;
  }

}

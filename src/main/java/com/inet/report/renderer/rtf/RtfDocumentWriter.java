package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * This is the class witch writes the plain RTF document format. If the property "editable" is set on true then
 * {@link RtfLayoutRenderer} is used.
 * 
 */
public class RtfDocumentWriter extends AbstractDocumentWriter {

  /**
   * BodyWriter buffer the input stream of elements in single pages.
   */
  private RtfBodyWriter bodyWriter;

  /**
   * Pointer to the used layout implementation
   */
  @Nonnull
  private RtfLayoutBase layout;
  
  private RtfWriterCapabilities capabilities;
  
  /**
   * The document meta data
   */
  private DocumentMetaData metaData;
  
  /**
   * This is a helper object to precalculate values
   */
  private RtfCellWriter helper;

  /**
   * Writes the pictures of graphics elements
   */
  private final RtfGraphicsWriter graphicsWriter = new RtfGraphicsWriter( this );

  /**
   * Font table
   */
  private  RtfFontTable fontMetrics;

  /**
   * Representing the list table in the rtf document.
   */
  private ColorTable listWriter;

  /**
   * Root object to write.
   */
  private DocumentOutput output;

  /**
   * The body without header and definitions and stylesheets.
   */
  private MemoryStream bodyStream;
  
  /**
   * The font stream.
   */
  private MemoryStream fontStream;
  
  /**
   * The list stream.
   */
  private MemoryStream listStream;

  /**
   * The object positions for this document.
   */
  private final ArrayList<Integer> positions=new ArrayList<Integer>();

  /**
   * This list contains three stacks of objects witch we had to write into the page.
   */
  private ArrayList<ArrayList<Object>> sections;  
  
  /**
   * The page dimension
   */
  private int pageWidth;
  private int pageHeight;
  private int topMargin;
  private int leftMargin;
  private int bottomMargin;
  private int rightMargin;
  private boolean landscape;
  
  /**
   * Creates a new RTFDocumentWriter and sets all default values.
   */
  public RtfDocumentWriter(){
    super();
 
    // Exactly three sections, indexes 0 to 2. addObject fills them and RtfBodyWriter.writePage
    // emits them in reverse order.
    sections = new ArrayList<ArrayList<Object>>( 3 );
    for ( int i = 0; i < 3; i++ )
      sections.add( new ArrayList<Object>() );
    
    bodyStream = new MemoryStream();

    fontStream = new MemoryStream();
    
    listStream = new MemoryStream();

    // The font table and the ColorTable write into the streams kept here. RtfBodyWriter closes and
    // copies these streams in writeBody, so one instance serves one document.
    fontMetrics = new RtfFontTable(fontStream);
    listWriter = new ColorTable(listStream, positions);
    helper = new RtfCellWriter(this);
    capabilities = new RtfWriterCapabilities(fontMetrics);
  }
  
  /**
   * Return the RTF specific layout used. 
   * @return the layout 
   */
  public @Nonnull RtfLayoutBase getRtfLayout() {
    // layout is assigned only in setUserProperties, so that must be called before startDocument.
    // The body writer reads the layout in its constructor.
    return layout;
  }

  /**
   * Return special capabilities of this writer.
   * @return capabilities
   */
  @Override
  public @Nonnull WriterCapabilities getCapabilities()
  {
    return capabilities;
  }
  
  /**
   * Sets the document meta data values.
   * @param metaData the meta data
   */
  @Override
  public void setMetaData( DocumentMetaData metaData )
  {
    super.setMetaData( metaData );
    this.metaData = metaData;
  }
  
  /**
   * Sets the writers user properties. This is used to determine if the exported document must have idependant
   * pages.
   * @param props the properties
   */
  @Override
  public void setUserProperties(Properties props) {
    super.setUserProperties(props);
    capabilities.setUserProperties(props);
    // "editable" selects RtfLayoutRenderer, otherwise RtfStyledLayout is used. Null properties
    // give the styled layout. RtfWriterCapabilities.isSinglePage reads the same property.
    if(props!=null && Boolean.parseBoolean(props.getProperty( "editable" ))) {
      layout = new RtfLayoutRenderer(this);
    } else {
      layout = new RtfStyledLayout(this);
    }
    
  }
  
  /**
   * Sets the page level layout information.
   * @param width the width in twips
   * @param height the height in twips
   * @param landscape its a landscape page
   * @param top the margin top in twips
   * @param left the margin left in twips
   * @param bottom the magin bottom in twips
   * @param right the margin right in twips
   */
  @Override
  public void setPageLayout(int width, int height, boolean landscape, int top, int left, int bottom, int right) throws ReportException
  {
    // RtfBodyWriter reads the stored values: the paper size in its constructor and the margins in
    // writeBody. This must therefore run before startDocument.
    super.setPageLayout(width, height, landscape, top, left, bottom, right);
    this.pageWidth = width;
    this.pageHeight = height;
    this.landscape = landscape;
    this.topMargin = top;
    this.leftMargin = left;
    this.bottomMargin = bottom;
    this.rightMargin = right;
  }
  
  /**
   * Sets the output
   * @param pages the pages to write the document to
   */
  @Override
  public void setOutput(DocumentOutput pages) throws ReportException
  {
    super.setOutput(pages);
    this.output = pages;
  }
  
  /**
   * This is called at the very beginning and creates the body writer.
   * 
   * @throws ReportException Thrown if anything goes wrong
   */
  @Override
  public void startDocument() throws ReportException
  {
    super.startDocument();
    if ( BaseUtils.isDebug() ) {
      BaseUtils.debug( "RTFDocumentWriter.startDocument" );
    }
    // Needs metaData, layout and page layout to be set already. The constructor starts the body
    // stream with the RTF header.
    bodyWriter = new RtfBodyWriter( this, metaData, bodyStream );
  }
  
  /**
   * Writes the complete body to the rtf document.
   * @throws ReportException 
   */
  @Override
  public void endDocument() throws ReportException
  {
    if ( BaseUtils.isDebug() ) {
      BaseUtils.debug( "RTFDocumentWriter.endDocument" );
    }
    // Must run before super.endDocument, because writeBody rewrites the first and last pages
    // already in the output.
    bodyWriter.writeBody(fontStream, listStream, sections, output );
    super.endDocument();
  }
  
  /**
   * Prepare the body page.
   * @throws ReportException 
   */
  @Override
  public void startPage() throws ReportException
  {
    super.startPage();
    // Opens the new page buffer. The layout state is then reset so styles, bullets and line state
    // do not carry over from the previous page.
    bodyWriter.startPageBuffer();
    layout.resetLastAccessedStyle(); // resets lastAccessedStyle

    // reset internal structure
    layout.resetBullet();
    layout.resetLineState();
  }
  
  /**
   * Ends the page
   * @throws ReportException 
   */
  @Override
  public void endPage() throws ReportException
  {
    super.endPage();
    // Writes the queued sections to the output as one page and clears them.
    bodyWriter.writePage(sections, output);
  }

  /**
   * Returns the width of the current page or 0 if this info is unknown
   * @return the width
   */
  public int getPageWidth()
  {
    return pageWidth;
  }

  /**
   * Returns the height of the current page or 0 if this info is unknown
   * @return the height
   */
  public int getPageHeight()
  {
    return pageHeight;
  }
  
  /**
   * Returns true, if the pages of the document are landscape oriented
   * @return true, if the pages are landscape oriented
   */
  public boolean isLandscape()
  {
    return landscape;
  }
  
  /**
   * The left margin
   * @return The left margin
   */
  int getLeftMargin()
  {
    return leftMargin;
  }

  /**
   * The top margin
   * @return The top margin
   */
  int getTopMargin() {
    return topMargin;
  }

  /**
   * The rigth margin
   * @return The right margin
   */
  int getRightMargin() {
    return rightMargin;
  }

  /**
   * The bottom margin
   * @return The bottom margin
   */
  int getBottomMargin() {
    return bottomMargin;
  }

  /**
   * Returns the class responsible for writing the body of the rtf document
   * @return the bodyWriter
   */
  RtfBodyWriter getBodyWriter() {
    return bodyWriter;
  }

  /**
   * Returns the helper instance
   */
  public RtfCellWriter getHelper() {
    return helper;
  }

  /**
   * Returns the writer of the pictures of graphics elements.
   */
  RtfGraphicsWriter getGraphicsWriter() {
    return graphicsWriter;
  }

  /**
   * The list table manager
   */
  public ColorTable getListWriter() {
    return listWriter;
  }
  
  /**
   * The font metric table
   */
  RtfFontTable getFontMetrics() {
    return fontMetrics;
  }
  
  /**
   * Adds an object.
   * @param step the section number of the document to add to
   * @param e the object to add
   */
  void addObject(int step, Object e) {
    // step must be 0, 1 or 2; any other value throws IndexOutOfBoundsException.
    sections.get(step).add(e);
  }

  @Override
  public @Nonnull Layout getLayout() {
    return getRtfLayout();
  }
}

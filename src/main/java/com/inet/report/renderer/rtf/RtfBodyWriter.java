package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This class writes the body of the RTF file
 * 
 */
class RtfBodyWriter {

  /**
   * RTF start code for body
   */
  private final static byte[] rtfStartTag =                 BaseUtils.getBytes( "{\\rtf1\\ansi\\pard\\plain\\uc0" );
  private final static byte[] marginLeftTag =               BaseUtils.getBytes( "\\margl" );
  private final static byte[] marginTopTag  =               BaseUtils.getBytes( "\\margt" );
  private final static byte[] marginRightTag =              BaseUtils.getBytes( "\\margr" );
  private final static byte[] marginBottomTag =              BaseUtils.getBytes( "\\margb" );

  private final static byte[] viewKindTag =                 BaseUtils.getBytes( "\\viewkind1" );

  private final static byte[] dobxPageTag =                 BaseUtils.getBytes( "\\dobxpage" );
  private final static byte[] dobxMarginTag =               BaseUtils.getBytes( "\\dobxmargin" );
  private final static byte[] dobyPageTag =                 BaseUtils.getBytes( "\\dobypage" );
  private final static byte[] dobyMarginTag =               BaseUtils.getBytes( "\\dobymargin" );
  static final byte[] horizontalPageTag =                BaseUtils.getBytes( "\\phpg" );
  static final byte[] horizontalMarginTag =              BaseUtils.getBytes( "\\phmrg" );
  static final byte[] verticalPageTag =                  BaseUtils.getBytes( "\\pvpg" );
  static final byte[] verticalMarginTag =                BaseUtils.getBytes( "\\pvmrg" );

  private final static byte[] paperWidthTag =               BaseUtils.getBytes( "\\paperw" );
  private final static byte[] paperHeightTag =              BaseUtils.getBytes( "\\paperh" );
  private final static byte[] landscapeTag =                BaseUtils.getBytes( "\\lndscpsxn" );

  private final static byte[] infoStartTag =                 BaseUtils.getBytes( "{\\info" );
  private final static byte[] titleTag =                 BaseUtils.getBytes( "{\\title " );
  private final static byte[] subjectTag =                 BaseUtils.getBytes( "{\\subject " );
  private final static byte[] authorTag =                 BaseUtils.getBytes( "{\\author " );
  private final static byte[] keywordsTag =                 BaseUtils.getBytes( "{\\keywords " );
  private final static byte[] commentTag =                 BaseUtils.getBytes( "{\\comment " );
  private final static byte[] creationTimeTag =                 BaseUtils.getBytes( "{\\creatime " );
  private final static byte[] revisionTimeTag =                 BaseUtils.getBytes( "{\\revtim " );
  private final static byte[] yearTag =                 BaseUtils.getBytes( "\\yr" );
  private final static byte[] monthTag =                 BaseUtils.getBytes( "\\mo" );
  private final static byte[] dayTag =                 BaseUtils.getBytes( "\\dy" );
  private final static byte[] hourTag =                 BaseUtils.getBytes( "\\hr" );
  private final static byte[] minuteTag =                 BaseUtils.getBytes( "\\min" );
  private final static byte[] secondTag =                 BaseUtils.getBytes( "\\sec" );
  private final static byte[] docCommentTag =                 BaseUtils.getBytes( "{\\doccomm " );

  private final static byte[] creatorPrefix =                 BaseUtils.getBytes( "Creator: " );

  private final static byte[] pageEndTag =                 BaseUtils.getBytes( "\n{\\pard\\fcs0 \\par}}" );
  private final static byte[] pageBreakTag =                 BaseUtils.getBytes( "\\page\\pard\\par" );
  private final static byte[] pageBreakEndTag =                 BaseUtils.getBytes( "\\pard\\page\\par" );
  private static byte[] stylesheetTag =                 BaseUtils.getBytes( "{\\stylesheet{\\s6\\snext6 Frame contents;}}" );

  /**
   * Offsets in relation to the page origin
   */
  private int offsetX = 0;
  private int offsetY = 0;

  /**
   * The owning document writer
   */
  private RtfDocumentWriter rtfWriter;

  private DocumentMetaData metaData;

  private RtfLayoutBase layout;

  /**
   * Contains the complete RTF stream
   */
  private MemoryStream bodyStream;

  /**
   * Temporary stream for the document info.
   */
  private transient MemoryStream infoStream = null;
  
  /**
   * Contains data for one page. A new stream is created each time a page is started.
   */
  private MemoryStream pageStream;
  
  /**
   * The number of pages already written
   */
  private int pageCount = 0;
  
  private int pendingCount = 0;

  /**
   * This constructor is used when writing a rtf document (default).
   * 
   * @param rtfWriter the document writer
   * @param metaData the report's meta data (for document information)
   * @param bodyStream the stream for the page data
   */
  RtfBodyWriter( RtfDocumentWriter rtfWriter, DocumentMetaData metaData, MemoryStream bodyStream )
  {
    this.rtfWriter = rtfWriter;
    this.metaData = metaData;
    this.bodyStream = bodyStream;
    this.layout = rtfWriter.getRtfLayout();
    pageCount = 0;
    // The start tag opens the outer group that pageEndTag closes in writeTrailer. Paper size is
    // written straight after it, so the page layout must be set on the document writer before this
    // constructor runs.
    bodyStream.write( rtfStartTag );
    writePaperSize();
  }

  /**
   * Is executed after the last page is closed. Does nothing if we write a rtfpage instead of a rtffile.
   */
  protected void writeBody(MemoryStream formatStream, MemoryStream listStream, ArrayList<ArrayList<Object>> sections, DocumentOutput pages) {
    // For a single RTF page nothing is added, and the pages stay as writePage produced them.
    if( !layout.isRtfFile() ) {
      return;
    }
    // first character in formatStream is '{'
    formatStream.write( '}' );
    formatStream.writeTo(bodyStream);
    formatStream = null; // free memory
    // first character in listStream is '{'
    listStream.write( '}' );
    listStream.write('\n');
    listStream.writeTo(bodyStream);
    listStream = null; // free memory
    
    // write list structure
    MemoryStream listTable = null;
    RtfListStorage listManager = layout.getListStorage();
    listTable = listManager.getExistingListTableStream();
    if(listTable!=null) 
    {        
      // finish list definitions
      for(int i=0;i<listManager.getBulletFormats().size();i++)
      {
        RtfBulletFormat anItem=listManager.getBulletFormat(i);
        // Only formats not yet marked used get their definition and override written here.
        if(anItem!=null && anItem.isUsed()==false)
        {
          anItem.writeListDefinition(listTable);
          anItem.writeListOverride(listManager.getListOverrideStream());
        }
      }
      
      // The stylesheet is written only when a list table exists, and directly before it.
      if(stylesheetTag!=null)
      {
        bodyStream.write(stylesheetTag);
      }
      listTable.write( '}' );
      listTable.write('\n');
      listTable.writeTo(bodyStream);
    }
    // write pending list override
    MemoryStream overrideStream=null;
    // The override stream is taken only when the manager reports one. It is closed with '}' like
    // the other groups.
    if(listManager.hasNoListOverrideStream()==false) overrideStream=listManager.getListOverrideStream();
    if(overrideStream!=null)
    {
      overrideStream.write( '}' );
      overrideStream.write('\n');
      overrideStream.writeTo(bodyStream);
    }
    
    // Write document info 
    writeDocumentInfo();

    
    // write left margin
    bodyStream.write(marginLeftTag);
    bodyStream.writeIntAsString(rtfWriter.getLeftMargin());

    // write top margin
    bodyStream.write(marginTopTag);
    bodyStream.writeIntAsString(rtfWriter.getTopMargin());

    // write right margin
    bodyStream.write(marginRightTag);
    bodyStream.writeIntAsString(rtfWriter.getRightMargin());

        // write bottom margin
    bodyStream.write(marginBottomTag);
    bodyStream.writeIntAsString(rtfWriter.getBottomMargin());

    // Opens the document in page layout view.
    bodyStream.write(viewKindTag);

    // write final stuff
    writeTrailer(pages);
  }

  /**
   * This method writes page width and height in body
   */
  private void writePaperSize()
  {
    // write page width
    bodyStream.write(paperWidthTag);
    bodyStream.writeIntAsString(rtfWriter.getPageWidth());

    // write page height
    bodyStream.write(paperHeightTag);
    bodyStream.writeIntAsString(rtfWriter.getPageHeight());

    // set landscape format
    if( rtfWriter.isLandscape()) {
      bodyStream.write(landscapeTag);
    }
    bodyStream.write('\n');
  }


  /**
   * Write the document information (meta data).
   */
  private void writeDocumentInfo()
  {
    infoStream = new MemoryStream();
    infoStream.write( infoStartTag );

    if ( metaData.getTitle() != null && metaData.getTitle().length() > 0 ) {
      infoStream.write( titleTag );
      infoStream.write( BaseUtils.getBytes(escapeInfoText(metaData.getTitle())) );
      infoStream.write( '}' );
    }

    if ( metaData.getSubject() != null && metaData.getSubject().length() > 0 ) {
      infoStream.write( subjectTag );
      infoStream.write( BaseUtils.getBytes(escapeInfoText(metaData.getSubject())) );
      infoStream.write( '}' );
    }

    if ( metaData.getAuthor() != null && metaData.getAuthor().length() > 0 ) {
      infoStream.write( authorTag );
      infoStream.write( BaseUtils.getBytes(escapeInfoText(metaData.getAuthor())) );
      infoStream.write( '}' );
    }

    if ( metaData.getKeyWords() != null && metaData.getKeyWords().length() > 0 ) {
      infoStream.write( keywordsTag );
      infoStream.write( BaseUtils.getBytes(escapeInfoText(metaData.getKeyWords())) );
      infoStream.write( '}' );
    }
    
    if ( metaData.getComments() != null && metaData.getComments().length() > 0 ) {
      infoStream.write( commentTag );
      infoStream.write( BaseUtils.getBytes(escapeInfoText(metaData.getComments())) );
      infoStream.write( '}' );
    }

    if ( metaData.getCreator() != null && metaData.getCreator().length() > 0 ) {
      infoStream.write( docCommentTag );
      infoStream.write( creatorPrefix );
      infoStream.write( BaseUtils.getBytes( escapeInfoText( metaData.getCreator() ) ) );
      infoStream.write( '}' );
    }

    // Creation and revision times are always written, both taken from the print time. The text
    // fields above are skipped when null or empty.
    infoStream.write( creationTimeTag );
    writeTimestamp( metaData.getPrintTime() );
    infoStream.write( revisionTimeTag );
    writeTimestamp( metaData.getPrintTime() );

    infoStream.write( '}' );
    infoStream.write( '\n' );

    infoStream.writeTo( bodyStream );
    infoStream = null;
  }

  /**
   * Prefixes backslashes and braces with a backslash so the text stays plain RTF text.
   * @param text the text to escape
   * @return the escaped text
   */
  private static String escapeInfoText( String text )
  {
    StringBuilder sb = new StringBuilder( text.length() );
    for ( int i = 0; i < text.length(); i++ ) {
      char c = text.charAt( i );
      if ( c == '\\' || c == '{' || c == '}' ) {
        sb.append( '\\' );
      }
      sb.append( c );
    }
    return sb.toString();
  }

  /**
   * Writes a calendar stamp
   * @param date the calendar time from which all info will be retrived
   */
  private void writeTimestamp( Date date )
  {
    // Uses the default time zone. This writes into infoStream, so it may only run while
    // writeDocumentInfo has that stream open.
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTime( date );

    infoStream.write( yearTag );
    infoStream.writeIntAsString(cal.get( Calendar.YEAR ));

    infoStream.write( monthTag );
    infoStream.writeIntAsString(cal.get( Calendar.MONTH ) + 1); // Calendar is 0 based

    infoStream.write( dayTag );
    infoStream.writeIntAsString(cal.get( Calendar.DAY_OF_MONTH ));

    infoStream.write( hourTag );
    // HOUR_OF_DAY gives 0..23.
    infoStream.writeIntAsString(cal.get( Calendar.HOUR_OF_DAY ));

    infoStream.write( minuteTag );
    infoStream.writeIntAsString(cal.get( Calendar.MINUTE ));

    infoStream.write( secondTag );
    infoStream.writeIntAsString(cal.get( Calendar.SECOND ));

    // Closes the group opened by creationTimeTag or revisionTimeTag.
    infoStream.write( '}' );
  }

  /**
   * Creates a new page stream.
   */
  protected void startPageBuffer()
  {
    if( !layout.isRtfFile() ) {
      pageStream = new MemoryStream();
      return;
    }
    // A new stream is created per page. pageCount counts pages already passed to writePage, so the
    // break prefix starts with the second page.
    pageStream = new MemoryStream();
    
    // Write the page break at the start of every page except the first one.
    if( pageCount > 0 ) {
      pageStream.write( pageBreakEndTag );
    }
  }
  
  /**
   * Closes the page stream and writes the page to the output.
   * @param pages the 3 sections to write into one page
   * @param pages2 the output
   */
  protected void writePage(ArrayList<ArrayList<Object>> pages, DocumentOutput pages2)
  {
    // append objects to page stream
    for( int n = 2; n>=0; n--) {
      // Sections go out in the order 2, 1, 0, so objects queued in section 0, such as images,
      // follow the others on the page. Entries that are neither MemoryStream nor byte[] are
      // ignored.
      for ( int i = 0; i < pages.get( n ).size(); i++ ) {
        Object object = pages.get( n ).get( i );

        if ( object instanceof MemoryStream ) {
          ( (MemoryStream)object ).writeTo( pageStream );
        } else if ( object instanceof byte[] ) {
          pageStream.write( (byte[])object );
        }
      }
    }
    
    // clear page info
    for ( int n = 0; n < 3; n++ ) {
      // The lists are emptied but kept, so the next page starts with no queued objects.
      if ( pages.get( n ) != null )
        pages.get( n ).clear();
    }

    // Counted before addPage so the next startPageBuffer writes a page break.
    pageCount++;
    
    pages2.addPage(pageStream.toByteArray());
  }

  /**
   * Reformats the body and closes the file. Is executed only one time.
   * @param pages the output
   */
  private void writeTrailer(DocumentOutput pages)
  {

    byte[] buf;


    // take last body stream as complete RTF stream
    int lastPage = pages.getPageCount();
    
    // must not happen
    if ( lastPage < 1 ) {
      // Without pages there is nothing to carry the header, and the document gets neither header
      // nor closing data.
      BaseUtils.error( "rtf export : page count < 2 :"+(lastPage+1) );
      return;
    }
    // Page numbers in DocumentOutput start at 1 here. The header built in bodyStream goes in front
    // of page 1, and the combined bytes replace that page. The output's first page therefore
    // carries the whole document header: start tag, paper size, fonts, lists, info and margins.
    buf = pages.getPageData(1);
    bodyStream.write( buf );

    // replace the first page with the complete body
    pages.setPageData(bodyStream.toByteArray(), 1);
    // clear stream
    bodyStream = null;
    
    // Appends the page end tag to the last page. pindex is zero-based, so lastPage-1 addresses
    // page lastPage. With a single page this is the page just replaced above. The tag closes the
    // outer group opened by rtfStartTag.
    insertIntoPage(pages, pageEndTag, -1, lastPage-1);
  }
  
  private void insertIntoPage(DocumentOutput pages, byte[] data, int position, int pindex) {
    byte[] oldPage = pages.getPageData(pindex+1);
    byte[] newPage;
    
    // When the page already ends with a paragraph, only a single '}' is appended. It closes the
    // outer group without adding another empty paragraph.
    if (RtfUtils.endsWithParagraph(oldPage)) {
      data = new byte[1];
      data[0] = '}';
    }
    
    newPage = new byte[oldPage.length+data.length];
    // A position of -1 means append. Example: oldPage 100 bytes, data 20 bytes: newPage is 120
    // bytes, data lands at offset 100 and the last copy moves 0 bytes.
    if (position==-1) position = oldPage.length;
    System.arraycopy(oldPage, 0, newPage, 0, position);
    System.arraycopy(data, 0, newPage, position, data.length);
    System.arraycopy(oldPage, position, newPage, position+data.length, oldPage.length-position);
    pages.setPageData(newPage, pindex+1);
  }

  
  /**
   * Method returns the offset in relation to page origin
   * @return the x-offset
   */
  int getOffsetX()
  {
    return offsetX;
  }

  /**
   * Method returns the offset in relation to page origin
   * @return the y-offset
   */
  int getOffsetY()
  {
    return offsetY;
  }

  /* special method to write an image and lock its position on the body page */
  void writeImage( Object image, int x, int y, int imgWidth, int imgHeight, int backColor, boolean hasBorder,
      int borderThickness, int cropLeft, int cropTop, int cropRight, int cropBottom )
  {
    if ( image == null ) {
      BaseUtils.error( "RendererRTF writeImageEx: picture == null" );
      return;
    }
    
    // The multiplication runs first, so integer division loses little. 127/72 equals 2540/1440, so
    // a twip value becomes hundredths of a millimetre: 1440 gives 2540. Inputs above about 16.9
    // million overflow int before the division.
    int objWidth = (imgWidth*127/72);
    int objHeight = (imgHeight*127/72);

    int objX = x;
    int objY = y;
    byte[] imageBytes = RtfImageWriter.encodeImage( (byte[])image );
    MemoryStream stream = new MemoryStream();
    
    // A border without a background gets colour 0, so the thickness adjustment below still
    // applies.
    if(hasBorder && backColor == -1)
    {
      // use the default background color
      backColor = 0;
    }
    
    // Thickness is adjusted only when there is a background, a crop or border, and a thickness
    // other than exactly 15. Values above 150 are clamped to 150, 76..150 is halved to 38..75, and
    // 0 or less becomes 15. Example: 200 becomes 150, then 75.
    if(backColor!=-1 && (cropLeft!=0 || cropBottom!=0 || cropTop!=0 || cropRight!=0 || hasBorder==true) && borderThickness != 15)
    {
      if(borderThickness>150) borderThickness=150;
      if(borderThickness>75)
      {
        borderThickness=borderThickness/2;
      }
      else if(borderThickness<=0) borderThickness=15;
    }

    
    stream.write('{');
    stream.write(RtfTextWriter.pardCode);    
    // The frame width adds three thicknesses with a border and two without. Example: width 1000,
    // thickness 75, with border: 1225.
    int hback = hasBorder?imgWidth+3*borderThickness:imgWidth+2*borderThickness;
    RtfTextWriter.writeAlignment(stream, this);
    // Position and frame size use the unconverted imgWidth and imgHeight, unlike the picture size
    // tags below.
    layout.getHeaderWriter().writePosition(stream, objX, objY, hback, imgHeight, false, false);

    stream.write(RtfTextWriter.fontSize2Code);
    stream.write(RtfImageWriter.imageWidthTag);
    stream.writeIntAsString(objWidth);

    stream.write(RtfImageWriter.imageHeightTag);
    stream.writeIntAsString(objHeight);
    
    stream.write(RtfImageWriter.imageDataTag);
    

    // queue the picture header, the image data and the closing tags
    rtfWriter.addObject( 0, stream );
    rtfWriter.addObject( 0, imageBytes );
    rtfWriter.addObject( 0, BaseUtils.getBytes( "}\n\\par}" ));
  }

}

package com.inet.report.renderer.xlsx;

import com.inet.error.ErrorCode;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.lib.util.StringFunctions;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.DocumentMetaData;

import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;

/**
 * This is the major class of the Excel writer framework, where the target file is created.
 * The parts of the xlsx file are written as entries into a zip stream. This class also holds the state
 * (sheets, cells, images, comments, styles) that is shared by the writers of the single parts.
 */
class XmlWriter
{

  /** 숫자 양식 */
  NumberFormat numberFormat = new DecimalFormat( "0.0#", new DecimalFormatSymbols( Locale.US ) ); //$NON-NLS-1$

  /**
   * This zip output stream will contain all entries in the xlsx file.
   */
  private final ZipOutputStream zipStream;

  /**
   * OutputStream to write the contents to.
   * 내용을 입력할 OutputStream
   */
  private OutputStream outputStream;

  /**
   * The XML writer that writes into the current zip entry.
   */
  private FastXmlUtf8Writer xmlWriter;

  /**
   * The document writer that created this writer, used to get the column widths.
   */
  private PageSettings documentWriter;

  /** The metadata of the report */
  private DocumentMetaData metaData;

  /** The resource locale of the report */
  private Locale locale = Locale.US;
  
  /** 로컬이 가지고 있는 이름 */
  private String localeName = "en-US"; //$NON-NLS-1$
  
  /**로컬 언어를 저장*/
  private String language = "en"; //$NON-NLS-1$

  /**현재 관여한 시트*/
  private XlsxTable currentSheet;

  /**같이 열린 시트들을 저장*/
  private ArrayList<XlsxTable> sheets;

  /** The current group level, incremented with every page */
  private int level;

  /**설정된 row group level 저장*/
  private int rowGroupLevel;

  /** The level of the innermost open group, 0 outside of groups */
  private int groupLevel;

  /** 설정된 column group level 저장 */
  private int columnGroupLevel;

  /** 셀 분배방식은 기본 셀 정적 레이아웃을 따름 */
  private CellDistribution cellDistribution = CellDistribution.staticlayout;
  
  /** 첫번째 그룹을 시트로 만듦 */
  private boolean firstGroupAsSheets;

  /** 시트 이름 저장 */
  private ArrayList<String> sheetNames;

  /**시트 셀 저장*/
  private ArrayList<ArrayList<XlsxShape>> sheetCells;

  /**
   * hide = fit to page and collapsed = grid lines.
   */
  private ArrayList<SheetAttachments> rowStates = new ArrayList<>();

  /**
   * 이미지 정보 리스트
   * List of all used {@link ImageInfo}.
   */
  private ArrayList<ImageInfo> images;

  /**이미지 id 저장 */
  private HashMap<Object, Integer> imageIds;

  /**이미지 카운터*/
  private int imageCounter;

  /** Whether comments are enabled */
  private boolean commentsEnabled = false;

  /** The collected comments */
  private ArrayList<TextBodyWriter> comments;

  /** 다음 id 부여용 카운터 */
  private int idCounter;

  /** 
   *  style ids based on style name and level 
   */
  private HashMap<Integer, HashMap<String, Integer>> styleIds;

  /** current style id */
  private HashMap<String, Integer> currentStyleIds;

  /** style counter, used to create new style ids */
  private int styleCounter;

  /** The styles writer */
  private StylesWriter styles;

  /** The drawing writer */
  private XlsxStyleWriter drawing;

  /** xlsx 시트 이름으로, 리포트 타이틀에서 만들어진다 */
  private String sheetName = "Sheet"; //$NON-NLS-1$

  /**
   * The registered lists.
   */
  private ArrayList<BulletList> merges;

  /**
   * Creates a new Excel book writer.
   *
   * @param pageWriter the document writer schedule the output
   * @param out the output stream to finally add the zip entries into
   * @param metaData the report metadata to be written to the document
   * @throws ReportException exception
   */
  XmlWriter( PageSettings pageWriter, OutputStream out, DocumentMetaData metaData ) throws ReportException
  {
    this.documentWriter = pageWriter;

    this.outputStream = out;

    this.metaData = metaData;
    // The locale name joins language and country with a hyphen, e.g. "de" and "DE" give "de-DE".
    locale = this.metaData.getResourceLocale();    
    language = locale.getLanguage();
    String country = locale.getCountry();
    localeName = language + "-" + country; //$NON-NLS-1$

    // Every part, including what the XML writer produces, ends up in this zip stream. Closing it
    // in finish() also closes out.
    this.zipStream = new ZipOutputStream( out );
    OutputStream stream = new FastBufferedOutputStream( this.zipStream ); 
    // The XML writer writes through a buffer into the zip stream, so its output reaches the
    // current entry only when flushed; endZipEntry flushes before closing the entry.
    xmlWriter = new FastXmlUtf8Writer( stream );

    // A null or empty title leaves sheetName null; startPage then falls back to "Sheet".
    setSheetName( this.metaData.getTitle() );

    this.sheets = new ArrayList<>();
    this.level = 0;
    this.sheetNames = new ArrayList<>();

    this.sheetCells = new ArrayList<>();
    this.imageCounter = 0;
    this.imageIds = new HashMap<>();
    this.images = new ArrayList<>();
    this.comments = new ArrayList<>();
    this.commentsEnabled = false;
    // nextId pre-increments, so the first drawing id handed out is 1001.
    this.idCounter = 1000;
    // nextStyleIndex pre-increments, so getStyleId never returns an id below 6.
    this.styleCounter = 5;
    this.styleIds = new HashMap<>();
    this.merges = new ArrayList<>();

    // create the styles class.
    styles = new StylesWriter( this );

  }

  /**
   * Creates / fills and finalize the different parts, i.e. writes them to the zip output stream.
   *
   * @throws ReportException exception
   */
  protected void finish() throws ReportException
  {
    // xl/styles.xml is written by the StylesWriter of getStyles() within the PackageWriter.
    new SharedStringsPart( this ).write();

    new PackageWriter( this );

    ContentTypesPart contentTypesPart = new ContentTypesPart( this );
    contentTypesPart.write();

    new DocPropsPart( this ).write();

    // Each entry has already been flushed and closed by endZipEntry, so closing the zip writes the
    // archive directory and ends the stream. No entry can be added afterwards.
    try
    {
      // close the zip stream
      zipStream.close();
    }
    catch( IOException e )
    {
      // IOException from closing is reported as a ReportException with the cause attached.
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
  }

  /**
   * @see javax.xml.stream.XMLStreamWriter#writeStartDocument()
   */
  void startDocument()
  {
    try
    {
      xmlWriter.writeStartDocument( true );
    }
    catch( IOException e )
    {
      // The IOException is passed to ErrorCode.throwAny so these helpers need no throws clause;
      // the cast lets the result be thrown as unchecked.
      throw ErrorCode.throwAny( e );
    }
  }

  /**
   * @see javax.xml.stream.XMLStreamWriter#writeEndDocument()
   */
  void endDocument()
  {
    try
    {
      xmlWriter.writeEndDocument();
    }
    catch( IOException e )
    {
      throw ErrorCode.throwAny( e );
    }
  }

  /**
   * @see javax.xml.stream.XMLStreamWriter#writeStartElement(java.lang.String)
   */
  void startElement( String elementName )
  {
    try
    {
      xmlWriter.writeStartElement( elementName );
    }
    catch( IOException e )
    {
      throw ErrorCode.throwAny( e );
    }
  }

  /**
   * @see javax.xml.stream.XMLStreamWriter#writeEndElement()
   */
  void endElement()
  {
    try
    {
      xmlWriter.writeEndElement();
    }
    catch( IOException e )
    {
      throw ErrorCode.throwAny( e );
    }
  }

  /**
   * @see javax.xml.stream.XMLStreamWriter#writeEmptyElement(java.lang.String)
   */
  void writeEmptyElement( String elementName )
  {
    try
    {
      xmlWriter.writeEmptyElement( elementName );
    }
    catch( IOException e )
    {
      throw ErrorCode.throwAny( e );
    }
  }

  /**
   * Start a new zip entry, and prepares for writing with the XML writer.
   *
   * @param entryName the name of the entry
   * @param preamble some data writing before the data is written with the XML writer
   * @param compression compression level
   */
  private void startZipEntry( String entryName, byte[] preamble, int compression )
  {
    try
    {
      // The level applies to the entry started next, so it must be set before putNextEntry.
      zipStream.setLevel( compression );
      ZipEntry entry = new ZipEntry( entryName );
      // Every entry gets the report's print time, so all entries of one document carry the same
      // timestamp.
      entry.setTime( getPrintTime().getTime() );
      zipStream.putNextEntry( entry );

      // Raw bytes go straight into the zip stream, ahead of any XML output. The XML buffer is
      // empty here because the previous endZipEntry flushed it.
      if (preamble != null && preamble.length > 0 )
        zipStream.write( preamble, 0, preamble.length );
    }
    catch( IOException e )
    {
      // IOException is rethrown unchecked as IllegalArgumentException with the cause attached.
      throw new IllegalArgumentException( e );
    }
  }

  /**
   * Start a new zip entry, and prepares for writing with the XML writer.
   *
   * @param entryName the name of the entry
   */
  void startEntry( String entryName )
  {
    startZipEntry( entryName, null, 9 );
  }

  /**
   * Closes the entry, i.e. finishes writing with the XML writer.
   */
  void endZipEntry()
  {
    try
    {
      // The flush must come first: bytes still buffered after closeEntry would land in the next
      // entry or be lost.
      xmlWriter.flush();
      zipStream.closeEntry();
    }
    catch( Exception e )
    {
      throw new IllegalArgumentException( e );
    }
  }

  /**
   * @see javax.xml.stream.XMLStreamWriter#writeAttribute(java.lang.String, java.lang.String)
   */
  void writeAttribute( String localName, String value )
  {
    try
    {
      xmlWriter.writeAttribute( localName, value );
    }
    catch( IOException e )
    {
      throw ErrorCode.throwAny( e );
    }
  }

  /**
   * Writes an attribute as number in 1/72 inch
   *
   * @param name attribute name
   * @param twips the number in twips
   */
  void writeTwipsAttribute( String name, int twips ) throws ReportException
  {
    // 20 twips make one point, e.g. 1440 twips (one inch) gives 72.0 and 283 twips gives 14.15.
    writeDoubleAttribute( name, twips / 20.0 );
  }

  /**
   * Writes a double value
   *
   * @param localName
   *   the name of the attribute
   * @param value
   *   the value
   */
  void writeDoubleAttribute( String localName, double value )
  {
    try
    {
      // numberFormat uses US symbols, so the decimal separator is always '.' whatever the report
      // locale. It writes one or two fraction digits, e.g. 3 gives "3.0" and 1.237 gives "1.24".
      xmlWriter.writeAttribute( localName, numberFormat.format( value ) );
    }
    catch( IOException e )
    {
      throw ErrorCode.throwAny( e );
    }
  }

  /**
   * Writes the text, control characters are escaped as "_xHHHH_", the character 0 is dropped.
   * @see javax.xml.stream.XMLStreamWriter#writeCharacters(java.lang.String)
   */
  void writeText( String text )
  {
    try
    {
      // Control characters other than tab, line feed and carriage return are not allowed in XML
      // 1.0. They are written in the spreadsheet escape form "_xHHHH_" instead, e.g. 0x1b becomes
      // "_x001b_" (lowercase hex).
      StringBuilder buf = null; // don't create unless need
      int plen = text.length();
      int start = 0;
      for( int i = 0; i < plen; i++ )
      { 
        char c = text.charAt( i );
        switch( c )
        {
          case 0x00:
          case 0x01:
          case 0x02:
          case 0x03:
          case 0x04:
          case 0x05:
          case 0x06:
          case 0x07:
          case 0x08:
          // No 0x09
          // No 0x0a
          case 0x0b:
          case 0x0c:
          // No 0x0d
          case 0x0e:
          case 0x0f:
          case 0x10:
          case 0x11:
          case 0x12:
          case 0x13:
          case 0x14:
          case 0x15:
          case 0x16:
          case 0x17:
          case 0x18:
          case 0x19:
          case 0x1a:
          case 0x1b:
          case 0x1c:
          case 0x1d:
          case 0x1e:
          case 0x1f:
            if( buf == null )
            {
              // The builder is only created on the first control character; text without any is
              // written unchanged.
              buf = new StringBuilder( plen * 2 );
            }
            // Copies the unchanged run between the previous control character and this one.
            buf.append( text, start, i );
            // The character 0 gets no escape. Moving start past it drops it from the output.
            if( c > 0 )
            {
              buf.append( "_x" ).append( String.format( "%04x", (int)c ) ).append( "_" ); //$NON-NLS-1$ //$NON-NLS-2$
            }
            start = i + 1;
            break;
          default:
            break;
        }
      }
      if( buf == null )
      {
        xmlWriter.writeCharacters( text );
      }
      else
      {
        // Appends the remainder after the last control character.
        buf.append( text, start, plen );
        xmlWriter.writeCharacters( buf.toString() );
      }
    }
    catch( IOException e )
    {
      throw ErrorCode.throwAny( e );
    }
  }

  /**
   * @see javax.xml.stream.XMLStreamWriter#writeCharacters(java.lang.String)
   */
  void writeIntText( int value )
  {
    try
    {
      xmlWriter.writeCharacters( Integer.toString( value ) );
    }
    catch( IOException e )
    {
      throw ErrorCode.throwAny( e );
    }

  }

  /**
   * Writes data directly into a new zip entry (not using the XML writer).
   *
   * @param fileName name of the entry
   * @param data the raw data
   */
  void writeMedia( String fileName, byte[] data )
  {
    // Uses startEntry, so media entries are compressed at level 9 and placed under "xl/media/".
    startEntry( "xl/media/" + fileName ); //$NON-NLS-1$
    try
    {
      // The data bypasses the XML writer; the flush in endZipEntry then has nothing to write.
      zipStream.write( data );
    }
    catch( IOException e )
    {
      throw new IllegalArgumentException( e );
    }
    endZipEntry();
  }

  /**
   * Returns the print time.
   *
   * @return the print time date
   */
  private Date getPrintTime()
  {
    return metaData.getPrintTime();
  }

  /**
   * Returns the report writer {@link #documentWriter}.
   */
  public PageSettings getDocumentWriter()
  {
    return documentWriter;
  }

  /**
   * Returns the metadata object of the report {@link #metaData}.
   *
   * @return the metadata in the report
   */
  public DocumentMetaData getMetaData()
  {
    return metaData;
  }

  /**
   * Returns the array of the column widths of the report definition.
   *
   * @return the column widths
   */
  public int[] getColumnWidths()
  {
    return documentWriter.getColumnWidths();
  }

  /**
   * Sets the {@link #currentSheet}. Adds a non null sheet to the list {@link #sheets}.
   *
   * @param currentSheet the current sheet
   */
  public void setCurrentSheet( XlsxTable currentSheet )
  {
    // sheets is used as a stack: each non-null sheet is pushed, and popSheet restores the previous
    // one. Passing null clears the current sheet without touching the stack.
    this.currentSheet = currentSheet;
    if( currentSheet == null )
    {
      return;
    }
    if( sheets == null )
    {
      sheets = new ArrayList<XlsxTable>();
    }

    sheets.add( currentSheet );

  }

  /**
   * Removes the latest sheet from {@link #sheets} and sets {@link #currentSheet} to null if the size of the array is 0.
   */
  void popSheet()
  {
    // Popping an empty or missing stack is a no-op.
    if( sheets == null || sheets.isEmpty() )
    {
      return;
    }
    sheets.remove( sheets.size() - 1 );
    if( sheets.isEmpty() )
    {
      currentSheet = null;
    }
    else
    {
      currentSheet = sheets.get( sheets.size() - 1 );
    }
  }

  /**
   * Returns the current sheet
   */
  public XlsxTable getCurrentSheet()
  {
    return currentSheet;
  }

  /**
   * Returns the sheet at index position.
   *
   * @param index the index of the sheet
   * @return the requested sheet, if valid, null otherwise
   */
  XlsxTable getSheet( int index )
  {
    if( sheets == null || index < 0 || index > sheets.size() - 1 )
    {
      return null;
    }
    return sheets.get( index );
  }

  /**
   * Return all table saved in {@link #sheets}.
   *
   * @return all saved sheets
   */
  public ArrayList<XlsxTable> getSheets()
  {
    return sheets;
  }

  /**
   * Returns the style writer {@link #styles}.
   */
  public StylesWriter getStyles()
  {
    return styles;
  }

  /**
   * Creates a new instance {@link #drawing}.
   */
  void createDrawing()
  {
    this.drawing = new XlsxStyleWriter( this );
  }

  /**
   * Returns the drawing instance {@link #drawing}.
   */
  public XlsxStyleWriter getDrawing()
  {
    return drawing;
  }

  /**
   * Return the metadata local.
   *
   * @return the local information
   */
  public Locale getLocale()
  {
    return this.locale;
  }
  
  /**
   * 언어가 가지고 있는 이름을 반환한다.
   * @return 이름
   */
  public String getLocaleName()
  {
    return this.localeName;
  }

  /**
   * Return the language of the metadata locale.
   *
   * @return the language
   */
  public String getLanguage()
  {
    return this.language;
  }
  
  /**
   * Returns the current sheet title set with {@link PageSettings#setSheetName(String)}.
   *
   * @return the current sheet name (document title)
   */
  public String getSheetName()
  {
    return sheetName;
  }

  /**
   * Increments the level of group without adding a sheet.
   */
  protected void incrementLevel()
  {
    level++;
  }
  
  /**
   * Decrements the level of group without adding a sheet.
   */
  protected void decrementLevel()
  {
    level--;
  }

  /**
   * Returns the level of group in which the {@link #getCurrentSheet()}
   * is located from top (0) to bottom on a counter {@link #level}.
   *
   * @return the group level
   */
  public int getLevel()
  {
    return level;
  }

  /**
   * Returns true, if the first group should be a Sheet, false otherwise.
   *
   * @return flag, if the first group should be a Sheet
   */
  public boolean isFirstGroupAsSheets()
  {
    return firstGroupAsSheets;
  }

  /**
   * Set the flag if the first group should be a Sheet (true) or not {@link #firstGroupAsSheets}.
   *
   * @param firstGroupAsSheets flag, if the first group should be a Sheet
   */
  public void setFirstGroupAsSheets( boolean firstGroupAsSheets )
  {
    this.firstGroupAsSheets = firstGroupAsSheets;
  }

  /**
   * Adds a new sheet name {@link #sheetNames} to the registry.
   *
   * @param sheetName the name of the sheet
   */
  void addSheetName( String sheetName )
  {
    if( sheetName == null || sheetNames == null )
    {
      return;
    }

    sheetNames.add( sheetName );

  }

  /**
   * Returns the list of sheet names collected during the creation of the sheet parts.
   *
   * @return the array list of all sheet names registered during the creation of the sheets
   */
  public ArrayList<String> getSheetNames()
  {
    return this.sheetNames;
  }

  /**
   * Returns the group level, where a row will be generated (but maybe no sheet).
   *
   * @return the group level {@link PageSettings#groupLevel}
   */
  int getRowGroupLevel()
  {
    return rowGroupLevel;
  }

  /**
   * Set the row group level {@link #rowGroupLevel}.
   *
   * @param rowGroupLevel the group level of the rows
   */
  public void setRowGroupLevel( int rowGroupLevel )
  {
    // Values outside 0..9 are reset to 0, not clamped, e.g. 12 becomes 0.
    if( rowGroupLevel < 0 || rowGroupLevel > 9 )
      rowGroupLevel = 0;
    this.rowGroupLevel = rowGroupLevel;
  }

  /**
   * Returns the group level of the columns.
   *
   * @return the group level
   */
  int getColumnGroupLevel()
  {
    return columnGroupLevel;
  }

  /**
   * Set the column group level {@link #columnGroupLevel}.
   *
   * @param level the group level of the columns
   */
  public void setColumnGroupLevel( int level )
  {
    // Same rule as the row group level: values outside 0..9 become 0.
    if( level < 0 || level > 9 )
      level = 0;
    this.columnGroupLevel = level;
  }

  /**
   * Set the method of the cell distribution used {@link #cellDistribution}.
   *
   * @param cellDistribution the cell distribution method
   */
  public void setCellDistribution( @Nullable CellDistribution cellDistribution )
  {
    this.cellDistribution = cellDistribution;
  }

  /**
   * Returns the cell distribution method {@link #cellDistribution}.
   */
  public @Nullable CellDistribution getCellDistribution()
  {
    return this.cellDistribution;
  }

  /**
   * Returns the collapsed and hidden state of a row.
   * If the list {@link #rowStates} is to small, it will be enlarged.
   *
   * @param level the row (level)
   * @return the element from {@link #rowStates} at the position level
   */
  public SheetAttachments getRowState( int level )
  {
    // The list grows on demand with fresh states, so any non-negative level is valid. A negative
    // level skips the loop and get throws IndexOutOfBoundsException.
    while( rowStates.size() <= level )
    {
      rowStates.add( new SheetAttachments() );
    }
    return this.rowStates.get( level );
  }

  /**
   * Set the hidden flag {@link #rowStates}.
   *
   * @param isHidden the flag, true if the row should be hidden
   * @param level the row (level) to set this flag
   */
  void setRowHidden( boolean isHidden, int level )
  {
    getRowState( level ).setFitToPage( isHidden );
  }

  /**
   * Returns the hidden flag {@link #rowStates}.
   *
   * @param level the row (level) to query
   * @return the hidden state of the requested row (on level)
   */
  boolean isRowHidden( int level )
  {
    return getRowState( level ).getFitToPage();
  }

  /**
   * Adds a new element to {@link #sheetCells}.
   */
  void addSheetCells()
  {
    if( sheetCells == null )
    {
      sheetCells = new ArrayList<ArrayList<XlsxShape>>();
    }
    ArrayList<XlsxShape> cells = new ArrayList<XlsxShape>();
    sheetCells.add( cells );
  }

  /**
   * Adds a new cell to {@link #sheetCells}.
   *
   * @param cell the new cell to append
   * @param sheetNum the level (index+1, must be a valid publish level) in the groups hierarchy
   */
  void addCell( XlsxShape cell, int sheetNum )
  {
    if( cell == null )
    {
      return;
    }

    // sheetNum is 1-based. A cell with an out-of-range number is dropped silently.
    if( sheetNum <= 0 || sheetNum > sheetCells.size() )
    {
      return;
    }

    sheetCells.get( sheetNum - 1 ).add( cell );

    // mark the level as containing cells
    setRowHidden( true, sheetNum );

    // sheets must hold a table at the same index as the cell list; startPage keeps both in step by
    // adding one of each per page.
    cell.bindGrid( sheets.get( sheetNum - 1 ) );
  }

  /**
   * Returns the list of (image) cells depending on the level {@link #level} and the hidden state
   * of the level.
   *
   * @param level the level to obtain the corresponding cells
   * @return the corresponding shapes, null if level is not within the range of {@link #sheetCells}
   */
  ArrayList<XlsxShape> getSheetCells( int level )
  {
    // A level whose cell list exists but had no cell added since startPage reset its flag yields
    // null, just like a level out of range.
    if( level > 0 && level <= sheetCells.size() && isRowHidden( level ) )
    {
      return sheetCells.get( level - 1 );
    }
    return null;
  }

  /**
   * Looks up a cell based on bounds and adornment in {@link #sheetCells} of the current level.
   *
   * @param left the left border of the cell
   * @param top the top border of the cell
   * @param right the right border of the cell
   * @param adornment the adornments of the cell
   * @return the cell if found in {@link #sheetCells}, null otherwise
   */
  XlsxShape findCell( int left, int top, int right, Adornment adornment )
  {
    return findCell( getLevel(), left, top, right, adornment );
  }

  /**
   * Looks up a cell based on bounds and adornment in {@link #sheetCells} of the level.
   *
   * @param level the level whose cells are searched
   * @param left the left border of the cell
   * @param top the top border of the cell
   * @param right the right border of the cell
   * @param adornment the adornments of the cell
   * @return the cell if found in {@link #sheetCells}, null otherwise
   */
  private XlsxShape findCell( int level, int left, int top, int right, Adornment adornment )
  {
    ArrayList<XlsxShape> cells = getSheetCells( level );
    if( cells == null )
    {
      return null;
    }

    // The first matching cell in insertion order wins; only the given level is searched.
    for( XlsxShape cell : cells )
    {
      if( cell.matchesShape( left, top, right, adornment ) )
      {
        return cell;
      }
    }

    return null;
  }

  /**
   * Looks up a cell based on bounds and adornment in {@link #sheetCells} of every level, from the first level on.
   *
   * @param left the left border of the cell
   * @param top the top border of the cell
   * @param right the right border of the cell
   * @param adornment the adornments of the cell
   * @return the cell if found in {@link #sheetCells}, null otherwise
   */
  XlsxShape findCellInLevels( int left, int top, int right, Adornment adornment )
  {
    // With level 0 the loop does not run and null is returned.
    for( int i = 1; i <= getLevel(); i++ )
    {
      XlsxShape element = findCell( i, left, top, right, adornment );
      if( element != null )
      {
        return element;
      }
    }
    return null;
  }

  /**
   * Set the collapsed flag {@link #rowStates}.
   *
   * @param isCollapsed the flag, true if the row (level) should be collapsed
   * @param level the row (level) to set this flag
   */
  void setRowCollapsed( boolean isCollapsed, int level )
  {
    // A level of 0 or below stands for the current level.
    if ( level <= 0 )
      level = this.level;
    getRowState( level ).setGridlines( isCollapsed );
  }

  /**
   * Returns the collapsed state of a row.
   *
   * @param level the row (level) to query
   * @return the collapsed state of the requested row (on level)
   */
  boolean isRowCollapsed( int level )
  {
    return getRowState( level ).getGridlines();
  }

  /**
   * Adds a new image to {@link #images}.
   *
   * @param imageInfo image information
   * @param level the printed corresponding level to show the collapsed state properly
   */
  void addImage( ImageInfo imageInfo, int level )
  {
    if( imageInfo == null )
    {
      return;
    }

    images.add( imageInfo );
    setRowCollapsed( true, level );
  }

  /**
   * Returns the list of images.
   *
   * @return the list of all saved images, null if there are none
   */
  public ArrayList<ImageInfo> getImages()
  {
    // Callers get null rather than an empty list when no image was added.
    if( !this.images.isEmpty() )
      return this.images;
    return null;
  }

  /**
   * Returns the saved image with the given id.
   *
   * @param id the id of the image
   * @return the image, null if not found
   */
  ImageInfo getImageById( int id )
  {
    ArrayList<ImageInfo> images = getImages();
    if( images == null )
      return null;
    for( ImageInfo imageInfo : images )
    {
      if( imageInfo.getId() == id )
        return imageInfo;
    }
    return null;
  }
  
  /**
   * Registers the image (by its key or else by the image itself) and sets its index.
   * An already registered image reuses its index. 
   *
   * @param imageInfo complete image information the image
   * @return the index of the image
   */
  int registerImage( ImageInfo imageInfo )
  {
    // Images are deduplicated by key when one is set, otherwise by the image object as a map key.
    // Equal keys share one index.
    Image image = imageInfo.getImage();
    String key = imageInfo.getKey();

    Integer value = null;
    if( key == null )
    {
      // With neither key nor image, a fresh index is returned but not stored in imageInfo and not
      // registered.
      if( image == null )
        return ++imageCounter;
      value = imageIds.get( image );
    }
    else
    {
      value = imageIds.get( key );
    }
    if( value == null )
    {
      imageInfo.setIndex( ++imageCounter );
      if( key == null )
        imageIds.put( image, new Integer( imageCounter ) );
      else
        imageIds.put( key, new Integer( imageCounter ) );
    }
    else
    {
      imageInfo.setIndex( value.intValue() );
      return value.intValue();
    }

    return imageCounter;
  }

  /**
   * Returns the next unused image index.
   */
  public int nextImageId()
  {
    // Shares the counter with registerImage, so indices from both never collide.
    return ++imageCounter;
  }

  /**
   * Increments and returns the styleCounter {@link #styleCounter}.
   */
  private int nextStyleIndex()
  {
    return ++styleCounter;
  }

  /**
   * Returns a new or existing style id corresponding to the style name and the group level.
   *
   * @param styleName the name of the style
   * @param level the printed level of the style
   * @return the style id, -1 if the style name is empty
   */
  int getStyleId( String styleName, int level )
  {
    // Null, empty or blank names get no style and return -1.
    if( styleName == null || styleName.trim().length() == 0 )
    {
      return -1;
    }
    if ( level <= 0 )
    {
      level = this.level;
    }
    // Ids are kept per level and the counter is shared, so the same name on two levels gets two
    // ids. For example, "Title" on level 1 gives 6, then on level 2 gives 7, and on level 1 again
    // gives 6. This also replaces currentStyleIds as a side effect.
    currentStyleIds = styleIds.get( new Integer( level ) );
    if( currentStyleIds == null )
    {
      currentStyleIds = new HashMap<String, Integer>();
      styleIds.put( new Integer( level ), currentStyleIds );
    }
    Integer value = currentStyleIds.get( styleName );
    if( value == null )
    {
      value = new Integer( nextStyleIndex() );
      currentStyleIds.put( styleName, value );
    }
    return value.intValue();
  }
  
  /**
   * Returns the style IDs for a given group level or 
   * null if there is no style on that level.
   * <p>
   * Note: The style IDs are shaped like key=style name, value=style ID
   *
   * @param level
   *          the level of the style
   * @return the style IDs or null
   */
  public @Nullable Map<String, Integer> getStyleIds(int level)
  {
    // The int is boxed to an Integer, which matches the keys stored by getStyleId.
    return styleIds.get(level);
  }

  /**
   * Sets the comment enabling state.
   *
   * @param isCommentsEnaled set the state of the comment enabling state
   * @param level the level (from {@link #level}) to define the current cell
   */
  private void setCommentsEnabled( boolean isCommentsEnaled, int level )
  {
    if ( level <= 0 )
    {
      level = this.level;
    }
    this.commentsEnabled = isCommentsEnaled;
  }

  /**
   * Returns the comment state {@link #commentsEnabled}.
   */
  private boolean isCommentsEnabled( int level )
  {
    return commentsEnabled;
  }

  /**
   * Add a new comment {@link #comments} and enables the comments state.
   *
   * @param comment the new comment body
   * @param level the row level of the comment
   */
  void addComment( TextBodyWriter comment, int level )
  {
    if( comment == null )
    {
      return;
    }
    comments.add( comment );
    setCommentsEnabled( true, level );
  }

  /**
   * Returns the list of comments {@link #comments} if the comment state is enabled.
   *
   * @param level the row from where the comments should returned
   */
  ArrayList<TextBodyWriter> getComments( int level )
  {
    // Returns null, not an empty list, when there is nothing to write.
    return isCommentsEnabled( level ) && !comments.isEmpty() ? comments : null;
  }

  /**
   * Returns the list of {@link #merges}.
   */
  public ArrayList<BulletList> getMerges()
  {
    return merges;
  }

  /**
   * Adds a new list to {@link #merges}.
   *
   * @param listId the id of the new list
   * @param level the row level of the list type
   * @return the new list
   */
  BulletList addMerge( int listId, int level )
  {
    BulletList merge = new BulletList( listId, level );
    merges.add( merge );
    return merge;
  }

  /**
   * Find a list, which has the id listId and is not flagged.
   *
   * @param listId the id to find in the list
   * @return the found list, null otherwise
   */
  BulletList findMerge( int listId )
  {
    for( int i = 0; i < merges.size(); i++ )
    {
      BulletList merge = merges.get( i );
      // Null entries and flagged lists are skipped, so a flagged list with the same id is never
      // returned.
      if( merge == null || merge.isFlagged() )
      {
        continue;
      }

      if( merge.getListId() == listId )
      {
        return merge;
      }
    }
    return null;
  }

  /**
   * Returns the next unused id of drawing objects, based on {@link #idCounter}.
   */
  public int nextId()
  {
    return ++idCounter;
  }

  /**
   * Set the title of the current table. Characters that are not valid in a sheet name are removed,
   * '[' and ']' are replaced with '(' and ')'.
   *
   * @param reportTitle the title of the table, empty or null sets no sheet name
   */
  void setSheetName( String reportTitle )
  {
    // null or empty clears the name; the caller substitutes "Sheet".
    if( StringFunctions.isEmpty( reportTitle ) )
    {
      sheetName = null;
      return;
    }
    StringBuilder newSheetName = new StringBuilder();
    // For example, "Q1: [Sales]" becomes "Q1 (Sales)". The length is not limited here.
    for( int i = 0; i < reportTitle.length(); i++ )
    {
      char c = reportTitle.charAt( i );
      switch( c )
      {
      case '?':
      case '*':
      case '/':
      case '\\':
      case ':':
      case '\'':
        // Excel prohibits these characters
        break;
      case '[':
        newSheetName.append( '(' );
        break;
      case ']':
        newSheetName.append( ')' );
        break;
      default:
        newSheetName.append( c );
        break;
      }
    }
    sheetName = newSheetName.toString();
  }

  /**
   * Starts a new zip entry for a part of the package.
   *
   * @param partName the name of the part, e.g. "xl/workbook.xml"
   */
  void beginPart( String partName )
  {
    startEntry( partName );
  }

  /**
   * Writes the XML declaration of the part.
   */
  void writeXmlDeclaration()
  {
    startDocument();
  }

  /**
   * Ends the XML document of the part; open elements are closed.
   */
  void closePart()
  {
    endDocument();
  }

  /**
   * Closes the zip entry of the part.
   */
  void finishDocument()
  {
    endZipEntry();
  }

  /**
   * Writes an element without content whose attributes follow, e.g. a property of a font.
   *
   * @see #writeEmptyElement(String)
   */
  void element( String elementName )
  {
    writeEmptyElement( elementName );
  }

  /**
   * @see #writeEmptyElement(String)
   */
  void emptyElement( String elementName )
  {
    writeEmptyElement( elementName );
  }

  /**
   * Writes an element without content whose attributes follow, e.g. a child of a list element.
   *
   * @see #writeEmptyElement(String)
   */
  void startChildElement( String elementName )
  {
    writeEmptyElement( elementName );
  }

  /**
   * @see #writeEmptyElement(String)
   */
  void startEmptyElement( String elementName )
  {
    writeEmptyElement( elementName );
  }

  /**
   * @see #writeAttribute(String, String)
   */
  void attribute( String localName, String value )
  {
    writeAttribute( localName, value );
  }

  /**
   * @see #writeDoubleAttribute(String, double)
   */
  void doubleAttribute( String localName, double value )
  {
    writeDoubleAttribute( localName, value );
  }

  /**
   * @see #writeIntText(int)
   */
  void writeInt( int value )
  {
    writeIntText( value );
  }

  /**
   * The sheet at an index.
   *
   * @param index the 0-based index of the sheet
   * @return the sheet or null
   */
  XlsxTable getTable( int index )
  {
    return getSheet( index );
  }

  /**
   * @return all sheets
   */
  ArrayList<XlsxTable> getTables()
  {
    return getSheets();
  }

  /**
   * @return the 1-based index of the current sheet, which is the current level
   */
  int getSheetIndex()
  {
    return getLevel();
  }

  /**
   * @return the number of sheets
   */
  int getSheetCount()
  {
    return getLevel();
  }

  /**
   * @return whether every group of the first level gets a sheet of its own
   */
  boolean isSheetPerGroup()
  {
    return isFirstGroupAsSheets();
  }

  /**
   * Sets the level of the open group, which gives the outline level of the following rows.
   *
   * @param level the level, 0 for none
   */
  void setGroupLevel( int level )
  {
    groupLevel = level;
  }

  /**
   * Sets the level of the open group, which gives the outline level of the following rows.
   *
   * @param level the level, null or 0 for none
   */
  void setGroupLevel( Integer level )
  {
    setGroupLevel( level == null ? 0 : level.intValue() );
  }

  /**
   * The attachments of a sheet: comments and drawing.
   *
   * @param sheetIndex the 1-based index of the sheet
   * @return the attachments
   */
  SheetAttachments getAttachments( int sheetIndex )
  {
    SheetAttachments attachments = getRowState( sheetIndex );
    attachments.setHasDrawing( hasDrawing( sheetIndex ) );
    return attachments;
  }

  /**
   * Whether a sheet has a drawing part: shapes or images.
   *
   * @param sheetIndex the 1-based index of the sheet
   * @return true if a drawing is written for the sheet
   */
  boolean hasDrawing( int sheetIndex )
  {
    return getSheetCells( sheetIndex ) != null || getImages() != null;
  }

  /**
   * @param id the id of the placed image
   * @return the image or null
   */
  ImageInfo getImage( int id )
  {
    return getImageById( id );
  }

  /**
   * @return the language of the report, e.g. "en"
   */
  String getLangCode()
  {
    return getLanguage();
  }

  /**
   * @return the locale of the report, e.g. "en-US"
   */
  String getLocaleCode()
  {
    return getLocaleName();
  }

  /**
   * @return the page settings, the document writer of this file
   */
  PageSettings getPageSettings()
  {
    return getDocumentWriter();
  }

  /**
   * @return the writer of the cell styles
   */
  XlsxStyleWriter getStyleWriter()
  {
    return getDrawing();
  }

  /**
   * The shape of a field at a position on the current sheet.
   *
   * @see #findCell(int, int, int, Adornment)
   */
  XlsxShape findFieldShape( int left, int top, int right, Adornment adornment )
  {
    return findCell( left, top, right, adornment );
  }

  /**
   * The shape at a position, searched on all levels.
   *
   * @see #findCellInLevels(int, int, int, Adornment)
   */
  XlsxShape findEnclosingShape( int left, int top, int right, Adornment adornment )
  {
    return findCellInLevels( left, top, right, adornment );
  }

  /**
   * The list that starts at a position.
   *
   * @param listX the x position of the list
   * @return the list or null
   */
  BulletList findList( int listX )
  {
    return findMerge( listX );
  }

  /**
   * Registers a list.
   *
   * @param listX the x position of the list, its id
   * @param pageKey the key of the page the list is on
   * @return the list
   */
  BulletList createList( int listX, int pageKey )
  {
    return addMerge( listX, pageKey );
  }

  /**
   * @return the registered lists
   */
  ArrayList<BulletList> getLists()
  {
    return getMerges();
  }

  /**
   * @return the key of the current page for its lists: the current level
   */
  int getPageKey()
  {
    return getLevel();
  }

  /**
   * @return the id of the drawing object that was given out last by {@link #nextId()}
   */
  int getShapeId()
  {
    return idCounter;
  }

  /**
   * Adds a shape to a sheet.
   *
   * @see #addCell(XlsxShape, int)
   */
  void addShape( XlsxShape shape, int sheetIndex )
  {
    addCell( shape, sheetIndex );
  }

  /**
   * @param sheetIndex the 1-based index of the sheet
   * @return the shapes of the sheet or null
   */
  ArrayList<XlsxShape> getShapes( int sheetIndex )
  {
    return getSheetCells( sheetIndex );
  }

  /**
   * Adds a text body to a sheet.
   *
   * @see #addComment(TextBodyWriter, int)
   */
  void addTextBody( TextBodyWriter textBody, int sheetIndex )
  {
    addComment( textBody, sheetIndex );
  }

  /**
   * @param sheetIndex the 1-based index of the sheet
   * @return the text bodies of the sheet
   */
  ArrayList<TextBodyWriter> getTextBodies( int sheetIndex )
  {
    return getComments( sheetIndex );
  }

  /**
   * Writes a height attribute in points.
   *
   * @see #writeTwipsAttribute(String, int)
   */
  void heightAttribute( String name, int twips ) throws ReportException
  {
    writeTwipsAttribute( name, twips );
  }

  /**
   * @return the grid of the current sheet, null before the first page
   */
  XlsxTable getCellGrid()
  {
    return getCurrentSheet();
  }

  /**
   * Registers the target of a hyperlink of a sheet.
   *
   * @param url the target
   * @param sheetIndex the 1-based index of the sheet
   * @return the number of the relationship of the link; ids 1 to 4 are taken by the other relationships of the sheet
   */
  int registerField( String url, int sheetIndex )
  {
    Map<String, Integer> links = hyperlinks.computeIfAbsent( Integer.valueOf( sheetIndex ), key -> new LinkedHashMap<>() );
    Integer id = links.get( url );
    if( id == null )
    {
      id = Integer.valueOf( links.size() + 5 );
      links.put( url, id );
    }
    return id.intValue();
  }

  /**
   * @param sheetIndex the 1-based index of the sheet
   * @return the hyperlink targets of the sheet with their relationship numbers, null if none
   */
  @Nullable
  Map<String, Integer> getHyperlinks( int sheetIndex )
  {
    return hyperlinks.get( Integer.valueOf( sheetIndex ) );
  }

  /** The hyperlink targets per sheet. */
  private final Map<Integer, Map<String, Integer>> hyperlinks = new HashMap<>();

  /**
   * Adds a sheet for a group of the first level: a new level with its cell list and the current sheet
   * name. The grid of the sheet follows with {@link #addTable(XlsxTable)}.
   */
  void addSheet()
  {
    incrementLevel();
    setRowHidden( false, getLevel() );
    addSheetCells();
    setRowCollapsed( false, getLevel() );
    addSheetName( getSheetName() == null ? "Sheet" : getSheetName() ); //$NON-NLS-1$
  }

  /**
   * Makes a grid the current sheet.
   *
   * @param table the grid
   */
  void addTable( XlsxTable table )
  {
    setCurrentSheet( table );
  }

  /**
   * @return the number of rows of the current sheet
   */
  int getCurrentRow()
  {
    XlsxTable table = getCurrentSheet();
    return table == null ? 0 : table.getBlocks().size();
  }

  /**
   * Drops the last sheet's level after its grid was removed from the sheets: its cell list and name go.
   */
  void updateSheetCount()
  {
    if( sheetCells != null && !sheetCells.isEmpty() )
    {
      sheetCells.remove( sheetCells.size() - 1 );
    }
    if( sheetNames != null && !sheetNames.isEmpty() )
    {
      sheetNames.remove( sheetNames.size() - 1 );
    }
    decrementLevel();
  }

  /**
   * Makes the last remaining sheet the current one.
   */
  void selectPreviousSheet()
  {
    currentSheet = sheets == null || sheets.isEmpty() ? null : sheets.get( sheets.size() - 1 );
  }

  /**
   * @return the document writer of this file, which holds the layout
   */
  PageSettings getContext()
  {
    return getDocumentWriter();
  }

  /**
   * @return whether the sheets come from the groups of the first level
   */
  boolean hasSheetLayouts()
  {
    return isFirstGroupAsSheets();
  }

  /**
   * The outline level of the rows that the following containers add: the level of the open group set with
   * {@link #setGroupLevel(int)}, up to the row group level of the user. The groups of the first level do not count
   * where they are sheets.
   *
   * @return the outline level, 0 for rows outside of groups
   */
  int getRepeatedRowCount()
  {
    return Math.max( 0, Math.min( isFirstGroupAsSheets() ? groupLevel - 1 : groupLevel, getRowGroupLevel() ) );
  }

  /**
   * Ends the rows of the current sheet: until the next grid is added with {@link #addTable(XlsxTable)} no
   * sheet takes rows.
   */
  void resetRows()
  {
    setCurrentSheet( null );
  }

  /**
   * Sets whether a sheet's tab is selected.
   *
   * @param selected true if selected
   * @param sheetIndex the 1-based index of the sheet
   */
  void setSheetSelected( boolean selected, int sheetIndex )
  {
    getRowState( sheetIndex ).setSelected( selected );
  }

  /**
   * Sets whether a sheet is the active one.
   *
   * @param active true if active
   * @param sheetIndex the 1-based index of the sheet
   */
  void setSheetActive( boolean active, int sheetIndex )
  {
    getRowState( sheetIndex ).setActive( active );
  }
}

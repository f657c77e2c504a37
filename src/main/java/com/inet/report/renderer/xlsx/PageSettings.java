package com.inet.report.renderer.xlsx;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;
import com.inet.report.renderer.opendocument.PageBufferStream;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Renderer for the Excel file export (extension .xlsx).
 *
 * The cell distribution will be set in {@link com.inet.report.renderer.xlsx.XmlWriter#setCellDistribution(CellDistribution)}
 * from {@link com.inet.report.renderer.xlsx.PageSettings#setUserProperties(Properties)}.
 */
public class PageSettings extends AbstractDocumentWriter
{

  /**
   * Configured fallbacks, used when the user properties lack the entry or give an empty value.
   */
  private static final ConfigValue<String> cellDistributionConfig = new ConfigValue(ConfigKey.XLS_CELLDISTRIBUTION);

  private static final ConfigValue<Boolean> cellTruncateConfig = new ConfigValue(ConfigKey.XLS_CELLTRUNCATE);

  /**
   * The default left and right text margin of report table cells in twips, as cross tabs have it.
   */
  private static final int DEFAULT_INDENT = 100;

  private XmlWriter bookWriter;

  /**
   * if enabled, the first group is published as sheets
   */
  private boolean firstGroupAsSheets;

  private int groupLevel;

  private boolean cellTruncate;

  /**
   * Report specific cell distribution
   */
  private CellDistribution cellDistribution;

  @Nonnull
  private XlsxStyledLayout layout = new XlsxStyledLayout( this );

  private XlsxWriterCapabilities capabilities = new XlsxWriterCapabilities();

  private DocumentMetaData metaData;

  /**
   * The stream that writes into the document output.
   */
  private PageBufferStream outputStream;

  private int pageWidth;

  private int pageHeight;

  private int topMargin;

  private int leftMargin;

  private int bottomMargin;

  /**
   * Holds the right margin passed to setPageLayout; getRightMargin returns it.
   */
  private int rightBottom;

  private boolean landscape;

  private int[] columnWidths;

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull Layout getLayout()
  {
    return layout;
  }

  @Override
  public @Nonnull WriterCapabilities getCapabilities()
  {
    return capabilities;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setMetaData( DocumentMetaData metaData )
  {
    super.setMetaData( metaData );
    this.metaData = metaData;
  }

  /**
   * Set the user properties (extra serialized attributes) and interpret the
   * values for all properties:<ul>
   * <li/>"grouplevel" the group level, 0, if not specified
   * <li/>"celltruncate" the cell truncate setting, the configured value if not specified
   * <li/>"firstgroupassheets" "true" creates sheets from the first group, 
   * false (default) creates only a single sheet.
   * <li/>"celldistribution" the cell distribution, the configured value if not specified
   * </ul>
   *
   * The used values are published to the {@link XmlWriter}.
   */
  @Override
  public void setUserProperties( Properties props )
  {
    super.setUserProperties( props );
    // With null properties all settings keep their current values.
    if( props == null )
    {
      return;
    }
    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "XlsxDocumentWriter.setUserProperties" ); //$NON-NLS-1$
      Set<Map.Entry<Object, Object>> entrySet = props.entrySet();
      for( Map.Entry<Object, Object> entry : entrySet )
      {
        BaseUtils.debug( entry.getKey() + " = " + entry.getValue() ); //$NON-NLS-1$
      }
    }

    // A missing entry gives 0, while a non-numeric value throws NumberFormatException. XmlWriter
    // later resets values outside 0..9 to 0.
    groupLevel = Integer.parseInt( props.getProperty( "grouplevel", "0" ) ); //$NON-NLS-1$ //$NON-NLS-2$

    String truncate = props.getProperty( "celltruncate" ); //$NON-NLS-1$
    if( !StringFunctions.isEmpty( truncate ) )
      cellTruncate = Boolean.parseBoolean( truncate );
    else
      cellTruncate = cellTruncateConfig.get();
    
    // Only "true", in any case, enables sheets per first group; anything else means false.
    firstGroupAsSheets = Boolean.parseBoolean( props.getProperty( "firstgroupassheets", "false" ) ); //$NON-NLS-1$ //$NON-NLS-2$

    String cellDistributionProp = props.getProperty( "celldistribution" ); //$NON-NLS-1$
    // The value must match an enum constant name exactly, otherwise valueOf throws
    // IllegalArgumentException.
    if( !StringFunctions.isEmpty( cellDistributionProp ) )
      cellDistribution = CellDistribution.valueOf( cellDistributionProp );
    else
      cellDistribution = CellDistribution.valueOf( cellDistributionConfig.get() );
  }

  /**
   * {@inheritDoc}
   *
   * The name is passed to the book writer, if the document was already started.
   */
  @Override
  public void setSheetName( String name )
  {
    // Before startDocument the name is ignored; the book writer then takes the report title from
    // the metadata in its constructor.
    if( bookWriter != null )
    {
      bookWriter.setSheetName( name );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setPageLayout( int pageWidth, int pageHeight, boolean landscape, int top, int left, int bottom, int right )
      throws ReportException
  {
    super.setPageLayout( pageWidth, pageHeight, landscape, top, left, bottom, right );
    this.pageWidth = pageWidth;
    this.pageHeight = pageHeight;
    this.landscape = landscape;
    this.topMargin = top;
    this.leftMargin = left;
    this.bottomMargin = bottom;
    this.rightBottom = right;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void setColumnWidths( int[] columnWidths )
  {
    this.columnWidths = columnWidths;
  }

  int[] getColumnWidths()
  {
    return columnWidths;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void setOutput( DocumentOutput output ) throws ReportException
  {
    super.setOutput( output );
    // Must run before startDocument, which builds the XmlWriter on this stream.
    outputStream = new PageBufferStream( output );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startDocument() throws ReportException
  {
    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "XlsxDocumentWriter.startDocument" ); //$NON-NLS-1$
    }
    // setMetaData and setOutput must have been called before; the constructor reads the metadata
    // and wraps the stream.
    bookWriter = new XmlWriter( this, outputStream, metaData );
    bookWriter.setFirstGroupAsSheets( firstGroupAsSheets );
    bookWriter.setRowGroupLevel( groupLevel );
    bookWriter.setCellDistribution( cellDistribution );
    bookWriter.createDrawing();
    layout.init();

    super.startDocument();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endDocument() throws ReportException
  {
    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "XlsxDocumentWriter.endDocument" );
    }
    // finish writes all remaining parts and closes the zip before the superclass ends the
    // document.
    bookWriter.finish();

    super.endDocument();
  }

  /**
   * Increment the level to start a new table 
   * @see AbstractDocumentWriter#startPage()
   */
  @Override
  public void startPage() throws ReportException
  {
    super.startPage();
    
    if( BaseUtils.isDebug() )
    {
      // Shows the level this page will get, since it is incremented below.
      BaseUtils.debug( "XlsxDocumentWriter.startPage: " + (bookWriter.getLevel() + 1) );
    }

    // Each page opens a new level, numbered from 1.
    bookWriter.incrementLevel();

    // The cell flag is cleared and a new cell list is added, so level N uses index N-1 of the cell
    // lists.
    bookWriter.setRowHidden( false, bookWriter.getLevel() );
    bookWriter.addSheetCells();

    bookWriter.setRowCollapsed( false, bookWriter.getLevel() );

    String sheetName = bookWriter.getSheetName();
    if( sheetName == null )
    {
      sheetName = "Sheet"; //$NON-NLS-1$
    }

    if( bookWriter.isFirstGroupAsSheets() )
    {
      // Excel allows at most 31 characters in a sheet name: 27 characters plus " - 1" make 31. The
      // trim may shorten the result further.
      if( sheetName.length() > 27 )
        sheetName = sheetName.substring( 0, 27 ).trim();

      // the appended number is placed at the end
      bookWriter.addSheetName( sheetName + " - 1" ); //$NON-NLS-1$
    }
    else
    {
      bookWriter.addSheetName( sheetName );
    }

    XlsxTable printTable = new XlsxTable( bookWriter );

    // Pushes the table, so its index in the sheet list matches this level's cell list.
    bookWriter.setCurrentSheet( printTable );
  }

  /**
   * {@inheritDoc}
   *
   * @throws ReportException exception
   */
  @Override
  public void endPage() throws ReportException
  {
    super.endPage();
    
    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "XlsxDocumentWriter.endPage" );
    }
  }

  /**
   * Returns the book writer {@link #bookWriter}.
   *
   * @return the book writer containing drawing writer.
   */
  protected XmlWriter getBookWriter()
  {
    return bookWriter;
  }
  
  /**
   * Returns the report specific cell distribution if set or the configured one.
   *
   * @return the cell distribution, never null
   */
  @Nonnull
  CellDistribution getCellDistribution()
  {
    return cellDistribution;
  }

  /**
   * Returns the report specific cell truncate setting if set or the configured one.
   *
   * @return the setting
   */
  boolean isCellTruncate()
  {
    return cellTruncate;
  }

  public int getPageWidth()
  {
    return this.pageWidth;
  }

  public int getPageHeight()
  {
    return this.pageHeight;
  }

  public boolean isLandscape()
  {
    return this.landscape;
  }

  public int getLeftMargin()
  {
    return this.leftMargin;
  }

  public int getTopMargin()
  {
    return this.topMargin;
  }

  public int getRightMargin()
  {
    return this.rightBottom;
  }

  public int getBottomMargin()
  {
    return this.bottomMargin;
  }

  /**
   * @return the width of the paper in twips, as the page layout gives it
   */
  public int getPaperWidth()
  {
    return this.pageWidth;
  }

  /**
   * @return the height of the paper in twips, as the page layout gives it
   */
  public int getPaperHeight()
  {
    return this.pageHeight;
  }

  /**
   * @return the writer of the workbook, null before startDocument
   */
  XmlWriter getWriter()
  {
    return bookWriter;
  }

  /**
   * The left text margin that report table cells have by default, in twips: the default cell margin of cross
   * tabs. Only a larger margin becomes an indent of the cell.
   *
   * @return the default indent in twips
   */
  int getDefaultIndent()
  {
    return DEFAULT_INDENT;
  }

  /**
   * The Excel writer places every element into the cells of a sheet.
   *
   * @return true
   */
  boolean usesCellLayout()
  {
    return true;
  }
}

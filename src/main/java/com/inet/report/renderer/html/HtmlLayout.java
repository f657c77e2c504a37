package com.inet.report.renderer.html;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.JavaFontLayout;
import com.inet.lib.util.ColorUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.RichTextLayouter;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.CurrencyChunk;
import com.inet.report.layout.HyperlinkChunk;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.IndentChunk;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.layout.richhtml.ImageDownloader;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.SerializableFontLayout;
import com.inet.report.renderer.doc.StyledLayout;
import com.inet.report.renderer.doc.TableLayout;
import com.inet.report.renderer.html.containers.ContainerLayout;
import com.inet.report.renderer.html.containers.FlowLayout;
import com.inet.report.renderer.html.containers.MulticolumnLayout;
import com.inet.report.renderer.html.tree.DelayedHeader;
import com.inet.report.renderer.html.tree.GroupNode;
import com.inet.report.util.SortingIcon;
import com.inet.shared.utils.MemoryStream;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Lays out the report pages as html.
 */
public class HtmlLayout implements com.inet.report.renderer.doc.HtmlLayout, StyledLayout, TableLayout {

  public static class NestedContainer extends BaseContainer
  {
    private String toolTip;

    private ContainerLayout layout;

    private NestedContainer parent;

    private HtmlLayout owner;

    private int columnIndex;

    private int sectionIndex;

    private int sectionShift;

    public NestedContainer( HtmlLayout parent, int x, int y, int width, int height, int column, Adornment adornment, MemoryStream stream, String toolTip,
                            NestedContainer subContainer )
    {
      super( x, y, width, height, column, adornment, stream );
      this.toolTip = toolTip;
      this.parent = subContainer;
      this.owner = parent;
    }

    void close()
    {
      // Only nested containers flush. The page container has no parent and is written by its
      // owner.
      if( parent != null )
      {
        getLayout().getRenderer().finish();
        getLayout().flush();
      }
    }

    public void closeContainer()
    {
      layout.getRenderer().closeContainer();
    }


    /**
     * Start to draw into some region on this container by delegation to the layout.
     *
     * @param x the x position
     * @param y the y position
     * @param width the width
     * @param height the minimum height of the draw region in twips
     * @param adornment the background color of the region
     * @param underlaySection the underlay flag of the region
     */
    public void startDrawingRegion( int x, int y, int width, int height, int adornment, boolean underlaySection )
    {
      getLayout().startRegion( x, y, width, height, adornment, underlaySection );
      sectionIndex = getLayout().getSectionIndex();  // the current section used
    }

    @Override
    void writeContent( HtmlLayout layout, int indent )
    {
      // The page container writes no box div of its own.
      if( parent != null )
      {
        layout.writeBoxDiv( getX(), getY(), getWidth(), getHeight(), true, getAdornment(), 1, 0, getStream(), false, false, toolTip, false, false );
      }
    }

    /**
     * Sets the vertical shift of the sections in the current container.
     *
     * @param sectionShift the shift in twips
     */
    public void setSectionShiftY( int sectionShift )
    {
      HtmlDocumentWriter.debugLog( "ReportContainerHtml", "getSectionShiftY: " + sectionShift );
      this.sectionShift = sectionShift;
    }

    /**
     * Returns the vertical shift of the sections in this container.
     *
     * @return the shift in twips
     */
    private int getSectionShiftY()
    {
      return sectionShift;
    }

    public ContainerLayout getLayout()
    {
      // Created lazily. After endMulticolumn clears the layout, the next call starts a fresh
      // FlowLayout.
      if( layout == null )
      {
        layout = new FlowLayout( owner, getColumnIndex(), getStream() );
      }
      return layout;
    }

    private void setLayout( ContainerLayout layout )
    {
      // The replaced layout is disposed before the new one takes over.
      if( this.layout != null )
      {
        this.layout.dispose();
      }
      this.layout = layout;
    }

    /**
     * Get the column index actually used for this Container.
     *
     * @return index of the used column.
     */
    public int getColumnIndex()
    {
      return columnIndex;
    }

    /**
     * Set the actual used column index.
     *
     * @param columnIndex the column.
     */
    public void setColumnIndex( int columnIndex )
    {
      this.columnIndex = columnIndex;
    }

    /**
     * @return the parent
     */
    public @Nullable NestedContainer getParent()
    {
      return parent;
    }


    private void startMulticolumn( int[] columnPositions )
    {
      // Uses the section index recorded by the last startDrawingRegion.
      setLayout( new MulticolumnLayout( columnPositions, sectionIndex, owner, getStream() ) );
    }

    /**
     * Ends the multicolumn layout of this container.
     */
    public void endMulticolumn()
    {
      // Must follow a startMulticolumn on this container, otherwise it throws.
      if( layout instanceof MulticolumnLayout )
      {
        ( (MulticolumnLayout)layout ).dispose();
        layout = null;
      }
      else
        throw new IllegalStateException( "invalid multicolumn page layout" );
    }

  }

  public static class SectionContainer extends BaseContainer
  {
    private boolean atOrigin;

    private boolean absolutePosition;

    public SectionContainer( int x, int y, int width, int height, int column, Adornment adornment, MemoryStream stream, boolean absolutePosition )
    {
      super( x, y, width, height, column, adornment, stream );
      this.absolutePosition = absolutePosition;
      // Only a section at 0,0 may be placed absolutely, and only in the page container.
      if( x == 0 && y == 0 )
      {
        atOrigin = true;
      }
    }

    @Override
    public void writeContent( HtmlLayout layout, int indent )
    {
      CellMetrics sectionStyle = new CellMetrics( getWidth(), getHeight(), getColumn() );
      String sectionClass = layout.styleWriter.sectionCss( sectionStyle );
      MemoryStream stream = getStream();
      stream.writeASCII( "<div class=\"" ); //$NON-NLS-1$
      stream.writeASCII( "section" ); //$NON-NLS-1$
      stream.write( ' ' );
      stream.writeASCII( sectionClass );
      stream.write( '\"' );
      // A nonzero indent moves the section by its x position in pixels.
      if( indent != 0 )
      {
        int marginLeft = HtmlUtils.twipsToPixel( getX() );
        stream.writeASCII( " style=\"" ); //$NON-NLS-1$
        HtmlStyleWriter.writeIntStyle( "margin-left", marginLeft, true, stream, false ); //$NON-NLS-1$
        stream.write( '\"' );
      }
      // a section at the origin of the top container can be placed absolutely
      if( atOrigin && absolutePosition && layout.getContainer().getParent() == null )
      {
        stream.writeASCII( " style=\"position:absolute;top:0;left:0\"" ); //$NON-NLS-1$
      }
      stream.write( '>' );
      HtmlDocumentWriter.writeNewline( stream );
    }
  }

  private abstract static class BaseContainer
  {
    private int x;

    private int y;

    private int width;

    private int height;

    private int column;

    private Adornment adornment;

    private MemoryStream stream;

    private BaseContainer( int x, int y, int width, int height, int column, Adornment adornment, MemoryStream stream )
    {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.column = column;
      this.adornment = adornment;
      this.stream = stream;
    }

    abstract void writeContent( HtmlLayout layout, int indent );

    /**
     * Writes the clearing div and closes the container div.
     *
     * @param stream the target stream
     */
    public void writeEnd( MemoryStream stream )
    {
      // The clearing div ends floating content before the container div closes.
      stream.writeASCII( "<div class=\"clear\"></div>" ); //$NON-NLS-1$
      HtmlDocumentWriter.writeNewline( stream );
      stream.writeASCII( "</div>" ); //$NON-NLS-1$
      HtmlDocumentWriter.writeNewline( stream );
    }

    public MemoryStream getStream()
    {
      return stream;
    }

    public int getX()
    {
      return x;
    }

    public int getY()
    {
      return y;
    }

    int getWidth()
    {
      return width;
    }

    public int getHeight()
    {
      return height;
    }

    Adornment getAdornment()
    {
      return adornment;
    }

    int getColumn()
    {
      return column;
    }
  }

  public static class ParagraphState
  {
    private final HtmlDocumentWriter documentWriter;
    private int leftIndent;
    private int rightIndent;
    private int lineSpacingAbsolute;
    private double lineSpacingRelative;
    private int firstLineIndent;
    private int alignment;
    private FontContext fontContext;
    private int lineHeight;
    private boolean hasContent;

    public ParagraphState( HtmlDocumentWriter documentWriter )
    {
      this.documentWriter = documentWriter;
    }

    private void applyLineBreak( LineBreakChunk chunk, int firstLineIndent, int align )
    {
      setLineFormat( chunk.getLeftIndent(), chunk.getRightIndent(), chunk.getLineSpacingAbsolute(), chunk.getLineSpacingRelative(), firstLineIndent, align );
    }

    public void setLineFormat( int leftIndent, int rightIndent, int lineHeight, double characterHeight, int firstLineIndent, int align )
    {
      this.leftIndent = leftIndent;
      this.rightIndent = rightIndent;
      this.lineSpacingAbsolute = lineHeight;
      this.lineSpacingRelative = characterHeight;
      this.firstLineIndent = firstLineIndent;
      this.alignment = align;
      // Any line format marks the paragraph as having content, even without text.
      hasContent = true;
    }

    void updateFont( FontContext fontContext ) throws ReportException
    {
      if( fontContext != null )
      {
        int newHeight = getLineHeight( fontContext );
        // The first font is always taken; after that, only a font with a larger line height
        // replaces it.
        if( this.fontContext == null || lineHeight < newHeight )
        {
          this.fontContext = removeCcStyle( fontContext );
          lineHeight = newHeight;
        }
      }
    }

    FontContext removeCcStyle( FontContext fontContext ) throws ReportException
    {
      // Fonts with a ccStyle are replaced by a plain font of the same name and twips size, keeping
      // the color.
      if( fontContext.getCcStyle() != 0 )
      {
        FontLayout fontLayout = fontContext.getFontLayout();
        SerializableFontLayout fontLayout2 = documentWriter.getCapabilities().getFontLayout( fontLayout.getName(), 0, fontLayout.getSizeTwips(), "" );
        fontContext = new FontContext( fontLayout2, fontContext.getColor(), 0 );
      }
      return fontContext;
    }

    private int getLineHeight( FontContext fc )
    {
      FontLayout font = fc.getFontLayout();
      // Line height in the font layout's units is ascent plus descent plus leading.
      return font.getAscent() + font.getDescent() + font.getLeading();
    }

    /**
     * Returns the left indent.
     *
     * @return int
     */
    public int getLeftIndent()
    {
      return leftIndent;
    }

    /**
     * Returns the rightIndent in twips.
     *
     * @return int
     */
    public int getRightIndent()
    {
      return rightIndent;
    }

    /**
     * Returns the firstLineIndent.
     *
     * @return int
     */
    public int getFirstLineIndent()
    {
      return firstLineIndent;
    }

    /**
     * Returns the lineSpacingAbsolute.
     *
     * @return int
     */
    public int getLineSpacingAbsolute()
    {
      return lineSpacingAbsolute;
    }

    /**
     * Returns the relative line spacing.
     *
     * @return double
     */
    public double getLineSpacingRelative()
    {
      return lineSpacingRelative;
    }

    public int getAlignment()
    {
      return alignment;
    }

    void clear()
    {
      // The line format is kept; only the font and the content flag are cleared.
      hasContent = false;
      fontContext = null;
    }

    private boolean hasContent()
    {
      return hasContent;
    }

    void copyFrom( ParagraphState backup )
    {
      // Copies the format only. The font stays as it is, and the paragraph counts as having
      // content.
      setLineFormat( backup.leftIndent, backup.rightIndent, backup.lineSpacingAbsolute, backup.lineSpacingRelative, backup.firstLineIndent, backup.alignment );
    }

  }

  /**
   * Indexed by alignment value 0 to 4.
   */
  private static final String[] alignNames = { "none", "left", "center", "right", "justify" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

  /**
   * top of this element
   */
  private MemoryStream rootStream;

  /** the current element */
  private MemoryStream currentStream;

  /** the content of the current line */
  private MemoryStream lineStream = new MemoryStream();

  private HtmlTableWriter tableLayout;

  private String paragraphClass;

  /**
   * object where some document data are stored
   */
  private HtmlDocumentWriter documentWriter;

  /**
   * flag which handle the state, if a link is open
   */
  private boolean linkOpen;

  /**
   * font key which refer to a style entry
   */
  private String lastFontKey;

  private MemoryStream wordWrapBuffer = new MemoryStream();

  private StyleSheetBuilder styleWriter;

  private NestedContainer container;

  /**
   * Set at the start of a box, reset by the first paragraph line break.
   */
  private boolean afterLineBreak;

  /**
   * the format of the current paragraph
   */
  private final ParagraphState paragraph;


  private final ParagraphState pendingParagraph;

  /**
   * flags which indicates a written chunk
   */
  private boolean textWritten;

  private boolean pageFlag;

  /**
   * watermark set
   */
  private final boolean hasWatermark;

  /**
   * flag which records the open of a rotated div
   */
  private boolean rotatedBoxOpen;

  /**
   * flag which indicates this text is rotated
   */
  private boolean rotatedText;

  /**
   * glyph orientation of the current text box
   */
  private int glyphOrientation;

  private int maxY;

  /**
   * Flag which indicates the current list status
   */
  private boolean inList = false;

  /**
   * depth of the open lists
   */
  private int listDepth;

  /**
   * count of the indents replaced by list tags in the current line
   */
  private int listItemCount;

  private boolean sectionShiftEnabled;

  private int sectionShiftY;

  private boolean repeatHeaders = true;

  private GroupTracker groupTree = new GroupTracker();

  private int lastGroupY = -1;



  private Map<String, String> imageUrls = new HashMap<String, String>();

  /**
   * url of the current text box, reopened after an inner hyperlink
   */
  private String underlayUrl = null;

  /**
   * color of the open hyperlink, -1 if none is open
   */
  private int linkColor = -1;

  /**
   * set if a currency chunk was written, enables the currency styles
   */
  private boolean currencyUsed;

  /**
   * Creates a new layout object for html.
   *
   * @param docWriter writes the layout metadata
   */
  public HtmlLayout( HtmlDocumentWriter docWriter )
  {
    this.documentWriter = docWriter;
    paragraph = new ParagraphState( documentWriter );
    pendingParagraph = new ParagraphState( documentWriter );
    // The watermark div is opened before the page container so it encloses all page content;
    // closeWatermark closes it.
    rootStream = currentStream = new MemoryStream();

    hasWatermark = LicenseKeyInfo.getCurrent().getWaterMark() != null;
    if( hasWatermark )
    {
      writeWatermarkOpen( rootStream );
    }
    // Setup container stack with the page.
    pushContainer( 0, 0, 0, 0, null, rootStream, null );
  }

  /**
  * {@inheritDoc}
   */
  @Override
  public void startBand( int bandHeight, int[] sectionHeights ) throws ReportException
  {
    // nothing to do for html
  }

  /**
  * {@inheritDoc}
   */
  @Override
  public void endBand() throws ReportException
  {
    // nothing to do for html
  }

  /**
   * Draws an empty box with the given adornment.
   */
  public void drawPlaceholder( int x, int y, int width, int height, int adornment )
  {
    this.writeTextBox( x, y, width, height, false, new Adornment( adornment ), 1, 0, null, null, false, false, false );
  }

  /**
  * {@inheritDoc}
   */
  @Override
  public void startContainer( int x, int y, int width, int minHeight, int adornment, boolean underlaySection )
  {
    // Section shift applies only to regions of the top container. maxY records the lowest shifted
    // bottom, and saveSectionShiftY turns it into the next shift.
    if( sectionShiftEnabled && container.getParent() == null )
    {
      y += sectionShiftY;
      if( maxY < y + minHeight )
      {
        maxY = y + minHeight;
      }
    }
    container.startDrawingRegion( x, y, width, minHeight, adornment, underlaySection );
  }

  /**
  * {@inheritDoc}
   */
  @Override
  public void endContainer()
  {
    HtmlDocumentWriter.debugLog( null, "end Container" );
    container.closeContainer();
  }

  void flushContainerLayout()
  {
    container.getLayout().getRenderer().flush();
  }

  /**
  * {@inheritDoc}
   */
  @Override
  public void startSubreport( int x, int y, int width, int height, Adornment adornment, String toolTip )
  {
    container.getLayout().getRenderer().startSubreport( x, y, width, height, adornment, toolTip, container );
  }

  /**
  * {@inheritDoc}
   */
  @Override
  public void endSubreport()
  {
    NestedContainer subContainer = container.getParent();
    // The nested container is closed before the parent becomes current, so its renderer is
    // finished into its own stream.
    container.close();
    container = subContainer;
  }

  /**
   * Opens the relative div that is written if a watermark is set.
   */
  private void writeWatermarkOpen( MemoryStream stream )
  {
    stream.writeASCII( "<div style=\"position:relative;margin-top:0;margin-left:0\">" ); //$NON-NLS-1$
  }

  /**
   * Pushes a new container on the container stack and writes its start.
   */
  public void pushContainer( int x, int y, int width, int height, Adornment adornment, MemoryStream stream, String toolTip )
  {
    // A new container starts below the shift of the one it is nested in. The previous container
    // becomes its parent, which endSubreport restores.
    int sectionShiftY = container != null ? container.getSectionShiftY() : 0;
    container = new NestedContainer( this, x, y + sectionShiftY, width, height, -1, adornment, stream, toolTip, container );
    container.writeContent( this, 0 );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void drawLine( int x, int y, int width, int height, Adornment adornment, boolean msoShadows )
  {
    boolean isHorizontal = false;
    boolean isVertical = false;

    // Negative sizes are normalized. Example: x 100 and width -40 become x 60 and width 40. A line
    // with zero width and zero height draws nothing.
    if( width == 0 )
    {
      isVertical = true;
    }
    else if( width < 0 )
    {
      x += width;
      width = -width;
    }

    if( height == 0 )
    {
      isHorizontal = true;
    }
    else if( height < 0 )
    {
      y += height;
      height = -height;
    }
    if( isVertical && isHorizontal )
    {
      return;
    }
    HtmlUtils.correctLineStyles( isHorizontal, adornment );
    int lineColor = adornment.getBorderColor();
    int lineWidth = HtmlUtils.getBorderWidth( adornment.getLineWidth(), adornment.getLineStyle( isHorizontal ) );

    // to compensate the line width expand by the position
    int offsetX = 0;
    int offsetY = 0;
    // A visible line, with nonzero width and nonzero alpha, is moved by its own width on the axis
    // across the line. The div border then grows away from the given position.
    if( lineWidth != 0 && ColorUtils.getAlpha( lineColor ) != 0 )
    {
      if( !isHorizontal )
      {
        offsetX = lineWidth;
      }
      if( !isVertical )
      {
        offsetY = lineWidth;
      }
    }
    writeBoxDiv( x + offsetX, y + offsetY + container.getSectionShiftY(), width, height, false, adornment, 1, 0, currentStream, false, false,
        null, false, false );
    // drawLine always closes the two divs that writeBoxDiv opened via writeLocation.
    closeTextBoxDivs();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startTextBox( int x, int y, int width, int height, boolean isCanGrow, Adornment adornment, int alignment, int rotation, int orientation,
      String url, String toolTip, boolean hasSpecialLineSpacing )
  {
    // Orientation 0 is treated as 4, the normal orientation.
    if( orientation == 0 )
    {
      orientation = 4;
    }
    listDepth = 0;
    glyphOrientation = orientation;

    // handle not supported rotation values
    if( rotation != 0 && rotation != 180 )
    {
      // Rotations other than 0 and 180 are marked as rotated. If the box is wider than high, an
      // outer box carries the adornment and the inner box is placed at 0,0 with a blank adornment.
      // endTextBox closes the extra divs.
      rotatedText = true;
      if( width > height )
      {
        writeTextBox( x, y, width, height, isCanGrow, adornment, 1, 0, null, null, true, false, false );
        // set empty adornment as the adornment is rotated with inner div
        adornment = Adornment.BLANK_ADORNMENT;
        x = 0;
        y = 0;
        rotatedBoxOpen = true;
      }
    }
    writeTextBox( x, y, width, height, isCanGrow, adornment, alignment, rotation, url, toolTip, true, hasSpecialLineSpacing, false );
  }

  private void writeTextBox( int x, int y, int width, int height, boolean isCanGrow, Adornment adornment, int alignment, int rotation, String url,
      String toolTip, boolean contentOnly, boolean hasSpecialLineSpacing, boolean closeTextBoxDivs )
  {
    // record the link
    if( url != null )
    {
      // Kept so a hyperlink chunk inside the box can reopen this link after its own closes.
      this.underlayUrl = url;
      openLink( url, currentStream );
    }

    writeBoxDiv( x, y + container.getSectionShiftY(), width, height, isCanGrow, adornment, alignment, rotation, currentStream, !contentOnly, contentOnly,
        toolTip, hasSpecialLineSpacing, closeTextBoxDivs );

    afterLineBreak = true;
    textWritten = false;
  }

  private void writeBoxDiv( int x, int y, int width, int height, boolean isCanGrow, Adornment adornment, int alignment, int rotation, MemoryStream stream,
      boolean hideBorder, boolean borderReduction, String toolTip, boolean hasSpecialLineSpacing, boolean inlineLines )
  {
    int borderLeftWidth = 0;
    int borderTopWidth = 0;
    int borderRightWidth = 0;
    int borderBottomWidth = 0;

    if( adornment != null )
    {
      int w = adornment.getLineWidth();
      // if line width is very small fallback to gray colour because of possible rounding error in browser
      if( w < 15 && ( adornment.getLeftStyle() != 0 || adornment.getTopStyle() != 0 || adornment.getRightStyle() != 0 || adornment.getBottomStyle() != 0 ) )
      {
        adornment = adornment.createAdornmentwithModifiedLineColorAndLineWidth( ColorUtils.setMinTransparenceLevel( adornment.getBorderColor(), 0.3f ),
            15 );
      }
      // The width is snapped to whole pixels and stored in twips again (15 twips per pixel). Each
      // side then gets it only if its style is set.
      w = HtmlUtils.twipsToPixel( w ) * 15;
      borderLeftWidth = HtmlUtils.getBorderWidth( w, adornment.getLeftStyle() );
      borderTopWidth = HtmlUtils.getBorderWidth( w, adornment.getTopStyle() );
      borderRightWidth = HtmlUtils.getBorderWidth( w, adornment.getRightStyle() );
      borderBottomWidth = HtmlUtils.getBorderWidth( w, adornment.getBottomStyle() );
    }

    // if a border exist reduce because of the html rendering, how border is calculated, by the
    // border size (twips)

    int paddingLeft = 0;
    int paddingRight = 0;
    int paddingTop = 0;
    int paddingBottom = 0;
    // With border reduction, each side that has a border gets 1 pixel of padding. The box is then
    // moved by that pixel and the border width.
    if( borderReduction )
    {
      if( borderLeftWidth != 0 )
      {
        paddingLeft = 1;
      }
      if( borderTopWidth != 0 )
      {
        paddingTop = 1;
      }
      if( borderRightWidth != 0 )
      {
        paddingRight = 1;
      }
      if( borderBottomWidth != 0 )
      {
        paddingBottom = 1;
      }
    }
    // hideBorder keeps the position and shrinks the box by the borders. Otherwise the box keeps
    // its size and moves left and up by the borders.
    if( hideBorder )
    {
      width -= ( borderLeftWidth + borderRightWidth );
      height -= ( borderTopWidth + borderBottomWidth );
    }
    else
    {
      x -= paddingLeft * 15 + borderLeftWidth;
      y -= borderTopWidth + paddingTop * 15;
    }
    // Special line spacing always yields a fixed-height box.
    if( hasSpecialLineSpacing )
    {
      isCanGrow = false;
    }

    GroupSection textOption = new GroupSection( x, width, height, alignment, rotation, borderLeftWidth, borderTopWidth, borderRightWidth, borderBottomWidth,
        isCanGrow );
    RowId rowId = new RowId( y );
    String adornment2 = styleWriter.hyperlinkCss( rowId );
    String groupName = styleWriter.addGroupStyle( textOption );

    // ofh adds overflow:hidden, which cuts content at the box edge.
    if( hasSpecialLineSpacing || borderReduction )
    {
      groupName += " ofh"; //$NON-NLS-1$
    }

    if( rotation != 0 && adornment != null )
    {
      adornment = HtmlUtils.getAdornmentBeforeRotation( adornment, rotation );
    }

    int shadowStyle = 0;

    if( adornment != null )
    {
      HtmlUtils.setPaddingIfNotZero( adornment, paddingLeft, paddingTop, paddingRight, paddingBottom );
      shadowStyle = adornment.getShadowStyle();
    }

    // For mso shadows the border and shadow are written separately by BorderWriter around the full
    // outer size, and the box gets the shadeless adornment's class.
    if( adornment != null && adornment.hasMsoShadows() )
    {
      Adornment newAdornment = adornment.createShadelessCopy();
      String styleName = styleWriter.adornmentCss( newAdornment );
      new BorderWriter( this ).writeBorder( newAdornment, x, y, width + borderRightWidth + borderLeftWidth, height + borderBottomWidth + borderTopWidth,
          shadowStyle, stream );
      writeLocation( adornment2, groupName, styleName, stream, toolTip );
    }
    else
    {
      String adornmentName = styleWriter.adornmentCss( adornment );
      writeLocation( adornment2, groupName, adornmentName, stream, toolTip );
    }
  }

  /**
   * write closing div to close one textbox
   */
  void closeTextBoxDivs()
  {
    // Closes the location div and the box div that writeLocation opened.
    currentStream.writeASCII( "</div></div>" ); //$NON-NLS-1$
  }

  /**
   * Writes a single closing div.
   */
  public void closeDiv()
  {
    currentStream.writeASCII( "</div>" ); //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endTextBox()
  {
    // The paragraph is flushed before the divs close so the last line stays inside the box. The
    // box link is closed after the divs.
    flushParagraph( false );
    closeTextBoxDivs();
    // close a link that is still open
    if( linkOpen )
    {
      closeLink( currentStream );
    }
    underlayUrl = null;

    // end of rotated box is set, write closing tags
    if( rotatedBoxOpen )
    {
      rotatedBoxOpen = false;
      closeTextBoxDivs();
    }
    rotatedText = false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void drawChunk( Chunk chunk, int par1, int par2, int par4 ) throws ReportException
  {
    switch( chunk.getChunkType() )
    {
      default: // ignore
        break;
      case 1:
      {
        String text = ( (TextChunk)chunk ).getText();
        FontContext fc = ( (TextChunk)chunk ).getFontContext();
        // Inside a hyperlink chunk, text takes the link color, and ccStyle is raised by 4 unless
        // the font is already underlined.
        if( linkColor != -1 )
        {
          int ccStyle = fc.getCcStyle();
          if( !fc.isUnderline() )
          {
            ccStyle += 4;
          }
          fc = new FontContext( fc.getFontLayout(), linkColor, ccStyle );
        }
        fc = mapFontContext( fc );
        paragraph.updateFont( fc );
        lastFontKey = writeTextChunk( text, fc, lineStream );
        break;
      }
      case 2:
        LineBreakChunk lineBreak = (LineBreakChunk)chunk;
        drawLineBreak( lineBreak, par4 );
        // Reset so a following word-wrap diff is never inserted into a span of the previous line.
        lastFontKey = null;
        // listItemCount counts indents per line, so it restarts at every line break.
        listItemCount = 0;
        break;
      case 3:
      {
        int bullet = ( (BulletChunk)chunk ).getValue();
        // Pending text is flushed before the li so it is not written after the tag.
        flushPendingText();
        currentStream.writeASCII( "<li value=" ); //$NON-NLS-1$
        currentStream.writeIntAsString( bullet );
        currentStream.write( '>' );
        break;
      }
      case 4:
      {
        int list = ( (ListChunk)chunk ).getListType();
        flushPendingText();
        // An end tag lowers listDepth and a start tag raises it. listDepth is also reset to 0 at
        // each text box start.
        if( !( (ListChunk)chunk ).isBeginningTag() )
        {
          writeListEnd( list, currentStream );
          inList = false;
          listDepth--;
        }
        else
        {
          // For alignments 2 and 3, inList is cleared, so writeListStart writes the plain class
          // attribute without a text-align style.
          if( par4 == 2 || par4 == 3 )
          {
            inList = false;
          }
          writeListStart( list, par4, currentStream );
          listDepth++;
        }
        lastFontKey = null;
        break;
      }

      case 5:
        IndentChunk indent = (IndentChunk)chunk;
        writeIndent( indent.getWidth(), lineStream, indent.isTab() );
        break;

      case 6:
        drawImageChunk( (ImageChunk)chunk, par4 );
        break;

      case 7:
        HyperlinkChunk hc = (HyperlinkChunk)chunk;
        if( hc.isBeginningTag() )
        {
          // linkColor stays set until the matching end chunk and recolors all text chunks in
          // between.
          linkColor = hc.getColor();
          String chunkUrl = hc.getURL();
          openLink( chunkUrl, lineStream );
        }
        else
        {
          closeLink( lineStream );
          linkColor = -1;
          // if we are in a link we have to reopen the link
          if( underlayUrl != null )
          {
            openLink( underlayUrl, lineStream );
          }
        }
        break;
      case 8:
        CurrencyChunk cc = (CurrencyChunk)chunk;
        // Setting this flag makes writePageCss emit the .cfx and .cvl rules. Styles must therefore
        // be written only after all chunks are drawn.
        currencyUsed = true;
        FontContext fc = cc.getFontContext();
        fc = mapFontContext( fc );
        lineStream.writeASCII( "<span class=\"" ); //$NON-NLS-1$
        lineStream.writeASCII( styleWriter.fontCss( fc ) );
        lineStream.writeASCII( " cfx\">" ); //$NON-NLS-1$
        String prefix = cc.getPrefix();
        // The prefix span is left out for an empty prefix. The value span stretches and is
        // right-aligned by the cvl rule.
        if( !prefix.isEmpty() )
        {
          lineStream.writeASCII( "<span>" ); //$NON-NLS-1$
          lineStream.writeUTF8( StringFunctions.encodeHTML( prefix ) );
          lineStream.writeASCII( "</span>" ); //$NON-NLS-1$
        }
        lineStream.writeASCII( "<span class=\"cvl\">" ); //$NON-NLS-1$
        lineStream.writeUTF8( StringFunctions.encodeHTML( cc.getValue() ) );
        lineStream.writeASCII( "</span>" ); //$NON-NLS-1$
        // The suffix sits in a span with a fixed column width in pixels, so suffixes line up
        // across rows.
        if( cc.getSuffixSize() > 0 )
        {
          int width = HtmlUtils.twipsToPixel( cc.getSuffixSize() );
          String suffixClass = styleWriter.columnCss( width );
          lineStream.writeASCII( "<span class=\"" ); //$NON-NLS-1$
          lineStream.writeASCII( suffixClass );
          lineStream.writeASCII( "\">" ); //$NON-NLS-1$
          lineStream.writeUTF8( StringFunctions.encodeHTML( cc.getSuffix() ) );
          lineStream.writeASCII( "</span>" ); //$NON-NLS-1$
        }
        lineStream.writeASCII( "</span>" ); //$NON-NLS-1$
    }
  }

  private void writeListEnd( int list, MemoryStream stream )
  {
    stream.write( '<' );
    stream.write( '/' );
    switch( list )
    {
      case 0:
      case 1:
      case 2:
      {
        stream.writeASCII( "ul>" ); //$NON-NLS-1$
        break;
      }
      default:
      {
        stream.writeASCII( "ol>" ); //$NON-NLS-1$
        break;
      }
    }
  }

  private void writeListStart( int list, int par4, MemoryStream stream )
  {
    stream.write( '<' );
    switch( list )
    {
      case 0:
        stream.writeASCII( "ul type=disc" ); //$NON-NLS-1$
        break;
      case 1:
        stream.writeASCII( "ul type=square" ); //$NON-NLS-1$
        break;
      case 2:
        stream.writeASCII( "ul type=circle" ); //$NON-NLS-1$
        break;
      case 5:
        stream.writeASCII( "ol type=1" ); //$NON-NLS-1$
        break;
      case 6:
        stream.writeASCII( "ol type=I" ); //$NON-NLS-1$
        break;
      case 7:
        stream.writeASCII( "ol type=i" ); //$NON-NLS-1$
        break;
      case 8:
        stream.writeASCII( "ol type=A" ); //$NON-NLS-1$
        break;
      case 9:
        stream.writeASCII( "ol type=a" ); //$NON-NLS-1$
        break;
      default:
        stream.writeASCII( "ul" ); //$NON-NLS-1$
    }
    if( inList )
    {
      stream.writeASCII( " class=\"hclip\"" ); //$NON-NLS-1$
      writeTextAlign( par4, stream );
      stream.write( '>' );
    }
    else
    {
      stream.writeASCII( " class=\"hclip\">" ); //$NON-NLS-1$
    }
  }

  private void writeTextAlign( int alignment, MemoryStream stream )
  {
    stream.writeASCII( " style=\"" ); //$NON-NLS-1$
    stream.writeASCII( "text-align:" ); //$NON-NLS-1$
    // alignment indexes alignNames directly; values outside 0..4 throw an
    // ArrayIndexOutOfBoundsException.
    stream.writeASCII( alignNames[alignment] );
    stream.writeASCII( "; word-wrap:break-word" ); //$NON-NLS-1$
    stream.writeASCII( "\"" ); //$NON-NLS-1$
  }

  @Override
  public void endCell()
  {
    // The open paragraph is flushed first so its text ends inside the cell.
    flushParagraph( false );
    tableLayout.endCell();
  }

  @Override
  public void endRow()
  {
    tableLayout.endRow();
  }

  @Override
  public void endTable()
  {
    tableLayout.endTable();
    this.getContainer().getLayout().getRenderer().addTable( tableLayout );
  }

  @Override
  public void startCell( int xPos, int yPos, int width, int height, CellAdornment tableCellAdornment, Adornment textAdornment, Insets margins, int alignment,
      int rotation, int rotationMode, String url, String toolTip )
  {
    tableLayout.writeCell( xPos, yPos, width, height, tableCellAdornment, textAdornment, margins, alignment, rotation, rotationMode, url, toolTip );
  }

  @Override
  public void startRow()
  {
    tableLayout.startRow();
  }

  @Override
  public void startTable( int x, int y, int[] cellWidths, int[] cellHeights, Adornment adornment, String url, String toolTip, Insets lastMargins )
  {
    // The table is moved up by its top border so the border sits above the given content position.
    y -= adornment.getTopBorderSize();
    this.getContainer().getLayout().getRenderer().startTable( x, y, cellWidths, cellHeights, adornment, url, toolTip );
  }

  public void startLocation(int x, int y, int[] colWidths, int[] rowHeights, Adornment adornment, String url, String toolTip)
  {
    String adornmentCell = this.getStyleClass( new RowId( y ) );

    currentStream.writeASCII("<div class=\"loc " + adornmentCell + "\">"); //$NON-NLS-1$ //$NON-NLS-2$

    MemoryStream stream = new MemoryStream();
    tableLayout = new HtmlTableWriter( this, stream, colWidths, rowHeights, adornment, true, url, toolTip, x );
    // From here on, content goes into the table writer's stream until setCurrentStream is called
    // again.
    setCurrentStream( tableLayout.getStream() );
  }

  /**
  * {@inheritDoc}
   */
  @Override
  public Graphics2D createGraphics( int xPos, int yPos, int targetWidth, int targetHeight, Adornment adornment, String url, String toolTip )
  {
    // not supported in html
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public byte[] drawImage( Image target, byte[] data, String id, Rectangle outerRect, Rectangle innerRect, Adornment adornment, String url, String toolTip )
  {

    // When the inner image is larger than the box, the overflow flag makes the box fixed-height
    // and hidden-overflow.
    boolean overflow = innerRect.width > outerRect.width || innerRect.height > outerRect.height;

    int rotation = 0;
    boolean canGrow = false;

    writeBoxDiv( outerRect.x, outerRect.y + container.getSectionShiftY(), outerRect.width, outerRect.height, canGrow, adornment, 1, rotation,
        currentStream, false, false, toolTip, overflow, false );

    if( url != null )
    {
      openLink( url, currentStream );
    }
    // Offsets and sizes are converted from twips to pixels by integer division. Example: an inner
    // image 45 twips right of the box gets a 3 px margin, and 50 twips also gives 3 px.
    data = writeImage( target, data, ( innerRect.x - outerRect.x ) / 15, ( innerRect.y - outerRect.y ) / 15, innerRect.width / 15, innerRect.height / 15,
        toolTip, id, 0 );
    closeTextBoxDivs();
    // The link opened inside the box div is closed only after both box divs are closed.
    if( url != null )
    {
      closeLink( currentStream );
    }

    return data;
  }



  private byte[] writeImage( Image img, byte[] data, int x, int y, int width, int height, String tooltip, String id, int halign )
  {
    String imgUrl = documentWriter.storeImage( id, img, data );
    // halign 2 and 3 wrap the image in a centering or right-aligning div; other values add no
    // wrapper.
    switch( halign )
    {
      case 2:
        currentStream.writeASCII( "<div style=\"text-align:center;\">" ); //$NON-NLS-1$
        break;
      case 3:
        currentStream.writeASCII( "<div style=\"text-align:right;\">" ); //$NON-NLS-1$
        break;
    }
    currentStream.writeASCII( "<img src=\"" ); //$NON-NLS-1$
    currentStream.writeUTF8( imgUrl );
    currentStream.writeASCII( "\" width=\"" ); //$NON-NLS-1$
    currentStream.writeIntAsString( width );
    currentStream.writeASCII( "\" height=\"" ); //$NON-NLS-1$
    currentStream.writeIntAsString( height );
    currentStream.write( '\"' );
    currentStream.writeASCII( " style=\"" ); //$NON-NLS-1$

    if( x != 0 )
    {
      HtmlStyleWriter.writeIntStyle( "margin-left", x, true, currentStream, false ); //$NON-NLS-1$
    }
    if( y != 0 )
    {
      HtmlStyleWriter.writeIntStyle( "margin-top", y, true, currentStream, false ); //$NON-NLS-1$
    }
    HtmlStyleWriter.writeIntStyle( "width", width, true, currentStream, false ); //$NON-NLS-1$
    HtmlStyleWriter.writeIntStyle( "height", height, true, currentStream, false ); //$NON-NLS-1$

    currentStream.write( '\"' );

    currentStream.writeASCII( " align=\"top\"" ); //$NON-NLS-1$

    if( tooltip != null )
    {
      writeTitle( tooltip, currentStream );
    }

    currentStream.write( '/' );
    currentStream.write( '>' );
    switch( halign )
    {
      case 2:
      case 3:
        currentStream.writeASCII( "</div>" ); //$NON-NLS-1$
        break;
    }

    // data is returned unchanged.
    return data;
  }

  String getAdornmentCss( Adornment adornment )
  {
    return styleWriter.adornmentCss( adornment );
  }

  /**
   * Add the page information as style to a stream.
   *
   * @param stream .
   */
  void writePageCss( MemoryStream stream )
  {
    stream.writeASCII( "@page {" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    // Dividing twips by 566.92914 (twips per centimeter) and multiplying by 10 gives millimeters.
    // Example: a width of 11906 twips gives 210 mm.
    float widthMM = documentWriter.getPageWidth() / 566.92914F * 10.0F;
    float heightMM = documentWriter.getPageHeight() / 566.92914F * 10.0F;
    stream.writeASCII( "size:" ); //$NON-NLS-1$
    stream.writeDoubleAsString( widthMM, 0, true );
    stream.writeASCII( "mm " ); //$NON-NLS-1$
    stream.writeDoubleAsString( heightMM, 0, true );
    stream.writeASCII( "mm;" ); //$NON-NLS-1$
    // the page margins are written as padding of the body
    stream.writeASCII( " margin: 0;" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    stream.write( '}' );
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( "body{box-sizing:border-box;}" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( "body{" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    // The screen margin is different towards the margin in print
    writePadding( "left", documentWriter.getLeftMargin(), 15.0F, stream ); //$NON-NLS-1$
    writePadding( "top", documentWriter.getTopMargin(), 15.0F, stream ); //$NON-NLS-1$
    writePadding( "right", documentWriter.getRightMargin(), 15.0F, stream ); //$NON-NLS-1$
    writePadding( "bottom", documentWriter.getBottomMargin(), 15.0F, stream ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( "margin:0 !important;" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( "width:" ); //$NON-NLS-1$
    // On screen the body is sized in pixels at 15 twips per pixel. Example: 11906 twips gives
    // about 794 px. Print media uses the millimeter values.
    stream.writeDoubleAsString( documentWriter.getPageWidth() / 15.0F, 0, true );
    stream.writeASCII( "px;" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( "height:" ); //$NON-NLS-1$
    stream.writeDoubleAsString( documentWriter.getLayoutHeight() / 15.0F, 0, true );
    stream.writeASCII( "px;" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    stream.write( '}' );
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( "@media print{" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( "body{" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    writePadding( "left", documentWriter.getLeftMargin(), 566.92914F, stream ); //$NON-NLS-1$
    writePadding( "top", documentWriter.getTopMargin(), 566.92914F, stream ); //$NON-NLS-1$
    writePadding( "right", documentWriter.getRightMargin(), 566.92914F, stream ); //$NON-NLS-1$
    writePadding( "bottom", documentWriter.getBottomMargin(), 566.92914F, stream ); //$NON-NLS-1$
    stream.writeASCII( "width:" ); //$NON-NLS-1$
    stream.writeDoubleAsString( widthMM, 0, true );
    stream.writeASCII( "mm;" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( "height:" ); //$NON-NLS-1$
    stream.writeDoubleAsString( heightMM, 0, true );
    stream.writeASCII( "mm;" ); //$NON-NLS-1$
    stream.writeASCII( "overflow:hidden;" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    stream.write( '}' );
    HtmlDocumentWriter.writeNewline( stream );
    stream.write( '}' );
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( "p.cr {" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( "margin:0px;" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( "padding:0px;" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( "width:inherit;" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( "white-space:pre-wrap;" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( "word-wrap:break-word" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    stream.write( '}' );
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( "ul,ol{" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( "margin-top:0px; margin-bottom:0px" ); //$NON-NLS-1$
    stream.write( '}' );
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( "table{" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( "line-height:1;" ); //$NON-NLS-1$
    stream.write( '}' );
    HtmlDocumentWriter.writeNewline( stream );
    stream.write( '.' );
    stream.writeASCII( "clear{" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( "clear:both;" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    stream.write( '}' );
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( ".hclip{" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( "word-break:break-word;overflow:hidden;" ); //$NON-NLS-1$
    stream.write( '}' );
    HtmlDocumentWriter.writeNewline( stream );
    stream.write( '.' );
    stream.writeASCII( "ofh{" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( "overflow:hidden;" ); //$NON-NLS-1$
    stream.write( '}' );
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( ".hclip.no-scaling table{" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( "word-break:normal;" ); //$NON-NLS-1$
    stream.write( '}' );
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( ".hclip.no-scaling pre{" ); //$NON-NLS-1$
    HtmlDocumentWriter.writeNewline( stream );
    stream.writeASCII( "white-space:pre-wrap" ); //$NON-NLS-1$
    stream.write( '}' );
    HtmlDocumentWriter.writeNewline( stream );
    // These rules exist only if a currency chunk was drawn before this call.
    if( currencyUsed )
    {
      stream.writeASCII( ".cfx{display:flex;width:100%}\n" );
      stream.writeASCII( ".cvl{flex:1;text-align:right}\n" );
    }
  }

  /**
   * @return the rootElement
   */
  MemoryStream getRootStream()
  {
    return rootStream;
  }

  /**
   * Add a line break in the current line and if needed start a new line.
   *
   */
  private void drawLineBreak( LineBreakChunk chunk, int halign )
  {
    // A word-wrap break directly after the box start (afterLineBreak set) is treated like an
    // ordinary paragraph break.
    if( chunk.isWordWrapLineBreak() && !afterLineBreak )
    {
      // forced wordwrap in html
      FontContext fc = chunk.getWordWrapDiffFontContext();
      String diff = chunk.getWordWrapDiff();
      if( diff.length() != 0 )
      {
        String fn = styleWriter.fontCss( fc );
        // writeTextChunk returns null for rotated glyph orientations, so text drawn that way never
        // matches here and always gets its own span.
        if( fn.equals( lastFontKey ) && textWritten )
        {
          wordWrapBuffer.reset();

          // For glyph orientations 1 and 2, a diff that is a single space is written as &nbsp;
          // instead of a plain space.
          if( " ".equals( diff ) && ( glyphOrientation == 2 || glyphOrientation == 1 ) )
          {
            wordWrapBuffer.writeASCII( "&nbsp;" ); //$NON-NLS-1$
          }
          else
          {
            wordWrapBuffer.writeUTF8( diff );
          }

          // insert wordwraped html into open text span, a 'span' end is added with ever text chunk so it must be there.
          int pos = lineStream.size() - "</span>".length(); //$NON-NLS-1$
          // pos lies 7 bytes before the end of lineStream, which is the "</span>" that
          // writeTextRange always appends. The wrapped text therefore goes into the span of the
          // last text chunk. This only holds because the caller checked that the same font key was
          // written last and that textWritten is set.
          lineStream.insertBytes( pos, wordWrapBuffer );
        }
        else
        {
          writeText( diff, fn, lineStream, null );
          lastFontKey = fn;

          // Every orientation other than 4 adds an explicit br after the wrapped remainder.
          if( glyphOrientation != 4 )
          {
            lineStream.writeASCII( "<br>" ); //$NON-NLS-1$
          }
        }
      }
    }
    else
    {
      int firstLineIndent = 0;
      if( chunk.isFirstLine() )
      {
        firstLineIndent = chunk.getFirstLineIndent();

        // On the first line no paragraph is flushed yet. A br goes straight into currentStream
        // unless the chunk is only a line break.
        if( !chunk.isOnlyLineBreak() )
        {
          currentStream.writeASCII( "<br>" ); //$NON-NLS-1$
        }
      }
      else
      {
        // a paragraph that does not consist of a line break only gets an additional br
        boolean isOnlyLineBreak = false;
        // The flag passed on is true when the chunk carries more than a line break and the box
        // already had a break. It makes flushParagraph append a br after the closing p.
        if( !chunk.isOnlyLineBreak() && !afterLineBreak )
        {
          isOnlyLineBreak = true;
        }
        flushParagraph( isOnlyLineBreak );
      }
      // The format of this break applies to the text that follows; the paragraph flushed above
      // used the format of the previous break.
      paragraph.applyLineBreak( chunk, firstLineIndent, halign );
      afterLineBreak = false;
    }
  }

  /**
   * @param isStatement true to write a br after the paragraph
   */
  private void flushParagraph( boolean isStatement )
  {
    // A paragraph counts as having content once setLineFormat ran, even if no text was drawn.
    // Without it nothing is written and lineStream is kept for later.
    if( paragraph.hasContent() )
    {
      paragraphClass = styleWriter.paragraphCss( paragraph );
      String fn = paragraph.fontContext == null ? null : styleWriter.fontCss( paragraph.fontContext );
      // Inside a list no p element is written, so the line content lands directly in the li.
      if( !inList ) // no paragraphs after list end tag
      {
        currentStream.writeASCII( "<p class=\"cr " ); //$NON-NLS-1$ //
        currentStream.writeASCII( paragraphClass );
        if( fn != null )
        {
          if( paragraphClass != null )
          {
            currentStream.write( ' ' );
          }
          currentStream.writeASCII( fn );
        }
        currentStream.write( '\"' );
        currentStream.write( '>' );
      }
      // An empty line gets &nbsp; so the paragraph keeps a line of height.
      if( lineStream.size() == 0 ) // avoid line collapsing in html
      {
        currentStream.writeASCII( "&nbsp;" ); //$NON-NLS-1$
      }
      else
      {
        lineStream.writeTo( currentStream );
        lineStream.reset();
      }

      if( !inList )
      {
        currentStream.writeASCII( "</p>" ); // no paragraphs after list end tag //$NON-NLS-1$
      }
      if( isStatement )
      {
        currentStream.writeASCII( "<br>" ); //$NON-NLS-1$
      }

      paragraphClass = null;
      // The format is kept in pendingParagraph so flushPendingText can reuse it for text that
      // arrives without its own line break.
      pendingParagraph.copyFrom( paragraph );
      paragraph.clear();
    }
  }

  private String writeTextChunk( String text, FontContext fc, MemoryStream stream )
  {
    String fn = styleWriter.fontCss( fc );
    int rotation = 0;

    // Orientation 4 is the normal case. Orientations 1 and 2 are drawn one span per character with
    // a rotation of -90 or 90 degrees, and 3 is written like normal text.
    if( glyphOrientation != 4 )
    {
      switch( glyphOrientation )
      {
        case 1:
          rotation = -90;
          break;
        case 2:
          rotation = 90;
          break;
        case 3:
          writeText( text, fn, stream, fc );
          // null is returned for every non-normal orientation so no word-wrap diff is inserted
          // into these spans.
          return null;
        default: // ignore
          break;
      }
      writeRotatedText( text, fn, rotation, fc, stream );
      return null;
    }
    writeText( text, fn, stream, fc );

    return fn;
  }

  /**
   * Maps the font of the given font context with the HtmlFontMapper.
   *
   * @param fc FontContext
   * @return FontContext with probably changed fontLayout
   */
  private FontContext mapFontContext( FontContext fc )
  {
    FontLayout fl = fc.getFontLayout();
    // The lookup uses the lower-cased name. When the mapper returns another name, a JavaFontLayout
    // is built with the same style, point size and twips size.
    String name = fl.getName().toLowerCase();
    String newName = HtmlFontMapper.getMappingFontName( name );
    if( newName != name )
    {
      fl = fc.getFontLayout();
      Font newFont = new Font( newName, fl.getStyle(), fl.getSizePoints() );
      fl = new JavaFontLayout( newFont, newName, fl.getSizeTwips() );
      fc = new FontContext( fl, fc.getColor(), fc.getCcStyle() );
    }
    return fc;
  }

  private void writeText( String text, String fn, MemoryStream stream, FontContext fc )
  {
    writeTextRange( text, 0, text.length(), fn, stream, fc );
  }

  private void writeTextRange( String text, int start, int end, String fn, MemoryStream stream, FontContext fc )
  {
    int len = text.length();
    // Empty text writes nothing and clears textWritten, which disables the word-wrap insertion
    // into the previous span.
    if( len != 0 )
    {
      // start must lie in [0, length) and end in [0, length]. Violations throw, while start >= end
      // is only logged and skipped.
      if( start < 0 || start >= text.length() )
      {
        throw new IllegalArgumentException( "start position:" + start + "; text length:" + len ); //$NON-NLS-1$
      }
      if( end < 0 || end > text.length() )
      {
        throw new IllegalArgumentException( "end position:" + end + "; text length:" + len ); //$NON-NLS-1$ //$NON-NLS-2$
      }

      if( start >= end )
      {
        BaseUtils.error( "invalid start- or end position: " + start + " " + end ); //$NON-NLS-1$ //$NON-NLS-2$
        return;
      }

      boolean wingding = false;
      // The name must match "Wingdings" exactly, case included. Only then are characters looked up
      // in SymbolEntities.
      if( fc != null && fc.getFontLayout().getName().equals( "Wingdings" ) ) //$NON-NLS-1$
      {
        wingding = true;
      }

      stream.writeASCII( "<span class=\"" ); //$NON-NLS-1$
      stream.writeASCII( fn );

      if( inList )
      {
      }
      stream.write( '\"' );
      stream.write( '>' );

      // A high surrogate is held here until the next char arrives, and the two are written as one
      // UTF-8 code point. Because + binds tighter than |, the formula is (low & 0x3FF) | (((high &
      // 0x3FF) << 10) + 0x10000). The bits do not overlap, so the | acts like +. Example: high
      // 0xD83D and low 0xDE00 give 0xF400 + 0x10000 = 0x1F400, and | 0x200 gives 0x1F600. A high
      // surrogate at the very end of the range is never written.
      char high = 0;
      for( int i = start; i < end; i++ )
      {
        char ch = text.charAt( i );
        // support of surrogates
        if( high != 0 )
        {
          // build the code point, see: Character#toCodePoint
          int code = ( ch & 0x3FF ) | ( ( high & 0x3FF ) << 10 ) + 0x10000;
          high = 0;
          stream.writeCharUtf8( code );
        }
        else
        {
          if( ch >= 0xD800 && ch <= 0xDBFF )
          {
            high = ch;
          }
          else
          {
            // &, < and > are written as numeric entities; all other chars go out as UTF-8.
            switch( ch )
            {
              case '&':
                stream.write( '&' );
                stream.write( '#' );
                stream.write( '3' );
                stream.write( '8' );
                stream.write( ';' );
                break;
              case '<':
                stream.write( '&' );
                stream.write( '#' );
                stream.write( '6' );
                stream.write( '0' );
                stream.write( ';' );
                break;
              case '>':
                stream.write( '&' );
                stream.write( '#' );
                stream.write( '6' );
                stream.write( '2' );
                stream.write( ';' );
                break;
              default:
                if( wingding )
                {
                  String html = SymbolEntities.toHtmlEntity( new Integer( ch ) );
                  if( html != null )
                  {
                    // HTML symbol
                    stream.writeASCII( html );
                  }
                  else
                  {
                    // character
                    stream.writeCharUtf8( ch );
                  }
                }
                else
                {
                  // character
                  stream.writeCharUtf8( ch );
                }
                break;
            }
          }
        }
      }
      // A written span sets textWritten, which drawLineBreak checks before inserting a wrap diff.
      stream.writeASCII( "</span>" ); //$NON-NLS-1$
      textWritten = true;
    }
    else
    {
      textWritten = false;
    }
  }

  /**
   * Writes an indent, either as a tab span or as html list tags.
   */
  private void writeIndent( int width, MemoryStream stream, boolean tab )
  {
    // Tabs become an empty inline-block with the indent width in pixels. They go to the given
    // stream, while list tags go to currentStream.
    if( tab )
    {
      stream.writeASCII( "<span style=\"display:inline-block;width:" ); //$NON-NLS-1$ //$NON-NLS-2$
      stream.writeIntAsString( HtmlUtils.twipsToPixel( width ) );
      stream.writeASCII( "px;\"></span>" ); //$NON-NLS-1$
    }
    else if( listDepth <= listItemCount )
    { // Replace indent with html list
      // Even counts open a ul and deepen listDepth; odd counts write a li without a marker.
      // Example: listDepth 0 on a fresh line. The first indent writes <ul> (depth 1, count 1), the
      // second writes the li (1 <= 1, count 2), and the third opens another ul (depth 2, count 3).
      if( listItemCount % 2 == 0 )
      {
        currentStream.writeASCII( "<ul>" ); //$NON-NLS-1$
        listDepth++;
      }
      else
      {
        currentStream.writeASCII( "<li style=\"list-style-type: none\">" ); //$NON-NLS-1$
      }
      listItemCount++;
    }
  }

  /**
   * @param name .
   * @param number the group level .
   */
  @Override
  public void startGroup( int number, String name, String url )
  {
    String location = documentWriter.getPageNumberText();

    String label = documentWriter.getGroupTree().buildGroupLabel( number, location, name, url );

    DelayedHeader header = new DelayedHeader( label, number );
    groupTree.addDelayedHeader( header, false );
  }

  /**
   * @throws IllegalStateException if groups are misused
   */
  @Override
  public void endGroup() throws IllegalStateException
  {
    // A group without a node may still be a delayed header. Only when neither exists is the call
    // unmatched.
    GroupNode group = groupTree.popGroup();
    if( group != null )
    {
      HtmlDocumentWriter.debugLog( "End group part", group.getLabel() );
      container.getLayout().addGroup( group );

      if( group.hasGroupStyle() )
      {
        styleWriter.groupNodeCss( group );
      }

      // for open ended groups we want to extend the y2 position
      GroupNode parentGroup = groupTree.peekGroup();
      // An open-ended parent group grows to the end of its closed child.
      if( parentGroup != null && parentGroup.isOpenEnded() )
      {
        parentGroup.setY2( group.getY2() );
      }
    }
    else if( groupTree.pollDelayedHeader() == null )
    {
      throw new IllegalStateException( "attempt to close not exisiting group" );
    }
  }

  public void setCurrentStream( MemoryStream stream )
  {
    currentStream = stream;
  }

  /**
   * This Method writes an image chunk.
   *
   * @param chunk ImageChunk image chunk to write
   */
  private void drawImageChunk( ImageChunk chunk, int align )
  {
    writeImage( chunk.getImage(), null, 0, 0, chunk.getWidth(), chunk.getHeight(), null, null, align );
  }

  String getStyleClass( RowId rowId )
  {
    return styleWriter.hyperlinkCss( rowId );
  }

  /**
   * Writes the location div and the box div.
   */
  void writeLocation( String locationClass, String boxClass, String adornmentClass, MemoryStream stream, String toolTip )
  {
    writeDivOpen( "loc", locationClass, stream ); //$NON-NLS-1$
    writeClassDivOpen( boxClass, adornmentClass, stream, toolTip );
  }

  private void writeDivOpen( String firstClass, String secondClass, MemoryStream stream )
  {
    stream.writeASCII( "<div" ); //$NON-NLS-1$
    // The class attribute is left out when both classes are null.
    if( firstClass != null || secondClass != null )
    {
      stream.writeASCII( " class=\"" ); //$NON-NLS-1$
      if( firstClass != null )
      {
        stream.writeASCII( firstClass );
      }
      if( secondClass != null )
      {
        if( firstClass != null )
        {
          stream.write( ' ' );
        }
        stream.writeASCII( secondClass );
      }
      stream.write( '\"' );
    }
    stream.write( '>' );
    HtmlDocumentWriter.writeNewline( stream );
  }

  private void writeClassDivOpen( String boxClass, String adornmentClass, MemoryStream stream, String toolTip )
  {
    stream.writeASCII( "<div class=\"" ); //$NON-NLS-1$
    stream.writeASCII( boxClass );
    if( adornmentClass != null && adornmentClass.length() != 0 )
    {
      stream.write( ' ' );
      stream.writeASCII( adornmentClass );
    }
    stream.write( '\"' );
    writeTitle( toolTip, stream );
    stream.write( '>' );
    HtmlDocumentWriter.writeNewline( stream );
  }

  void openLink( String url, MemoryStream stream )
  {
    // A null url writes nothing and leaves linkOpen unchanged.
    if( url != null )
    {
      linkOpen = true;
      stream.writeASCII( "<a" ); //$NON-NLS-1$
      stream.writeASCII( " href=\"" ); //$NON-NLS-1$
      stream.writeUTF8( StringFunctions.encodeHTML( url ) );
      stream.write( '\"' );
      stream.writeASCII( " target=\"_blank\"" ); //$NON-NLS-1$
      stream.writeASCII( " style=\"text-decoration:none\"" ); //$NON-NLS-1$
      stream.write( '>' );
    }
  }

  void writeTitle( String title, MemoryStream stream )
  {
    if( title != null )
    {
      stream.writeASCII( " title=\"" ); //$NON-NLS-1$
      stream.writeUTF8( StringFunctions.encodeHTML( title ) );
      stream.write( '\"' );
    }
  }

  void closeLink( MemoryStream stream )
  {
    stream.writeASCII( "</a>" ); //$NON-NLS-1$
    linkOpen = false;
  }

  private void writePadding( String side, int value, float factor, MemoryStream stream )
  {
    stream.writeASCII( "padding" ); //$NON-NLS-1$
    if( side != null )
    {
      stream.write( '-' );
      stream.writeASCII( side );
    }
    stream.write( ':' );
    // The factor is compared exactly. 566.92914 writes mm, 15 writes px, 20 writes pt, and any
    // other factor writes a number without a unit.
    if( factor == 566.92914F )
    {
      stream.writeDoubleAsString( value / factor * 10.0F, 0, true );
      stream.writeASCII( "mm" ); //$NON-NLS-1$
    }
    else
    {
      stream.writeDoubleAsString( value / factor, 0, true );
      if( factor == 15.0F )
      {
        stream.writeASCII( "px" ); //$NON-NLS-1$
      }
      else if( factor == 20.0F )
      {
        stream.writeASCII( "pt" ); //$NON-NLS-1$
      }
    }
    stream.write( ';' );
    HtmlDocumentWriter.writeNewline( stream );
  }

  public String getCellCss( CellAdornment adornment )
  {
    return styleWriter.cellCss( adornment );
  }

  /**
   * Writes the page styles and all collected styles.
   *
   * @param stream the target stream
   */
  public void writeStyles( MemoryStream stream )
  {
    // Page css comes first; the builder's style groups follow in a fixed order.
    writePageCss( stream );
    styleWriter.writeFontCss( stream );
    styleWriter.writeLocationCss( stream );
    styleWriter.writeBoxCss( stream );
    styleWriter.writeParagraphCss( stream );
    styleWriter.writeAdornmentCss( stream );
    styleWriter.writeColumnCss( stream );
    styleWriter.writeSectionCss( stream );
    styleWriter.writeCellCss( stream );
    styleWriter.writeRotationCss( stream );
    styleWriter.writeGroupCss( stream );
    styleWriter.writeGroupNodeCss( stream );
  }

  StyleSheetBuilder getStyleWriter()
  {
    return styleWriter;
  }

  @Override
  public void startMulticolumnRegion( int[] columnPositions, boolean isAcrossThenDown )
  {
    container.startMulticolumn( columnPositions );
  }

  @Override
  public void endMulticolumnRegion()
  {
    container.endMulticolumn();
  }

  void refresh()
  {
    if( container != null )
    {
      container.setColumnIndex( 0 );
    }
  }

  @Override
  public void drawHtml( String html, FontContext fontContext, int offset, int height, int paddingBottom )
  {
    html = HtmlFontMapper.replaceLogicalFontsInHtmlFormula( html );
    // Images already written are skipped. Stored URLs stay in imageUrls, so later calls can patch
    // references to images stored earlier.
    List pendingImages = ImageDownloader.getPendingImagesForCurrentSession();
    if( pendingImages != null )
    {
      for( ImageDownloader.ImageRefData data : (List<ImageDownloader.ImageRefData>)pendingImages )
      {
        if( data.isWritten() )
        {
          continue;
        }
        byte[] dataToExport = data.getDataToExport();
        if( dataToExport != null )
        {
          String imgUrl = documentWriter.storeImageData( data.getStoreName(), data.getTypeSuffix(), dataToExport );
          imageUrls.put( data.getStoreName(), imgUrl );
        }
      }
    }
    if( imageUrls.size() > 0 )
    {
      html = ImageDownloader.patchImageReferences( html, imageUrls );
    }
    currentStream.writeASCII( "<div class=\"hclip no-scaling\"" ); //$NON-NLS-1$
    // && binds tighter than ||, so the attribute is opened for a nonzero offset, a finite nonzero
    // height or a positive bottom padding.
    if( offset != 0 || height != 0 && height < Integer.MAX_VALUE || paddingBottom > 0 )
    {
      currentStream.writeASCII( "style=\"" ); //$NON-NLS-1$
      if( offset != 0 )
      {
        currentStream.writeASCII( "margin-top:-" ); //$NON-NLS-1$
        currentStream.writeIntAsString( offset / 15 );
        currentStream.writeASCII( "px;" ); //$NON-NLS-1$
      }
      // Height and padding are written only from compatibility level 21 on. Below that, only the
      // offset, if any, ends up in the attribute.
      if( RichTextLayouter.COMPATIBILITY_LEVEL.get().intValue() >= 21 )
      {
        if( height < Integer.MAX_VALUE )
        {
          currentStream.writeASCII( " height:" ); //$NON-NLS-1$
          // The height includes the offset because the negative top margin pulls the content up by
          // it. Example: offset 300 and height 1500 give margin-top:-20px and height:120px.
          currentStream.writeIntAsString( ( offset + height ) / 15 );
          currentStream.writeASCII( "px;" ); //$NON-NLS-1$
        }
        if( paddingBottom > 0 )
        {
          currentStream.writeASCII( " padding-bottom:" ); //$NON-NLS-1$
          currentStream.writeIntAsString( paddingBottom / 15 );
          currentStream.writeASCII( "px;" ); //$NON-NLS-1$
        }
      }
      currentStream.writeASCII( "\"" ); //$NON-NLS-1$
    }
    currentStream.write( '>' );
    currentStream.writeUTF8( html );
    currentStream.writeASCII( "</div>" ); //$NON-NLS-1$
  }

  /**
   * Closes the div that was opened for the watermark.
   */
  void closeWatermark()
  {
    if( hasWatermark )
    {
      rootStream.writeASCII( "</div>" ); //$NON-NLS-1$
    }
  }

  void clearPageFlag()
  {
    setPageFlag( false );
  }

  @Override
  public void drawBox( int x, int y, int width, int height, Adornment adornment, String url, String toolTip, boolean mso ) throws ReportException
  {
    // contentOnly is false here, so the borders shrink the box instead of moving it.
    adornment = HtmlUtils.correctBoxRoundingIfNecessary( width, height, mso, adornment );
    writeTextBox( x, y, width, height, false, adornment, 1, 0, url, toolTip, false, false, false );
    closeTextBoxDivs();
    // The link is closed only when writeTextBox opened one for a non-null url.
    if( linkOpen )
    {
      closeLink( currentStream );
    }
  }

  private void writeRotatedText( String text, String fn, int rotation, FontContext fc, MemoryStream stream )
  {
    FontLayout fl = fc.getFontLayout();
    int lineHeight = fl.getAscent() + fl.getDescent() + fl.getLeading();
    int height = lineHeight;
    // The rotated cell is 0.9 of the line height wide. In a rotated text box the sides are
    // swapped. Example: a line height of 300 twips gives width 270 and height 300, or 300 and 270
    // in a rotated box.
    int width = (int)( lineHeight * 0.9 );
    if( rotatedText )
    {
      height = width;
      width = lineHeight;
    }
    String styleClass = fn + " " + styleWriter.rotatedCss( width, height, rotation );
    // every character gets its own span
    for( int i = 0; i < text.length(); i++ )
    {
      // One span per character, each with the rotation class added to the font class.
      writeTextRange( text, i, i + 1, styleClass, stream, fc );
    }
  }

  /**
   * Writes the pending line content as paragraph.
   */
  private void flushPendingText()
  {
    // Runs before list and bullet tags so pending text is closed in its own paragraph and not
    // pulled into the new li or ul.
    if( lineStream.size() != 0 )
    {
      // Text written after a flush but before the next line break has no format of its own. It
      // takes over the last flushed one.
      if( !paragraph.hasContent() )
      {
        paragraph.copyFrom( pendingParagraph );
      }
      flushParagraph( false );
    }
  }

  @Override
  public void startSignature( int x, int y, int width, int height, Adornment adornment, CertificateInfo certificateInfo ) throws ReportException
  {
    throw new ReportException( "Feature not supported for this format", 0 );
  }

  @Override
  public void endSignature() throws ReportException
  {
    throw new ReportException( "Feature not supported for this format", 0 );
  }

  @Override
  public void drawFormField( int x, int y, int width, int height, Adornment adornment, int formFieldType, String[] values, FontContext fontContext,
      String fieldName ) throws ReportException
  {
    throw new ReportException( "Feature not supported for this format", 0 );
  }

  @Override
  public void drawSorting( int x, int y, int width, int height, Adornment adornment, String url, String toolTip, boolean down, boolean alphaNumeric )
      throws ReportException
  {
    // Icon size in pixels is the box size divided by 15. If the icon cannot be encoded, the error
    // is logged and nothing is written.
    int imageWidth = width / 15;
    int imageHeight = height / 15;
    byte[] dataURL;
    try
    {
      dataURL = IOFunctions.getDataURL( SortingIcon.create( imageWidth, imageHeight, RDC.toJavaColor( adornment.getForeColor() ), down, alphaNumeric ) );
    }
    catch( IOException ex )
    {
      BaseUtils.printStackTrace( ex );
      return;
    }
    writeBoxDiv( x, y + container.getSectionShiftY(), width, height, false, adornment, 1, 0, currentStream, false, false, toolTip, false, false );
    openLink( url, currentStream );
    currentStream.writeASCII( "<img src=\"" ); //$NON-NLS-1$
    currentStream.write( dataURL );
    currentStream.writeASCII( "\" width=\"" ); //$NON-NLS-1$
    currentStream.writeIntAsString( imageWidth );
    currentStream.writeASCII( "\" height=\"" ); //$NON-NLS-1$
    currentStream.writeIntAsString( imageHeight );
    currentStream.write( '\"' );
    currentStream.write( '/' );
    currentStream.write( '>' );
    closeTextBoxDivs();
    closeLink( currentStream );
  }

  @Override
  public void removeGraphics( Graphics2D g, Exception ex )
  {
  }

  public NestedContainer getContainer()
  {
    return container;
  }

  public boolean isPageFlag()
  {
    return pageFlag;
  }

  public void setPageFlag( boolean pageFlag )
  {
    this.pageFlag = pageFlag;
  }

  /**
   * This method starts a region which will be processed like a box with the exception that this method will leave the div open for writing content.
   *
   * @param x the x coordinate
   * @param y the y coordinate
   * @param width the width
   * @param height the height
   * @param adornment the adornment style
   * @param vAlign the vertical alignment
   * @param rotation the rotation
   * @param glyphOrientation the glpy orientation
   * @param url the url
   * @param toolTip the tooltip
   * @see #writeTextBox(int, int, int, int, boolean, com.inet.report.renderer.doc.Adornment, int, int, java.lang.String, java.lang.String, boolean,
   *      boolean, boolean)
   */
  void startDrawnBox( int x, int y, int width, int height, Adornment adornment, int vAlign, int rotation, int glyphOrientation, String url, String toolTip )
  {
    // Orientation 0 becomes 4 as in startTextBox. The box divs are left open for the caller to
    // fill and close.
    if( glyphOrientation == 0 )
    {
      glyphOrientation = 4;
    }
    listDepth = 0;
    this.glyphOrientation = glyphOrientation;
    writeTextBox( x, y, width, height, false, adornment, vAlign, rotation, url, toolTip, true, false, true );
  }

  /**
   * This method returns The max y coordinate reached by the shifted containers.
   *
   * @return the maxY
   */
  int getMaxY()
  {
    return maxY;
  }

  /**
   * This method enables the adjustments of sections due to group headers.
   */
  void enableSectionShift()
  {
    sectionShiftEnabled = true;
  }

  /**
   * This method saves the current y position.
   */
  void saveSectionShiftY()
  {
    sectionShiftY = maxY;
  }

  /**
   * This method writes out all group trees.
   *
   * @param group of written groups.
   * @param insert flag passed to the group tracker
   */
  public void writeGroupTree( MemoryStream group, boolean insert )
  {
    groupTree.writeDelayedHeaders( group, insert );
  }

  void resetContainerState()
  {
    // Detaches the layout and restarts at column 0. lastGroupY is cleared so the next top-level
    // group sets a new base.
    if( container.layout != null )
    {
      container.layout.setParent( null );
      container.columnIndex = 0;
    }
    lastGroupY = -1;
  }

  /**
   * Returns the flag to write repeating group headers on the next container.
   */
  public boolean isRepeatHeaders()
  {
    return repeatHeaders;
  }

  /**
   * Sets the flag to write repeating group headers on the next container.
   */
  void setRepeatHeaders( boolean repeatHeaders )
  {
    this.repeatHeaders = repeatHeaders;
  }

  /**
   * This method updates the group coordinates.
   *
   * @param y1 the start of the group
   * @param w1 the width
   * @param y2 the end of this group
   */
  public void updateGroupPosition(int y1, int w1, int y2) {
      GroupNode group = groupTree.peekGroup();
      if (group != null) {
          // y1 is -1 until the first position arrives and is set only once per group.
          if (group.getY1() == -1) {
              group.setY1(y1);

              GroupNode parent = group.getPrevious();
              if (parent != null) {
                  // Without a delayed node, the parent takes the child's start if it has none yet.
                  // Otherwise a positive gap is stored on the child and added to the parent.
                  // Example: parent y1 1000 and child y1 1600 give an offset of 600.
                  if (parent.getDelayedNode() == null) {
                      int py1 = parent.getY1();
                      if (py1 == -1) {
                          parent.setY1(y1);
                      } else {
                          int offsetY = y1 - py1;
                          if (offsetY > 0) {
                              group.setOffsetY(offsetY);
                              parent.addOffsetY(offsetY);
                          }
                      }
                  } else {
                      // Below a delayed header, the child uses the parent's delayed offset.
                      group.setOffsetY(parent.getDelayedOffset());
                  }

                  parent.setNext(group);
              } else {

                  // The first top-level group fixes lastGroupY, and all following top-level groups
                  // use it as offset until resetContainerState.
                  if (lastGroupY == -1) {
                      lastGroupY = group.getY1();
                  }

                  group.setOffsetY(lastGroupY);
              }
          }

          group.setY2(y2);

          if (group.isWidthSet()) {
              group.setWidth(w1);
          }
      }
  }

  /**
   * This method is called when the next container should show the actual group headers before starting to print the element on it
   */
  @Override
  public void repeatGroupHeaders()
  {
    setRepeatHeaders( true );
  }

  /**
   * This method writes groups out after a container.
   *
   * @param group is the MemoryStream holding the style information.
   * @param withStyles are the styles have to be written or only the styles used for content.
   * @param finalGroup true if the final group calls this method and makes sure that all headers are written.
   */
  public void writeGroups( MemoryStream group, boolean withStyles, boolean finalGroup )
  {
    groupTree.closeGroups( group, withStyles ? styleWriter : null, finalGroup );
  }

  public int adjustForGroupOffset( int y )
  {
    GroupNode currentGroup = groupTree.peekGroup();
    if( currentGroup != null && currentGroup.getY1() != -1 )
    {
      // Positions become relative to the current group's start, or to the end of its delayed node
      // plus the delayed offset. Example: y 5000 in a group starting at 3000 gives 2000.
      if( currentGroup.getDelayedNode() != null )
      {
        y = y - currentGroup.getDelayedNode().getY2() + currentGroup.getDelayedOffset();
      }
      else
      {
        y = y - currentGroup.getY1();
      }
    }
    return y;
  }

  public void startPage()
  {
    // create or reset the styles of the page
    if( styleWriter == null )
    {
      // One builder lives for the whole export; later pages only reset its styles.
      styleWriter = StyleSheetBuilder.create();
    }
    else
    {
      styleWriter.resetStyles();
    }
  }

  /**
   * Contents of the page body that are written before the layout: the anchors of groups that started on
   * the page but got no content.
   */
  private final MemoryStream bodyPrefix = new MemoryStream();

  /**
   * Whether a page is open, set by the document writer.
   */
  private boolean pageOpen;

  /**
   * Whether all pages are written into one HTML page ("single" or "concat" layout).
   */
  private boolean combinedLayout;

  /**
   * Sets whether a page is open.
   *
   * @param pageOpen true while a page is rendered
   */
  void setPageOpen( boolean pageOpen )
  {
    this.pageOpen = pageOpen;
  }

  /**
   * Whether a page is open.
   *
   * @return true while a page is rendered
   */
  boolean isPageOpen()
  {
    return pageOpen;
  }

  /**
   * Writes all pages into one HTML page: every page's sections are placed below those of the pages
   * before.
   */
  void enableCombinedLayout()
  {
    combinedLayout = true;
    enableSectionShift();
  }

  /**
   * Ends a page of a combined layout: the sections of the next page start below this page's content.
   */
  void endCombinedPage()
  {
    saveSectionShiftY();
  }

  /**
   * The height of the content of a combined layout: the lowest bottom of its sections.
   *
   * @return the height in twips
   */
  int getContentHeight()
  {
    return getMaxY();
  }

  /**
   * The content of the page body that is written before the layout.
   *
   * @return the stream
   */
  MemoryStream getBodyPrefix()
  {
    return bodyPrefix;
  }

  /**
   * Ends the content of a page: writes the open paragraph, closes containers that are still open, the
   * regions of the page container and all open group divs.
   */
  void finishPage()
  {
    flushParagraph( false );
    while( container.getParent() != null )
    {
      endSubreport();
    }
    container.getLayout().getRenderer().finish();
    writeGroups( rootStream, true, true );
    currentStream = rootStream;
  }

  /**
   * Ends the elements of a page: the anchors of groups that started on the page but got no content go into
   * the body prefix, so links to them still find the page.
   */
  void finishElements()
  {
    if( linkOpen )
    {
      closeLink( rootStream );
    }
    groupTree.writePendingAnchors( bodyPrefix );
  }

  /**
   * Writes the layout of the page.
   *
   * @param stream the target stream
   * @param keep true to keep the content for further pages of a combined layout, false to drop it after
   *          writing
   * @param last true if nothing is added to the layout afterwards, so the watermark div is closed
   */
  void writeLayout( MemoryStream stream, boolean keep, boolean last )
  {
    if( last )
    {
      closeWatermark();
    }
    rootStream.writeTo( stream );
    if( !keep )
    {
      rootStream.reset();
    }
  }

  /**
   * Drops the content of the page and starts an empty page container.
   */
  void clearPage()
  {
    rootStream = currentStream = new MemoryStream();
    lineStream.reset();
    wordWrapBuffer.reset();
    if( hasWatermark )
    {
      writeWatermarkOpen( rootStream );
    }
    container = null;
    pushContainer( 0, 0, 0, 0, null, rootStream, null );
  }

  /**
   * Resets the state of the page for the next page.
   */
  void resetPage()
  {
    paragraph.clear();
    pendingParagraph.clear();
    linkOpen = false;
    underlayUrl = null;
    inList = false;
    listDepth = 0;
    lastGroupY = -1;
    if( !combinedLayout )
    {
      maxY = 0;
      sectionShiftY = 0;
    }
  }

}

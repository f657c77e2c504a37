package com.inet.report.renderer.od.odt;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;
import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.lib.io.DiskBufferedOutputStream;
import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.TabInfo;
import com.inet.report.renderer.doc.WriterCapabilities;
import com.inet.report.renderer.opendocument.ColorBlend;
import com.inet.report.renderer.od.base.ManifestFile;
import com.inet.report.renderer.od.base.MetaPart;
import com.inet.report.renderer.od.base.SettingsPart;
import com.inet.report.util.zip.ZipArchiveOutput;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Writes a report into an ODT file.
 */
@InternalApi
public class OdtDocumentWriter extends AbstractDocumentWriter {

    /**
     * The capabilities of this writer.
     */
    @Nonnull
    private OdtWriterCapabilities capabilities;

    /**
     * The ZIP output of the document.
     */
    @Nonnull
    private ZipArchiveOutput zipWriter;

    /**
     * Whether an editable document is created.
     */
    private boolean editable;

    /**
     * The layout utility of this document writer.
     */
    private OdtLayout layout;

    /**
     * The width of a page.
     */
    private int pageWidth;

    /**
     * The height of a page.
     */
    private int pageHeight;

    /**
     * The top margin of a page.
     */
    private int topMargin;

    /**
     * The left margin of a page.
     */
    private int leftMargin;

    /**
     * The bottom margin of a page.
     */
    private int bottomMargin;

    /**
     * The right margin of a page.
     */
    private int rightMargin;

    /**
     * Map of style keys to their style names.
     */
    @Nonnull
    private final Map<Object, String> styleNames = new HashMap<Object, String>();

    /**
     * The manifest file.
     */
    @Nonnull
    private ManifestFile manifestWriter;

    /**
     * Content writer.
     */
    @Nonnull
    private ContentWriter contentWriter;

    /**
     * Must run before setUserProperties, because the layout built there takes the ZIP output, the
     * manifest and the content writer's body writer created here.
     */
    @Override
    public void setOutput( @Nonnull DocumentOutput pOutput ) throws ReportException
    {
        super.setOutput( pOutput );
        zipWriter = new ZipArchiveOutput( pOutput );
        manifestWriter = new ManifestFile( zipWriter, "application/vnd.oasis.opendocument.text" );
        contentWriter = new ContentWriter( zipWriter );
    }

    @Override
    public void setUserProperties( @Nullable Properties pProperties )
    {
        super.setUserProperties( pProperties );

        // Editable mode is on only when the property parses as true. Null properties or a missing
        // key give the styled layout.
        editable = pProperties != null && Boolean.parseBoolean( pProperties.getProperty( "editable" ) );
        layout = editable ? new OdtEditableLayout( zipWriter, this, contentWriter.bodyWriter, manifestWriter )
            : new OdtStyledLayout( zipWriter, this, contentWriter.bodyWriter, manifestWriter );
        // The capabilities follow the same mode as the layout, so both must be created from the
        // same flag.
        capabilities = new OdtWriterCapabilities( editable );
    }

    @Override
    public void setPageLayout( int pWidth, int pHeight, boolean pLandscape, int pMarginTop, int pMarginLeft,
                               int pMarginBottom, int pMarginRight )
        throws ReportException
    {
        // The page size and margins are in twips. They are kept for the page layout in styles.xml
        // and for the space beside tables in adornmentStyle.
        super.setPageLayout( pWidth, pHeight, pLandscape, pMarginTop, pMarginLeft, pMarginBottom, pMarginRight );

        pageWidth = pWidth;
        pageHeight = pHeight;
        topMargin = pMarginTop;
        leftMargin = pMarginLeft;
        bottomMargin = pMarginBottom;
        rightMargin = pMarginRight;
    }

    @Override
    public void startDocument() throws ReportException
    {
        super.startDocument();
        try
        {
            DocumentMetaData metaData = getMetaData();

            // Without a print time, the ZIP entries keep whatever time the archive output uses by
            // default.
            Date printTime = metaData.getPrintTime();
            if( printTime != null )
            {
                zipWriter.setEntryTime( printTime.getTime() );
            }

            // This must be the first entry, before meta and settings. ODF packages need "mimetype"
            // first and uncompressed so readers can spot the type at a fixed offset.
            writeMimetype();

            new MetaPart( zipWriter, metaData ).write();
            new SettingsPart( zipWriter ).write();
        }
        catch( IOException ex )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    @Override
    public void endDocument() throws ReportException
    {
        // The order matters. The thumbnail entry and its flag must exist before the manifest is
        // written, so the manifest lists it.
        super.endDocument();
        try
        {
            byte[] thumbnailData = getMetaData().getThumbnailData();
            if( thumbnailData != null )
            {
                try( DiskBufferedOutputStream tos = zipWriter.createEntry( "Thumbnails/thumbnail.png" ) )
                {
                    tos.write( thumbnailData );
                }
                manifestWriter.setThumbnail( true );
            }
            manifestWriter.write();

            // styles.xml is written only after all pages, because the dash and dot flags it checks
            // are set while the body is written.
            writeStylesXml();
            contentWriter.write();

            // Closing the archive finishes the ZIP. Nothing can be added after this.
            zipWriter.close();
        }
        catch( IOException ex )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    @Override
    public void startPage() throws ReportException
    {
        super.startPage();
        // The layout exists only after setUserProperties has run.
        layout.startPage();
    }

    @Override
    public void endPage() throws ReportException
    {
        super.endPage();
    }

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

    private void writeMimetype() throws IOException
    {
        // STORED keeps the mimetype entry uncompressed, as the ODF package layout requires.
        try( DiskBufferedOutputStream stream = zipWriter.createEntryStream( "mimetype", ZipOutputStream.STORED ) )
        {
            stream.write( "application/vnd.oasis.opendocument.text".getBytes( StandardCharsets.UTF_8 ) );
        }
    }

    private void writeStylesXml() throws IOException
    {
        try( FastXmlUtf8Writer out = new FastXmlUtf8Writer( zipWriter.createEntry( "styles.xml" ) ) )
        {
            out.writeStartDocument();
            out.writeStartElement( "office:document-styles" );
            out.writeAttribute( "xmlns:office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0" );
            out.writeAttribute( "xmlns:style", "urn:oasis:names:tc:opendocument:xmlns:style:1.0" );
            out.writeAttribute( "xmlns:text", "urn:oasis:names:tc:opendocument:xmlns:text:1.0" );
            out.writeAttribute( "xmlns:table", "urn:oasis:names:tc:opendocument:xmlns:table:1.0" );
            out.writeAttribute( "xmlns:draw", "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0" );
            out.writeAttribute( "xmlns:fo", "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0" );
            out.writeAttribute( "office:version", "1.4" );
            out.writeStartElement( "office:styles" );

            // A stroke-dash definition is emitted only when the body used it. "_20_" is how ODF
            // style names encode a space, so "Long_20_Dash" is shown as "Long Dash".
            if( contentWriter.usesDashedStroke )
            {
                out.writeStartElement( "draw:stroke-dash" );
                out.writeAttribute( "draw:name", "Long_20_Dash" );
                out.writeAttribute( "draw:display-name", "Long Dash" );
                out.writeAttribute( "draw:style", "rect" );
                out.writeAttribute( "draw:dots1", "1" );
                // The percentages are relative to the line width. A 2pt line gives 8pt dashes with
                // 6pt gaps.
                out.writeAttribute( "draw:dots1-length", "400%" );
                out.writeAttribute( "draw:distance", "300%" );
                out.writeEndElement();
            }

            if( contentWriter.usesDottedStroke )
            {
                out.writeStartElement( "draw:stroke-dash" );
                out.writeAttribute( "draw:name", "Long_20_Dot" );
                out.writeAttribute( "draw:display-name", "Long Dot" );
                out.writeAttribute( "draw:style", "rect" );
                out.writeAttribute( "draw:dots1", "1" );
                // Here the dots are one line width long with gaps of three widths. A 2pt line
                // gives 2pt dots with 6pt gaps.
                out.writeAttribute( "draw:dots1-length", "100%" );
                out.writeAttribute( "draw:distance", "300%" );
                out.writeEndElement();
            }

            out.writeStartElement( "style:default-style" );
            out.writeAttribute( "style:family", "paragraph" );
            out.writeEmptyElement( "style:paragraph-properties" );
            // The default paragraph gets zero vertical margins, so only explicit paragraph styles
            // add spacing.
            out.writeAttribute( "fo:margin-top", "0cm" );
            out.writeAttribute( "fo:margin-bottom", "0cm" );
            out.writeEndElement(); // style:default-style
            out.writeStartElement( "style:style" );
            out.writeAttribute( "style:name", "Frame" );
            out.writeAttribute( "style:family", "graphic" );
            out.writeEmptyElement( "style:graphic-properties" );
            out.writeEndElement(); // style:style
            out.writeEndElement(); // office:styles

            // a single page layout for the whole document
            out.writeStartElement( "office:automatic-styles" );
            // The name "pm1" is referenced by the master page below. Both must change together.
            out.writeStartElement( "style:page-layout" );
            out.writeAttribute( "style:name", "pm1" );
            out.writeEmptyElement( "style:page-layout-properties" );
            // Twips are converted to centimetres. An A4 width of 11906 twips is 11906 / 1440 ×
            // 2.54 ≈ 21.0 cm.
            out.writeAttribute( "fo:page-width", ColorBlend.formatTwipsCmString( pageWidth ) );
            out.writeAttribute( "fo:page-height", ColorBlend.formatTwipsCmString( pageHeight ) );
            out.writeAttribute( "fo:margin-top", ColorBlend.formatTwipsCmString( topMargin ) );
            out.writeAttribute( "fo:margin-bottom", ColorBlend.formatTwipsCmString( bottomMargin ) );
            out.writeAttribute( "fo:margin-left", ColorBlend.formatTwipsCmString( leftMargin ) );
            out.writeAttribute( "fo:margin-right", ColorBlend.formatTwipsCmString( rightMargin ) );
            out.writeEndElement(); // style:page-layout
            out.writeEndElement(); // office:automatic-styles

            // the default master page using the page layout
            out.writeStartElement( "office:master-styles" );
            out.writeEmptyElement( "style:master-page" );
            out.writeAttribute( "style:name", "Standard" );
            out.writeAttribute( "style:page-layout-name", "pm1" );
            out.writeEndElement(); // office:master-styles

            out.writeEndElement(); // office:document-styles
            out.writeEndDocument();
        }
    }

    /**
     * Get the name of the table style. The style is written on first use.
     *
     * @return the style name
     */
    @Nonnull
    String ensureTableStyle()
    {
        // The plain table style shares the map and the "s" counter with registered styles, so its
        // name never collides with them.
        String styleName = styleNames.get( "table" );
        if( styleName == null )
        {
            styleName = "s" + styleNames.size();
            styleNames.put( "table", styleName );
            try
            {
                FastXmlUtf8Writer out = contentWriter.stylesWriter;
                out.writeStartElement( "style:style" );
                out.writeAttribute( "style:name", styleName );
                out.writeAttribute( "style:family", "table" );
                out.writeEmptyElement( "style:table-properties" );
                out.writeAttribute( "table:border-model", "collapsing" );
                out.writeEndElement();
            }
            catch( IOException ex )
            {
                // The IOException is rethrown unchecked because this method declares no checked
                // exceptions.
                throw ErrorCode.throwAny( ex );
            }
        }
        return styleName;
    }

    /**
     * Get the name of a table style.
     *
     * @param adornment with border and background color
     * @param leftIndent left indent of the table
     * @param tableWidth total width of the table columns
     * @return the style name
     */
    @Nonnull
    String adornmentStyle( @Nonnull Adornment adornment, int leftIndent, int tableWidth )
    {
        // space remaining on the page beside the table
        int width = pageWidth - leftMargin - rightMargin - leftIndent - tableWidth;
        return registerStyle( new TableStyle( adornment, leftIndent, width ) );
    }

    /**
     * Get the name of an ODT style with the given {@code width} for a table column.
     *
     * @param width in twips
     * @return the style name
     */
    @Nonnull
    String columnStyle( int width )
    {
        return registerStyle( new TableColumnStyle( width ) );
    }

    /**
     * Get the name of an ODT style with the given {@code height} for a table row.
     *
     * @param height in twips
     * @return the style name
     */
    @Nonnull
    String getRowStyleName( int height )
    {
        return registerStyle( new TableRowStyle( height ) );
    }

    /**
     * Get the name of a frame style.
     *
     * @param adornment with border, background color and a margin
     * @param width Width of the frame
     * @param height Height of the frame
     * @return the style name
     */
    @Nonnull
    String getFrameStyleName( @Nonnull Adornment adornment, int width, int height )
    {
        // The editable flag is part of the key, so the same adornment in the two modes gives
        // separate styles.
        return registerStyle( new GraphicStyle( adornment, width, height, FrameKind.Frame, editable ) );
    }

    /**
     * Get the name of a line style.
     *
     * @param adornment with border and color of the line
     * @return the style name
     */
    @Nonnull
    String lineStyle( @Nonnull Adornment adornment )
    {
        // A line has no box, so width and height are 0 and equal line adornments share one style.
        return registerStyle( new GraphicStyle( adornment, 0, 0, FrameKind.Line, editable ) );
    }

    /**
     * Get the name of a text-field style.
     *
     * @param adornment with border, background color and a margin
     * @param width Width of the text field
     * @param height Height of the text field
     * @return the style name
     */
    @Nonnull
    String textFieldStyle( @Nonnull Adornment adornment, int width, int height )
    {
        return registerStyle( new GraphicStyle( adornment, width, height, FrameKind.TextField, editable ) );
    }

    /**
     * Represent different objects.
     */
    enum FrameKind
    {
        /**
         * frame.
         */
        Frame,

        /**
         * line.
         */
        Line,

        /**
         * text field.
         */
        TextField;
    }

    /**
     * Determine if the given {@code adornment} is visible.
     *
     * @param adornment the adornment to check
     * @return true if it is visible
     */
    static boolean hasVisibleAdornment( @Nonnull Adornment adornment )
    {
        // A side style of 0 means no line on that side, and a colour of −1 means none. Any set
        // side or colour counts as visible.
        return adornment.getTopStyle() != 0 ||
            adornment.getLeftStyle() != 0 ||
            adornment.getBottomStyle() != 0 ||
            adornment.getRightStyle() != 0 ||
            adornment.getBorderColor() != -1 ||
            adornment.getBackColor() != -1;
    }

    /**
     * Get the name of a paragraph style.
     *
     * @param left Left indent in twips
     * @param right right indent in twips
     * @param firstLineLeft additional indent for the first line in twips
     * @param spaceBefore Space before this paragraph in twips
     * @param spaceAfter Space after this paragraph in twips
     * @param lineSpacing line spacing
     * @param layout font layout
     * @param tabs the tab stops
     * @return the style name
     */
    @Nonnull
    String getParagraphStyleName( int left, int right, int firstLineLeft, int spaceBefore, int spaceAfter, double lineSpacing,
                           @Nullable FontLayout layout, @Nullable List<? extends @Nonnull TabInfo> tabs )
    {
        // The two arrays are parallel: index i holds the offset and alignment of the same tab
        // stop.
        int[] tabPositions;
        int[] tabTypes;
        if( tabs != null && !tabs.isEmpty() )
        {
            tabPositions = new int[tabs.size()];
            tabTypes = new int[tabs.size()];
            for( int i = 0; i < tabs.size(); i++ )
            {
                TabInfo tab = tabs.get( i );
                tabPositions[i] = tab.getOffset();
                tabTypes[i] = tab.getAlignment();
            }
        }
        else
        {
            // A null list and an empty list both end up as null arrays, so they produce the same
            // style key.
            tabPositions = tabTypes = null;
        }
        return registerStyle( new ParagraphStyle( left, right, firstLineLeft, spaceBefore, spaceAfter, lineSpacing,
                                                  layout, tabPositions, tabTypes ) );
    }

    /**
     * Get the name of a font style.
     *
     * @param font font to render
     * @param color color to render the font
     * @return the style name
     */
    @Nonnull
    String getTextStyleName( @Nonnull FontContext font, int color )
    {
        return registerStyle( new TextStyle( font, color ) );
    }

    /**
     * Get the name of a list style.
     *
     * @param listType the type of the list: 0 to 2 bullets, 5 to 9 numbering
     * @param level the nesting level of the list, 0 for the outermost
     * @return the style name
     */
    @Nonnull
    String getListStyleName( int listType, int level )
    {
        return registerStyle( new ListStyle( listType, level ) );
    }

    /**
     * Get the name of a table cell style.
     *
     * @param style the borders, background and padding of the cell
     * @return the style name
     */
    @Nonnull
    String getCellStyleName( @Nonnull TableCellStyle style )
    {
        return registerStyle( style );
    }

    /**
     * Get the name of the given {@code style}. If the given style does not yet exist, then it will be written to the
     * XML.
     *
     * @param style style to register
     * @return the style name
     */
    @Nonnull
    String registerStyle( @Nonnull StyleWriter style )
    {
        // The style object is the HashMap key. Equal styles are written once only if the
        // StyleWriter types compare by value through equals and hashCode.
        String styleName = styleNames.get( style );
        if( styleName == null )
        {
            // Names are "s" plus the map size. Entries are never removed here, so this gives s0,
            // s1, s2 and so on, with no repeats.
            styleName = "s" + styleNames.size();
            styleNames.put( style, styleName );
            try
            {
                style.writeStyle( contentWriter, styleName );
            }
            catch( IOException ex )
            {
                throw ErrorCode.throwAny( ex );
            }
        }

        return styleName;
    }
}

/*
 * Renders a report as XML markup instead of drawn graphics. Every section becomes a section tag in
 * auxStream, holding Element blocks for text and fields (with optional Border, paragraph and text
 * tags, each text carrying a Font tag, and Bounds), line and box tags, and embedded subreport
 * output. The main report alone collects each page's auxStream into xmlBuffer, which starts with
 * the XML header and root tag, is flushed through writeStream once it grows past 100000 bytes, and
 * is closed in renderBody. Child renderers from createChildEngine pass their auxStream to
 * writeStream per page instead. Pictures, charts, OLE objects and crosstabs write nothing, and
 * undone sections or restored states truncate auxStream back to a saved offset.
 */
package com.inet.report;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.CurrencyChunk;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.base.PictureRenderInfo;
import com.inet.report.renderer.base.CrossTabRenderer;
import com.inet.report.renderer.base.RenderState;
import com.inet.report.renderer.base.RendererTransaction;
import com.inet.report.renderer.base.SectionRenderer;
import com.inet.report.renderer.base.StreamRendererTransaction;
import com.inet.report.util.XmlUtils;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

/**
 * Creates an XML Document. This does not support graphics.
 */
public final class XmlRendererDocument extends ReportRenderer
{

    /**
     * XML declaration plus the opening root tag; written once into xmlBuffer for the main report,
     * and closed by DOC_END in renderBody.
     */
    private static final byte[] DOC_START = BaseUtils.getBytes( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
                                                                + "<FormatedReport xmlns=\"www.inetsoftware.de\">" );

    private static final byte[] DOC_END = BaseUtils.getBytes( "</FormatedReport>\n" );

    private static final byte[] SECTION_START = BaseUtils.getBytes( "<section>\n" );

    private static final byte[] SECTION_END = BaseUtils.getBytes( "</section>\n" );

    private static final byte[] TAG_CLOSE = BaseUtils.getBytes( ">" );

    private static final byte[] ELEMENT_START = BaseUtils.getBytes( "<Element>\n" );

    private static final byte[] ELEMENT_END = BaseUtils.getBytes( "</Element>\n" );

    private static final byte[] PARAGRAPH_START = BaseUtils.getBytes( "<p>\n" );

    private static final byte[] PARAGRAPH_END = BaseUtils.getBytes( "</p>\n" );

    /**
     * Opening tags such as TEXT_START, FONT_START, BORDER_START and BOUNDS_START leave the tag
     * open so attributes can follow; TAG_CLOSE or EMPTY_TAG_END finishes them.
     */
    private static final byte[] TEXT_START = BaseUtils.getBytes( "<text" );

    private static final byte[] TEXT_END = BaseUtils.getBytes( "</text>" );

    private static final byte[] LINE_START = BaseUtils.getBytes( "<line>\n" );

    private static final byte[] LINE_END = BaseUtils.getBytes( "</line>\n" );

    private static final byte[] BOX_START = BaseUtils.getBytes( "<box>\n" );

    private static final byte[] BOX_END = BaseUtils.getBytes( "</box>\n" );

    private static final byte[] SUBREPORT_START = BaseUtils.getBytes( "<subreport>\n" );

    private static final byte[] SUBREPORT_END = BaseUtils.getBytes( "</subreport>\n" );

    private static final byte[] FONT_START = BaseUtils.getBytes( "<Font" );

    private static final byte[] BORDER_START = BaseUtils.getBytes( "<Border" );

    private static final byte[] BOUNDS_START = BaseUtils.getBytes( "<Bounds" );

    private static final byte[] EMPTY_TAG_END = BaseUtils.getBytes( " />\n" );

    /**
     * Each attribute prefix ends with an opening quote; the caller writes the value and then a
     * single '"' byte.
     */
    private static final byte[] SIZE_ATTR = BaseUtils.getBytes( " size=\"" );

    private static final byte[] NAME_ATTR = BaseUtils.getBytes( " name=\"" );

    private static final byte[] COLOR_ATTR = BaseUtils.getBytes( " color=\"" );

    /**
     * Flag attributes are complete, including their quoted value, and need no closing quote from
     * the caller.
     */
    private static final byte[] ITALIC_ATTR = BaseUtils.getBytes( " italic=\"true\"" );

    private static final byte[] BOLD_ATTR = BaseUtils.getBytes( " bold=\"true\"" );

    private static final byte[] UNDERLINE_ATTR = BaseUtils.getBytes( " underline=\"true\"" );

    private static final byte[] STRIKEOUT_ATTR = BaseUtils.getBytes( " strikeout=\"true\"" );

    private static final byte[] X1_ATTR = BaseUtils.getBytes( " x1=\"" );

    private static final byte[] X2_ATTR = BaseUtils.getBytes( " x2=\"" );

    private static final byte[] Y1_ATTR = BaseUtils.getBytes( " y1=\"" );

    private static final byte[] Y2_ATTR = BaseUtils.getBytes( " y2=\"" );

    private static final byte[] STYLE_LEFT_ATTR = BaseUtils.getBytes( " StyleLeft=\"" );

    private static final byte[] STYLE_RIGHT_ATTR = BaseUtils.getBytes( " StyleRight=\"" );

    private static final byte[] STYLE_TOP_ATTR = BaseUtils.getBytes( " StyleTop=\"" );

    private static final byte[] STYLE_BOTTOM_ATTR = BaseUtils.getBytes( " StyleBottom=\"" );

    private static final byte[] WIDTH_ATTR = BaseUtils.getBytes( " width=\"" );

    private static final byte[] CORNER_ELLIPSE_WIDTH_ATTR = BaseUtils.getBytes( " CornerEllipseWidth=\"" );

    private static final byte[] CORNER_ELLIPSE_HEIGHT_ATTR = BaseUtils.getBytes( " CornerEllipseHeight=\"" );

    private static final byte[] SHADOW_FALSE_ATTR = BaseUtils.getBytes( " shadow=\"false\"" );

    private static final byte[] SHADOW_TRUE_ATTR = BaseUtils.getBytes( " shadow=\"true\"" );

    /**
     * Created only for the main report; holds the accumulated XML of all pages not yet flushed.
     */
    private MemoryStream xmlBuffer;

    /**
     * Offset in auxStream where the current section began. onSectionUndone truncates back to it.
     */
    private transient int sectionStartPosition;

    /**
     * Measures element text and, while writing, calls drawChunk for each laid-out chunk.
     */
    private transient RichTextLayouter richTextLayouter;

    /**
     * Creates a new instance of XmlRendererDocument.
     *
     * @param engine {@link Engine}
     */
    public XmlRendererDocument( Engine engine )
    {
        // Used for the main report; child renderers come from the private constructor through
        // createChildEngine.
        init( engine );
    }

    private XmlRendererDocument( ReportRenderer hTMLDoc )
    {
        super( hTMLDoc );
    }

    /** {@inheritDoc} */
    @Override
    protected void drawSection( SectionRenderer sectionRenderer, int width, int sectionHeight )
    {
    }

    /** {@inheritDoc} */
    @Override
    protected void drawSectionImage( SectionRenderer sectionRenderer, int sectionHeight )
    {
        // Writes the section bounds and closes the tag opened in onSectionStart. With current x
        // 100, y 200, width 500 and height 50 the bounds are 100,200 to 600,250.
        Section section = sectionRenderer.getSection();
        writeBounds( getCurrentX(), getCurrentY(), getCurrentX() + section.width, getCurrentY() + sectionHeight);
        auxStream.write( SECTION_END );

    }

    /** {@inheritDoc} */
    @Override
    protected void drawLine( int x1, int y1, int x2, int y2, Line line, boolean isGraphLine )
    {
        // isGraphLine and the Line itself are ignored; only the coordinates reach the output.
        auxStream.write( LINE_START );
        writeBounds( x1, y1, x2, y2 );
        auxStream.write( LINE_END );
    }

    /** {@inheritDoc} */
    @Override
    protected void writePage( boolean isHeaderPage ) throws ReportException
    {
        // The main report appends each page to xmlBuffer and flushes only once it exceeds 100000
        // bytes, keeping the document in one stream; subreports hand each page to writeStream
        // directly.
        if( isMainReport() )
        {
            auxStream.writeTo( xmlBuffer );
            // flush a large buffer
            if( xmlBuffer.size() > 100000 )
            {
                writeStream( xmlBuffer, getCurrentY() );
                xmlBuffer.setLength( 0 );
            }
        }
        else
        {
            writeStream( auxStream, getCurrentY() );
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void drawLine( int x1, int y1, int x2, int y2, AbstractLineElement line, boolean isGraphLine )
    {
        // Elements of the more general AbstractLineElement type are written as box tags with the
        // same bounds as a line.
        auxStream.write( BOX_START );
        writeBounds( x1, y1, x2, y2 );
        auxStream.write( BOX_END );
    }

    /** {@inheritDoc} */
    @Override
    protected void initializeOutput()
    {
        // The layouter must exist before any element is written, since writeElement relies on it;
        // xmlBuffer and its header exist only for the main report.
        richTextLayouter = RichTextLayouter.create( this );
        if( isMainReport() )
        {
            xmlBuffer = new MemoryStream( 2048 );
            xmlBuffer.write( DOC_START );
        }
    }

    @Override
    protected ReportRenderer createChildEngine()
    {
        return new XmlRendererDocument( this );
    }

    /** {@inheritDoc} */
    @Override
    protected void renderBody() throws ReportException
    {
        // The null check keeps renderBody from failing when initializeOutput did not create a
        // buffer; otherwise it closes the root tag and writes what is left.
        if( isMainReport() && xmlBuffer != null )
        {
            xmlBuffer.write( DOC_END );
            writeStream( xmlBuffer, getCurrentY() );
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onSectionStart( SectionRenderer sectionRenderer, int typ ) throws AccessDeniedException, ReportException
    {
        // The offset is taken before SECTION_START is written, so undoing the section also removes
        // its opening tag.
        super.onSectionStart( sectionRenderer, typ );
        sectionStartPosition = auxStream.size();
        auxStream.write( SECTION_START );
    }

    /** {@inheritDoc} */
    @Override
    protected void onSectionUndone( SectionRenderer sectionRenderer, boolean vertical, GroupTreeNode parent ) throws ReportException
    {
        // Truncates only when output was written after the saved offset; a stream that is not
        // longer is left as it is.
        if( sectionStartPosition < auxStream.size() )
        {
            auxStream.setLength( sectionStartPosition );
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onSectionEnd( Section section )
    {
        super.onSectionEnd( section );
        // Reset here as well, so suppressing a section that has not reached onSectionStart cannot
        // remove earlier output.
        sectionStartPosition = auxStream.size();
    }

    /** {@inheritDoc} */
    @Override
    protected void drawSubreport( ReportRenderer doc, Subreport subreport, int height, boolean hide, byte[] renderedData )
    {
        // A subreport without rendered data produces no tags at all, not even empty subreport
        // tags.
        if( renderedData == null )
        {
            return;
        }
        auxStream.write( SUBREPORT_START );
        auxStream.write( renderedData );
        auxStream.write( SUBREPORT_END );
    }

    @Override
    protected int drawPicture( PictureRenderInfo pri, int currentHeight )
    {
        // Pictures, charts and OLE objects write nothing; each of these methods returns a fixed 1.
        return 1;
    }

    @Override
    protected int drawChart( Chart2 chart )
    {
        return 1;
    }

    @Override
    protected int drawOlePicture( PictureRenderInfo pri, int oldHeight )
    {
        return 1;
    }

    /**
     * setCurrentElement comes first because drawChunk reads the current element while the text is
     * written. The height is computed with no width limit, and text is written only when it is
     * positive. The finally block closes any open paragraph and writes bounds and the Element end
     * tag even when layout throws, so the tags stay balanced.
     */
    private final int writeElement( Element getElement ) throws ReportException
    {
        setCurrentElement( getElement );
        auxStream.write( ELEMENT_START );
        writeBorderAttributes( getElement, auxStream );
        int result = 0;
        try
        {
            result = richTextLayouter.computeHeight( getElement, Integer.MAX_VALUE, false );
            if( result > 0 )
            {
                // text is contained in content
                richTextLayouter.writeTextElement( getElement );
            }
        }
        finally
        {
            // A paragraph left open by the last line break chunk must be closed before the Bounds
            // tag.
            if( paragraphOpen )
            {
                auxStream.write( PARAGRAPH_END );
                paragraphOpen = false;
            }
            drawElement( getElement, auxStream );
            auxStream.write( ELEMENT_END );
        }

        return result;
    }

    /**
     * Text and field elements share writeElement, so both produce the same Element structure.
     */
    @Override
    protected int drawText( Text text, int pageWidth ) throws ReportException
    {
        return writeElement( text );
    }

    @Override
    protected int drawField( FieldElement fieldElement, int pageWidth ) throws ReportException
    {
        return writeElement( fieldElement );
    }

    /**
     * Writes a self-closing Font tag with name and point size, a color only when it is non-zero,
     * and one flag per style bit: 1 bold, 2 italic, 4 underline, 8 strikeout. Style 5 gives bold
     * and underline.
     */
    private void writeFontAttributes( @Nonnull FontContext fontContext, @Nonnull MemoryStream stream )
    {
        FontLayout fontlayout = fontContext.getFontLayout();
        stream.write( FONT_START );
        stream.write( NAME_ATTR );
        writeEscapedText( stream, fontlayout.getName() );
        stream.write( '"' );
        stream.write( SIZE_ATTR );
        stream.writeIntAsString( fontlayout.getSizePoints( ) );
        stream.write( '"' );

        int color = fontContext.getColor();
        if ( color != 0 )
        {
            stream.write( COLOR_ATTR );
            stream.writeIntAsString( color );
            stream.write( '"' );
        }

        int style = fontContext.getCcStyle();
        boolean italic = (style & 2) > 0;
        boolean bold = (style & 1) > 0;
        boolean underline = (style & 4) > 0;
        boolean strikethrough = (style & 8) > 0;

        if( italic )
        {
            stream.write( ITALIC_ATTR );
        }
        if( bold )
        {
            stream.write( BOLD_ATTR );
        }
        if( underline )
        {
            stream.write( UNDERLINE_ATTR );
        }
        if( strikethrough )
        {
            stream.write( STRIKEOUT_ATTR );
        }
        stream.write( EMPTY_TAG_END );
    }

    /**
     * Writes all border attributes of the given element to the stream.
     *
     * @param properties
     *            the formatted part with border properties
     * @param stream
     *            the output stream
     */
    private void writeBorderAttributes( BorderProperties properties, MemoryStream stream )
    {

        // When all four sides are 0 and there is no shadow, no Border tag is written.
        int styleLeft = com.inet.report.renderer.BorderStyles.getLeftStyle( properties );
        int styleRight = com.inet.report.renderer.BorderStyles.getRightStyle( properties );
        int styleTop = com.inet.report.renderer.BorderStyles.getTopStyle( properties );
        int styleBottom = com.inet.report.renderer.BorderStyles.getBottomStyle( properties );
        boolean shadow = com.inet.report.renderer.BorderStyles.hasDropShadow( properties );
        if( styleLeft == 0 && styleRight == 0 && styleTop == 0 && styleBottom == 0 && !shadow )
        {
            return;
        }
        stream.write( BORDER_START );
        if( styleLeft != 0 )
        {
            stream.write( STYLE_LEFT_ATTR );
            stream.writeIntAsString( styleLeft );
            stream.write( '"' );
        }
        if( styleRight != 0 )
        {
            stream.write( STYLE_RIGHT_ATTR );
            stream.writeIntAsString( styleRight );
            stream.write( '"' );
        }
        if( styleTop != 0 )
        {
            stream.write( STYLE_TOP_ATTR );
            stream.writeIntAsString( styleTop );
            stream.write( '"' );
        }
        if( styleBottom != 0 )
        {
            stream.write( STYLE_BOTTOM_ATTR );
            stream.writeIntAsString( styleBottom );
            stream.write( '"' );
        }
        // Once the tag is written, width, both corner values and shadow are always present, even
        // for sides with style 0.
        stream.write( WIDTH_ATTR );
        stream.writeIntAsString( com.inet.report.renderer.BorderStyles.getLineWidth( properties ) );
        stream.write( '"' );

        stream.write( CORNER_ELLIPSE_WIDTH_ATTR);
        // The cast holds because writeElement is the only caller and passes an Element; sizeMax
        // supplies the corner width and sizeMin the height.
        stream.writeIntAsString( ((Element)properties).sizeMax );
        stream.write( '"' );

        stream.write( CORNER_ELLIPSE_HEIGHT_ATTR);
        stream.writeIntAsString( ((Element)properties).sizeMin );
        stream.write( '"' );

        stream.write( shadow ? SHADOW_TRUE_ATTR : SHADOW_FALSE_ATTR );
        stream.write( EMPTY_TAG_END );
    }

    /**
     * Write the bounds of the element into the Document.
     * @param element to write
     * @param stream to write into
     */
    private void drawElement( Element element, MemoryStream stream )
    {
        // The stream argument is not used; writeBounds always writes to auxStream. x 10, y 20,
        // width 100 and height 30 give 10,20 to 110,50.
        writeBounds( element.x, element.y, element.x + element.getWidth(),
           element.y + element.getHeight() );
    }

    /**
     * Writes a Bounds tag with the given coordinates.
     * @param x1 start x position
     * @param y1 start y position
     * @param x2 end x position
     * @param y2 end y position
     */
    private void writeBounds( int x1, int y1, int x2, int y2 )
    {
         // Always writes to auxStream, so bounds land in the current page or section output.
         MemoryStream stream = auxStream;

         stream.write( BOUNDS_START );
         stream.write( X1_ATTR );
         stream.writeIntAsString( x1 );
         stream.write( '"' );
         stream.write( Y1_ATTR );
         stream.writeIntAsString( y1 );
         stream.write( '"' );
         stream.write( X2_ATTR );
         stream.writeIntAsString( x2 );
         stream.write( '"' );
         stream.write( Y2_ATTR );
         stream.writeIntAsString( y2 );
         stream.write( '"' );
         stream.write( EMPTY_TAG_END );
    }

    private void writeEscapedText( MemoryStream stream, String text )
    {
        try
        {
            // NUL characters are removed before escaping because XML 1.0 cannot contain them, and
            // the result is encoded as UTF-8. Any exception, including one from null text, is
            // logged and nothing is written.
            stream.write( XmlUtils.escapeXml( text.replaceAll( "\0", "" ) ).getBytes( "UTF8" ) );
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
    }

    @Override
    public boolean shouldSkipValue( FieldElement abstractValueElement )
    {
        // Returns true for every field element.
        return true;
    }

    @Override
    protected RendererTransaction createTransaction()
    {
        return new StreamRendererTransaction();
    }

    @Override
    protected void saveTransaction( RenderState transaction )
    {
        StreamRendererTransaction trans = ( StreamRendererTransaction )transaction;
        // The savepoint is just the current length of auxStream; restoreState truncates back to
        // it.
        trans.lineIndex = auxStream.size();

    }

    @Override
    protected void restoreState( RenderState transaction )
    {
        StreamRendererTransaction trans = ( StreamRendererTransaction )transaction;
        // A stream shorter than the savepoint no longer contains the bytes to return to, so
        // restoring fails with a RuntimeException.
        if( trans.lineIndex > auxStream.size() )
        {
            throw new RuntimeException( "restore impossible, data lost" );
        }
        auxStream.setLength( trans.lineIndex );

    }

    @Override
    protected boolean canRestore()
    {
        // Reports that states cannot be restored, even though restoreState exists.
        return false;
    }

    @Override
    public boolean hasGroupTree()
    {
        return false;
    }

    @Override
    protected boolean supportsGraphics2D()
    {
        return false;
    }

    @Override
    protected int drawCrossTab( CrossTabRenderer crossTabRenderer, int height )
    {
        return 0;
    }

    /**
     * True between the PARAGRAPH_START written for a line break chunk and the PARAGRAPH_END
     * written by the next line break or by writeElement.
     */
    private boolean paragraphOpen = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawChunk( Chunk chunk, int x, int y, int alignment )
    {
        // Called back by the layouter for each chunk of the element set in writeElement; chunk
        // types 1, 2 and 8 produce output and others are ignored.
        MemoryStream stream = this.auxStream;
        switch( chunk.getChunkType() )
        {
            case 1: // text
                stream.write( TEXT_START );
                // For a current element with componentType 36 the field's reference name is added
                // as a name attribute on the text tag.
                if( getCurrentElement().componentType == 36 )
                {
                    stream.write( NAME_ATTR );
                    writeEscapedText( stream, getCurrentElement().getField().getRefName() );
                    stream.write( '"' );
                }
                stream.write( TAG_CLOSE );
                TextChunk textChunk = (( TextChunk )chunk);
                // The Font tag is placed inside the text tag, before the escaped text itself.
                writeFontAttributes( textChunk.getFontContext(), stream );
                writeEscapedText( stream, ( ( TextChunk )chunk ).getText() );
                stream.write( TEXT_END );
                break;
            case 2: // line break
                // With a paragraph open and a chunk that is not only a line break, this writes a
                // closing p, an empty p pair, and then opens a new p.
                if( paragraphOpen )
                {
                    stream.write( PARAGRAPH_END ); // close the open paragraph
                }
                if( !(( LineBreakChunk )chunk).isOnlyLineBreak() )
                {
                    stream.write( PARAGRAPH_START ); // empty new line
                    stream.write( PARAGRAPH_END ); // empty new line
                }
                stream.write( PARAGRAPH_START ); // open the next paragraph
                paragraphOpen = true;
                break;
            case 8: // currency
                stream.write( TEXT_START );
                if( getCurrentElement().componentType == 36 )
                {
                    stream.write( NAME_ATTR );
                    writeEscapedText( stream, getCurrentElement().getField().getRefName() );
                    stream.write( '"' );
                }
                stream.write( TAG_CLOSE );
                CurrencyChunk currencyChunk = ( CurrencyChunk )chunk;
                writeFontAttributes( currencyChunk.getFontContext(), stream );
                // Prefix, value and suffix are joined into one text; prefix "$", value "12.50" and
                // an empty suffix give "$12.50".
                writeEscapedText( stream, currencyChunk.getPrefix() + (( CurrencyChunk )chunk).getValue() + currencyChunk.getSuffix() );
                stream.write( TEXT_END );
                break;

            // Any other chunk type adds nothing to the XML.
            default:
                break;
        }
    }

}

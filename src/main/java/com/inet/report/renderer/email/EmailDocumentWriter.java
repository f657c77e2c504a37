package com.inet.report.renderer.email;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.FixedLayout;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.TableLayout;
import com.inet.report.renderer.doc.WriterCapabilities;
import com.inet.report.renderer.html.HtmlWriterCapabilities;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.TreeSet;

import javax.annotation.Nonnull;

/**
 * Writes a report as the HTML body of an email. Mail clients know neither positioned elements nor
 * style sheets, so the pages are laid out as one table: every section becomes a band of rows, and
 * the columns of the table are the union of all horizontal edges of all elements. All pages are
 * written one below the other into a single HTML document.
 */
public class EmailDocumentWriter extends AbstractDocumentWriter
{
    private final EmailLayout layout = new EmailLayout();

    private final HtmlWriterCapabilities capabilities = new HtmlWriterCapabilities( true );

    /** The sections of all pages, in the order they were drawn. */
    private final List<LayoutBlock> blocks = new ArrayList<>();

    /** For each block of {@link #blocks}, the backgrounds of subreports nested in it. */
    private final List<List<LayoutBlock>> backgrounds = new ArrayList<>();

    private int pageWidth;

    private int pageHeight;

    private int leftMargin;

    /** The vertical offset of the current page: the heights of all pages before. */
    private int pageOffset;

    /** The lowest bottom of all blocks of the current page. */
    private int pageBottom;

    @Override
    public void setPageLayout( int width, int height, boolean landscape, int topMargin, int leftMargin, int bottomMargin, int rightMargin )
                    throws ReportException
    {
        super.setPageLayout( width, height, landscape, topMargin, leftMargin, bottomMargin, rightMargin );
        this.pageWidth = width;
        // The printable height without top and bottom margin, while pageWidth is the full width.
        this.pageHeight = height - topMargin - bottomMargin;
        this.leftMargin = leftMargin;
    }

    @Override
    public void startPage() throws ReportException
    {
        super.startPage();
        // Blocks from earlier pages stay in blocks; only the per-page state is reset.
        pageBottom = 0;
        layout.reset();
    }

    @Override
    public void endPage() throws ReportException
    {
        super.endPage();
        layout.closeOpenBlocks();
        // the next page starts below the content of this one
        pageOffset = Math.max( pageOffset, pageBottom );
    }

    @Override
    public void endDocument() throws ReportException
    {
        super.endDocument();
        // The whole report becomes a single HTML page, created once all pages are collected.
        getPages().addPage( createHtml() );
    }

    /**
     * Lays out all blocks as one table.
     *
     * @return the HTML document
     */
    private byte[] createHtml()
    {
        TreeSet<Integer> xs = new TreeSet<>();
        // Because 0 is always an edge, minX is never above 0. Blocks only need shifting when some
        // edge is negative.
        xs.add( 0 );
        for( int i = 0; i < blocks.size(); i++ )
        {
            collectX( blocks.get( i ), xs );
            for( LayoutBlock background : backgrounds.get( i ) )
            {
                collectX( background, xs );
            }
        }
        int minX = xs.first();
        // Edges {0, 100, 250} give columns [100, 150]. Every band shares these columns, so edges
        // line up across the whole email.
        ColumnLayout columns = new ColumnLayout( toSizes( xs ) );
        HtmlDocument document = HtmlDocument.create( columns, true );
        for( int i = 0; i < blocks.size(); i++ )
        {
            LayoutBlock block = blocks.get( i );
            List<LayoutBlock> blockBackgrounds = backgrounds.get( i );
            // Rows are computed per block, relative to the block's top, and include the edges of
            // its backgrounds.
            TreeSet<Integer> ys = new TreeSet<>();
            collectY( block, block.getY(), ys );
            for( LayoutBlock background : blockBackgrounds )
            {
                collectY( background, block.getY(), ys );
            }
            // A background above its block gives a negative first edge, and the band then starts
            // that much higher.
            int yOffset = block.getY() + ys.first();
            RowLayout rows = new RowLayout( toSizes( ys ) );
            HtmlTableBuilder builder = HtmlTableBuilder.create( yOffset, columns, rows );
            builder.prepare();
            // Backgrounds are rendered before the block, so the block's own items are placed after
            // them.
            for( LayoutBlock background : blockBackgrounds )
            {
                builder.renderBlock( shift( background, minX ) );
            }
            builder.renderBlock( shift( block, minX ) );
            document.writeBlock( builder );
        }
        document.finish();
        return document.getBytes();
    }

    /**
     * Moves a block so that the leftmost edge of the document is at 0, as the column layout expects.
     *
     * @param block the block
     * @param minX the leftmost edge
     * @return the block itself if no move is needed, else a moved copy
     */
    private static LayoutBlock shift( LayoutBlock block, int minX )
    {
        if( minX == 0 )
        {
            return block;
        }
        // Only x moves; rows are relative to each band, so y stays.
        LayoutBlock moved = LayoutBlock.create( block.getX() - minX, block.getY(), block.getWidth(), block.getHeight(), block.getBackColor() );
        // Copies, so the removals below leave the original block untouched.
        List<ContentElement> elements = new ArrayList<>( block.getElements() );
        List<ElementBox> boxes = new ArrayList<>( block.getBoxes() );
        List<LineElement> lines = new ArrayList<>( block.getLines() );
        // Replays the original interleaving of elements, boxes and lines. Each list is consumed
        // from its front, so the order entries must match the list sizes, or remove(0) throws.
        for( LayoutBlock.ItemType type : block.getItemOrder() )
        {
            switch( type )
            {
                case ELEMENT:
                    moved.addElement( elements.remove( 0 ) );
                    break;
                case BOX:
                    moved.addBox( boxes.remove( 0 ) );
                    break;
                case LINE:
                    moved.addLine( lines.remove( 0 ) );
                    break;
                default:
                    break;
            }
        }
        moved.finish();
        return moved;
    }

    /**
     * Adds the horizontal edges of a block and its items.
     */
    private static void collectX( LayoutBlock block, TreeSet<Integer> xs )
    {
        // Item positions are relative to their block; adding the block's x makes them document
        // positions.
        int x = block.getX();
        xs.add( x );
        xs.add( x + block.getWidth() );
        for( ContentElement element : block.getElements() )
        {
            xs.add( x + element.getX() );
            xs.add( x + element.getX() + element.getWidth() );
        }
        for( ElementBox box : block.getBoxes() )
        {
            xs.add( x + box.getX() );
            xs.add( x + box.getX() + box.getWidth() );
        }
        for( LineElement line : block.getLines() )
        {
            xs.add( x + line.getX() );
            xs.add( x + line.getX() + line.getWidth() );
        }
    }

    /**
     * Adds the vertical edges of a block and its items, relative to the band's top.
     */
    private static void collectY( LayoutBlock block, int bandY, TreeSet<Integer> ys )
    {
        // Relative to the band top, so the holding block starts at 0 and a background above it is
        // negative.
        int y = block.getY() - bandY;
        ys.add( y );
        ys.add( y + block.getHeight() );
        for( ContentElement element : block.getElements() )
        {
            ys.add( y + element.getY() );
            ys.add( y + element.getY() + element.getHeight() );
        }
        for( ElementBox box : block.getBoxes() )
        {
            ys.add( y + box.getY() );
            ys.add( y + box.getY() + box.getHeight() );
        }
        for( LineElement line : block.getLines() )
        {
            ys.add( y + line.getY() );
            ys.add( y + line.getY() + line.getHeight() );
        }
    }

    /**
     * The distances between following edges.
     */
    private static int[] toSizes( TreeSet<Integer> edges )
    {
        // An empty set or a single edge gives no sizes.
        int[] sizes = new int[Math.max( 0, edges.size() - 1 )];
        Integer last = null;
        int i = 0;
        for( Integer edge : edges )
        {
            if( last != null )
            {
                sizes[i++] = edge - last;
            }
            last = edge;
        }
        return sizes;
    }

    @Override
    @Nonnull
    public Layout getLayout()
    {
        return layout;
    }

    @Override
    @Nonnull
    public WriterCapabilities getCapabilities()
    {
        return capabilities;
    }

    /**
     * The CSS properties of a text run.
     *
     * @param fontContext the font of the run
     * @return the properties
     */
    static String toCss( FontContext fontContext )
    {
        FontLayout font = fontContext.getFontLayout();
        StringBuilder css = new StringBuilder();
        // Quotes are removed because the name sits in single quotes inside a double-quoted style
        // attribute.
        css.append( "font-family:'" ).append( font.getName().replace( "'", "" ).replace( "\"", "" ) ).append( "';" );
        // Twips / 20 = points: 240 twips gives "12.0pt".
        css.append( "font-size:" ).append( font.getSizeTwips() / 20f ).append( "pt;" );
        if( fontContext.isBold() )
        {
            css.append( "font-weight:bold;" );
        }
        if( fontContext.isItalic() )
        {
            css.append( "font-style:italic;" );
        }
        if( fontContext.isUnderline() || fontContext.isStrikethrough() )
        {
            // With both set this writes "underline line-through".
            css.append( "text-decoration:" ).append( fontContext.isUnderline() ? "underline" : "" )
               .append( fontContext.isUnderline() && fontContext.isStrikethrough() ? " " : "" )
               .append( fontContext.isStrikethrough() ? "line-through" : "" ).append( ';' );
        }
        int color = fontContext.getColor();
        // writeColor only writes to a MemoryStream, so a temporary stream turns the color into
        // text.
        com.inet.shared.utils.MemoryStream colorText = new com.inet.shared.utils.MemoryStream();
        HtmlUtils.writeColor( colorText, color );
        css.append( "color:" ).append( colorText.toString() ).append( ';' );
        return css.toString();
    }

    /**
     * The layout that collects the drawing calls of the pages into blocks.
     */
    private class EmailLayout implements FixedLayout, TableLayout
    {
        /** The open blocks; the innermost is last. */
        private final Deque<LayoutBlock> openBlocks = new ArrayDeque<>();

        /** The open subreports, each with the block it is placed in. */
        private final Deque<NestedLayout> subreports = new ArrayDeque<>();

        private Spannable text;

        private HtmlTable table;

        private Rectangle graphicsBounds;

        private BufferedImage graphicsImage;

        private Adornment graphicsAdornment;

        private String graphicsUrl;

        private String graphicsTitle;

        /**
         * Clears the state for a new page.
         */
        void reset()
        {
            // Blocks still open here are dropped unfinished; endPage closes them first.
            openBlocks.clear();
            subreports.clear();
            text = null;
            table = null;
        }

        /**
         * Closes blocks that are still open at the end of a page.
         */
        void closeOpenBlocks()
        {
            // Each endContainer call moves one block into blocks or into its subreport.
            while( !openBlocks.isEmpty() )
            {
                endContainer();
            }
        }

        /**
         * The block that takes the elements; a page without a container gets one.
         */
        private LayoutBlock current()
        {
            LayoutBlock block = openBlocks.peekLast();
            if( block == null )
            {
                // A page drawn without containers gets an implicit block at the top, as wide as
                // the page minus the left margin, with height 0 and no style.
                startContainer( 0, 0, pageWidth - leftMargin, 0, -1, false );
                block = openBlocks.peekLast();
            }
            return block;
        }

        @Override
        public void startBand( int y, int[] hardColumnWidths )
        {
            // the sections of the band come with their own containers
        }

        @Override
        public void endBand()
        {
            // nothing is kept per band
        }

        @Override
        public void startContainer( int x, int y, int width, int height, int blockStyle, boolean inlineContainer )
        {
            // Top-level y is page-relative and gets the page offset. Inside a subreport, y stays
            // relative to the subreport.
            int absoluteY = subreports.isEmpty() ? pageOffset + y : y;
            // A negative height is clamped to 0.
            openBlocks.addLast( LayoutBlock.create( x, absoluteY, width, Math.max( 0, height ), blockStyle ) );
        }

        @Override
        public void endContainer()
        {
            LayoutBlock block = openBlocks.pollLast();
            if( block == null )
            {
                return;
            }
            block.finish();
            // The size is counted after removal. Example: one block open when the subreport starts
            // gives base 1; its section closes at size 1 and goes to the subreport, while the
            // outer block closes at size 0 and becomes top-level.
            if( !subreports.isEmpty() && openBlocks.size() >= subreportDepthBase() )
            {
                // a section of a subreport: placed into the subreport
                subreports.peekLast().addChild( block );
            }
            else
            {
                blocks.add( block );
                // Each top-level block takes the backgrounds gathered since the previous one, so
                // blocks and backgrounds stay index-aligned.
                backgrounds.add( new ArrayList<>( pendingBackgrounds ) );
                pendingBackgrounds.clear();
                // The block's y is absolute, so this is the bottom within the whole email.
                pageBottom = Math.max( pageBottom, block.getY() + block.getHeight() );
            }
        }

        /**
         * The number of blocks that were open when the innermost subreport started.
         */
        private int subreportDepthBase()
        {
            // 0 without a subreport, so every closed block then counts as top-level.
            return subreportDepths.isEmpty() ? 0 : subreportDepths.peekLast();
        }

        private final Deque<Integer> subreportDepths = new ArrayDeque<>();

        @Override
        public void startSubreport( int x, int y, int width, int height, Adornment adornment, String subRepTmpl )
        {
            // Anchored to the current block, which creates an implicit container if none is open.
            NestedLayout nested = NestedLayout.create( x, y, width, height, adornment, null, current() );
            subreports.addLast( nested );
            // Kept in step with subreports: one entry per open subreport.
            subreportDepths.addLast( openBlocks.size() );
        }

        @Override
        public void endSubreport()
        {
            NestedLayout nested = subreports.pollLast();
            // Popped before the null check so both deques stay the same length.
            subreportDepths.pollLast();
            if( nested == null )
            {
                return;
            }
            nested.layout();
            List<LayoutBlock> nestedBackgrounds = nested.getElements();
            // Backgrounds of a nested subreport become children of the enclosing subreport. Only
            // the outermost one hands them to the next top-level block.
            if( subreports.isEmpty() )
            {
                // the backgrounds are drawn in the band of the outermost block that holds the subreport
                pendingBackgrounds.addAll( nestedBackgrounds );
            }
            else
            {
                for( LayoutBlock background : nestedBackgrounds )
                {
                    subreports.peekLast().addChild( background );
                }
            }
        }

        /** Backgrounds of subreports that wait for their block to end. */
        private final List<LayoutBlock> pendingBackgrounds = new ArrayList<>();

        @Override
        public void startGroup( int level, String content, String style )
        {
            // an email has no group tree
        }

        @Override
        public void endGroup()
        {
            // an email has no group tree
        }

        @Override
        public void startTextBox( int x, int y, int width, int height, boolean canGrow, Adornment adornment, int verticalAlign, int rotation,
                                  int glyphOrientation, String url, String tooltip, boolean html )
        {
            text = new Spannable( x, y, width, height, adornment, verticalAlign, url, tooltip );
        }

        @Override
        public void drawChunk( Chunk chunk, int left, int baselineTop, int lineGap )
        {
            // Chunks outside a text box are ignored.
            if( text == null )
            {
                return;
            }
            switch( chunk.getChunkType() )
            {
                case Chunk.TEXT_CHUNK:
                    TextChunk textChunk = (TextChunk)chunk;
                    text.addText( textChunk.getText(), toCss( textChunk.getFontContext() ) );
                    break;
                case Chunk.LINEBREAK_CHUNK:
                    text.addLineBreak();
                    break;
                default:
                    // bullets, lists and indents are written as their text chunks
                    break;
            }
        }

        @Override
        public void endTextBox()
        {
            Spannable finished = text;
            text = null;
            if( finished == null )
            {
                return;
            }
            // Inside a table, content goes to the table, not to the current block.
            if( table != null )
            {
                table.addContent( finished );
            }
            else
            {
                current().addElement( finished );
            }
        }

        @Override
        public void drawBox( int x, int y, int width, int height, Adornment adornment, String hyperlink, String tooltip, boolean borderAsFill )
        {
            ElementBox box = new ElementBox( x, y, width, height, adornment, hyperlink, tooltip );
            if( table != null )
            {
                table.addBox( box );
            }
            else
            {
                current().addBox( box );
            }
        }

        @Override
        public void drawLine( int x, int y, int width, int height, Adornment adornment, boolean flag )
        {
            // The larger extent decides the direction, and a square counts as horizontal. The
            // other extent is set to 0.
            boolean horizontal = width >= height;
            LineElement line = new LineElement( x, y, horizontal ? width : 0, horizontal ? 0 : height, adornment.getLineStyle( horizontal ),
                                                adornment.getBorderColor(), adornment.getLineWidth() );
            if( table != null )
            {
                table.addLine( line );
            }
            else
            {
                current().addLine( line );
            }
        }

        @Override
        public byte[] drawImage( Image image, byte[] imageData, String mimeType, Rectangle bounds, Rectangle clipRect, Adornment adornment,
                                 String hyperlink, String tooltip )
        {
            BufferedImage buffered = toBufferedImage( image );
            // The clip rectangle, when given, decides the place in the grid; the full bounds are
            // kept as a second rectangle.
            Rectangle layoutBounds = clipRect != null ? new Rectangle( clipRect ) : new Rectangle( bounds );
            FlexibleElement element = new FlexibleElement( buffered, imageData, layoutBounds, new Rectangle( bounds ), adornment, hyperlink, tooltip );
            if( table != null )
            {
                table.addImage( element );
            }
            else
            {
                current().addElement( element );
            }
            // The given data is returned unchanged, null included.
            return imageData;
        }

        @Override
        public Graphics2D createGraphics( int x, int y, int width, int height, Adornment cellStyle, String hyperlink, String tooltip )
        {
            // At least 1 pixel, because BufferedImage rejects a width or height of 0.
            int w = Math.max( 1, HtmlUtils.twipsToPixels( width ) );
            int h = Math.max( 1, HtmlUtils.twipsToPixels( height ) );
            graphicsImage = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
            graphicsBounds = new Rectangle( x, y, width, height );
            graphicsAdornment = cellStyle;
            graphicsUrl = hyperlink;
            graphicsTitle = tooltip;
            Graphics2D g = graphicsImage.createGraphics();
            // the drawing is made in twips
            g.scale( w / (double)Math.max( 1, width ), h / (double)Math.max( 1, height ) );
            return g;
        }

        @Override
        public void removeGraphics( Graphics2D g, Exception e )
        {
            g.dispose();
            // A drawing that failed is not added, but the image state is cleared either way.
            if( e == null && graphicsImage != null )
            {
                drawImage( graphicsImage, null, "image/png", graphicsBounds, null, graphicsAdornment, graphicsUrl, graphicsTitle );
            }
            graphicsImage = null;
        }

        @Override
        public void startSignature( int top, int left, int w, int h, Adornment adornment, CertificateInfo certificate ) throws ReportException
        {
            // Signatures abort the rendering, unlike the other unsupported features, which are
            // skipped.
            throw new ReportException( "Feature not supported for this format", 0 );
        }

        @Override
        public void endSignature()
        {
            // signatures are not written
        }

        @Override
        public void drawFormField( int top, int left, int width, int height, Adornment adornment, int formType, String[] formArgs,
                                   FontContext fontContext, String title )
        {
            // form fields are drawn as their box, an email can not hold a form
            drawBox( top, left, width, height, adornment, null, title, false );
        }

        @Override
        public void drawSorting( int top, int left, int width, int height, Adornment adornment, String title, String style, boolean hasLabel,
                                 boolean sortTextBox )
        {
            // an email can not sort: the sorting control is left out
        }

        @Override
        public void startTable( int x, int y, int[] columnWidths, int[] rowHeights, Adornment adornment, String url, String tooltip,
                                Insets margins )
        {
            table = HtmlTable.create( x, y, new ColumnLayout( columnWidths ), new RowLayout( rowHeights ), true, adornment, url, tooltip );
        }

        @Override
        public void startRow()
        {
            // Rows and cells are only valid between startTable and endTable, since table is null
            // otherwise.
            table.startRow();
        }

        @Override
        public void startCell( int column, int row, int colSpan, int rowSpan, CellAdornment cellAdornment, Adornment adornment, Insets margins,
                               int verticalAlign, int rotation, int glyphOrientation, String url, String tooltip )
        {
            table.startCell( colSpan, rowSpan, cellAdornment, margins, url, tooltip );
        }

        @Override
        public void endCell()
        {
            table.endCell();
        }

        @Override
        public void endRow()
        {
            table.endRow();
        }

        @Override
        public void endTable()
        {
            HtmlTable finished = table;
            // Cleared before adding, so the finished table goes to the current block and not into
            // itself.
            table = null;
            finished.close();
            current().addElement( finished );
        }
    }

    /**
     * Copies an image into a buffered image.
     */
    private static BufferedImage toBufferedImage( Image image )
    {
        // A BufferedImage is used as it is, without copying.
        if( image instanceof BufferedImage )
        {
            return (BufferedImage)image;
        }
        // getWidth(null) and getHeight(null) return -1 while the size is unknown, so both are kept
        // at least 1.
        int w = Math.max( 1, image.getWidth( null ) );
        int h = Math.max( 1, image.getHeight( null ) );
        BufferedImage buffered = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = buffered.createGraphics();
        g.drawImage( image, 0, 0, null );
        g.dispose();
        return buffered;
    }
}

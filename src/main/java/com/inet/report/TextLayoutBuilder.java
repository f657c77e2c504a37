/*
 * Positions the chunks of each laid-out line and passes them, with absolute coordinates, to a
 * ReportRenderer through drawChunk. setElement has to be called before the lines of an element
 * arrive: it resets the counters and takes the element's position, size, rotation, font layout and
 * vertical alignment offset. processLine then runs once per line, in order. It moves y and
 * baseline down, starts x according to the line alignment, draws a synthetic LineBreakChunk and
 * then each chunk, sending text to drawTextChunk and rotating images with rotateImage when needed.
 * x, y, baseline, lineSpacing, pendingBreaks, fontLayout and glyphOrientation carry over from one
 * line to the next.
 */
package com.inet.report;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.ChunkLine;
import com.inet.report.layout.ImageChunk;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.LineProcessor;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.RendererUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Line processor that positions the chunks of each line and passes them to a renderer. This layouter supports
 * special lines as LineBreakChunk.
 *
 */
public class TextLayoutBuilder extends LineProcessor {

    /**
     * The x position counter.
     */
    int x;

    /**
     * The line width for counting.
     */
    int lineWidth;

    /**
     * The base line from the top for the next line.
     */
    int baseline;

    /**
     * The Y position of the next line.
     */
    int y;

    /**
     * The line spacing used for lines without an own spacing.
     */
    int lineSpacing;

    /**
     * Lines without text to add for spacing.
     */
    int pendingBreaks;

    /**
     * The left position.
     */
    int left;

    /**
     * The top of the line.
     */
    int top;

    /**
     * The rotation of the layouted element.
     */
    int rotation;

    /**
     * The renderer drawer for later building.
     */
    ReportRenderer<?> drawer;

    /**
     * Element width, copied in setElement and used to mirror coordinates for rotations of 180 and
     * 270.
     */
    int width;

    /**
     * Element height, copied in setElement and used to mirror coordinates for rotations of 90 and
     * 180.
     */
    int height;

    /**
     * With rightToLeft, right-aligned lines are filled from the right edge and their chunks are
     * drawn in reverse order.
     */
    boolean rightToLeft;
    boolean ignoreRotation;
    boolean showBullets;
    /**
     * Indicates whether images are rotated together with the element.
     */
    final boolean useOriginalImages;

    /**
     * Delegates to the three-argument constructor with right-to-left forced, rotation honoured and
     * bullets shown, and so with useOriginalImages true.
     */
    TextLayoutBuilder() {
        this(true, false, true);
    }

    /**
     * Constructs the layouter that builds a complete layout.<br>
     *
     * @param rightToLeft true, if right to left mode is forced.
     * @param ignoreRotation true indicates that the rotation should be ignored.
     * @param showBullets flag to indicate that bullet points should be set
     */
    public TextLayoutBuilder(final boolean rightToLeft, final boolean ignoreRotation, final boolean showBullets) {
        // useOriginalImages is always true here, so images are rotated with the element whenever
        // rotation is not ignored.
        this(rightToLeft, ignoreRotation, showBullets, true);
    }

    /**
     * Constructs the layouter that builds a complete layout.<br>
     *
     * @param rightToLeft true, if right to left mode is forced.
     * @param ignoreRotation true indicates that the rotation should be ignored.
     * @param showBullets flag to indicate that bullet points should be set
     * @param useOriginalImages false, if images should not be rotated together with the element
     */
    public TextLayoutBuilder( final boolean rightToLeft, final boolean ignoreRotation, final boolean showBullets,
                              final boolean useOriginalImages ) {
        this.rightToLeft = rightToLeft;
        this.ignoreRotation = ignoreRotation;
        this.showBullets = showBullets;
        this.useOriginalImages = useOriginalImages;
    }

    /**
     * sets the current element to layout.
     *
     * @param e the layouted element
     * @param drawer the drawer to render to
     * @param height the pre calculated height.
     */
    void setElement( Element e, ReportRenderer<?> drawer, int height ) {
        // Takes the element origin, which every drawn coordinate is offset from.
        left = e.getX();
        top = e.getY();
        rotation = TextPropertiesHelper.evalTextRotation( (TextProperties)e );
        this.width = e.getWidth();
        this.height = e.getHeight();
        this.drawer = drawer;
        // For 90 and 270 the lines run along the element's height, so that becomes the line width;
        // for example width 2000, height 500 and rotation 90 give lineWidth 500.
        lineWidth = rotation == 90 || rotation == 270 ? this.height : this.width;
        // The counters are reset so that nothing from the previous element leaks into this layout.
        y = 0;
        x = 0;
        baseline = 0;
        pendingBreaks = 0;
        lineSpacing = 0;
        // fontLayout is replaced only when the element has a FontContext; otherwise the value from
        // earlier text chunks stays.
        if( e instanceof AbstractFontElement ) {
            FontContext context = ( (AbstractFontElement)e ).getFontContext();
            if( context != null ) {
                fontLayout = context.getFontLayout();
            }
        }
        if( e instanceof TextProperties ) {
            glyphOrientation = ( (TextProperties)e ).getGlyphOrientation();
        }
        // Extent along which lines stack: the height when unrotated or at 180, the width at 90 or
        // 270.
        int baseSize = rotation == 0 || rotation == 180 ? this.height : this.width;
        // A vertical offset is applied only when the content is shorter than that extent; with
        // baseSize 1000 and height 400, middle gives y = 300, bottom gives y = 600, and any other
        // alignment keeps y at 0.
        if( height < baseSize ) {
            switch( RendererUtils.getVerticalAlignment( e ) ) {
                case 2: // middle
                    y = ( baseSize - height ) / 2;
                    break;

                case 3: // bottom
                    y = baseSize - height;
                    break;
            }
        }
    }

    /**
     * @see com.inet.report.layout.LineProcessor#processLine(com.inet.report.layout.ChunkLine)
     */
    @Override
    public boolean processLine( ChunkLine line ) throws LayoutException {
        // A non-zero spacing means the line carries its own spacing.
        int relSpacing = line.getLineSpacing();

        if( relSpacing != 0 ) {
            // The first known spacing becomes the default, and empty lines counted while no
            // spacing was known are now added; for example, 2 pending breaks with spacing 240 move
            // y down by 480.
            if( lineSpacing == 0 ) {
                lineSpacing = relSpacing;
            }
            y += pendingBreaks * lineSpacing;
            pendingBreaks = 0;
        }

        // The baseline sits one ascent below the top of the line.
        baseline = y + line.getAscent();
        // Glyph orientations 1 and 2 push the baseline further down by half the descent plus the
        // leading.
        if( glyphOrientation == 2 || glyphOrientation == 1 ) {
            baseline += line.getDescent() / 2 + line.getLeading();
        }

        ArrayList<Chunk> chunks = line.getChunks();
        int align = line.getAlignment();

        boolean rtlLine = false;
        switch( align ) {
            case 2: // center
                // Centering uses half the free space; for example, free space 600 and left indent
                // 100 start x at 400.
                x = line.getFreeSpace() / 2;
                x += line.getLeftIndent();
                break;
            case 3: // right
                rtlLine = rightToLeft;
                if( rightToLeft ) {
                    // Right-to-left right-aligned lines start at the right edge, and x moves
                    // leftwards as chunks are drawn.
                    x = lineWidth;
                    x -= line.getRightIndent();
                    if( line.hasHangingIndent() ) {
                        x -= line.getHangingIndent();
                    }
                } else {
                    x = line.getFreeSpace();
                    x += line.getLeftIndent();
                }
                if( glyphOrientation == 2 ) {
                    x -= line.getLeading();
                }
                break;
            default:
                x = 0;
                if( glyphOrientation == 1 ) {
                    x += line.getLeading();
                }
                x += line.getLeftIndent();
                break;
        }

        // The hanging indent is added for every alignment, so on a right-to-left right-aligned
        // line it cancels the subtraction above.
        if( line.hasHangingIndent() ) {
            x += line.getHangingIndent();
        }

        // isFirst marks the first text chunk; chunkNum counts the chunks consumed, cl counts those
        // still to draw, and takeFirst picks index 0 once for right-to-left lines.
        boolean isFirst = true;
        int length = chunks.size();
        int chunkNum = 0;
        int cl = length;
        boolean takeFirst = true;
        // A line break chunk is drawn at 0,0 before the content unless the line already starts
        // with one; an empty line gets it only when it is the first line of the paragraph.
        if( ( line.isFirstLine() || length > 0 ) && ( length <= 0 || !( chunks.get( 0 ) instanceof LineBreakChunk ) ) ) {
            Chunk chunk = new LineBreakChunk( line.getParagraphFormat() );
            ( (LineBreakChunk)chunk ).setLineBreak( true );
            ( (LineBreakChunk)chunk ).setFirstLine( line.isFirstLine() );
            ( (LineBreakChunk)chunk ).setLastLine( line.isLastLine() );
            drawer.drawChunk( chunk, 0, 0, align );
            // Since the leading break was synthesised, a right-to-left line does not take chunk 0
            // first; with 3 chunks the order becomes 2, 1, 0 instead of 0, 2, 1.
            if( rtlLine ) {
                takeFirst = false;// the first position chunk was used
                chunkNum = 1;
            }
        }
        while( cl > 0 ) {
            // right to left lines take the first chunk once, then the chunks from the end
            int ichunkNum = takeFirst ? 0 : length - chunkNum;
            // Right-to-left lines index from the end; left-to-right lines go in order.
            Chunk chunk = chunks.get( rtlLine ? ichunkNum : chunkNum );
            takeFirst = false;
            switch( chunk.getChunkType() ) {
                case 1: { // text
                    TextChunk text = (TextChunk)chunk;
                    // When going leftwards, x moves before drawing so that it marks the chunk's
                    // left edge.
                    if( rtlLine ) {
                        x -= text.getWidth();
                    }
                    if( cl == 1 ) {
                        text.setLast( true );
                    }
                    text.setFirst( isFirst );
                    // The advance is taken before a justified chunk is reset to its natural string
                    // width, so spacing follows the justified width while the glyphs draw at
                    // natural width.
                    int nextX = text.getWidth();
                    if( align == 4 ) { // justify
                        text.setWidth( text.getFontLayout().stringWidth( text.getText() ) );
                    }
                    drawTextChunk( text, align, relSpacing, line.getDescent(), glyphOrientation );
                    if( !rtlLine ) {
                        x += nextX;
                    }
                    isFirst = false;
                    break;
                }
                case 2: // line break
                    // A break moves the line down by its own height, or by the current spacing if
                    // it has none; skipped breaks and break-only chunks after the first line do
                    // not move it.
                    if( !line.isSkipLineBreak() && ( line.isFirstLine() || !( (LineBreakChunk)chunk ).isOnlyLineBreak() ) ) {
                        int breakHeight = ( (LineBreakChunk)chunk ).getHeight();
                        if( breakHeight == 0 ) {
                            breakHeight = lineSpacing;
                        }
                        y += breakHeight;
                        baseline += breakHeight;
                        // If there is still no height, the break is counted and added once a
                        // spacing is known.
                        if( breakHeight == 0 ) {
                            pendingBreaks++;
                        }
                    }
                    // Only the last chunk of the line takes over the line's last-line state.
                    if( cl == 1 ) {
                        chunk.setLast( line.isLastLine() );
                    }
                    ( (LineBreakChunk)chunk ).setFirstLine( line.isFirstLine() && !line.isSkipLineBreak() );
                    ( (LineBreakChunk)chunk ).setLastLine( line.isLastLine() );
                    drawer.drawChunk( chunk, 0, 0, align );
                    break;

                default:
                    // Chunks of type 7 are skipped on right-to-left lines, without drawing or
                    // moving x.
                    if( rtlLine && chunk.getChunkType() == 7 ) {
                        break;
                    }
                    int drawX = 0;
                    int drawY = 0;
                    FontLayout lastFontLayout = fontLayout;
                    // Rotated coordinates are used only when a font layout is known; 180 mirrors
                    // both axes, 90 runs x upward from the bottom edge, and 270 runs x downward
                    // from the top.
                    if( rotation != 0 && !ignoreRotation && lastFontLayout != null ) {
                        if( rotation == 180 ) {
                            drawX = left + this.width - x;
                            drawY = top + this.height - this.baseline;
                        } else if( rotation == 90 ) {
                            drawX = left + this.baseline;
                            drawY = top - x + this.height;
                        } else if( rotation == 270 ) {
                            drawX = left + this.width - this.baseline;
                            drawY = top + x;
                        }
                    } else {
                        drawX = left + x;
                        drawY = top + this.baseline;
                    }
                    if( chunk.getChunkType() == 3 ) { // bullet
                        BulletChunk bullet = ( (BulletChunk)chunk );
                        // Only bullet types up to 2 get the rotation-dependent shift by their
                        // height offset and the constant 45.
                        if( bullet.getBulletType() <= 2 ) {// only the characters corrected
                            switch( rotation ) {
                                case 90:
                                    drawY += bullet.getHeightOffset() - 45; // base line - offset
                                    drawX -= bullet.getHeightOffset() + 45; // shift to the baseline
                                    break;
                                case 180:
                                    drawY += 2 * bullet.getHeightOffset() - 45; // base line - offset = - (- 2
                                                                                // * offset) + 45 for size
                                    drawX -= 45; // shift left a bit
                                    break;
                                case 270:
                                    drawY += bullet.getHeightOffset(); // base line - offset = - (- 2 * offset) +
                                                                       // 45
                                    drawX += bullet.getHeightOffset() - 45;
                                    break;
                                default: // do nothing
                                    break;
                            }
                        }
                    } else if( chunk.getChunkType() == 6 ) { // image
                        ImageChunk image = (ImageChunk)chunk;
                        // The rotated copy is used only when rotation is honoured and
                        // useOriginalImages is set; otherwise the image chunk is drawn as it is.
                        boolean needsRawImage = !( !ignoreRotation && useOriginalImages );
                        switch( rotation ) {
                            case 90: // The image chunk is always created with unrotated size!!!
                                if( !needsRawImage ) {
                                    BufferedImage buff = rotateImage( image.getImage(), rotation );
                                    // A quarter turn swaps the image sides, so width and height
                                    // are passed to the new chunk in swapped order.
                                    chunk = new ImageChunk( buff, image.getHeight(), image.getWidth() );
                                    switch( align ) {
                                        case 2:
                                            // Pixel sizes are scaled by 15 before they shift draw
                                            // coordinates.
                                            drawY -= buff.getHeight() / 2 * 15;
                                            break;
                                        case 3:
                                            break;
                                        default:
                                            drawY -= buff.getHeight() * 15;
                                            break;
                                    }
                                    drawX -= buff.getWidth() * 15;
                                }
                                break;
                            case 180:
                                if( !needsRawImage ) {
                                    BufferedImage buff = rotateImage( image.getImage(), rotation );
                                    chunk = new ImageChunk( buff, image.getWidth(), image.getHeight() );
                                    switch( align ) {
                                        case 2:
                                            drawX -= buff.getWidth() / 2 * 15;
                                            break;
                                        case 3:
                                            break;
                                        default:
                                            drawX -= buff.getWidth() * 15;
                                            break;
                                    }
                                }
                                break;
                            case 270:
                                if( !needsRawImage ) {
                                    BufferedImage buff = rotateImage( image.getImage(), rotation );
                                    chunk = new ImageChunk( buff, image.getHeight(), image.getWidth() );
                                    switch( align ) {
                                        case 2:
                                            drawY -= ( buff.getHeight() / 2 ) * 15;
                                            break;
                                        case 3:
                                            drawY -= buff.getHeight() * 15;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // no need to shift up
                                break;
                            // An unrotated image is anchored at the baseline, so it is moved up by
                            // its full height; right alignment moves it left by its width,
                            // centering by half.
                            case 0:
                                if( align == 3 ) {
                                    drawX -= image.getWidth() * 15;
                                } else if( align == 2 ) {
                                    drawX -= image.getWidth() * 15 / 2;
                                }
                                drawY -= image.getHeight() * 15;
                                break;
                        }
                    }
                    drawer.drawChunk( chunk, drawX, drawY, align );
                    // Every chunk except text advances x here; text advances inside its own case.
                    x += rtlLine ? -chunk.getWidth() : chunk.getWidth();
                    break;
            }
            // Clearing the flag after the first chunk means only that chunk's line break is
            // suppressed.
            if( line.isSkipLineBreak() ) {
                line.setSkipLineBreak( false );
            }
            chunkNum++;
            cl--;
        }
        // end drawing
        // keep the spacing of this line if it has its own spacing or the paragraph uses the default spacing
        if( relSpacing != 0
                || ( line.getParagraphFormat() != null && ( line.getParagraphFormat().getLineSpacingAbsolute() == 0 || line.getParagraphFormat().getLineSpacingRelative() == 0 ) ) ) {
            // The spacing is replaced, possibly by 0, when the line has its own spacing or its
            // paragraph has a zero absolute or relative spacing; otherwise the previous spacing
            // carries on.
            lineSpacing = relSpacing;
        }
        y += lineSpacing;
        if( glyphOrientation == 2 || glyphOrientation == 1 ) {
            y += line.getDescent() / 2 + line.getLeading();
        }
        // Empty lines that occur while no spacing is known are counted so that they can be added
        // later.
        if( lineSpacing == 0 ) {
            if( line.isEmptyLine() ) {
                pendingBreaks++;
            }
        }
        return true;
    }

    /**
     * Updated by setElement and by each drawn text chunk, so images and bullets use the font of
     * the last text chunk for their rotation check.
     */
    private FontLayout fontLayout = null;

    private int glyphOrientation;

    /**
     * Unlike other chunks, text is always placed with rotation applied unless it is ignored, and
     * the chunk's own font layout is read without a null check.
     */
    private final void drawTextChunk( TextChunk chunk, int align, int relSpacing, int descent, int glyphOrientation ) {
        int drawX = 0;
        int drawY = 0;
        FontLayout lastFontLayout = chunk.getFontContext().getFontLayout();
        fontLayout = lastFontLayout;
        int finalBaseline = baseline;
        // For orientations 1 and 2 the baseline moves by descent - (relSpacing - ascent) / 2; with
        // ascent 200, spacing 300 and descent 50 the net shift is 0, while orientation 3 would
        // give (200 - 300) / 2 = -50.
        if( glyphOrientation == 2 || glyphOrientation == 1 ) {
            finalBaseline += descent - ( relSpacing - lastFontLayout.getAscent() ) / 2;
        } else if( glyphOrientation == 3 ) {
            finalBaseline += ( lastFontLayout.getAscent() - relSpacing ) / 2;
        }
        if( rotation != 0 && !ignoreRotation ) {
            // At 180 the chunk's right edge is mirrored, so its full width is subtracted; with
            // left 0, width 1000, x 100 and w 200, drawX is 700.
            if( rotation == 180 ) {
                int w = chunk.getWidth();
                if( align == 4 ) { // justify
                    w = lastFontLayout.stringWidth( chunk.getText() );
                }
                drawX = left + this.width - x - w;
                drawY = top + height - finalBaseline;
            } else if( rotation == 90 ) {
                drawX = left + finalBaseline;
                drawY = top - x + height;
            } else if( rotation == 270 ) {
                drawX = left + this.width - finalBaseline;
                drawY = top + x;
            }
        } else {
            drawX = left + x;
            drawY = top + finalBaseline;
        }
        drawer.drawChunk( chunk, drawX, drawY, align );
    }

    /**
     * Rotates the image
     *
     * @param image the image to translate
     * @param rotation the angle in degree.
     * @return a new created and rotated image of the given one.
     */
    private @Nonnull BufferedImage rotateImage( @Nonnull BufferedImage image, int rotation ) {
        // Angles are in Java2D radians, where positive values turn toward positive y; 90 uses 3π/2
        // and 270 uses π/2.
        double angle = 0;
        int buffWidth, buffHeight;
        switch( rotation ) {
            case 90:
                angle = 3d * ( Math.PI / 2d );
                buffHeight = image.getHeight( null );
                buffWidth = image.getWidth( null );
                break;
            case 180:
                angle = Math.PI;
                buffHeight = image.getWidth( null );
                buffWidth = image.getHeight( null );
                break;
            case 270:
                angle = Math.PI / 2;
                buffHeight = image.getHeight( null );
                buffWidth = image.getWidth( null );
                break;
            default:
                buffHeight = image.getWidth( null );
                buffWidth = image.getHeight( null );
                break;
        }
        // buffHeight is passed as the width and buffWidth as the height, so the canvas swaps sides
        // only for 90 and 270; a 100×40 image at 90 gets a 40×100 canvas.
        BufferedImage rotated = new BufferedImage( buffHeight, buffWidth, BufferedImage.TYPE_4BYTE_ABGR );
        Graphics2D g = (Graphics2D)rotated.getGraphics();
        // rotate and move the origin back into the visible area
        g.rotate( angle );
        // The translate runs before the rotation is applied to drawing, so the rotated image lands
        // inside the canvas; at 90, pixel (0,0) of a 100×40 image lands at (0,100).
        switch( rotation ) {
            case 90:
                g.translate( -buffWidth, 0 );
                break;
            case 180:
                g.translate( -buffHeight, -buffWidth );
                break;
            case 270:
                g.translate( 0, -buffHeight );
                break;
            default:
                break;
        }
        g.drawImage( image, 0, 0, image.getWidth( null ), image.getHeight( null ), null );
        return rotated;
    }
}

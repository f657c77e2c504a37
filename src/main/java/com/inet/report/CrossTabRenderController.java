package com.inet.report;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;

import javax.annotation.Nonnull;

import com.inet.lib.util.ColorUtils;
import com.inet.report.renderer.RendererUtils;
import com.inet.report.renderer.base.ElementRenderer;
import com.inet.report.renderer.base.FieldFormatRenderer;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.base.SectionRenderer;
import com.inet.report.renderer.base.TextElementRenderer;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.renderer.doc.controller.CellRenderer;
import com.inet.report.renderer.doc.controller.ElementTag;

/**
 * Draws the cells of a cross tab with the drawing methods of a renderer: the elements of the cells with the element
 * methods of the renderer, the grid lines and the cell backgrounds with the graphics of the renderer. The positions
 * are in twips.
 */
public class CrossTabRenderController implements CellRenderer {

    @Nonnull
    private final ReportRenderer<?> renderer;

    /** the graphics for grid lines and backgrounds between begin and flush, in twips */
    private Graphics2D graphics;

    /**
     * Creates a controller that draws with the given renderer.
     *
     * @param renderer the renderer that draws the cells
     */
    public CrossTabRenderController( @Nonnull ReportRenderer<?> renderer ) {
        this.renderer = renderer;
    }

    /**
     * Returns the renderer state of an element: the state of the current render session, else a new one.
     */
    private static ElementRenderer<? extends Element> getElementState( @Nonnull Element element ) {
        // A text or field draws with the state its session already holds; only an element without
        // one gets a newly created renderer.
        RenderSession session = RenderSession.getCurrent();
        ElementRenderer<? extends Element> state = session.getElementState( element );
        if( state == null ) {
            state = SectionRenderer.createElementRenderer( session, null, element );
        }
        return state;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int measureHeight( @Nonnull Element element ) throws ReportException {
        // the cells are laid out with the height of their elements
        return element.getHeight();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int measureRemainder( @Nonnull Element element ) {
        // The whole height counts as remainder, the same value that measureHeight returns.
        return element.getHeight();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawGridLine( Line2D line, CrossTabGridLineFormat gridLine ) {
        // Outside begin and flush there is no graphics; grid lines are then dropped without
        // notice.
        if( graphics == null ) {
            return;
        }
        graphics.setColor( ColorUtils.toJavaColor( gridLine.color ) );
        graphics.setStroke( createStroke( gridLine ) );
        graphics.draw( line );
        if( gridLine.style == 2 ) {
            // double line: the second line with a gap of twice the width
            int gap = gridLine.width * 2;
            // Exact comparison: only a line with equal y ends is horizontal and shifted down; any
            // other line, slanted ones too, is shifted right.
            boolean horizontal = line.getY1() == line.getY2();
            Line2D second = horizontal ? new Line2D.Double( line.getX1(), line.getY1() + gap, line.getX2(), line.getY2() + gap )
                            : new Line2D.Double( line.getX1() + gap, line.getY1(), line.getX2() + gap, line.getY2() );
            graphics.draw( second );
        }
    }

    /**
     * Creates the stroke of a grid line: dashed lines with dashes of 5 widths, dotted lines with dots of one width.
     */
    private static Stroke createStroke( CrossTabGridLineFormat gridLine ) {
        // A width of 0 or below still draws with width 1. Example for dashed width 2: 10 on, 10
        // off.
        float width = Math.max( 1, gridLine.width );
        switch( gridLine.style ) {
            case 3: // dashed
                return new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] { 5 * width, 5 * width }, 0.0f );
            case 4: // dotted
                // A single dash entry repeats, so dots and gaps are both one width long.
                return new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] { width }, 0.0f );
            default:
                return new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renderSection( CrossTabDescriptionSection section, int height, CellAdornment style, int offsetX, int offsetY ) throws ReportException {
        int count = section.getReportElementsCount();
        for( int i = 0; i < count; i++ ) {
            Element element = section.getReportElement( i );
            if( RendererUtils.isSuppressed( element ) ) {
                continue;
            }
            // Growing is switched off on the element itself and is not switched back after
            // drawing.
            element.setCanGrow( false );
            // Lines and boxes take the offset as coordinates; texts and fields are moved instead,
            // because their renderers read the position from the element.
            int x = element.getX() + offsetX;
            int y = element.getY() + offsetY;
            switch( element.getType() ) {
                case Element.LINE:
                    renderer.drawLine( x, y, x + element.getWidth(), y + element.getHeight(), (Line)element, false );
                    break;
                case Element.BOX:
                    renderer.drawLine( x, y, x + element.getWidth(), y + element.getHeight(), (AbstractLineElement)element, false );
                    break;
                case Element.TEXT:
                case Element.FIELD:
                    // The element is moved into the cell only for the drawing below; the finally
                    // block moves it back even when drawing throws, so the layout keeps its
                    // positions.
                    ReportUtils.moveComponentX( element, offsetX );
                    ReportUtils.moveComponentY( element, offsetY );
                    try {
                        if( element.getType() == Element.TEXT ) {
                            Text text = (Text)element;
                            if( text.getParagraphCount() == 0 ) {
                                text.addParagraph().addTextPart( "" ); // a text needs at least one paragraph
                            }
                            renderer.drawText( (TextElementRenderer)getElementState( text ), height );
                        } else {
                            // After the move getY() includes offsetY, so this is the height below
                            // the element's own y in the cell. Example: cell height 600, element
                            // at y 150 leaves 450.
                            renderer.drawField( (FieldFormatRenderer)getElementState( element ), height - ( element.getY() - offsetY ) );
                        }
                    } finally {
                        ReportUtils.moveComponentX( element, -offsetX );
                        ReportUtils.moveComponentY( element, -offsetY );
                    }
                    break;
                default:
                    // pictures, charts and other elements are not drawn in the cells of this output
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillShape( Shape shape, int color ) {
        if( graphics != null ) {
            graphics.setColor( ColorUtils.toJavaColor( color ) );
            graphics.fill( shape );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int renderCrossTab( int x, int y, int width, int height, @Nonnull CrossTab ct ) throws ReportException {
        // the cells are drawn directly, the cross tab takes the given height
        return height;
    }

    /**
     * Opens the graphics of the renderer, scaled to twips.
     */
    @Override
    public void begin() {
        // createGraphics may return null; grid lines and fills are then skipped until the next
        // begin.
        Graphics2D g = renderer.createGraphics();
        if( g != null ) {
            // Positions arrive in twips; scaling by 1/15 maps 1500 twips to 100 units of the
            // renderer's graphics.
            g.scale( 1 / 15.0, 1 / 15.0 );
        }
        graphics = g;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flushPage() {
        // the drawings are written when the graphics is disposed
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endPage() {
        // the drawings are written when the graphics is disposed
    }

    /**
     * Writes the grid lines and backgrounds: the graphics is disposed.
     */
    @Override
    public void flush() {
        if( graphics != null ) {
            // Disposing writes the drawings; clearing the field makes later draws no-ops and a
            // second flush harmless.
            graphics.dispose();
            graphics = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addOperation( @Nonnull ElementTag tag ) {
        // this output has no structure tags
    }
}

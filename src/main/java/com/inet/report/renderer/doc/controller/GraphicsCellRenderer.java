/*
 * Paints a whole cross tab into one BufferedGraphics2D, which the writer receives as a single
 * GraphicsItem. begin() creates the graphics, and every painting method uses it afterwards.
 * renderCrossTab lays out the cross tab through the writer, then scales, clips and moves the
 * graphics before adding the item. fillShape paints backgrounds at once, while drawGridLine only
 * collects lines into one path for each grid line format. flush() paints those paths with the
 * colour and stroke of their format, then disposes the graphics. Cell elements go through the
 * writer's render calls, and other elements are moved by the cell offset only for the length of
 * the call.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Box;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.DatabasePicture;
import com.inet.report.Element;
import com.inet.report.JavaBean;
import com.inet.report.Line;
import com.inet.report.Picture;
import com.inet.report.ReportException;
import com.inet.report.ReportUtils;
import com.inet.report.Section;
import com.inet.report.Text;
import com.inet.report.renderer.RendererUtils;
import com.inet.report.renderer.base.FieldFormatRenderer;
import com.inet.report.renderer.base.PictureRenderInfo;
import com.inet.report.renderer.base.TextElementRenderer;
import com.inet.report.renderer.doc.CellAdornment;

import java.awt.BasicStroke;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Cell renderer that paints a cross tab into a buffered graphics.
 */
public class GraphicsCellRenderer implements CellRenderer {

	/**
	 * Lays out the cross tab, receives the items and does the rendering of the cell elements.
	 */
	private DocumentReportRenderer writer;

	/**
	 * Null until begin() runs; flush() disposes it, so each cross tab needs a new begin().
	 */
	private BufferedGraphics2D graphics;

	/**
	 * Lines whose formats are equal by HashMap rules share one path, so each format is set up and
	 * painted only once in flush().
	 */
	private final HashMap<CrossTabGridLineFormat, GeneralPath> gridPaths = new HashMap<CrossTabGridLineFormat, GeneralPath>();

	/**
	 * The operation list of the writer. Operations added while measuring are removed again.
	 */
	@Nonnull
	private List<LayoutItem> operations;

	/**
	 * Creates a new cell renderer.
	 *
	 * @param writer the writer
	 * @param operations list of operations that is used by this cell renderer
	 */
	GraphicsCellRenderer( DocumentReportRenderer writer, @Nonnull List<LayoutItem> operations ) {
		this.writer = writer;
		this.operations = operations;
	}

	@Override
	public int measureHeight( @Nonnull Element element ) throws ReportException {
		// Renders with the element's height as the limit and a null filter, and returns the
		// writer's result.
		return writer.renderFormattedElement( ElementCellRenderer.getElementState( element ), element.getHeight(), null );
	}

	@Override
	public int measureRemainder( @Nonnull Element element ) {
		try {
			// The items added by the measuring render are cut off again, so measuring leaves the
			// operation list unchanged; the rules for the result match measureElement of
			// ElementCellRenderer.
			int size = operations.size();
			int remainingHeight = writer.renderFormattedElement( ElementCellRenderer.getElementState( element ), Integer.MAX_VALUE, null );
			operations.subList( size, operations.size() ).clear();
			if( remainingHeight > 0 ) {
				return remainingHeight - element.getY();
			}
		}
		catch( ReportException e ) {
			BaseUtils.error( e );
		}
		return element.getHeight();
	}

	/**
	 * Styles 1 and 2 are painted as filled rectangles; all other styles are stroked.
	 */
	private static boolean isFilledStyle( int style ) {
		switch( style ) {
			case 1:
			case 2: // double
				return true;
		}
		return false;
	}

	@Override
	public void drawGridLine( Line2D line, CrossTabGridLineFormat gridLine ) {
		final int style = gridLine.style;
		final int width = gridLine.width;
		// Only equal y values count as horizontal, so any other line is handled as vertical.
		boolean horizontal = ( line.getY1() == line.getY2() );
		boolean isFillStyle = isFilledStyle( style );
		int ofsX = 0;
		int ofsY = 0;
		// stroked lines are moved by half of their width
		int ofs = isFillStyle ? 0 : (int)( 0.5 * width );
		if( horizontal ) {
			line.setLine( line.getX1() + ofsX, line.getY1() + ofs + ofsY, line.getX2() + ofsX, line.getY2() + ofs + ofsY );
		}
		else {
			line.setLine( line.getX1() + ofsX + ofs, line.getY1() + ofsY, line.getX2() + ofs + ofsX, line.getY2() + ofsY );
		}
		// prepare path for rendering
		GeneralPath path = gridPaths.get( gridLine );
		if( path == null ) {
			path = new GeneralPath();
			gridPaths.put( gridLine, path );
		}
		if( isFillStyle ) {
			// use a filled rectangle instead of a line
			Rectangle2D lineRect;
			if( horizontal ) {
				// The rectangle starts at the line and extends by the line width down, or to the
				// right for a vertical line.
				lineRect = new Rectangle2D.Double( line.getX1(), line.getY1(), line.getX2() - line.getX1(), width );
			}
			else {
				lineRect = new Rectangle2D.Double( line.getX1(), line.getY1(), width, line.getY2() - line.getY1() );
			}
			path.append( lineRect, false );
		}
		else {
			path.append( line, false );
		}
		// add second line for double-line style
		if( style == 2 ) {
			int hatusize = width * 2;
			if( horizontal ) {
				path.append( new Rectangle2D.Double( line.getX1(), line.getY1() + hatusize, line.getX2() - line.getX1(), width ), false );
			}
			else {
				path.append( new Rectangle2D.Double( line.getX1() + hatusize, line.getY1(), width, line.getY2() - line.getY1() ), false );
			}
			path.append( line, false );
		}
	}

	@Override
	public void renderSection( CrossTabDescriptionSection section, int height, CellAdornment style, int offsetX, int offsetY ) throws ReportException {
		int elementCount = section.getReportElementsCount();
		// A section with no elements paints nothing.
		if( elementCount <= 0 ) {
			return;
		}
		for( int i = 0; i < elementCount; i++ ) {
			Element element = section.getReportElement( i );
			if( !RendererUtils.isSuppressed( element ) ) {
				// elements in cells must not grow
				element.setCanGrow( false );
				switch( element.getType() ) {
					case 37: { // line
						// The parent must be a Section, or the cast fails; its y and the cell
						// offset are added to the element's y.
						int y = element.getY() + offsetY + ( (Section)element.getParent() ).getY();
						int x = element.getX() + offsetX;
						writer.drawLine(
								x,
								y,
								x + element.getWidth(),
								y + element.getHeight(),
								(Line)element,
								false );
						break;
						}
					case 38: { // box
						int y = element.getY() + offsetY + ( (Section)element.getParent() ).getY();
						int x = element.getX() + offsetX;
						writer.drawBox(
								x,
								y,
								x + element.getWidth(),
								y + element.getHeight(),
								(Box)element,
								false );
						break;
						}
					default:
						try {
							// The element is moved in place so the writer paints it in the cell;
							// the finally block moves it back even when rendering throws, so the
							// report keeps its positions.
							ReportUtils.moveComponentX( element, offsetX );
							ReportUtils.moveComponentY( element, offsetY );
							switch( element.getType() ) {
								case 68: // java bean
									writer.renderJavaBean( (JavaBean)element );
									break;
								case 35: { // text
									Text text = (Text)element;
									if( text.getParagraphCount() == 0 ) {
										text.addParagraph().addTextPart( "" ); // a text needs at least one paragraph
									}
									writer.renderText( (TextElementRenderer)ElementCellRenderer.getElementState( text ), height );
									break;
									}
								case 36: { // field
									// Because the element was moved, its y minus offsetY is its
									// original y. Example: y 60 and offset 300 give 360 - 300 =
									// 60, leaving height - 60.
									writer.renderField( (FieldFormatRenderer)ElementCellRenderer.getElementState( element ), height - ( element.getY() - offsetY ) );
									break;
									}
								case 46: { // picture
									writer.renderPicture( new PictureRenderInfo( null, (Picture)element ), height - ( element.getY() - offsetY ) );
									break;
									}
								case 48: { // database picture
									writer.renderDatabasePicture( new PictureRenderInfo( null, (DatabasePicture)element ), height - ( element.getY() - offsetY ) );
									break;
									}
							}
						}
						finally {
							// move back
							ReportUtils.moveComponentX( element, -offsetX );
							ReportUtils.moveComponentY( element, -offsetY );
						}
						break;
				}
			}
		}
	}

	@Override
	public void fillShape( Shape shape, int color ) {
		// Backgrounds are painted at once with the given colour, so they lie under the grid lines
		// that flush() paints later.
		graphics.setColor( ColorUtils.toJavaColor( color ) );
		graphics.fill( shape );
	}

	@Override
	public int renderCrossTab( final int x, int y, final int width, final int height, @Nonnull CrossTab ct ) throws ReportException {
		// The writer's layout result is the bottom of the cross tab part, so the method returns
		// its height from y.
		int graphicHeight = writer.layoutCrossTab( ct, y, height );
		final double scaleFactor = 1d / 15;
		// clip and move the graphics to the area of this part of the cross tab
		graphics.scale( scaleFactor, scaleFactor );
		graphics.setDeviceClip( new Rectangle( x, y, width, height ) );
		graphics.translate( -x, -y );
		String svgNamePattern = RendererUtils.getSvgNamePattern( ct );
		String svgPattern = RendererUtils.getSvgPattern( ct );
		// The item holds the graphics itself, so anything painted on it later, such as the grid
		// lines in flush(), becomes part of this item.
		GraphicsItem item = new GraphicsItem( x, y, width, height, writer.createBorderAdornment( ct ), graphics, svgNamePattern, svgPattern );
		writer.addItem( item );
		return graphicHeight - y;
	}

	@Override
	public void begin() {
		// Must run before any painting method, since they all use this graphics.
		graphics = new BufferedGraphics2D( writer.getCapabilities() );
	}

	/**
	 * The backgrounds stay in the buffer of the cross tab's item; the grid lines follow them in flush().
	 */
	@Override
	public void endBackground() {
		// written with the grid lines
	}

	/**
	 * The grid lines go into the buffer that the item of the cross tab holds, so no new buffer is begun.
	 */
	@Override
	public void beginGridLines() {
		// the buffer of the backgrounds takes the lines
	}

	@Override
	public void flushPage() {
		// no outputs required
	}

	@Override
	public void endPage() {
		// no outputs required
	}

	/**
	 * Butt caps keep the strokes from reaching past the line ends. Example for width 15: dashed
	 * gives dashes and gaps of 75, dotted gives dashes and gaps of 15.
	 */
	private static Stroke createStroke( CrossTabGridLineFormat gridLine ) {
		float[] dashPattern;
		Stroke stroke;
		switch( gridLine.style ) {
			case 2: // double
				stroke = new BasicStroke( gridLine.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
				break;

			case 3: // dashed
				dashPattern = new float[] { 5 * ( gridLine.width ), 5 * ( gridLine.width ) };
				stroke = new BasicStroke( gridLine.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dashPattern, 0.0f );
				break;

			case 4: // dotted
				dashPattern = new float[] { gridLine.width };
				stroke = new BasicStroke( gridLine.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dashPattern, 0.0f );
				break;

			default:
				stroke = new BasicStroke( gridLine.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
		}
		return stroke;
	}

	/**
	 * Styles that count as filled are filled, and every other style is drawn with the stroke that
	 * fits its style.
	 */
	@Override
	public void flush() {
		// flush gridpaths
		for( Map.Entry<CrossTabGridLineFormat, GeneralPath> entry : gridPaths.entrySet() ) {
			CrossTabGridLineFormat gridLine = entry.getKey();
			boolean isFillStyle = isFilledStyle( gridLine.style );
			graphics.setColor( ColorUtils.toJavaColor( gridLine.color ) );
			if( isFillStyle ) {
				graphics.fill( entry.getValue() );
			}
			else {
				Stroke stroke = createStroke( gridLine );
				graphics.setStroke( stroke );
				graphics.draw( entry.getValue() );
			}
		}
		// The graphics is disposed and the paths are cleared, so the next cross tab starts with an
		// empty map and needs a new begin().
		graphics.dispose();
		gridPaths.clear();
	}

	@Override
	public void addOperation( @Nonnull ElementTag tag ) {
		// Tags go straight into the writer's item list, next to the GraphicsItem.
		writer.addItem( tag );
	}

}

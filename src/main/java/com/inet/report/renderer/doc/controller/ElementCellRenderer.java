/*
 * Turns the cells of a cross tab into layout items that the writer appends to its operation list.
 * renderSection adds an ElementFilter for the cell, then each unsuppressed element of the section
 * through the writer's render calls, then an EndCell. renderElement wraps one element in its own
 * ElementFilter and passes it to the writer's formatted rendering. measureElement renders into the
 * operation list and then removes what it added, so the list ends as it started. The remaining
 * methods each add one structure item, and element renderers come from the current RenderSession.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.AbstractLineElement;
import com.inet.report.BaseUtils;
import com.inet.report.BorderProperties;
import com.inet.report.Box;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabDescriptionSection;
import com.inet.report.DatabasePicture;
import com.inet.report.Element;
import com.inet.report.FieldElement;
import com.inet.report.JavaBean;
import com.inet.report.Line;
import com.inet.report.Picture;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Text;
import com.inet.report.TextProperties;
import com.inet.report.TextPropertiesHelper;
import com.inet.report.renderer.RendererUtils;
import com.inet.report.renderer.base.CrossTabState;
import com.inet.report.renderer.base.ElementRenderer;
import com.inet.report.renderer.base.FieldFormatRenderer;
import com.inet.report.renderer.base.PictureRenderInfo;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.base.SectionRenderer;
import com.inet.report.renderer.base.TextElementRenderer;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;

import java.awt.Insets;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Renders the elements of cross tab cells as layout items of the writer.
 */
public class ElementCellRenderer implements ElementRenderer2 {

	/**
	 * Gets every item and render call this class makes.
	 */
	private final DocumentReportRenderer writer;

	/**
	 * Only isHeaderRepeat is read; it decides whether the EndCell of a cell goes before or after
	 * the cell's elements.
	 */
	private final CrossTabState options;
	/**
	 * measureElement notes the size of this list before a measuring render and removes every item
	 * past that size afterwards.
	 */
	@Nonnull
	private List<LayoutItem> operations;

	/**
	 * Creates a new cell renderer.
	 *
	 * @param writer the writer
	 * @param options options of the current cross tab to handle
	 * @param operations list of operations that is used by this cell renderer
	 */
	public ElementCellRenderer( DocumentReportRenderer writer, CrossTabState options, @Nonnull List<LayoutItem> operations ) {
		this.writer = writer;
		this.options = options;
		this.operations = operations;
	}

	@Override
	public void renderElement( @Nonnull Element element, int x2, int y2, int width, int height, @Nonnull CellAdornment cellAdornment, @Nonnull Insets padding ) throws ReportException {
		// The element is cast to BorderProperties and TextProperties, so any element passed here
		// must implement both or a ClassCastException is thrown.
		@Nonnull
        final Adornment border = writer.createBorderAdornment( (BorderProperties)element );

		final int textRotation = TextPropertiesHelper.evalTextRotation( (TextProperties)element );
		final int glyphOrientation = TextPropertiesHelper.evalGlyphOrientation( (TextProperties)element );

		// The filter carries the cell box, the cell and element adornments, the padding, the
		// alignment, the text rotation and the SVG patterns, so the writer can place the element
		// inside the cell.
		ElementFilter cell = new ElementFilter(x2, y2, width, height, cellAdornment, border, padding,
				RendererUtils.getAlignment( element ), textRotation, glyphOrientation,
				RendererUtils.getSvgNamePattern( element ), RendererUtils.getSvgPattern( element ) );
		// A FieldElement needs a session renderer that is a FieldFormatRenderer; the element's own
		// height is the space it may use.
		ElementRenderer<? extends Element> renderer = ElementCellRenderer.getElementState( element );
		if( element instanceof FieldElement ) {
			writer.renderFormattedField( (FieldFormatRenderer)renderer, element.getHeight(), cell );
		}
		else {
			writer.renderFormattedElement( renderer, element.getHeight(), cell );
		}
	}

	@Override
	public int measureElement( @Nonnull Element element ) {
		try {
			// Worked example: with 10 items in the list and 3 added by the measuring render,
			// subList(10, 13).clear() brings the list back to 10 items.
			int size = operations.size();
			// Integer.MAX_VALUE as the available height keeps the content from being cut off, and
			// the null filter leaves the element unplaced.
			int remainingHeight = writer.renderFormattedElement( getElementState( element ), Integer.MAX_VALUE, null );
			operations.subList( size, operations.size() ).clear();
			// A positive result is a bottom edge, so the element's y is subtracted to give a
			// height; otherwise, or after a logged ReportException, the element's stored height is
			// used.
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
	 * Returns the {@link ElementRenderer} of the element from the current session or creates a new one.
	 *
	 * @param el the element
	 * @return an {@link ElementRenderer} instance for that element
	 */
	@SuppressWarnings("unchecked")
	static ElementRenderer<? extends Element> getElementState( @Nonnull Element el ) {
		// Needs a current render session, since its result is used with no null check.
		RenderSession current = RenderSession.getCurrent();
		@SuppressWarnings( { "rawtypes" })
		ElementRenderer elementState = current.getElementState( el );
		if( elementState == null ) {
			// not known to the session, so create a new one
			elementState = SectionRenderer.createElementRenderer( current, null, el );
		}
		return elementState;
	}

	@Override
	public void renderSection( @Nonnull CrossTabDescriptionSection section, final int x2, final int h1, final int w1, final int h2, int height, @Nonnull CellAdornment style )
			throws ReportException {
		// A cell without element border or padding, alignment 1, rotation 0 and no SVG patterns;
		// it marks the start of the cell's items.
		ElementFilter cell = new ElementFilter(x2, h1, w1, h2, style, null, null, 1, 0, 0, null, null );
		writer.addItem( cell );

		// With header repeat the cell is closed at once, so the elements follow the EndCell;
		// otherwise the EndCell comes after them.
		if( options.isHeaderRepeat() ) {
			writer.addItem( EndCell.INSTANCE );
		}
		int elementCount = section.getReportElementsCount();
		for( int i = 0; i < elementCount; i++ ) {
			Element element = section.getReportElement( i );
			if( !RendererUtils.isSuppressed( element ) ) {
				// elements in cells must not grow
				element.setCanGrow( false );
				switch( element.getType() ) {
					case 68: // java bean
						writer.renderJavaBean( (JavaBean)element );
						break;
					case 35: { // text
						Text text = (Text)element;
						if( text.getParagraphCount() == 0 ) {
							text.addParagraph().addTextPart( "" ); // a text needs at least one paragraph
						}
						// A text gets the whole section height, while fields and pictures get only
						// the space below their top, for example 300 - 60 = 240 for y 60.
						writer.renderText( (TextElementRenderer)getElementState( text ), height );
						break;
						}
					case 36: { // field
						writer.renderField( (FieldFormatRenderer)getElementState( element ), height - element.getY() );
						break;
						}
					case 46: { // picture
						writer.renderPicture( new PictureRenderInfo( null, (Picture)element ), height - element.getY() );
						break;
						}
					case 48: { // database picture
						writer.renderDatabasePicture( new PictureRenderInfo( null, (DatabasePicture)element ), height - element.getY() );
						break;
						}
					case 37: // line
					case 38: { // box
						AbstractLineElement lineElement = (AbstractLineElement)element;
						int offsX = 0;
						int offsY = 0;
						// Walks up the parents to the first Section and takes its position as the
						// offset; a parent that is not an Element ends the walk with offset 0.
						// Example: a line at y 30 in a section at y 120 is drawn from y 150.
						for( Object parent = lineElement.getParent(); parent != null; parent = ( (Element)parent ).getParent() ) {
							if( parent instanceof Section ) {
								offsY = ( (Section)parent ).getY();
								offsX = ( (Section)parent ).getX();
								break;
							}
							if( !( parent instanceof Element ) ) {
								break;
							}
						}

						if( lineElement.getType() == 37 ) {
							writer.drawLine(
									element.getX() + offsX,
									element.getY() + offsY,
									element.getX() + element.getWidth() + offsX,
									element.getY() + element.getHeight() + offsY,
									(Line)element,
									false );
						}
						else {
							writer.drawBox(
									element.getX() + offsX,
									element.getY() + offsY,
									element.getX() + element.getWidth() + offsX,
									element.getY() + element.getHeight() + offsY,
									(Box)element,
									false );
						}
						break;
						}
				}

			}
		}

		if( !options.isHeaderRepeat() ) {
			writer.addItem( EndCell.INSTANCE );
		}
	}

	@Override
	public void addCellBox( int x, int y, int @Nonnull [] xPoints, int @Nonnull [] yPoints, @Nonnull Adornment backgroundImage, String uid, String strKeyBackgroundImage, @Nonnull Insets marginInsets ) {
		// The table start takes the cell grid points, the background and the margins of the cross
		// tab.
		writer.addItem( new StartTable( x, y, xPoints, yPoints, backgroundImage, uid, strKeyBackgroundImage, marginInsets) );
	}

	@Override
	public void addPageBreak() {
		writer.addItem( PageBreak.INSTANCE );
	}

	@Override
	public void addSpacer() {
		writer.addItem( new StartRow() );
	}

	@Override
	public void addSectionBreak() {
		writer.addItem( SectionBreak.INSTANCE );
	}

	@Override
	public int measureCrossTab( CrossTab ct ) throws ReportException {
		// The bottom of a cross tab at y 0 with height 0: the thickness of its bottom border.
		return writer.layoutCrossTab( ct, 0, 0 );
	}

}

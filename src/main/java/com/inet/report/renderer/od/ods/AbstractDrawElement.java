package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.renderer.od.ColorBlend;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Base class for drawing elements with bounds and an optional transformation.
 */
abstract class AbstractDrawElement extends FormulaNode {

	private final AffineTransform transform;
	private final Rectangle2D bounds;

	/**
	 * The constructor of control.
	 * 
	 * @param context
	 *            the spreadsheet context for this control.
	 * @param parent
	 *            the parent element.
	 * @param bounds
	 *            the bounds must use for this control.
	 * @param transform
	 *            the transformation for this control.
	 */
	AbstractDrawElement(OdsRenderContext context, NamedStyle parent, Rectangle2D bounds, AffineTransform transform) {
		super(context, parent);
		this.transform = transform;
		this.bounds = bounds;
	}

	/**
	 * Write the parameters for the transformation of control.
	 * 
	 * @param writer
	 *            the XML stream.
	 * @throws ReportException
	 *             if any error occurs.
	 * @throws IOException
	 *             if any error occurs.
	 */
	void writeTransform(@Nonnull FastXmlUtf8Writer writer) throws ReportException, IOException {
		// A null or identity transform writes no draw:transform attribute at all.
		if (transform != null && !transform.isIdentity()) {
			writer.writeAttribute("draw:transform", ColorBlend.formatTransform(transform));
		}
	}

	/**
	 * Get the bounds of control.
	 * 
	 * @return bounds of control.
	 */
	Rectangle2D getBounds() {
		// Returns the stored object itself, not a copy, so changing it also changes this element.
		return bounds;
	}

	/**
	 * Returns the graphic style of this control.
	 * 
	 * @return the style
	 */
	NamedStyle getStyle() {
		return getNamedStyle();
	}

	/**
	 * A plain control is written as its line followed by its content.
	 */
	@Override
	void writeHeader(@Nonnull FastXmlUtf8Writer writer) throws ReportException, IOException {
		writeLine(writer);
	}

	@Override
	void writeBody(@Nonnull FastXmlUtf8Writer writer) throws ReportException, IOException {
		writeContent(writer);
	}

	/**
	 * Writes the line element of a line control. Other controls have no line element and write nothing here.
	 * 
	 * @param writer
	 *            the XML stream.
	 * @throws ReportException
	 *             if any error occurs.
	 * @throws IOException
	 *             if any error occurs.
	 */
	void writeLine(@Nonnull FastXmlUtf8Writer writer) throws ReportException, IOException {
		// only lines have a line element
	}

	/**
	 * Writes the content of the control.
	 * 
	 * @param writer
	 *            the XML stream.
	 * @throws ReportException
	 *             if any error occurs.
	 * @throws IOException
	 *             if any error occurs.
	 */
	abstract void writeContent(@Nonnull FastXmlUtf8Writer writer) throws ReportException, IOException;
}

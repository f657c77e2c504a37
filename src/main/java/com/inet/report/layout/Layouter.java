package com.inet.report.layout;

import com.inet.report.ReportException;
import com.inet.report.ReportRenderer;

/**
 * Places the given chunks
 */
public abstract class Layouter {

	/**
	 * Hook that does nothing by default; subclasses may override it.
	 */
	public void onBegin() {

	}

	public void onEnd() {

	}

	public abstract void layout(LayoutContext lctx, ReportRenderer report) throws LayoutException, ReportException;

	public abstract void layoutWith(LayoutContext lctx, ReportRenderer report, String anchorPos)
			throws LayoutException, ReportException;

	public abstract boolean isFinished();

	public abstract void emitText( String text, String fontFace, int fontStyle, int x, int y, int maxWidth, int baseLineSpacing);

	/**
	 * Turns 0 and 1 into 0, and 2 into 2; every other value, including negative ones, becomes 1.
	 */
	/**
	 * Starts the layout of a text with the font of an element.
	 *
	 * @param text the text
	 * @param font the font
	 * @param color the color of the text
	 * @param lineSpacing the relative line spacing of the element
	 * @param indent the first line indent in twips
	 * @param alignment the horizontal alignment
	 * @param wrapMode the wrap mode
	 */
	public void init(String text, java.awt.Font font, int color, double lineSpacing, int indent, int alignment, int wrapMode) {
		emitText(text, font.getName(), font.getSize() * 20, font.getStyle(), color, alignment, wrapMode);
	}

	protected int mapAlignment(int alignment) {
		switch (alignment) {
		case 0:
		case 1:
			return 0;
		case 2:
			return 2;
		default:
			return 1;
		}
	}
}

/*
 * Holds a fixed copy of five paragraph values needed for layout: first-line, left and right indent
 * plus absolute and relative line spacing. fromProperties reads each through
 * ParagraphPropertiesAccessor from a ParagraphProperties and passes them to the protected
 * constructor.
 */
package com.inet.report.layout;

import com.inet.report.ParagraphProperties;
import com.inet.report.ParagraphPropertiesAccessor;

import java.io.Serializable;

/**
 * Paragraph properties necessary for layouting.
 */
public class ParagraphMetrics implements Serializable {

	private final int firstLineIndent;
	private final int leftIndent;
	private final int rightIndent;
	private final int lineSpacingAbsolute;
	private final double lineSpacingRelative;

	/**
	 * Protected: outside this package only subclasses can call it; other code uses fromProperties.
	 */
	protected ParagraphMetrics(int firstLineIndent, int leftIndent, int rightIndent, int lineSpacingAbsolute,
			double lineSpacingRelative) {
		this.firstLineIndent = firstLineIndent;
		this.leftIndent = leftIndent;
		this.rightIndent = rightIndent;
		this.lineSpacingAbsolute = lineSpacingAbsolute;
		this.lineSpacingRelative = lineSpacingRelative;
	}

	/**
	 * Each value is read once here; later changes to props do not reach the returned object, since
	 * all fields are final primitives.
	 */
	public static ParagraphMetrics fromProperties(ParagraphProperties props) {
		int firstLineIndent = ParagraphPropertiesAccessor.getFirstLineIndent(props);
		int leftIndent = ParagraphPropertiesAccessor.getLeftIndent(props);
		int rightIndent = ParagraphPropertiesAccessor.getRightIndent(props);
		int lineSpacingAbsolute = ParagraphPropertiesAccessor.getLineSpacingAbsolute(props);
		double lineSpacingRelative = ParagraphPropertiesAccessor.getLineSpacingRelative(props);
		return new ParagraphMetrics(firstLineIndent, leftIndent, rightIndent, lineSpacingAbsolute, lineSpacingRelative);
	}

	/**
	 * @return the firstLineIndent
	 */
	public int getFirstLineIndent() {
		return firstLineIndent;
	}

	/**
	 * @return the leftIndent
	 */
	public int getLeftIndent() {
		return leftIndent;
	}

	/**
	 * @return the rightIndent
	 */
	public int getRightIndent() {
		return rightIndent;
	}

	/**
	 * @return the lineSpacingAbsolute
	 */
	public int getLineSpacingAbsolute() {
		return lineSpacingAbsolute;
	}

	/**
	 * @return the lineSpacingRelative
	 */
	public double getLineSpacingRelative() {
		return lineSpacingRelative;
	}

}

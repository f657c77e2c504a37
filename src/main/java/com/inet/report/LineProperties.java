package com.inet.report;

import com.inet.annotations.PublicApi;

/**
 * This interface is used for lines of the report.
 */
@PublicApi
public interface LineProperties
{

	/**
	 * Set the color of the line.
	 * 
	 * @param c
	 *            line color
	 * @see Color
	 */
	public abstract void setForeColor( int c );

	/**
	 * Get the color of the line.
	 * 
	 * @return Color
	 */
	public abstract int getForeColor();

	/**
	 * Suppress the printing of the line.
	 * 
	 * @param status
	 *            true = line is not printed.
	 */
	public abstract void setSuppress( boolean status );

	/**
	 * Get the suppress value of the line. The suppress value states if a line
	 * should be printed or not.
	 * 
	 * @return boolean true means the line is not printed
	 */
	public abstract boolean isSuppress();

	/**
	 * Set the suppress formula field for the line. The suppress formula will be
	 * used to define if a line should be printed or not.<br>
	 * This method allows to force the suppression on demand. The default print
	 * rule (section do print ...) is still used if the suppression formula
	 * returns <code>null</code> or when a boolean value is returned from the
	 * formula.<br>
	 * The formula can be used to force or disable the line suppress, it would
	 * be needed to set also the suppress property for the line to
	 * <code>false</code> to be effective.
	 * 
	 * @param formula
	 *            the formula to decide on report processing time if the line
	 *            should be printed or not.
	 */
	public abstract void setSuppressFormula( FormulaField formula );

	/**
	 * Get the suppress formula field for the line. The suppress formula will be
	 * used to define if a line should be printed or not.<br>
	 * This method allows to force the suppression on demand. The default print
	 * rule (section do print ...) is still used if the suppression formula
	 * returns <code>null</code> or when a boolean value is returned from the
	 * formula.<br>
	 * The formula can be used to force or disable the line suppress, it would
	 * be needed to set also the suppress property for the line to
	 * <code>false</code> to be effective.
	 * 
	 * @return the formula to decide on report processing time if the line
	 *         should be printed or not.
	 */
	public abstract FormulaField getSuppressFormula();

	/**
	 * Get the end section of the line.
	 * 
	 * @return Section otherwise null
	 */
	public abstract Section getEndSection();

	/**
	 * Set the end section of the line.
	 * 
	 * @param section
	 *            The end section of the line.
	 */
	public abstract void setEndSection( Section section );

	/**
	 * Say if the line extends to the bottom of the section when printing.
	 * 
	 * @param extendToBottomOfSection
	 *            if true the line will be extended to the bottom of section.
	 */
	public abstract void setExtendToBottomOfSectionWhenPrinting( boolean extendToBottomOfSection );

	/**
	 * Get if the line extends to the bottom of the section when printing.
	 * 
	 * @return boolean (true = extends to end of section)
	 */
	public abstract boolean isExtendToBottomOfSectionWhenPrinting();

	/**
	 * Set the width of the line.
	 * 
	 * @param width
	 *            The line width in TWIPS
	 */
	public abstract void setLineWidth( int width );

	/**
	 * Get the width of the line.
	 * 
	 * @return int The width of the line in TWIPS
	 */
	public abstract int getLineWidth();

	/**
	 * Set the style of the line.
	 * 
	 * @param style
	 *            The style of the line. This value can be LINE_STYLE_SOLID,
	 *            LINE_STYLE_DASH, LINE_STYLE_DOT, LINE_STYLE_DASHDOT,
	 *            LINE_STYLE_DASHDOTDOT.
	 * @see InetReportConstants#LINE_STYLE_SOLID
	 * @see InetReportConstants#LINE_STYLE_DASH
	 * @see InetReportConstants#LINE_STYLE_DOT
	 * @see InetReportConstants#LINE_STYLE_DASHDOT
	 * @see InetReportConstants#LINE_STYLE_DASHDOTDOT
	 */
	public abstract void setLineStyle( int style );

	/**
	 * Get the style that is applied to the line.
	 * 
	 * @return Style (there are 5 different styles) solid line, dotted line,
	 *         dashed line, alternating dots and dashes, dashes with 2 dots
	 *         inbetween
	 * @see InetReportConstants#LINE_STYLE_SOLID
	 * @see InetReportConstants#LINE_STYLE_DASH
	 * @see InetReportConstants#LINE_STYLE_DOT
	 * @see InetReportConstants#LINE_STYLE_DASHDOT
	 * @see InetReportConstants#LINE_STYLE_DASHDOTDOT
	 */
	public abstract int getLineStyle();

	/**
	 * Set the x2 value of the line.
	 * 
	 * @param xx_position
	 *            The X2 value in TWIPS.
	 */
	public abstract void setX2( int xx_position );

	/**
	 * Get the x2 value of the line.
	 * 
	 * @return int The X2 value in TWIPS.
	 */
	public abstract int getX2();

	/**
	 * Set the y2 value of the line.
	 * 
	 * @param y2_position
	 *            The Y2 value in TWIPS.
	 */
	public abstract void setY2( int y2_position );

	/**
	 * Get the y2 value of the line.
	 * 
	 * @return int The Y2 value in TWIPS.
	 */
	public abstract int getY2();

	/**
	 * Set the x value of the line.
	 * 
	 * @param x_position
	 *            The X value in TWIPS.
	 */
	public abstract void setX( int x_position );

	/**
	 * Get the x value of the line.
	 * 
	 * @return int The X value in TWIPS.
	 */
	public abstract int getX();

	/**
	 * Set the y value of the line.
	 * 
	 * @param y_position
	 *            The Y value in TWIPS.
	 */
	public abstract void setY( int y_position );

	/**
	 * Get the y value of the line.
	 * 
	 * @return int The Y value in TWIPS.
	 */
	public abstract int getY();

	/**
	 * Sets the width property of the line.
	 */
	public abstract void setWidth( int width );

	/**
	 * Get the width of the line.
	 * 
	 * @return int The width of the line in TWIPS.
	 */
	public abstract int getWidth();

	/**
	 * Sets the height property of the line.
	 */
	public abstract void setHeight( int height );

	/**
	 * Get the height of the line.
	 * 
	 * @return int The height of the line in TWIPS.
	 */
	public abstract int getHeight();
}

package com.inet.report;

import com.inet.annotations.PublicApi;

/**
 * Properties of a paragraph.
 */
@PublicApi
public interface ParagraphProperties {

    /**
     * indicates a paragraph's line spacing is relative to it's font's height
     */
    public final static int LINE_SPACING_RELATIVE = Integer.MIN_VALUE;

    /**
     * indicates a paragraph's line spacing is absolute and given by lineSpacingAbsolute
     */
    public final static double LINE_SPACING_ABSOLUTE = -Double.MAX_VALUE;

    /**
     * default indentation indicates a paragraph's indentation depends on list indentation, not to align to something outside of the list
     */
    public final static int INDENT_DEFAULT = 0;

    /**
     * Get the distance in twips from left border to the first line in this paragraph.
     *
     * @return  the distance in twips from left border to the first line in this paragraph.
     */
    public int getFirstLineIndent();

    /**
     * Set the distance in twips from left border to the first line in this paragraph.
     *
     * @param indent  the distance in twips from left border to the first line in this paragraph.
     */
    public void setFirstLineIndent( int indent );

    /**
     * Get a dynamic formula for  the distance in twips from left border to the first line in this paragraph.
     *
     * @return The field with a formula or null.
     */
    public FormulaField getFirstLineIndentFormula();

    /**
     * Set a dynamic formula for the distance in twips from left border to the first line in this paragraph. The formulas must return an int value. To remove the value, set null.
     *
     * @param field The field with a formula to the value
     */
    public void setFirstLineIndentFormula( FormulaField field );

    /**
     * Get the distance in twips from left to the left border of normal paragraph lines
     *
     * @return  the distance in twips from left as int
     */
    public int getLeftIndent();

    /**
     * Set the distance in twips from left to the left border of normal paragraph lines
     *
     * @param indent    the distance in twips from left as int
     */
    public void setLeftIndent( int indent );

    /**
     * Get a dynamic formula for the distance in twips from left to the left border of normal paragraph lines
     *
     * @return The field with a formula or null.
     */
    public FormulaField getLeftIndentFormula();

    /**
     * Set a dynamic formula for the distance in twips from left to the left border of normal paragraph lines. The formulas must return an int value. To remove the value, set null.
     *
     * @param field The field with a formula to the value
     */
    public void setLeftIndentFormula( FormulaField field );

    /**
     * Get the distance in twips from left to the right border of normal paragraph lines
     *
     * @return  the distance in twips from left as int
     */
    public int getRightIndent();

    /**
     * Set the distance in twips from left to the right border of normal paragraph lines
     *
     * @param indent    the distance in twips from left as int
     */
    public void setRightIndent( int indent );

    /**
     * Get a dynamic formula for the distance in twips from left to the right border of normal paragraph lines
     *
     * @return The field with a formula or null.
     */
    public FormulaField getRightIndentFormula();

    /**
     * Set a dynamic formula for the distance in twips from left to the right border of normal paragraph lines. The formulas must return an int value. To remove the value, set null.
     *
     * @param field The field with a formula to the value
     */
    public void setRightIndentFormula( FormulaField field );

    /**
     * set a fixed line spacing for this paragraph if value is above 0 the paragraph's line spacing is fixed to the given size.
     *
     * @param twips     the paragraph's height in twips
     */
    public void setLineSpacingAbsolute( int twips );

    /**
     * get the paragraph's line spacing. If value is ParagraphProperties.LINE_SPACING_RELATIVE the paragraph's line spacing is flexible depending on it's size.
     *
     * @return  the paragraph's absolute line spacing size in twips
     */
    public int getLineSpacingAbsolute();

    /**
     * Get a dynamic formula for the paragraph's line spacing. If formula returns ParagraphProperties.LINE_SPACING_RELATIVE the paragraph's line spacing is flexible depending on it's size.
     *
     * @return The field with a formula or null.
     */
    public FormulaField getLineSpacingAbsoluteFormula();

    /**
     * Set a dynamic formula for the paragraph's line spacing. If formula returns ParagraphProperties.LINE_SPACING_RELATIVE the paragraph's line spacing is flexible depending on it's size. The formulas must return an int value. To remove the value, set null.
     *
     * @param field The field with a formula to the value
     */
    public void setLineSpacingAbsoluteFormula( FormulaField field );

    /**
     * set the line spacing of the paragraphs relative to the font height
     *
     * @param factor    double line spacing factor, should be above 1.0, may be smaller than 1
     */
    public void setLineSpacingRelative( double factor );

    /**
     * get the line spacing of the paragraphs relative to the font height
     *
     * @return  double line spacing factor, usually above 1.0, may be smaller than 1
     */
    public double getLineSpacingRelative();

    /**
     * Get a dynamic formula for the line spacing of the paragraphs relative to the font height
     *
     * @return The field with a formula or null.
     */
    public FormulaField getLineSpacingRelativeFormula();

    /**
     * Set a dynamic formula for the line spacing of the paragraphs relative to the font height. The formulas must return a double value. To remove the value, set null.
     *
     * @param field The field with a formula to the value
     */
    public void setLineSpacingRelativeFormula( FormulaField field );

}

package com.inet.report.renderer.html;

/**
 * handles paragraph formatting for html text. Consist in spacing, indents and text direction. Contains also
 * common html tags for a paragraph like p, h1 etc.
 *  
 */
public class ParagraphStyle {

    /**
     * the style name used in html.
     */
    private String styleName;

    /**
     * the left indent of the paragraph.
     */
    private final int leftIndent;

    /**
     * the right indent of the paragraph.
     */
    private final int rightIndent;

    /**
     * the first line indent of the paragraph.
     */
    private final int firstLineIndent;

    /**
     * The line spacing in absolute measures.
     */
    private final int lineSpacingAbsolute;

    /**
     * The line spacing in multiplicative measures. one and a half line maps to 1.5.
     */
    private final double lineSpacingRelative;

    /**
     * the defaul tag of the paragraph.
     */
    private final int type;

    /**
     * no spacing between the lines of a paragraph.
     */
    private static final int SPACING_NONE = 0;

    /**
     * shows realtive spaces between the lines of a paragraph.
     */
    private static final int SPACING_RELATIVE = 1;

    /**
     * shows absolute spaces between the lines of a paragraph.
     */
    private static final int SPACING_ABSOLUTE = 2;

    /**
     * the spacing used in the paragraph. -1 means it is computed on demand. Possible
     * values are: SPACING_NONE, SPACING_RELATIVE, SPACING_ABSOLUTE.
     */
    private int spacingType;

    /**
     * Creates a paragraph style used in html.
     * @param paramName The style name of the paragraph.
     * @param paramSpacingType The type of spacing between the lines of a paragraph.
     * @param paramLeftIndent The left side indentation.
     * @param paramRightIndent The right side indentation.
     * @param paramFirstLineIndent The indentation used in the first line only.
     * @param paramLineSpacingAbsolute The absolute line spacing.
     * @param paramLineSpacingRelative The relative line spacing.
     * @param paramType The default tag for the paragraph. E.g. <p>, <h1>
     */
    public ParagraphStyle( String paramName,
                           int paramSpacingType,
                           int paramLeftIndent,
                           int paramRightIndent,
                           int paramFirstLineIndent,
                           int paramLineSpacingAbsolute,
                           double paramLineSpacingRelative,
                           int paramType ) {
        this.styleName = paramName;
        this.spacingType = paramSpacingType;
        leftIndent = paramLeftIndent;
        rightIndent = paramRightIndent;
        firstLineIndent = paramFirstLineIndent;
        lineSpacingAbsolute = paramLineSpacingAbsolute;
        lineSpacingRelative = paramLineSpacingRelative;
        type = paramType;
    }

    /**
     * @return Returns the firstLineIndent.
     */
    public int getFirstLineIndent() {
        return firstLineIndent;
    }

    /**
     * @return Returns the leftIndent.
     */
    public int getLeftIndent() {
        return leftIndent;
    }

    /**
     * @return Returns the lineSpacingAbsolute.
     */
    public int getLineSpacingAbsolute() {
        return lineSpacingAbsolute;
    }

    /**
     * @return Returns the lineSpacingRelative.
     */
    public double getLineSpacingRelative() {
        return lineSpacingRelative;
    }

    /**
     * @return Returns the rightIndent.
     */
    public int getRightIndent() {
        return rightIndent;
    }

    /**
     * Returns whether the two paragraph styles should be considered the same. The name of the paragraph is
     * not participating in the determination. A tolerance is used for comparing the relative line spacing values.
     *
     * @param pSpacingType the candidate's spacing type.
     * @param pLeftIndent the candidate's left indent.
     * @param pRightIndent the candidate's right indent.
     * @param pFirstLineIndent the candidate's first line indent.
     * @param pLineSpacingAbsolute the candidate's absolute spacing.
     * @param pLineSpacingRelative the candidate's relative spacing.
     * @param pType type of paragrraph determining the tag needed.
     * @return true is the candidate equals the object on which it is called.
     */
    public boolean matches( int pSpacingType,
                            int pLeftIndent,
                            int pRightIndent,
                            int pFirstLineIndent,
                            int pLineSpacingAbsolute,
                            double pLineSpacingRelative,
                            int pType ) {

        // The style name is not compared. The stored spacingType field is compared as it is, not
        // through getSpacingType(), so a style built with -1 only matches a candidate that also
        // passes -1.
        if( type == pType && leftIndent == pLeftIndent && rightIndent == pRightIndent && firstLineIndent == pFirstLineIndent && spacingType == pSpacingType ) {

            switch( pSpacingType ) {

            case SPACING_RELATIVE: // compare relative values, allow some tolerance.
                // A difference of exactly 0.05 still counts as a match. For example, 1.5 and 1.54
                // match, while 1.5 and 1.6 do not. A NaN value also matches, because the
                // comparison with it is false.
                boolean r = !( Math.abs( lineSpacingRelative - pLineSpacingRelative ) > 0.05 );
                if( !r ) {
                    return false;
                }
                break;

            // Absolute spacing has no tolerance.
            case SPACING_ABSOLUTE: // compare absolute values
                boolean a = lineSpacingAbsolute == pLineSpacingAbsolute;
                if( !a ) {
                    return false;
                }
                break;
            // SPACING_NONE and any other value match as soon as the tag, the indents and the
            // spacing type agree; the spacing values are ignored.
            default:
                // nothing to compare
            }
            return true;
        }
        return false;
    }

    /**
     * @return Returns the name of the style.
     */
    public String getStyleName() {
        return styleName;
    }

    /**
     * @return Returns the type.
     */
    public int getType() {
        return type;
    }




    /**
     * Computed the spacing type from the two spacing values.
     * @param lineSpacingAbs Absolute line spacing in twips.
     * @param lineSpacingRel relative line spacing.
     * @return the spacing type.
     */
    public static int computeSpacingType( int lineSpacingAbs, double lineSpacingRel ) {
        int spacingType = SPACING_NONE;

        final double TOL = 0.05;

        // Integer.MIN_VALUE means no absolute spacing is set. Any other value, including 0, gives
        // SPACING_ABSOLUTE, whatever the relative value is.
        if( lineSpacingAbs == Integer.MIN_VALUE ) {
            // check for tolerance to ensure "no spacing" when there is a rounding error in the double value
            if( Math.abs( lineSpacingRel - 1 ) > TOL ) {
                // For example, 1.04 stays SPACING_NONE, while 1.5 or 0.9 gives SPACING_RELATIVE.
                spacingType = SPACING_RELATIVE;
            }
        } else {
            spacingType = SPACING_ABSOLUTE;
        }

        return spacingType;
    }


    /**
     * Gets the spacing type, used in the style, if not already set.
     * @return the spacing type.
     */
    public int getSpacingType() {
        // Computed on the first call and stored. The computed type is never -1, so this runs at
        // most once.
        if( spacingType == -1 ) {
            spacingType = computeSpacingType( lineSpacingAbsolute, lineSpacingRelative );
        }
        return spacingType;
    }
}

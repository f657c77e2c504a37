package com.inet.report;

import com.inet.annotations.PublicApi;

/**
 * interface for text elements
 */
@PublicApi
public interface TextProperties
{

  /** Fixed rotation of the text at 0 degrees */
  public static final int ROTATE_0 = 0;

  /** Fixed rotation of the text at 90 degrees */
  public static final int ROTATE_90 = 90;

  /** Fixed rotation of the text at 180 degrees */
  public static final int ROTATE_180 = 180;

  /** Fixed rotation of the text at 270 degrees */
  public static final int ROTATE_270 = 270;

  /** Automatic calculation of the glyph orientation according to the Unicode IDs of the characters */
  public static final int GLYPH_DEFAULT = 0;

  /** Fixed glyph orientation to the right */
  public static final int GLYPH_RIGHT = 1;

  /** Fixed glyph orientation to the left */
  public static final int GLYPH_LEFT = 2;

  /** Fixed glyph orientation to down */
  public static final int GLYPH_DOWN = 3;

  /** Fixed glyph orientation to up */
  public static final int GLYPH_UP = 4;

  /**
   * Sets the glyph orientation.
   * 
   * @param glyphOrientation The value is between 0 and 4 ( see constants GLYPH_*)
   * @throws IllegalArgumentException The given value is non of the constants.
   */
  public void setGlyphOrientation( final int glyphOrientation ) throws IllegalArgumentException;

  /**
   * Gets the glyph orientation.
   * 
   * @return The value is between 0 and 4 ( see constants GLYPH_*)
   */
  public int getGlyphOrientation();

  /**
   * Sets the text rotation.
   * 
   * @param textRotation The value is 0,90,180 or 270
   */
  public void setTextRotation( final int textRotation );

  /**
   * Gets the text rotation.
   * 
   * @return The value is 0,90,180 or 270
   */
  public int getTextRotation();

  /**
   * Get the formula field for setting the text rotation. If the field is not null the value of the field must be from
   * type int.
   * 
   * @return The FormulaField or null
   */
  public FormulaField getTextRotationFormula();

  /**
   * Sets the formula to set the text rotation. The formula must result in a int. Only the constants for rotation 0, 90,
   * 180 and 270 will be accepted.
   * 
   * @param textRotation The formula field
   */
  public void setTextRotationFormula( FormulaField textRotation );

  /**
   * Get the formula field for setting the glyph orientation. If the field is not null the value of the field must be from
   * type int.
   * 
   * @return The FormulaField or null
   */
  public FormulaField getGlyphOrientationFormula();

  /**
   * Sets the formula to set the glyph orientation. The formula must result in a int. Only the constants for glyph
   * orientation 0,1,2,3 and 4 will be accepted.
   * 
   * @param glyphOrientation The formula field
   */
  public void setGlyphOrientationFormula( FormulaField glyphOrientation );
}

// Small working replacement for the font library's FontConstants: the names of the logical font types.
package com.inet.font;

/**
 * Constants of the font library.
 */
public class FontConstants {

    /** The logical font types, indexed by the family type id of FontUtils.getFontFamilyTypeID: serif, sans serif, monospaced. */
    public static final String[] LOGICAL_FONT_NAMES = { "SERIF", "SANSSERIF", "MONOSPACED" };

    private FontConstants() {
    }
}

// Small working replacement for the font library's SubFontTTInfo: an embedded font of the viewer format with its id
// and the number of characters written of it.
package com.inet.font.layout;

import com.inet.font.truetype.SubFontTT;

/**
 * The data of an embedded font of a viewer document.
 */
public class SubFontTTInfo {

    /** the embedded font */
    public final SubFontTT subFontTT;

    /** the id of the font in the document, starting with 1 */
    public final int id;

    /** the number of used characters when the font data was last written */
    public int charCount;

    /**
     * Creates the info.
     * @param subFontTT the embedded font
     * @param id the id of the font
     * @param charCount the number of used characters
     */
    public SubFontTTInfo( SubFontTT subFontTT, int id, int charCount ) {
        this.subFontTT = subFontTT;
        this.id = id;
        this.charCount = charCount;
    }
}

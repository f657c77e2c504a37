// Small working replacement for the font library's InstalledFontTT: an installed face as a document uses it,
// found by name and style through the document's ReplacingFontFinder.
package com.inet.font.truetype;

import javax.annotation.Nonnull;

/**
 * An installed font of a document.
 */
public class InstalledFontTT extends SubFontTT {

    /**
     * Creates the document's instance of an installed face.
     * @param font the face
     */
    public InstalledFontTT( @Nonnull TTFont font ) {
        super( font );
    }

    /**
     * Checks whether the font has a glyph for a character.
     * @param codePoint the character
     * @return true if the font can display it
     */
    public boolean canDisplay( int codePoint ) {
        return getTTFont().canDisplay( codePoint );
    }
}

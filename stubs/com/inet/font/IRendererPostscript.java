// Small working replacement for the font library's IRendererPostscript: the PostScript writer's side of embedding
// a TrueType font as a Type 42 font.
package com.inet.font;

/**
 * Callback of a PostScript renderer that embeds fonts.
 */
public interface IRendererPostscript {

    /**
     * Returns the characters (Integer code points) that the document uses with the font to embed.
     * @return the used characters or null if none are known
     */
    Object[] getUsedChars();

    /**
     * Receives the PostScript program of the embedded font.
     * @param string the Type 42 font definition
     */
    void setTTTables( String string );
}

// Small working replacement for the font library's FontFamily: an installed font family, one entry per style,
// linked through getNext.
package com.inet.font;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.font.truetype.TTFont;
import com.inet.font.unicode.UnicodeCharBlock;

/**
 * One style of an installed font family. The entries of the other styles of the family follow through
 * {@link #getNext()}.
 */
public class FontFamily {

    private final String name;

    private final TTFont face;

    private FontFamily next;

    private List<UnicodeCharBlock> blocks;

    /**
     * Creates a family entry.
     * @param name the family name
     * @param face the face of this style
     */
    FontFamily( @Nonnull String name, @Nonnull TTFont face ) {
        this.name = name;
        this.face = face;
    }

    /**
     * Returns the family name.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the style of this entry, a combination of java.awt.Font.BOLD and ITALIC.
     * @return the style
     */
    public int getStyle() {
        return face.getStyle();
    }

    /**
     * Returns the entry of the next style of this family.
     * @return the next entry or null
     */
    @Nullable
    public FontFamily getNext() {
        return next;
    }

    /**
     * Appends an entry of another style at the end of the chain.
     * @param family the entry
     */
    void append( @Nonnull FontFamily family ) {
        FontFamily last = this;
        while( last.next != null ) {
            last = last.next;
        }
        last.next = family;
    }

    /**
     * Returns the face of this entry.
     * @return the face
     */
    public TTFont getTTFont() {
        return face;
    }

    /**
     * Returns the logical font type of this family, one of the constants of FontConstants.LOGICAL_FONT_NAMES.
     * @return the type
     */
    public String getFontType() {
        return FontConstants.LOGICAL_FONT_NAMES[FontUtils.getFontFamilyTypeID( name )];
    }

    /**
     * Returns the Unicode blocks of which the font covers at least half of the assigned characters.
     * @return the blocks
     */
    public synchronized List<UnicodeCharBlock> getUnicodeCharBlocks() {
        if( blocks == null ) {
            List<UnicodeCharBlock> list = new ArrayList<>();
            for( UnicodeCharBlock block : UnicodeCharBlock.values() ) {
                int assigned = 0;
                int covered = 0;
                int end = Math.min( block.getEnd(), 0xFFFF );
                for( int c = block.getStart(); c <= end; c++ ) {
                    if( Character.isDefined( c ) && !Character.isISOControl( c ) ) {
                        assigned++;
                        if( face.canDisplay( c ) ) {
                            covered++;
                        }
                    }
                }
                if( covered > 0 && covered * 2 >= assigned ) {
                    list.add( block );
                }
            }
            blocks = list;
        }
        return blocks;
    }

    /**
     * Returns whether the family has a localized name.
     * @return true if the localized name differs from the name
     */
    public boolean hasLocalizedName() {
        return !getLocalizedName().equals( name );
    }

    /**
     * Returns the full name of the face as the font names it.
     * @return the localized name
     */
    public String getLocalizedName() {
        String full = face.getFullName();
        return full == null || full.isEmpty() ? name : full;
    }

    @Override
    public String toString() {
        return name;
    }
}

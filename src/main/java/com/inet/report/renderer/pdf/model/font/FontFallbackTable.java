package com.inet.report.renderer.pdf.model.font;

import com.inet.font.FontFamily;
import com.inet.font.unicode.UnicodeCharBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The configured replacement fonts of one logical font type (serif, sans serif or monospaced): the families in their
 * configured order and, per Unicode block, the first family that covers it.
 */
public class FontFallbackTable
{
    /**
     * The order of insertion is the configured order; callers see and may change this list
     * directly.
     */
    private final List<FontFamily> families = new ArrayList<>();

    private final Map<UnicodeCharBlock, FontFamily> familyByBlock = new HashMap<>();

    /**
     * @return the families in their configured order, the live list
     */
    public @Nonnull List<FontFamily> getFamilies()
    {
        return families;
    }

    /**
     * Returns the family that covers the block.
     *
     * @param block the Unicode block
     * @return the family or null if no configured family covers the block
     */
    public @Nullable FontFamily getFamily( UnicodeCharBlock block )
    {
        return familyByBlock.get( block );
    }

    /**
     * Sets the family for the block.
     *
     * @param block the Unicode block
     * @param family the family
     */
    public void putFamily( @Nonnull UnicodeCharBlock block, @Nonnull FontFamily family )
    {
        // A second put for the same block replaces the first family. A caller that wants the first
        // covering family must put only once per block.
        familyByBlock.put( block, family );
    }
}

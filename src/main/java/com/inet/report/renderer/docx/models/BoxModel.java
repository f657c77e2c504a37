package com.inet.report.renderer.docx.models;

import com.inet.report.renderer.doc.Adornment;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A box (rectangle) with background and border.
 */
public class BoxModel extends Bounds
{
    private final Adornment adornment;

    private final Hyperlink hyperlink;

    /**
     * new instance
     * 
     * @param x x
     * @param y y
     * @param width width
     * @param height height
     * @param adornment background and border
     * @param hyperlink hyperlink or null
     */
    public BoxModel( int x, int y, int width, int height, @Nonnull Adornment adornment, @Nullable Hyperlink hyperlink )
    {
        super( x, y, width, height );
        this.adornment = adornment;
        this.hyperlink = hyperlink;
    }

    /**
     * @return background and border
     */
    public @Nonnull Adornment getAdornment()
    {
        return adornment;
    }

    /**
     * @return hyperlink or null
     */
    public @Nullable Hyperlink getHyperlink()
    {
        return hyperlink;
    }
}

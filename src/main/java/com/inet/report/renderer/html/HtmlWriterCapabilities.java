package com.inet.report.renderer.html;

import com.inet.report.renderer.doc.AbstractWriterCapabilities;
import com.inet.report.renderer.doc.SerializableFontLayout;
import com.inet.report.renderer.doc.WriterCapabilities;

/**
 * Capabilities for HTML output: no MS Office mode, pixel normalisation, and font names mapped for
 * measuring.
 */
public class HtmlWriterCapabilities extends AbstractWriterCapabilities
{

    private boolean singlePage;

    /**
     * @param singlePage
     *            if true, then the whole document is printed on one page
     */
    public HtmlWriterCapabilities( boolean singlePage )
    {
        super();
        this.singlePage = singlePage;
    }

    @Override
    public boolean supportMSO()
    {
        return false;
    }

    @Override
    public int getBorderThickness( int borderType, boolean shadowLineAdd )
    {
        // A shadow adds 75 twips (5 pixels). A single border is 15 (1 pixel) and a double border
        // is 45 (3 pixels), so style 2 with a shadow gives 120.
        int shadow = shadowLineAdd ? 15 * 5 : 0;
        switch( borderType )
        {
            case 1:
            case 3:
            case 4:
                return 15 + shadow;
            case 2:
                return 45 + shadow;
            default:
                return shadow;
        }
    }

    @Override
    public boolean isSinglePage()
    {
        return singlePage;
    }

    /**
     * Sets whether all pages are written into one HTML page ("single" layout). Such a page has no page
     * breaks, so it counts as a single page.
     *
     * @param singleLayout true for the single layout
     */
    public void setSingleLayout( boolean singleLayout )
    {
        if( singleLayout )
        {
            this.singlePage = true;
        }
    }

    /**
     * @param singlePage
     *            if true, then the whole document is printed on one page.
     */
    public void setSinglePage( boolean singlePage )
    {
        this.singlePage = singlePage;
    }

    @Override
    public WriterCapabilities.NormalizeType getReportNormalizeType()
    {
        return WriterCapabilities.NormalizeType.Pixel;
    }

    @Override
    public boolean needAbsoluteHyperlink()
    {
        return false;
    }

    @Override
    public boolean processRightAlignedFromRight()
    {
        return false;
    }

    @Override
    public boolean rotateImageChunks()
    {
        return false;
    }

    @Override
    public SerializableFontLayout getFontLayout( String faceName, int ccFontStyle, int twipsSize, String testString )
    {
        // The face name is mapped first, so font metrics come from the mapped font, not the
        // report's face name.
        String name = HtmlFontMapper.getMappingFontName( faceName );
        return super.getFontLayout( name, ccFontStyle, twipsSize, testString );
    }

}

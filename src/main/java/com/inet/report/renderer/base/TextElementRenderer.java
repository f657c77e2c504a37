package com.inet.report.renderer.base;

import com.inet.report.Text;

/**
 * Renderer for a text element.
 */
public class TextElementRenderer extends ElementRenderer<Text>
{
    /**
     * Creates the renderer for a text element.
     * @param sectionRenderer the parent
     * @param content Model text element.
     */
    public TextElementRenderer( SectionRenderer sectionRenderer, Text content )
    {
        // Adds no behaviour; gives text elements their own renderer type for the type switch in
        // SectionRenderer.
        super( sectionRenderer, content );
    }

}

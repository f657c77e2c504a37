package com.inet.report.renderer.od.ods;

/**
 * A style of office:styles that graphic styles refer to by its name, for example a gradient or a fill image.
 */
abstract class ReferenceNode extends AbstractStyle
{

    /**
     * Creates a new style; the name is set by {@link #applyIndex(int)}.
     *
     * @param context the render context
     */
    ReferenceNode( OdsRenderContext context )
    {
        // The second argument stays null for these styles; their name comes only from applyIndex.
        super( context, null );
    }
}

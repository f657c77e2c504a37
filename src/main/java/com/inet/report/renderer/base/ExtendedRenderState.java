package com.inet.report.renderer.base;

/**
 * An extension of the RenderState with additional values.
 */
public class ExtendedRenderState extends RenderState
{
    /**
     * The last line index.
     */
    public int lineIndex;
}

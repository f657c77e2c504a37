package com.inet.report.renderer.base;

/**
 * The saved output state of a renderer that writes a stream, so that a section that did not fit can be taken back.
 */
public abstract class RendererTransaction extends RenderState
{
    /**
     * Fixed so that serialized saved states stay compatible while the fields don't change.
     */
    private static final long serialVersionUID = 1L;
}

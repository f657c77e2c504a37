package com.inet.report.renderer.base;

/**
 * The saved length of the output stream of a renderer.
 */
public class StreamRendererTransaction extends RendererTransaction
{
    /**
     * Declared again, because each serializable class has a version of its own.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The length of the stream when the state was saved.
     */
    public int lineIndex;
}

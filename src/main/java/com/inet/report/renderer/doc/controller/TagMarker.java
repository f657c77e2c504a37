package com.inet.report.renderer.doc.controller;

/**
 * The markers of the structure of a tagged document.
 */
public final class TagMarker
{

    /**
     * Ends the last started structure element.
     */
    public static final ElementEndMarker ElementEndMarker = com.inet.report.renderer.doc.controller.ElementEndMarker.INSTANCE;

    /**
     * Private, so the class only holds constants and is never created.
     */
    private TagMarker()
    {
        // constants only
    }
}

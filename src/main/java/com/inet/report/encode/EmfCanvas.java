package com.inet.report.encode;

/**
 * An {@link EmfOutput} that several graphics can draw into one after another, for example all drawings of one
 * picture of a document.
 */
public class EmfCanvas extends EmfOutput {

    /**
     * Creates the canvas of a picture.
     *
     * @param width the width of the picture in twips
     * @param height the height of the picture in twips
     * @param opaque true to fill the picture white before the drawings, false for a transparent background
     */
    public EmfCanvas( int width, int height, boolean opaque ) {
        // The width and height are kept at 1 twip or more, so a size of zero or less still gives a
        // picture of one twip.
        super( width, height, opaque );
    }

    /**
     * Returns the metafile of everything drawn so far.
     *
     * @return the EMF data
     */
    public byte[] getData() {
        // Each call builds a new complete metafile from the records so far, so drawing can go on
        // afterwards.
        return toByteArray();
    }
}

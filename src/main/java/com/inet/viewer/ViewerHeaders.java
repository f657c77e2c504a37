package com.inet.viewer;

/**
 * The constants of the binary documents that the report server sends to the viewer.
 */
public class ViewerHeaders {

    /**
     * The first bytes of every binary document; the total length and the tags follow.
     */
    public static final byte[] MAGIC_HEADER = { 'R', 'P', 'T', 'D' };
}

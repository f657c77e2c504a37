package com.inet.report.renderer.od.odt;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Writes one automatic style into the content.
 */
interface StyleWriter
{
    /**
     * Writes one complete style element named styleName into the styles buffer of contentWriter.
     */
    void writeStyle(@Nonnull ContentWriter contentWriter, @Nonnull String styleName) throws IOException;

}

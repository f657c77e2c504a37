/*
 * Supplies the Java renderer's font and paint capabilities. One ReplacingFontFinder built in the
 * constructor serves both font lookups and the text chunk splitter settings. Fonts are registered
 * as native fonts when native fonts are enabled. Hyperlinks need not be absolute, and three
 * gradient paint classes are reported as supported.
 */
package com.inet.report.renderer.java;

import com.inet.font.FontUtils;
import com.inet.font.cache.FontCacheLocator;
import com.inet.font.layout.SoftFontLayoutMap;
import com.inet.font.layout.TTFontLayout;
import com.inet.font.truetype.ReplacingFontFinder;
import com.inet.report.ParameterApplier;
import com.inet.report.renderer.NativeFontRegistry;
import com.inet.report.renderer.doc.AbstractWriterCapabilities;
import com.inet.report.renderer.doc.DocumentSettings;
import com.inet.report.renderer.doc.SerializableFontLayout;

import java.awt.GradientPaint;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Define the document engine capabilities
 */
public class JavaWriterCapabilities extends AbstractWriterCapabilities
{
    /**
     * Finder shared by getFontLayout and createTextChunkSplitter.
     */
    ReplacingFontFinder fontFinder;

    /**
     * Collects the names of fonts requested while native fonts are in use.
     */
    final NativeFontRegistry nativeFontRegistry;

    /**
     * Creates the capabilities for the Java renderer.
     */
    public JavaWriterCapabilities()
    {
        fontFinder =  new ReplacingFontFinder( new SoftFontLayoutMap(), new Hashtable<>(), null,
                                                                  ReplacingFontFinder.EMB_FONT_CONSUMER.JAVA );
        nativeFontRegistry = new NativeFontRegistry();
    }

    @Override
    public SerializableFontLayout getFontLayout(String fontName, int style, int size, String text)
    {
        TTFontLayout fontLayout;
        boolean fallback = false;
        // An embedded TrueType layout is returned directly; a layout that is found but not
        // embedded sets fallback for the generic lookup below.
        fontLayout = FontCacheLocator.get().getFontCache().getTTFontLayout(fontName, style, size, fontFinder);
        if (fontLayout != null) {
            if(fontLayout.isEmbedded())
            {
                return SerializableFontLayout.get(fontLayout);
            }
            fallback = true;
        }
        // With native fonts the requested name is kept and registered; otherwise it is replaced by
        // its font mapping.
        if( ParameterApplier.isUseNativeFonts() )
        {
            nativeFontRegistry.registerFont( fontName );
        }
        else
        {
            // only use mapping, if we don't use native fonts
            fontName = FontUtils.getFontMapping( fontName );
        }
        return SerializableFontLayout.get( FontCacheLocator.get().getFontCache().getFontLayout(fontName, style, size, fallback) );
    }

    @Override
    public boolean needAbsoluteHyperlink()
    {
        return false;
    }

    @Nonnull
    @Override
    public DocumentSettings createTextChunkSplitter()
    {
        return new DocumentSettings(true, fontFinder);
    }

    @Override
    public @Nullable Set<Class<? extends Paint>> supportedPaints() {
        // A new set is built on each call, so callers can change it without affecting other
        // callers.
        Set<Class<? extends Paint>> paints = new HashSet<>();

        paints.add(GradientPaint.class);
        paints.add(LinearGradientPaint.class);
        paints.add(RadialGradientPaint.class);

        return paints;
    }
}

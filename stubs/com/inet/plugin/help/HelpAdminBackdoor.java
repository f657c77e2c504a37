// Stand-in for the server platform's HelpAdminBackdoor: adds help pages at runtime.
package com.inet.plugin.help;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds help pages that are added at runtime; their content is read from their URL.
 */
public class HelpAdminBackdoor {

    private final Map<String, URL> pages = new ConcurrentHashMap<>();

    /**
     * Adds a page.
     * @param id the id of the page
     * @param url the content
     */
    public void addPage( @Nonnull String id, @Nonnull URL url ) {
        pages.put( id, url );
    }

    /**
     * Returns the content of a page.
     * @param locale the locale
     * @param id the id of the page
     * @return the content, null if there is no such page
     * @throws UncheckedIOException if the content can't be read
     */
    @Nullable
    public String getHelpPageContent( @Nonnull Locale locale, @Nonnull String id ) {
        URL url = pages.get( id );
        if( url == null ) {
            return null;
        }
        try( InputStream in = url.openStream() ) {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }
}

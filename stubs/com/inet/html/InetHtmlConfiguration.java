// Small working replacement for the HTML engine's InetHtmlConfiguration: the behaviour settings of a document,
// e.g. those of a browser.
package com.inet.html;

/**
 * Settings of the HTML engine for a document.
 */
public class InetHtmlConfiguration {

    private static final InetHtmlConfiguration BROWSER = new InetHtmlConfiguration( true, 10000 );

    private final boolean loadImages;

    private final int defaultTimeout;

    /**
     * Creates a configuration.
     * @param loadImages true if images are loaded from their URLs
     * @param defaultTimeout the connection timeout in milliseconds for documents without a timeout provider
     */
    public InetHtmlConfiguration( boolean loadImages, int defaultTimeout ) {
        this.loadImages = loadImages;
        this.defaultTimeout = defaultTimeout;
    }

    /**
     * Returns the configuration of a browser: images are loaded.
     * @return the configuration
     */
    public static InetHtmlConfiguration getBrowserConfig() {
        return BROWSER;
    }

    /**
     * Returns whether images are loaded from their URLs.
     * @return true to load images
     */
    public boolean isLoadImages() {
        return loadImages;
    }

    /**
     * Returns the connection timeout for documents without a timeout provider.
     * @return the timeout in milliseconds
     */
    public int getDefaultTimeout() {
        return defaultTimeout;
    }
}

// Stand-in for the server platform's HelpPage: one page of the help.
package com.inet.plugin.help;

import javax.annotation.Nonnull;

/**
 * A help page with its key.
 */
public class HelpPage {

    private final String key;

    /**
     * Creates the page.
     * @param key the key
     */
    public HelpPage( @Nonnull String key ) {
        this.key = key;
    }

    /**
     * Returns the key.
     * @return the key
     */
    @Nonnull
    public String getKey() {
        return key;
    }
}

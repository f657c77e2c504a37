// Stand-in for the server platform's NamedExtension: an extension that is found by its name.
package com.inet.plugin;

import javax.annotation.Nonnull;

/**
 * An extension with a name.
 */
public interface NamedExtension {

    /**
     * Returns the name of the extension.
     * @return the name
     */
    @Nonnull
    String getExtensionName();
}

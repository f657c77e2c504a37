// Stand-in for the server platform's HelpProviderImpl: a part of the help with its key, order and permissions.
package com.inet.plugin.help;

import java.util.Arrays;

import javax.annotation.Nonnull;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

/**
 * A part of the help: its key, its position and the permissions one of which a user needs to see
 * it; a null permission means no permission is needed.
 */
public class HelpProviderImpl {

    private final String       key;

    private final int          priority;

    private final Permission[] permissions;

    /**
     * Creates the provider.
     * @param key the key of the help part
     * @param priority the position
     * @param permissions the permissions, null entries for none
     */
    public HelpProviderImpl( @Nonnull String key, int priority, @Nonnull Permission[] permissions ) {
        this.key = key;
        this.priority = priority;
        this.permissions = permissions.clone();
    }

    /**
     * Returns the key.
     * @return the key
     */
    @Nonnull
    public String getKey() {
        return key;
    }

    /**
     * Returns the position.
     * @return the priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Checks whether the current user may see a page of this part.
     * @param helpPage the page
     * @return true if visible
     */
    public boolean isVisible( @Nonnull HelpPage helpPage ) {
        return Arrays.stream( permissions ).anyMatch( p -> p == null || SystemPermissionChecker.checkAccess( p ) );
    }
}

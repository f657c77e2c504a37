// Stand-in for the server platform's SystemPermissionManager: adds the system permissions of the plug-ins.
package com.inet.permissions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds system permissions.
 */
public class SystemPermissionManager {

    /**
     * Adds a permission.
     * @param name the name
     * @param category the category
     * @param parent a permission that includes this one, or null
     * @param order the position in the category
     * @param defaultForAllUsers true if every user has it without it being given
     * @param context the class of the plug-in
     * @return the permission
     */
    @Nonnull
    public static Permission add( @Nonnull String name, @Nonnull String category, @Nullable Permission parent, int order, boolean defaultForAllUsers,
                                  @Nonnull Class<?> context ) {
        Permission permission = Permission.create( name, category );
        if( defaultForAllUsers ) {
            SystemPermissionChecker.grantToAll( permission );
        }
        return permission;
    }
}

// Stand-in for the server platform's SystemPermissionChecker: whether the current user has a system permission.
package com.inet.permissions;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import com.inet.config.ConfigurationManager;

/**
 * Checks system permissions. This host has no user accounts, so a permission is granted if it is
 * given to all users or named in the setting "grantedPermissions" (names separated by ',', "*"
 * for all).
 */
public class SystemPermissionChecker {

    private static final Set<Permission> FOR_ALL = ConcurrentHashMap.newKeySet();

    static void grantToAll( @Nonnull Permission permission ) {
        FOR_ALL.add( permission );
    }

    /**
     * Checks whether the current user has a permission.
     * @param permission the permission
     * @return true if granted
     */
    public static boolean checkAccess( @Nonnull Permission permission ) {
        if( FOR_ALL.contains( permission ) ) {
            return true;
        }
        String granted = ConfigurationManager.getInstance().getCurrent().get( "grantedPermissions", "" );
        for( String name : granted.split( "," ) ) {
            String n = name.trim();
            if( n.equals( "*" ) || n.equals( permission.getName() ) ) {
                return true;
            }
        }
        return false;
    }
}

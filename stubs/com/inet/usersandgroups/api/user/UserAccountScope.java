// Stand-in for the server platform's UserAccountScope: runs code as another account, e.g. with all rights.
package com.inet.usersandgroups.api.user;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.id.GUID;

/**
 * A scope in which the current thread acts as another account; closing it ends the scope.
 */
public class UserAccountScope implements AutoCloseable {

    private static final ThreadLocal<UserAccount> CURRENT    = new ThreadLocal<>();

    private static final UserAccount              PRIVILEGED = new UserAccount( GUID.valueOf( "00000000-0000-0000-0000-000000000000" ), UserAccountType.Administrator );

    private final UserAccount                     previous;

    private UserAccountScope( @Nonnull UserAccount account ) {
        previous = CURRENT.get();
        CURRENT.set( account );
    }

    /**
     * Starts a scope with all rights.
     * @return the scope
     */
    @Nonnull
    public static UserAccountScope createPrivileged() {
        return new UserAccountScope( PRIVILEGED );
    }

    /**
     * Returns the account of the current scope.
     * @return the account, null outside of a scope
     */
    @Nullable
    static UserAccount current() {
        return CURRENT.get();
    }

    /**
     * Ends the scope.
     */
    @Override
    public void close() {
        if( previous == null ) {
            CURRENT.remove();
        } else {
            CURRENT.set( previous );
        }
    }
}

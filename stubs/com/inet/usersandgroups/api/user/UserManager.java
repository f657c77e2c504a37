// Stand-in for the server platform's UserManager: the account of the user of the current request.
package com.inet.usersandgroups.api.user;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.id.GUID;

/**
 * Gives the account of the current user. This host has no login, so no user is logged in.
 */
public class UserManager {

    private static final UserManager INSTANCE = new UserManager();

    /**
     * Returns the single instance.
     * @return the manager
     */
    @Nonnull
    public static UserManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the account of the logged in user.
     * @return the account, null if nobody is logged in, which is always the case in this host
     */
    @Nullable
    public UserAccount getCurrentUserAccount() {
        return UserAccountScope.current();
    }

    /**
     * Returns the id of the logged in user.
     * @return the id, null if nobody is logged in
     */
    @Nullable
    public GUID getCurrentUserAccountID() {
        UserAccount account = getCurrentUserAccount();
        return account == null ? null : account.getID();
    }
}

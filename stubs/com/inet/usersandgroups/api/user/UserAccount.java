// Stand-in for the server platform's UserAccount: an account of a user.
package com.inet.usersandgroups.api.user;

import javax.annotation.Nonnull;

import com.inet.id.GUID;

/**
 * An account of a user.
 */
public class UserAccount {

    private final GUID            id;

    private final UserAccountType type;

    /**
     * Creates the account.
     * @param id the id
     * @param type the kind of account
     */
    public UserAccount( @Nonnull GUID id, @Nonnull UserAccountType type ) {
        this.id = id;
        this.type = type;
    }

    /**
     * Returns the id.
     * @return the id
     */
    @Nonnull
    public GUID getID() {
        return id;
    }

    /**
     * Returns the kind of account.
     * @return the kind
     */
    @Nonnull
    public UserAccountType getAccountType() {
        return type;
    }
}

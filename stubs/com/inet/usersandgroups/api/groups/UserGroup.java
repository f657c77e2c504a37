// Stand-in for the server platform's UserGroup: a group of users.
package com.inet.usersandgroups.api.groups;

import javax.annotation.Nonnull;

import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;

/**
 * A group of users. This host has only the group of all users.
 */
public class UserGroup {

    private final GUID id;

    UserGroup( @Nonnull GUID id ) {
        this.id = id;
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
     * Checks whether the group is active.
     * @return true
     */
    public boolean isActive() {
        return UsersAndGroups.GROUPID_ALLUSERS.equals( id );
    }

    /**
     * Checks whether a user belongs to the group; every user belongs to the group of all users.
     * @param userId the id of the user
     * @return true if a member
     */
    public boolean hasMember( @Nonnull GUID userId ) {
        return UsersAndGroups.GROUPID_ALLUSERS.equals( id );
    }
}

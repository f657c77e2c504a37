// Stand-in for the server platform's UserGroupManager: finds the groups of users.
package com.inet.usersandgroups.api.groups;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;

/**
 * Finds groups. This host has only the group of all users.
 */
public class UserGroupManager {

    private static final UserGroupManager INSTANCE = new UserGroupManager();

    private final UserGroup               allUsers = new UserGroup( UsersAndGroups.GROUPID_ALLUSERS );

    /**
     * Returns the single instance.
     * @return the manager
     */
    @Nonnull
    public static UserGroupManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a group.
     * @param id the id
     * @return the group, null if there is no group with that id
     */
    @Nullable
    public UserGroup getGroup( @Nonnull GUID id ) {
        return allUsers.getID().equals( id ) ? allUsers : null;
    }
}

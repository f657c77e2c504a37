// Stand-in for the server platform's UsersAndGroups: the fixed ids and permissions of the user management.
package com.inet.usersandgroups;

import com.inet.id.GUID;
import com.inet.permissions.Permission;

/**
 * Fixed ids and permissions of the user management.
 */
public class UsersAndGroups {

    /** The id of the group that every user belongs to. */
    public static final GUID       GROUPID_ALLUSERS                    = GUID.valueOf( "00000000-0000-0000-0000-000000000001" );

    /** The permission to manage users and groups. */
    public static final Permission PERMISSION_USERS_AND_GROUPS_MANAGER = Permission.valueOfExistingOrCreate( "usersandgroupsmanager" );
}

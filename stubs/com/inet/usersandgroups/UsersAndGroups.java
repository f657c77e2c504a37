// SKELETON
package com.inet.usersandgroups;

public class UsersAndGroups {
}

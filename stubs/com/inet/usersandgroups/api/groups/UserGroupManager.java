// SKELETON
package com.inet.usersandgroups.api.groups;

public class UserGroupManager {
}

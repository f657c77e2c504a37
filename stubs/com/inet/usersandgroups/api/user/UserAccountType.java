// SKELETON
package com.inet.usersandgroups.api.user;

public class UserAccountType {
}

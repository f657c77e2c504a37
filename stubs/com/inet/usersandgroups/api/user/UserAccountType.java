// Stand-in for the server platform's UserAccountType: the kinds of user accounts.
package com.inet.usersandgroups.api.user;

/**
 * The kinds of user accounts.
 */
public enum UserAccountType {
    /** a user with all rights */
    Administrator,
    /** a normal user */
    Standard
}

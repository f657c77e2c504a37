// SKELETON
package com.inet.permissions;

public class SystemPermissionChecker {
}

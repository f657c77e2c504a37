// SKELETON
package com.inet.permissions.url;

public class URLPermissionChecker {
}

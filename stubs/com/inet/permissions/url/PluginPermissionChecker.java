// SKELETON
package com.inet.permissions.url;

public interface PluginPermissionChecker {
}

// SKELETON
package com.inet.permissions;

public class Permission {
}

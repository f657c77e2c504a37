// SKELETON
package com.inet.permissions;

public class AccessDeniedException {
}

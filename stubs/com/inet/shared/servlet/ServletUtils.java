// SKELETON
package com.inet.shared.servlet;

public class ServletUtils {
}

// SKELETON
package com.inet.theme.server;

public class ThemeResource {
}

// SKELETON
package com.inet.classloader;

public class I18nMessages {
}

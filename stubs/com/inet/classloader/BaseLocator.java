// SKELETON
package com.inet.classloader;

public class BaseLocator {
}

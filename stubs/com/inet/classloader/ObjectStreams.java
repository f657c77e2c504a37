// SKELETON
package com.inet.classloader;

public class ObjectStreams {
}

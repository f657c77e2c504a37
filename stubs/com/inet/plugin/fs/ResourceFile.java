// SKELETON
package com.inet.plugin.fs;

public class ResourceFile {
}

// SKELETON
package com.inet.plugin.image;

public class PreviewGenerator {
}

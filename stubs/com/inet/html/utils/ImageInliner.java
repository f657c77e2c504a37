// Skeleton
package com.inet.html.utils;

public class ImageInliner {
}

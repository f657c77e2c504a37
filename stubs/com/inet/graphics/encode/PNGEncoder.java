// Skeleton
package com.inet.graphics.encode;

public class PNGEncoder {
}

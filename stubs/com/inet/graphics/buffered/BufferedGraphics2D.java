// Skeleton
package com.inet.graphics.buffered;

public class BufferedGraphics2D {
}

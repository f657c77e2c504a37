// Skeleton
package com.inet.graphics.buffered;

public class BufferedGraphicsCommand {
}

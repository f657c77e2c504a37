// Skeleton
package com.inet.graphics;

public abstract class GraphicsBase {
}

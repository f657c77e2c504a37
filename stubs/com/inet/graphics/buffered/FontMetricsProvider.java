// Skeleton
package com.inet.graphics.buffered;

public interface FontMetricsProvider {
}

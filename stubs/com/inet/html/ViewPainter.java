// Skeleton
package com.inet.html;

public interface ViewPainter {
}

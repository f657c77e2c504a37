// Skeleton
package com.inet.html.image;

public interface AnimationObserver {
}

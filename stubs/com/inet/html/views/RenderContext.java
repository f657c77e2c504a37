// Skeleton
package com.inet.html.views;

public class RenderContext {
}

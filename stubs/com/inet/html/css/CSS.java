// Skeleton
package com.inet.html.css;

public class CSS {
}

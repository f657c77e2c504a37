// Skeleton
package com.inet.html.utils;

public class Base64 {
}

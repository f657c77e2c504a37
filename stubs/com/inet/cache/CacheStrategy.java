// SKELETON
package com.inet.cache;

public class CacheStrategy {
}

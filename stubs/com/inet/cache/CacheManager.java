// SKELETON
package com.inet.cache;

public class CacheManager {
}

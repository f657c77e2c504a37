// SKELETON
package com.inet.cache;

public class CacheTimeoutListener {
}

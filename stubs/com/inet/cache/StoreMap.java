// SKELETON
package com.inet.cache;

public class StoreMap {
}

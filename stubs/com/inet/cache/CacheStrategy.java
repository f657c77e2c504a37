// Stand-in for the platform's CacheStrategy: how a store map keeps its values in memory.
package com.inet.cache;

/**
 * How a store that swaps its values out keeps a copy in memory.
 */
public enum CacheStrategy {
    /** recently used values stay in memory */
    Normal,
    /** values are read rarely, none stays in memory */
    RarelyUsed,
    /** values change often, all stay in memory until removed */
    FrequentlyChanged
}

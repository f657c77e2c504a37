package com.inet.report.cache.store;

import com.inet.report.cache.ReportCacheKey;

import java.io.Serializable;

/**
 * The key of one data chunk of a cached report in the page store: the report and the chunk number.
 * Chunk 0 is the group tree, 1 and up are the pages (chunk 1 holds the error of a failed report),
 * and font n is chunk -1-n.
 */
public class CachePageKey implements Serializable {

    private final ReportCacheKey reportKey;

    private final int            page;

    /**
     * @param reportKey the key of the report
     * @param page the number of the chunk
     */
    public CachePageKey( ReportCacheKey reportKey, int page ) {
        this.reportKey = reportKey;
        this.page = page;
    }

    /**
     * The key of the report that the chunk belongs to.
     *
     * @return the report key
     */
    public ReportCacheKey getReportKey() {
        return reportKey;
    }

    @Override
    public int hashCode() {
        // Equal keys give equal hashes; the chunk is added to the report hash times 31, so chunks
        // 0 and 1 of one report hash one apart.
        return reportKey.hashCode() * 31 + page;
    }

    @Override
    public boolean equals( Object obj ) {
        if( !( obj instanceof CachePageKey ) ) {
            return false;
        }
        CachePageKey other = (CachePageKey)obj;
        // The int is compared first, so keys of other chunks skip the report equality check.
        return page == other.page && reportKey.equals( other.reportKey );
    }

    @Override
    public String toString() {
        // The report key text, '#' and the chunk number, e.g. ending in "#-3" for font 2.
        return reportKey + "#" + page;
    }
}

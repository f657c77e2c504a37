package com.inet.report.cache;

import com.inet.annotations.PublicApi;
import com.inet.report.ReportException;

import java.io.Serializable;

/**
 * A unique key for reports.
 *
 */
@PublicApi
public final class ReportCacheKey implements Serializable {

    private final String report;

    private final String parameter;

    private final String format;

    private final long vgen;

    /**
     * Creates a new Cache Key.
     *
     * @param report the report path
     * @param parameter the parameter string
     * @param format the format string
     * @param vgen the version generation number
     * @throws ReportException error otherwise
     */
    public ReportCacheKey( String report, String parameter, String format, long vgen ) throws ReportException {
        // Null arguments are stored as empty strings, so equals and hashCode never see null, and a
        // null report or parameter gives the same key as an empty one.
        this.report = report == null ? "" : report;
        this.parameter = parameter == null ? "" : parameter;
        this.format = format == null ? "" : format;
        this.vgen = vgen;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Format and vgen are left out, so keys that differ only in format share a hash bucket.
        // This stays consistent with equals, which also compares format.
        return report.hashCode() + parameter.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj == null ) {
            return false;
        }
        // The hash comparison is a cheap early reject. The vgen is not compared, so keys that
        // differ only in their version generation are equal.
        return hashCode() == obj.hashCode()
            && (obj instanceof ReportCacheKey)
            && report.equals( ((ReportCacheKey)obj).report )
            && parameter.equals( ((ReportCacheKey)obj).parameter ) && format.equals( ((ReportCacheKey)obj).format );
    }

    /**
     * Returns the report path.
     *
     * @return report path
     */
    public String getReport() {
        return report;
    }

    /**
     * Returns the parameters.
     *
     * @return parameters
     */
    public String getParameter() {
        return parameter;
    }

    /**
     * Returns the vgen.
     *
     * @return vgen
     */
    public long getVGen() {
        return vgen;
    }

    /**
     * Returns the format.
     *
     * @return format
     */
    public String getFormat() {
        return format;
    }

    // a list of all key values
    @Override
    public String toString() {
        StringBuilder strbuf = new StringBuilder( 100 );

        strbuf.append( "ReportCacheKey:\n" );
        strbuf.append( " report: " + report );
        strbuf.append( "\n format: " + format );
        strbuf.append( "\n parameter: " + parameter );
        strbuf.append( "\n vgen: " + vgen );

        return strbuf.toString();
    }
}

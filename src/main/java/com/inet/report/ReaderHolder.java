package com.inet.report;

import com.inet.report.reader.FileBasedReader;
import com.inet.report.reader.Reader;
import com.inet.report.reader.ReaderSettings;

import java.io.File;

/**
 * Holds a global instance of {@link Reader}. The instance is the one created last by {@link #createReader(File)} or the one
 * that is manually set by {@link #setReader(Reader)}
 */
public class ReaderHolder {

    /**
     * One instance is shared by the whole JVM; all access goes through synchronised methods.
     */
    private static Reader reader;

    /**
     * Create a new {@link Reader} with default settings.
     * @param report the report file
     * @return the new {@link Reader}
     */
    public static synchronized Reader createReader( File report ) {
        // Each call replaces the shared reader, so earlier callers keep their old instance while
        // getReader() returns the new one.
        reader = new FileBasedReader(report, new ReaderSettings());
        return reader;
    }

    /**
     * Set the {@link Reader} and make it as default.<br>
     * Set it only null if you need a new Reader in next time. E.g. for tests that use no common settings.
     * 
     * @param reader2 the {@link Reader} to be set or <code>null</code> if a new Reader should be created next time.
     */
    public static synchronized void setReader( Reader reader2 ) {
        reader = reader2;
    }

    /**
     * Get the current {@link Reader}.
     * 
     * @return the {@link Reader} or <code>null</code> if none was created or set
     */
    public static synchronized Reader getReader() {
        return reader;
    }
}

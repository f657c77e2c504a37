package com.inet.report.reader;

import java.io.File;

/**
 * A reader of the data of a report file.
 */
public class FileBasedReader implements Reader {

    /** the report file, null after the reader was stopped */
    private volatile File report;

    /** the settings of the reader */
    private final ReaderSettings settings;

    /**
     * Creates a reader for a report file.
     * @param report the report file
     * @param settings the settings
     */
    public FileBasedReader( File report, ReaderSettings settings ) {
        this.report = report;
        this.settings = settings;
    }

    /**
     * Returns the report file.
     * @return the file, null if the reader was stopped
     */
    public File getReport() {
        return report;
    }

    /**
     * Returns the settings of the reader.
     * @return the settings
     */
    public ReaderSettings getSettings() {
        return settings;
    }

    @Override
    public void stop() {
        // Only the file is dropped; the settings stay. The field is volatile, so getReport on
        // another thread sees null after stop. Repeated stops are harmless.
        report = null;
    }
}

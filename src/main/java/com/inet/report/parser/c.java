package com.inet.report.parser;

import java.io.FileFilter;

/**
 * Reads report files, under the short name that the reader uses. The files of a report directory are the ones that
 * this filter accepts.
 */
public interface c {

    /** accepts the files and folders of a report directory, the same as {@link ReportSaver#FILE_FILTER} */
    FileFilter fileFilter = ReportSaver.FILE_FILTER;
}

package com.inet.report.parser;

import java.io.FileFilter;

/**
 * Writes report files. The files of a report directory are the ones that this filter accepts.
 */
public interface ReportSaver {

    /** accepts the files and folders of a report directory, not the hidden files such as ".svn" */
    FileFilter FILE_FILTER = file -> !file.getName().startsWith( "." );
}

package com.inet.report.reader;

/**
 * The settings of a reader of report data. A reader created with these settings uses its defaults.
 */
public class ReaderSettings {
}

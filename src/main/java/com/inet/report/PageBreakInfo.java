package com.inet.report;

import com.inet.report.layout.ChunkLine;
import com.inet.report.layout.Layouter;

/**
 * The state of a text element that is continued on the next page: where the layout of its text stopped.
 */
public class PageBreakInfo {

    /** the layout of an interpreted text */
    Layouter textLayout;

    /** the line that was not completely laid out, null if the last line was complete */
    ChunkLine lastLine;

    /** the index of the paragraph where the layout continues */
    int paragraphIndex;

    /** the index of the text part where the layout continues */
    int textIndex;

    /** the rest of the text of the current part that did not fit */
    String overflowText = "";
}

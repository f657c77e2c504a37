package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * The boolean format from which a spreadsheet writer creates its boolean style.
 */
@InternalApi
public interface BooleanFormatting {

    /**
     * The boolean output: 0 True/False, 1 T/F, 2 Yes/No, 3 Y/N, 4 1/0.
     * @return the output type
     */
    int getOutputType();
}

package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * The boolean output of a field element.
 */
@InternalApi
public class FontVariant implements BooleanStyle {

    private final int outputType;

    /**
     * @param outputType the boolean output: 0 True/False, 1 T/F, 2 Yes/No, 3 Y/N, 4 1/0
     */
    public FontVariant( int outputType ) {
        this.outputType = outputType;
    }

    /**
     * Codes outside 0 to 4 are stored and returned as given; nothing checks the range.
     */
    @Override
    public int getOutputType() {
        return outputType;
    }
}

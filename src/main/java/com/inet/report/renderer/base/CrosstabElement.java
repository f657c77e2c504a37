package com.inet.report.renderer.base;

import com.inet.report.CrossTab;

import java.util.function.BiFunction;

/**
 * The render state of a cross tab with the settings of the document writer that renders it.
 */
public class CrosstabElement extends CrossTabState
{

    /**
     * False until the document writer sets it.
     */
    private boolean ignoreGridLineWidth;

    /**
     * False until the document writer sets it.
     */
    private boolean useLayoutSink;

    /**
     * @param section the section of the cross tab
     * @param crossTab the cross tab
     */
    CrosstabElement( SectionRenderer section, CrossTab crossTab )
    {
        super( section, crossTab );
    }

    /**
     * @param ignore true if the writer draws grid lines with its own width
     */
    public void setIgnoreGridLineWidth( boolean ignore )
    {
        this.ignoreGridLineWidth = ignore;
    }

    /**
     * @return true if the writer draws grid lines with its own width
     */
    public boolean isIgnoreGridLineWidth()
    {
        return ignoreGridLineWidth;
    }

    /**
     * @param useLayoutSink true if the writer receives the cross tab as table
     */
    public void setUseLayoutSink( boolean useLayoutSink )
    {
        this.useLayoutSink = useLayoutSink;
    }

    /**
     * @return true if the writer receives the cross tab as table
     */
    public boolean isUseLayoutSink()
    {
        return useLayoutSink;
    }

    /**
     * @param provider gives the drawn thickness of a border line from its width and orientation
     */
    public void setBorderThicknessProvider( BiFunction<Integer, Boolean, Integer> provider )
    {
        // The provider gets the line width and a Boolean orientation flag, both boxed, and returns
        // the drawn thickness.
        setBorderThicknessFunction( provider );
    }
}

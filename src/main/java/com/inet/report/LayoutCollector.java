package com.inet.report;

import com.inet.report.layout.ChunkLine;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.LineProcessor;
import com.inet.report.layout.ParagraphMetrics;

import java.util.ArrayList;

/**
 * Helper to collect layout commands.
 */
public final class LayoutCollector extends LineProcessor {

    private final ArrayList<ChunkLine> elements = new ArrayList<ChunkLine>();

    /**
     * Access to the internal list.
     * 
     * @return the internal list.
     */
    public final ArrayList<ChunkLine> getElements() {
        return elements;
    }

    @Override
    public final boolean addLine( ChunkLine cl ) throws LayoutException {
        elements.add( cl );
        return true;
    }

    /**
     * Remove all commands.
     */
    public final void reset() {
        elements.clear();
    }

    /**
     * Copies the list to another {@link LineProcessor}.
     * 
     * @param proc the other {@link LineProcessor}.
     * @throws LayoutException if an error occurs.
     */
    public final void copyTo( LineProcessor proc ) throws LayoutException {
        boolean firstLine = true;
        boolean firstParagraphLine = true;
        ParagraphMetrics metric = null;
        for( int i = 0; i < elements.size(); i++ ) {
            ChunkLine cl = elements.get( i );
            // A new paragraph starts whenever the metrics object changes by identity, which marks
            // that line as the paragraph's first.
            if( metric != cl.getParagraphMetrics() ) {
                firstParagraphLine = true;
                metric = cl.getParagraphMetrics();
            }
            cl.setFirstLine( firstLine );
            cl.setFirstParagraphLine( firstParagraphLine );
            firstLine = false;
            firstParagraphLine = false;
            cl.setLastLine( i == elements.size() - 1 );
            proc.addLine( cl );
        }
    }

}

package com.inet.report;

import com.inet.report.layout.Chunk;
import com.inet.report.layout.ChunkLine;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.TextChunk;

import java.util.ArrayList;

/**
 * Text layout builder whose drawing only passes the line's text chunks straight to the renderer.
 */
public class ReferenceNode extends TextLayoutBuilder {
	public ReferenceNode() {
		// The three flags are handed to TextLayoutBuilder unchanged; their meaning is defined
		// there.
		super(false,false,true );
    }

    @Override
    void setElement(Element element,ReportRenderer drawer, int tagId ) {
        // Only the renderer is kept; the element and tag id are ignored, so drawing never depends
        // on them.
        this.drawer=drawer;
    }

    /**
     * Draws all text chunks of the line.
     * @param chunkLine the line of text
     * @return always <code>true</code>
     * @throws LayoutException if the layout fails
     */
    @Override
    public boolean processLine(ChunkLine chunkLine) throws LayoutException {
        ArrayList<Chunk> chunks = chunkLine.getChunks();
        int cSize = chunks.size();
        // Only TextChunk instances are drawn; any other chunk type in the line is skipped.
        for (int i=0;cSize>i;) {
            Chunk chunk = chunks.get(i++);
            if (chunk instanceof TextChunk) {
                // The -1, -1 and 0 arguments are passed for every chunk, so the position is never
                // computed here.
                drawer.drawChunk(chunk, -1,-1, 0);
            }
        }
        return true;
    }
}

package com.inet.report.renderer.html;

import com.inet.report.renderer.html.tree.DelayedHeader;
import com.inet.report.renderer.html.tree.GroupNode;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.annotation.Nullable;

/**
 * Keeps the open group divs as a stack, with the topmost group last opened. It also holds group
 * headers waiting to be reopened.
 */
public class GroupTracker
{

    private Stack<GroupNode> openGroups = new Stack<GroupNode>();
    private List<DelayedHeader> delayedHeaders = new ArrayList<DelayedHeader>();

    void pushGroup( GroupNode gNode )
    {
        openGroups.push( gNode );
    }

    /**
     * Takes the last queued header. Returns null when none is queued.
     */
    @Nullable DelayedHeader pollDelayedHeader()
    {
        DelayedHeader header = null;
        int size = delayedHeaders.size();
        if( size != 0 )
        {
            header = delayedHeaders.remove( size - 1 );
        }
        return header;
    }

    @Nullable GroupNode popGroup()
    {
        return openGroups.isEmpty() ? null : openGroups.pop();
    }

    /**
     * @return the last open group or null, if groups are empty
     */
    @Nullable GroupNode peekGroup()
    {
        return openGroups.isEmpty() ? null : openGroups.peek();
    }

    /**
     * Closes the open groups. Without force, closing stops at the first group that is not rewritten.
     *
     * @param writer
     *            the document currently writes to
     * @param styles
     *            the style builder that receives the group styles, can be null
     * @param force
     *            if it should close all groups
     */
    void closeGroups( MemoryStream writer, StyleSheetBuilder styles, boolean force )
    {
        if( openGroups.size() == 0 )
        {
            return;
        }

        GroupNode gNode;
        // Without force, popping stops at the first group that is not rewritten. That group is
        // pushed back and stays open.
        while( (gNode = popGroup()) != null )
        {
            if( !force && !gNode.isRewrite() )
            {
                pushGroup( gNode );
                return;
            }
            // styles may be null; group style rules are then not collected.
            if( styles != null && gNode.needsGroupStyle() )
            {
                // add to writing a style for the whole group box.
                styles.groupNodeCss( gNode );
            }
            // Each closed group ends its div. Its header is inserted at the front of the queue.
            // Closing B and then its parent A therefore queues [A, B], and they are reopened as A
            // with B nested inside it.
            writer.writeASCII( " </div>" );

            // queue the header of the closed group at the front
            addDelayedHeader( gNode.getHeader(), true );
        }
    }

    void addDelayedHeader( DelayedHeader header, boolean first )
    {
        if( first )
        {
            delayedHeaders.add( 0, header );
        }
        else
        {
            delayedHeaders.add( header );
        }
    }

    /**
     * Each header opens a group nested in the previous one. The group is pushed so the stack
     * matches the divs written. The queue is emptied afterwards.
     */
    void writeDelayedHeaders( MemoryStream dataOut, boolean rewrite )
    {
        GroupNode current = peekGroup();
        for( DelayedHeader header: delayedHeaders )
        {
            GroupNode next = header.openGroup( rewrite, current );
            dataOut.writeASCII( "<div class=\"" + next.getStyleName() + "\" style=\"position:relative\">" );
            HtmlDocumentWriter.writeNewline( dataOut );

            dataOut.writeASCII( "<a name='" );
            // The anchor name is written as UTF-8 inside single quotes, with no escaping.
            dataOut.writeUTF8( header.getAnchorName() );
            dataOut.writeASCII( "'>" );
            dataOut.writeASCII( "</a>" );
            HtmlDocumentWriter.writeNewline( dataOut );

            pushGroup( next );
            HtmlDocumentWriter.debugLog( "writeDelayedGroupHeaders", "open " + next.getStyleName() + "; rewrite: " + next.isRewrite() );
            current = next;
        }
        delayedHeaders.clear();
    }

    /**
     * Writes the anchors of the queued headers whose group was never opened and removes them from the
     * queue; headers of groups that go on stay queued.
     *
     * @param dataOut the target stream
     */
    void writePendingAnchors( MemoryStream dataOut )
    {
        for( int i = delayedHeaders.size() - 1; i >= 0; i-- )
        {
            DelayedHeader header = delayedHeaders.get( i );
            if( !header.isOpened() )
            {
                dataOut.writeASCII( "<a name='" );
                dataOut.writeUTF8( header.getAnchorName() );
                dataOut.writeASCII( "'></a>" );
                delayedHeaders.remove( i );
            }
        }
    }

}

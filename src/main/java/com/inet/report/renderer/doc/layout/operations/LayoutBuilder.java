/*
 * Turns a flat, ordered list of LayoutItem into a tree of LayoutElement wrappers by using a stack.
 * RowHeightItem, ElementItem, FrameItem, SectionItem and CrosstabItem push a new node, while
 * LineCollector, EndFrameItem, EndSectionItem and PageBreakInfo pop the top node. Leaf items
 * attach a child to whichever node is on top. A line-break chunk inside a section triggers a scan
 * of the following text chunks and cuts extra SectionOperation slices at the computed line tops,
 * and lastY carries the end of the last slice between build and splitSection.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.font.layout.FontLayout;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.controller.BorderItem;
import com.inet.report.renderer.doc.controller.ElementItem;
import com.inet.report.renderer.doc.controller.EndFrameItem;
import com.inet.report.renderer.doc.controller.EndSectionItem;
import com.inet.report.renderer.doc.controller.FrameItem;
import com.inet.report.renderer.doc.controller.CrosstabItem;
import com.inet.report.renderer.doc.controller.GraphicsItem;
import com.inet.report.renderer.doc.controller.LayoutBlock;
import com.inet.report.renderer.doc.controller.LayoutItem;
import com.inet.report.renderer.doc.controller.LineCollector;
import com.inet.report.renderer.doc.controller.PageBreakInfo;
import com.inet.report.renderer.doc.controller.RectangleItem;
import com.inet.report.renderer.doc.controller.RowHeightItem;
import com.inet.report.renderer.doc.controller.SectionItem;
import com.inet.report.renderer.doc.controller.TextChunkItem;
import com.inet.report.renderer.doc.layout.LayoutElement;
import com.inet.report.renderer.doc.layout.LayoutResult;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * A Helper class to build a LayoutResult from a list of LayoutItem.
 */
public class LayoutBuilder {

    private final CellDistribution distribution;
    private final boolean wrapLines;

    /**
     * Set to each SectionItem's y and advanced to each accepted split point, so successive slices
     * of one section follow each other without gaps.
     */
    private int lastY;

    /**
     * Create a new LayoutBuilder
     *
     * @param distribution the {@link CellDistribution} of the LayoutResult
     * @param wrapLines    if true rectangle and graphics items are added to the layout too
     */
    public LayoutBuilder(CellDistribution distribution, boolean wrapLines) {
        this.distribution = distribution;
        this.wrapLines = wrapLines;
    }

    /**
     * Create a new LayoutResult and fill it with elements from the given list.
     *
     * @param list a list containing all the items to layout
     * @return the created LayoutResult
     */
    public LayoutResult build(List<LayoutItem> list) {
        // Vertical offset passed to text elements; it comes from the latest RowHeightItem and
        // stays 0 until one is seen.
        int rowHeight = 0;
        Deque<LayoutElement> stack = new ArrayDeque<>();
        for (int i = 0; i < list.size(); i++) {
            LayoutItem item = list.get(i);
            if (item instanceof RowHeightItem) {
                // Each RowHeightItem starts a fresh root on top of whatever is still on the stack.
                // The list must begin with one, because peek on an empty deque returns null and
                // the following addChild call would then fail.
                RootOperation rootOperation = new RootOperation();
                rowHeight = ((RowHeightItem)item).getRowHeight();
                stack.push(rootOperation);
            } else if (item instanceof ElementItem) {
                LayoutElement parentOperation = stack.peek();
                LayoutElement childOperation;
                // Elements inside a frame keep their own y, while all others are shifted up by the
                // current row height.
                if (parentOperation instanceof FrameOperation) {
                    childOperation = new TextElementOperation(parentOperation, (ElementItem)item, 0);
                } else {
                    childOperation = new TextElementOperation(parentOperation, (ElementItem)item, rowHeight);
                }
                parentOperation.addChild(childOperation);
                stack.push(childOperation);
            } else if (item instanceof LineCollector) {
                stack.pop();
            } else if (item instanceof FrameItem) {
                LayoutElement parentOperation = stack.peek();
                LayoutElement childOperation = new FrameOperation(parentOperation, (FrameItem)item);
                parentOperation.addChild(childOperation);
                stack.push(childOperation);
            } else if (item instanceof EndFrameItem) {
                stack.pop();
            } else if (item instanceof SectionItem) {
                LayoutElement parentOperation = stack.peek();
                SectionItem sectionItem = (SectionItem)item;
                lastY = sectionItem.getY();
                SectionOperation sectionOperation = new SectionOperation(parentOperation, sectionItem);
                parentOperation.addChild(sectionOperation);
                stack.push(sectionOperation);
            } else if (item instanceof TextChunkItem) {
                LayoutElement parentOperation = stack.peek();
                if (parentOperation instanceof SectionOperation) {
                    Chunk chunk = ((TextChunkItem)item).getChunk();
                    // chunk type 2 is a line break
                    if (chunk.getChunkType() == 2) {
                        // i + 1 makes the scan start at the item after the break.
                        handleLineBreak((SectionOperation)parentOperation, (LineBreakChunk)chunk, list, i + 1);
                    }
                }
            } else if (item instanceof EndSectionItem) {
                stack.pop();
            } else if (item instanceof LayoutBlock) {
                LayoutElement parentOperation = stack.peek();
                parentOperation.addChild(new BoxEdgeOperation(parentOperation, (LayoutBlock)item));
            } else if (item instanceof BorderItem) {
                LayoutElement parentOperation = stack.peek();
                parentOperation.addChild(new BorderOperation(parentOperation, (BorderItem)item));
            } else if (item instanceof CrosstabItem) {
                LayoutElement parentOperation = stack.peek();
                LayoutElement childOperation = new CrosstabOperation(parentOperation, (CrosstabItem)item);
                parentOperation.addChild(childOperation);
                stack.push(childOperation);
            } else if (item instanceof PageBreakInfo) {
                stack.pop();
            } else if (wrapLines) {
                if (item instanceof RectangleItem) {
                    LayoutElement parentOperation = stack.peek();
                    parentOperation.addChild(new RectangleEdgeOperation(parentOperation, (RectangleItem)item));
                } else if (item instanceof GraphicsItem) {
                    LayoutElement parentOperation = stack.peek();
                    parentOperation.addChild(new ClippedBoxEdgeOperation(parentOperation, (GraphicsItem)item));
                }
            }
        }
        // getLast returns the bottom of the stack, which is the earliest pushed node still open,
        // so with balanced closing items this is the first root; an empty stack throws
        // NoSuchElementException.
        return new LayoutResult(stack.getLast(), distribution);
    }

    private void handleLineBreak(SectionOperation sectionOperation, LineBreakChunk chunk, List<LayoutItem> list, int i) {
        // Word-wrap breaks only produce slices when the distribution is multicells.
        if (distribution != CellDistribution.multicells) {
            if (chunk.isWordWrapLineBreak()) {
                return;
            }
        }
        if (chunk.isOnlyLineBreak() && chunk.isFirstLine()) {
            return;
        }
        int maxAscent = 0;
        int lineHeight = 0;
        int maxTop = 0;
        // Collects metrics from the run of text chunks after the break. Non-text chunks before the
        // first text chunk are skipped, the first non-text chunk after some text ends the run, and
        // any item that is not a TextChunkItem stops the scan.
        for (; i < list.size(); i++) {
            LayoutItem item = list.get(i);
            if (item instanceof TextChunkItem) {
                Chunk c = ((TextChunkItem)item).getChunk();
                // chunk type 1 is a text chunk
                if (c.getChunkType() == 1) {
                    FontLayout fl = ((TextChunk)c).getFontLayout();
                    int ascent = fl.getAscent();
                    int descent = fl.getDescent();
                    int leading = fl.getLeading();
                    maxAscent = Math.max(maxAscent, ascent);
                    lineHeight = Math.max(lineHeight, ascent + descent + leading);
                    maxTop = Math.max(maxTop, ((TextChunkItem)item).getY());
                    continue;
                }
                if (lineHeight > 0) {
                    break;
                }
                continue;
            }
            break;
        }
        // maxTop minus the tallest ascent. With maxTop 500 and ascent 120 this gives 380, and a
        // line height of 160 becomes 184 after scaling, so a break that is neither the first line
        // nor only a line break splits at 196 and then at 380.
        int maxY = maxTop - maxAscent;
        lineHeight = (int)(lineHeight * 1.15);
        // The earlier cut must come first, because splitSection measures each slice from lastY and
        // the first call advances it.
        if (!(chunk.isOnlyLineBreak() || chunk.isFirstLine())) {
            splitSection(sectionOperation, maxY - lineHeight);
        }
        splitSection(sectionOperation, maxY);
    }

    private void splitSection(SectionOperation parent, int y) {
        SectionItem sectionItem = parent.getSection();
        // Only a y strictly below the section top and at most its height further down produces a
        // slice; other values leave lastY unchanged. Example: section y 100, height 400, lastY 100
        // and y 380 give diff 280, a slice at y 100 with height 280, and lastY 380.
        int diff = y - sectionItem.getY();
        if (diff > 0 && diff <= sectionItem.getHeight()) {
            SectionItem newSection = new SectionItem(sectionItem);
            newSection.setY(lastY);
            newSection.setHeight(y - lastY);
            LayoutElement operation = parent.getParent();
            // The slice is added as a sibling of the section under the section's parent, not as
            // its child.
            operation.addChild(new SectionOperation(operation, newSection));
            lastY = y;
        }
    }

}

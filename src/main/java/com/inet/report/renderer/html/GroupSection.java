/*
 * Holds the geometry of one group section (index, size, vertical alignment, top and the four
 * paddings) plus a rewrite flag and a label. The constructor sets every value except the label,
 * and only the label can change later. Two instances are equal when all ten constructor values
 * match. The label and the cached hash take no part in that, so setLabel never changes equality or
 * the hash code.
 */
package com.inet.report.renderer.html;

public class GroupSection
{
    private int index;
    private int width;
    private int height;
    private int verAlign;
    private int top;
    private int leftPadding;
    private int topPadding;
    private int rightPadding;
    private int bottomPadding;

    private boolean rewrite;

    /**
     * Cached result of hashCode, where 0 stands for not yet computed.
     */
    private int hash;

    private String label;
    //---------------------------------------------------------------------------------------------

    /**
     * @param index
     *            index of the section
     * @param width
     *            width of the section
     * @param height
     *            current height of group
     * @param verAlign
     *            vertical alignment
     * @param top
     *            top position
     * @param left
     *            left padding
     * @param top2
     *            top padding
     * @param right
     *            right padding
     * @param bottom
     *            bottom padding
     * @param rewrite
     *            if the group is rewritten
     */
    public GroupSection( int index, int width, int height, int verAlign, int top, int left, int top2, int right, int bottom,
                         boolean rewrite )
    {
        this.index = index;
        this.width = width;
        this.height = height;
        this.verAlign = verAlign;
        this.top = top;
        this.leftPadding = left;
        this.topPadding = top2;
        this.rightPadding = right;
        this.bottomPadding = bottom;
        this.rewrite = rewrite;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj == this )
        {
            return true;
        }
        if( !(obj instanceof GroupSection) )
        {
            return false;
        }
        GroupSection other = (GroupSection)obj;
        // Paddings, top, vertical alignment and the rewrite flag all count here, so two sections
        // of the same size but with different padding are different.
        return index == other.index && width == other.width && height == other.height && verAlign == other.verAlign
               && top == other.top && leftPadding == other.leftPadding && topPadding == other.topPadding
               && rightPadding == other.rightPadding && bottomPadding == other.bottomPadding && rewrite == other.rewrite;
    }

    @Override
    public int hashCode()
    {
        // Only index, width and height feed the hash, a subset of what equals compares, so equal
        // sections always get equal hashes. Example: index 1, width 100, height 50 gives 31 * (31
        // * 1 + 100) + 50 + 1 = 4112. A formula result of 0 is not kept and is worked out again on
        // each call.
        if( hash == 0 )
        {
            hash = 31 * (31 * index + width) + height + 1;
        }

        return hash;
    }

    public int getIndex()
    {
        return index;
    }

    /**
     * @return width in twips
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * @return height in twips
     */
    public int getHeight()
    {
        return height;
    }

    public int getTop()
    {
        return top;
    }

    public int getLeftPadding()
    {
        return leftPadding;
    }

    public int getTopPadding()
    {
        return topPadding;
    }

    public int getRightPadding()
    {
        return rightPadding;
    }

    public int getBottomPadding()
    {
        return bottomPadding;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel( String label )
    {
        this.label = label;
    }

    public boolean isRewrite()
    {
        return rewrite;
    }

    public int getVerAlign()
    {
        return verAlign;
    }
}

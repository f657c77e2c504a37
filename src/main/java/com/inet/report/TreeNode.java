package com.inet.report;

import com.inet.shared.utils.MemoryStream;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This is the node in a filler-tree which holds a buffered {@link Section}'s value and some hierarchic
 * information (height and position within the tree).
 *
 */
class TreeNode implements Serializable {
    /**
     * Bit masks for marker test.
     */
    static final int[] bitMasks = new int[] { 1 << 15, 1 << 14, 1 << 13,//$JL-SERVER$
                                              1 << 11, 1 << 9, 1 << 8,  //$JL-SERVER$
                                              1 << 7 };//$JL-SERVER$
    
    /**
     * The node's parent; it's <code>null</code> at the root of a tree. So the tree has a two-way dependency.
     */
    private TreeNode parent;
    /**
     * The memorized data stream.
     */
    private MemoryStream stream;
    /**
     * Current byte offset within stream.
     */
    private int offset;
    /**
     * Current number of bytes already written to stream.
     */
    private int size;
    /**
     * Buffered value (e.g. for Fields).
     */
    private String value;
    
    /**
     * Computed width, set from outside through setWidth; it starts at 0 until set.
     */
    private int width;
    
    /**
     * Computed height, set from outside through setHeight; it starts at 0 until set.
     */
    private int height;
    /**
     * List of children.
     */
    private ArrayList<TreeNode> children;
    /**
     * The node's source section.
     */
    private Section section;
    /**
     * If <code>true</code>, node is hidden (suppressed) and should not be drawn.
     */
    private boolean hidden;
    
    /**
     * Sets the reference to the parent node.
     * 
     * @param parent the parent TreeNode
     */
    void setParent(TreeNode parent) {
        // Only this field is set; the parent's children list is not updated here, so callers keep
        // both directions consistent.
        this.parent = parent;
    }

    /**
     * Getter for the direct parent.
     * 
     * @return the desired parent
     */
    TreeNode getParent() {
        return parent;
    }
    
    /**
     * Sets the buffered stream.
     * 
     * @param stream the stream saving the GUI data
     */
    void setStream(MemoryStream stream) {
        this.stream = stream;
    }
    
    /**
     * Gets the buffered stream containing the section's drawn data.
     * <p>
     * <b>NOTE:</b>Could be <code>null</code>s due to disk swapping.
     * </p>
     * @return the stored stream
     */
    MemoryStream getStream() {
        // Callers must handle null, since the stream may have been swapped out; offset and size
        // then locate the bytes.
        return stream;
    }
    
    /**
     * Sets the byte offset within the temporary file to be read from.
     *
     * @param offset the byte number within the file
     */
    void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Gets the current byte offset to read from.
     *
     * @return the current offset
     */
    int getOffset() {
        return offset;
    }

    /**
     * Sets the current number of bytes stored in this node's buffer.
     *
     * @param size the number of bytes
     */
    void setSize(int size) {
        this.size = size;
    }

    /**
     * The current size of the data stored for this TreeNode.
     *
     * @return the byte size 
     */
    int getSize() {
        return size;
    }

    /**
     * Sets the value of the node represented by a String.
     * 
     * @param value computed or drawn string value
     */
    void setValue(String value) {
        this.value = value;
    }
    
    /**
     * Gets the buffered value as a String.
     * 
     * @return the String value of the element (normally a Field)
     */
    String getValue() {
        return value;
    }

	/**
	 * Sets the computed node width.
	 * 
	 * @param width the desired width
	 */
    void setWidth( int width ) {
        this.width = width;
    }

    /**
     * Gets the computed node width.
     * 
     * @return the computed node width
     */
    int getWidth() {
        return width;
    }

    /**
	 * Sets the computed node height.
	 * 
	 * @param height the desired height
	 */
    void setHeight(int height) {
        this.height = height;
    }
    
    /**
     * Gets the computed node height.
     * 
     * @return the computed node height
     */
    int getHeight() {
        return height;
    }

    
    /**
     * Sets the computed children.
     * 
     * @param children an ArrayList containing all children, needed to compute the node's coordinates
     */
    void setChildren(ArrayList<TreeNode> children) {
        // The list is stored as given, so later changes made through the caller's reference are
        // visible here.
        this.children = children;
    }
    
    /**
     * Gets the child nodes.
     * 
     * @return list of child nodes
     */
    ArrayList<TreeNode> getChildren() {
        return children;
    }
    
    /**
     * Sets the Section being represented by this TreeNode.
     * 
     * @param section the {@link Section} with all {@link Element}s
     */
    void setSection( Section section ) {
        this.section = section;
    }

    /**
     * Returns the {@link Section} represented by this TreeNode.
     * 
     * @return the {@link Section}
     */
    Section getSection() {
        return section;
    }
    
    /**
     * Sets the remove marker as use for conditional supressed sections.
     * @param remove the remove state
     */
    void setHidden( boolean remove ) {
        this.hidden = remove;
    }

    /**
     * Checks if the current section has been flagged as removed.
     * @return the remove state
     */
    boolean isHidden() {
        return hidden;
    }

    /**
     * Pads this node's value with spaces or truncates it, based on the given length.
     * @param length the desired length
     */
    void padOrTruncateValue(int length) {
        // A null value counts as length 0, so padding a null value produces a string of spaces
        // only.
        int curLength = (value==null) ? 0 : value.length();
        // Example: "ab" with length 5 becomes "ab   "; "abcdef" with length 3 becomes "abc"; an
        // equal length leaves the value untouched.
        if (length>curLength) {
            StringBuilder descr;
            if (this.value!=null) {
                descr=new StringBuilder(this.value);
            } else {
                descr=new StringBuilder();
            } 
            for (int i=0;i<length-curLength;i++) {
                descr.append(' ');//$JL-BIG_STRING$
            }
            this.value=descr.toString();
        } else if (length<curLength) {
            // Reached only when curLength > length, which implies value is non-null. A negative
            // length would make substring throw.
            this.value=this.value.substring(0, length);
        }
    }

}

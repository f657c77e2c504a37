package com.inet.report.renderer.json;

/**
 * Sort data of a field element: an index, a flag and the sort position.
 */
public class SortKey {

    private int groupIndex;

    /**
     * Never set in the code shown, so the flag is always false.
     */
    private boolean flag;

    private int position;

    /**
     * @param groupIndex the index
     * @param position the sort position inside a group in the group hierarchy.
     */
    public SortKey(int groupIndex, int position) {
        // SectionCollector passes the field index as groupIndex and the header or footer area
        // position as position.
        this.groupIndex = groupIndex;
        this.position = position;
    }

    /**
     * @return the index
     */
    public int getGroupIndex() {
        return groupIndex;
    }

    /**
     * @return the flag
     */
    public boolean isFlag() {
        return flag;
    }

    /**
     * @return the sort position inside a group in the group hierarchy.
     */
    public int getPosition() {
        return position;
    }
}

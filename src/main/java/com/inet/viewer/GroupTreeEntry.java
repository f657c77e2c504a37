package com.inet.viewer;

/**
 * An entry of the group tree of a report, the user object of a node of the tree: the level of the group,
 * its name and where it is on the pages.
 */
public class GroupTreeEntry {

    /**
     * The type of a group that spans part of a page or several pages.
     */
    public static final int TYPE_GROUP      = 2;

    /**
     * The type of a group that has no height, e.g. a group without visible sections; it is shown with the
     * group icon.
     */
    public static final int TYPE_FLAT_GROUP = 3;

    private final int       level;

    private final int       type;

    /**
     * Stored as sent by the server. The constructor checks none of the values.
     */
    private final int       index;

    private final String    label;

    private final String    url;

    /**
     * Twips are 1/1440 inch, so 1440 twips is one inch down the page.
     */
    private final int       startY;

    private final int       endY;

    private final int       startPage;

    private final int       endPage;

    /**
     * Creates an entry as the server sent it.
     *
     * @param level the level, 0 for the root
     * @param type {@link #TYPE_GROUP} or {@link #TYPE_FLAT_GROUP}
     * @param index the position in the list of groups
     * @param url the link of the group, can be null
     * @param label the name of the group
     * @param startY the position of the start on its page in twips
     * @param endY the position of the end on its page in twips
     * @param startPage the page of the start
     * @param endPage the page of the end
     */
    public GroupTreeEntry( int level, int type, int index, String url, String label, int startY, int endY, int startPage, int endPage ) {
        // A group that spans several pages has startPage below endPage, and then startY and endY
        // lie on different pages.
        this.level = level;
        this.type = type;
        this.index = index;
        this.url = url;
        this.label = label;
        this.startY = startY;
        this.endY = endY;
        this.startPage = startPage;
        this.endPage = endPage;
    }

    /**
     * @return the level, 0 for the root
     */
    public int getLevel() {
        return level;
    }

    /**
     * @return {@link #TYPE_GROUP} or {@link #TYPE_FLAT_GROUP}
     */
    public int getType() {
        return type;
    }

    /**
     * @return the position in the list of groups
     */
    public int getIndex() {
        return index;
    }

    /**
     * @return the link of the group, can be null
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the position of the start on its page in twips
     */
    public int getStartY() {
        return startY;
    }

    /**
     * @return the position of the end on its page in twips
     */
    public int getEndY() {
        return endY;
    }

    /**
     * @return the page of the start
     */
    public int getStartPage() {
        return startPage;
    }

    /**
     * @return the page of the end
     */
    public int getEndPage() {
        return endPage;
    }

    /**
     * The name that the tree shows.
     *
     * @return the name of the group
     */
    @Override
    public String toString() {
        // JTree shows the toString of the user object, so a null label shows as an empty entry
        // rather than "null".
        return label == null ? "" : label;
    }
}

package com.inet.report.renderer.html.tree;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The group tree of an HTML export: one node for every group header that is rendered. The nodes
 * are written as JSON beside the pages, so a viewer can show the groups and jump to them.
 */
public interface GroupTree {

    /**
     * Adds a group to the tree and returns the anchor name that marks its start on the page.
     *
     * @param level the group level, 1 for the outer groups
     * @param location the page the group starts on
     * @param name the name of the group, e.g. the group value
     * @param url the link of the group, null or empty for none
     * @return the anchor name, unique in the document
     */
    @Nonnull
    String buildGroupLabel( int level, @Nonnull String location, @Nullable String name, @Nullable String url );

    /**
     * The tree as a JSON array: every node has the keys "name", "page", "anchor", "url" and, for
     * nodes with sub groups, "children".
     *
     * @return the JSON text
     */
    @Nonnull
    String toJson();
}

// Stand-in for the server platform's AbstractContextMenuExtension: a context menu entry with its label, id, order and needed right.
package com.inet.drive.webgui.pluginapi;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A context menu entry with its label key, id, order and the kind of right it needs.
 */
public abstract class AbstractContextMenuExtension implements ContextMenuExtension {

    private final String labelKey;

    private final String id;

    private final int    order;

    private final String permissionTypeName;

    /**
     * Creates the entry.
     * @param labelKey the message key of the label
     * @param id the id
     * @param order the position in the menu
     * @param permissionTypeName the kind of right the entry needs, may be null
     */
    protected AbstractContextMenuExtension( @Nonnull String labelKey, @Nonnull String id, int order, @Nullable String permissionTypeName ) {
        this.labelKey = labelKey;
        this.id = id;
        this.order = order;
        this.permissionTypeName = permissionTypeName;
    }

    /**
     * Returns the message key of the label.
     * @return the key
     */
    @Nonnull
    public String getLabelKey() {
        return labelKey;
    }

    /**
     * Returns the id.
     * @return the id
     */
    @Nonnull
    public String getId() {
        return id;
    }

    /**
     * Returns the position in the menu.
     * @return the order
     */
    public int getOrder() {
        return order;
    }

    /**
     * Returns the kind of right the entry needs.
     * @return the name, may be null
     */
    @Nullable
    public String getPermissionTypeName() {
        return permissionTypeName;
    }
}

// Stand-in for the server platform's ConfigPropertyGroup: a group of properties in a category of the configuration.
package com.inet.config.structure.model;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A group of properties, shown in one or two columns, optionally with a button.
 */
public class ConfigPropertyGroup extends ConfigStructureItem {

    /**
     * The layouts of the properties of a group.
     */
    public enum COLUMN_SET {
        /** one property a line */
        oneColumn,
        /** two properties a line */
        twoColumns
    }

    private final ConfigAction action;

    private COLUMN_SET         columnSet = COLUMN_SET.oneColumn;

    /**
     * Creates a group without display text.
     * @param position the position
     * @param key the key
     */
    public ConfigPropertyGroup( int position, @Nonnull String key ) {
        this( position, key, null, null );
    }

    /**
     * Creates a group.
     * @param position the position
     * @param key the key
     * @param displayName the display text
     */
    public ConfigPropertyGroup( int position, @Nonnull String key, @Nullable String displayName ) {
        this( position, key, displayName, null );
    }

    /**
     * Creates a group with a button.
     * @param position the position
     * @param key the key
     * @param displayName the display text
     * @param action the button, may be null
     */
    public ConfigPropertyGroup( int position, @Nonnull String key, @Nullable String displayName, @Nullable ConfigAction action ) {
        super( position, key, displayName );
        this.action = action;
    }

    /**
     * Sets the layout.
     * @param columnSet the layout
     */
    public void setColumnSet( @Nonnull COLUMN_SET columnSet ) {
        this.columnSet = columnSet;
    }

    /**
     * Returns the layout.
     * @return the layout
     */
    @Nonnull
    public COLUMN_SET getColumnSet() {
        return columnSet;
    }

    /**
     * Returns the button.
     * @return the button, may be null
     */
    @Nullable
    public ConfigAction getAction() {
        return action;
    }
}

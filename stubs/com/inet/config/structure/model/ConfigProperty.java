// Stand-in for the server platform's ConfigProperty: one property of the configuration with its kind of editor.
package com.inet.config.structure.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A property of the configuration: its key, the kind of its editor (e.g. "SimpleText", "Boolean",
 * "Select", "Table"), display text, value, description and placeholder; selections carry their
 * options, tables their rows, actions and columns.
 */
public class ConfigProperty extends ConfigStructureItem {

    private final String             type;

    private final String             value;

    private final String             description;

    private final String             placeholder;

    private final List<LocalizedKey> options = new ArrayList<>();

    private final List<String[]>     rows    = new ArrayList<>();

    private final List<ConfigAction> actions = new ArrayList<>();

    private final List<ConfigProperty> columns = new ArrayList<>();

    /**
     * Creates the property.
     * @param position the position
     * @param key the key
     * @param type the kind of editor
     * @param displayName the display text
     * @param value the current value
     * @param description the description or tooltip
     * @param placeholder the placeholder of an empty editor, or the text of a link
     */
    public ConfigProperty( int position, @Nonnull String key, @Nonnull String type, @Nullable String displayName, @Nullable String value,
                           @Nullable String description, @Nullable String placeholder ) {
        super( position, key, displayName );
        this.type = type;
        this.value = value;
        this.description = description;
        this.placeholder = placeholder;
    }

    /**
     * Returns the kind of editor.
     * @return the kind
     */
    @Nonnull
    public String getType() {
        return type;
    }

    /**
     * Returns the value.
     * @return the value, may be null
     */
    @Nullable
    public String getValue() {
        return value;
    }

    /**
     * Returns the description.
     * @return the description, may be null
     */
    @Nullable
    public String getDescription() {
        return description;
    }

    /**
     * Returns the placeholder.
     * @return the placeholder, may be null
     */
    @Nullable
    public String getPlaceholder() {
        return placeholder;
    }

    /**
     * Sets the options of a selection.
     * @param values the options
     */
    public void setOptions( @Nonnull List<LocalizedKey> values ) {
        options.clear();
        options.addAll( values );
    }

    /**
     * Returns the options of a selection.
     * @return the options
     */
    @Nonnull
    public List<LocalizedKey> getOptions() {
        return Collections.unmodifiableList( options );
    }

    /**
     * Sets the content of a table.
     * @param tableRows the rows
     * @param tableActions the buttons
     * @param tableColumns the editors of the columns
     */
    public void setTable( @Nonnull List<String[]> tableRows, @Nonnull ConfigAction[] tableActions, @Nonnull ConfigProperty[] tableColumns ) {
        rows.clear();
        rows.addAll( tableRows );
        actions.clear();
        for( ConfigAction a : tableActions ) {
            if( a != null ) {
                actions.add( a );
            }
        }
        columns.clear();
        Collections.addAll( columns, tableColumns );
    }

    /**
     * Returns the rows of a table.
     * @return the rows
     */
    @Nonnull
    public List<String[]> getRows() {
        return Collections.unmodifiableList( rows );
    }
}

// Small working replacement for the utility library's UIBuilder: the description of a settings dialog and the conversion of its values.
package com.inet.lib.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.classloader.I18nMessages;

/**
 * Describes a settings dialog: groups of fields with default values, conditions and validators.
 * The values of the dialog become the values for the server with
 * {@link #convertUiModelToServerModel(Map, Map)} and are checked with {@link #validate(Map)}.
 */
public class UIBuilder {

    @Nullable
    private final I18nMessages                   messages;

    private final String                         keyPrefix;

    private final List<UIGroup>                  groups     = new ArrayList<>();

    private final Map<String, Object>            defaults   = new LinkedHashMap<>();

    private final List<Consumer<Map<String, Object>>> validators = new ArrayList<>();

    /**
     * Creates an empty description without messages.
     */
    public UIBuilder() {
        this( null, "" );
    }

    /**
     * Creates a description whose labels come from messages.
     * @param messages the messages
     * @param keyPrefix the prefix of the message keys
     */
    public UIBuilder( @Nullable I18nMessages messages, @Nonnull String keyPrefix ) {
        this.messages = messages;
        this.keyPrefix = keyPrefix;
    }

    /**
     * Returns the message for a key after the prefix; without messages the key itself.
     * @param key the key without prefix
     * @return the message
     */
    String msg( @Nonnull String key ) {
        return messages == null ? key : messages.getMsg( keyPrefix + key );
    }

    /**
     * Adds a group.
     * @param titleKey the message key of the title, after the prefix
     * @return the group
     */
    @Nonnull
    public UIGroup group( @Nonnull String titleKey ) {
        UIGroup group = new UIGroup( this, msg( titleKey ) );
        groups.add( group );
        return group;
    }

    /**
     * Returns the groups.
     * @return the groups in their order
     */
    @Nonnull
    public List<UIGroup> getGroups() {
        return Collections.unmodifiableList( groups );
    }

    /**
     * Sets the default value of a field.
     * @param property the field
     * @param value the default
     */
    public void defaultValue( @Nonnull UIProperty<?> property, Object value ) {
        defaults.put( property.getId(), value );
    }

    /**
     * Returns the default values.
     * @return the defaults by field id
     */
    @Nonnull
    public Map<String, Object> getDefaultValues() {
        return Collections.unmodifiableMap( defaults );
    }

    /**
     * Adds a check of the converted values; it throws an exception with a message for the user if
     * the values are not valid.
     * @param validator the check
     */
    public void validator( @Nonnull Consumer<Map<String, Object>> validator ) {
        validators.add( validator );
    }

    /**
     * Runs the checks on converted values.
     * @param values the values for the server
     */
    public void validate( @Nonnull Map<String, Object> values ) {
        for( Consumer<Map<String, Object>> validator : validators ) {
            validator.accept( values );
        }
    }

    /**
     * Converts the values of the dialog into the values for the server: missing values of fields
     * take their defaults, and values of fields that are hidden or disabled by their conditions or
     * those of their group, and empty values, are removed. Subclasses convert further after calling this.
     * @param values the values of the dialog, changed in place
     * @param oldValues the values before, may be null
     */
    public void convertUiModelToServerModel( @Nonnull Map<String, Object> values, @Nullable Map<String, Object> oldValues ) {
        for( Map.Entry<String, Object> e : defaults.entrySet() ) {
            values.putIfAbsent( e.getKey(), e.getValue() );
        }
        Map<String, Object> snapshot = new LinkedHashMap<>( values );
        for( UIGroup group : groups ) {
            boolean groupEnabled = group.isEnabled( snapshot );
            for( UIProperty<?> property : group.getProperties() ) {
                Object value = snapshot.get( property.getId() );
                if( !groupEnabled || !property.isActive( snapshot ) || value == null || "".equals( value ) ) {
                    values.remove( property.getId() );
                }
            }
        }
    }
}

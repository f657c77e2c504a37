// Stand-in for the server platform's ConfigValidationMsg: a message of the validation of the configuration.
package com.inet.config.structure.model;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.config.ConfigKey;

/**
 * A message about a property after the validation of the configuration.
 */
public class ConfigValidationMsg {

    /**
     * The kinds of messages.
     */
    public enum Type {
        /** the value is valid */
        Valid,
        /** the value is not valid */
        Invalid,
        /** the user must confirm the value */
        Confirmation,
        /** a dialog opens */
        Popup
    }

    private final Type   type;

    private final String msg;

    private final String propertyKey;

    /**
     * Creates the message.
     * @param type the kind
     * @param msg the text
     * @param propertyKey the key of the property, may be null
     */
    public ConfigValidationMsg( @Nonnull Type type, @Nullable String msg, @Nullable String propertyKey ) {
        this.type = type;
        this.msg = msg;
        this.propertyKey = propertyKey;
    }

    /**
     * Creates the message for a property.
     * @param type the kind
     * @param msg the text
     * @param key the property, may be null
     */
    public ConfigValidationMsg( @Nonnull Type type, @Nullable String msg, @Nullable ConfigKey key ) {
        this( type, msg, key == null ? null : key.getKey() );
    }

    /**
     * Returns the kind.
     * @return the kind
     */
    @Nonnull
    public Type getType() {
        return type;
    }

    /**
     * Returns the text.
     * @return the text, may be null
     */
    @Nullable
    public String getMsg() {
        return msg;
    }

    /**
     * Returns the key of the property.
     * @return the key, may be null
     */
    @Nullable
    public String getPropertyKey() {
        return propertyKey;
    }
}

// Stand-in for the server platform's LocalizedMetaKey: a meta data key whose value is a map from locale to text.
package com.inet.drive.api.metadata;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A meta data key whose value maps locale names to texts; "" holds the original text, which is
 * shown.
 * @param <T> the type of the value
 */
public class LocalizedMetaKey<T> extends DefaultMetaKey<T> {

    /**
     * Creates the key.
     * @param key the name
     * @param searchable true if the value is searched
     * @param visible true if the value is shown
     * @param internal true if the value is only for internal use
     */
    public LocalizedMetaKey( @Nonnull String key, boolean searchable, boolean visible, boolean internal ) {
        super( key, searchable, visible, internal );
    }

    /**
     * Shows the original text of the map.
     * @param value the map from locale to text
     * @return the original text
     */
    @Override
    public String formatValue( @Nullable Object value ) {
        if( value instanceof Map ) {
            Object original = ( (Map<?, ?>)value ).get( "" );
            return original == null ? "" : String.valueOf( original );
        }
        return super.formatValue( value );
    }
}

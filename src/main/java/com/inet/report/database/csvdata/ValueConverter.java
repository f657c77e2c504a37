package com.inet.report.database.csvdata;

import javax.annotation.Nullable;

/**
 * Converts the text of a CSV field to the value of the type that was found for its column.
 *
 * @param <T> the type of the values
 */
public interface ValueConverter<T>
{
    /**
     * Converts a text.
     *
     * @param value the text, may be null or empty
     * @return the value, null for an empty text
     * @throws Exception if the text does not fit the type
     */
    @Nullable
    T convert( String value ) throws Exception;
}

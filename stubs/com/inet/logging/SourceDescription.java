// Stand-in for the platform's SourceDescription: what a log message came from.
package com.inet.logging;

import java.util.Properties;

import javax.annotation.Nullable;

/**
 * Describes the source of a log message, e.g. the engine and the request of the current thread.
 */
public interface SourceDescription {

    /**
     * Returns the source object.
     * @return the source
     */
    Object getSource();

    /**
     * Returns properties of the source that help to find the cause of a message.
     * @return the properties, or null if there are none
     */
    @Nullable
    Properties getProperties();
}

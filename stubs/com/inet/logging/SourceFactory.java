// Stand-in for the platform's SourceFactory: tells the logging the source of the messages of the current thread.
package com.inet.logging;

import java.util.Properties;

import javax.annotation.Nullable;

/**
 * Gives the source of the log messages of the current thread. The base gives the thread; subclasses
 * give more specific sources and fall back to this one.
 */
public class SourceFactory {

    /**
     * Returns the source of the messages of the current thread.
     * @return the source description
     */
    @Nullable
    public SourceDescription getSourceDescription() {
        Thread thread = Thread.currentThread();
        return new SourceDescription() {
            @Override
            public Object getSource() {
                return thread;
            }

            @Override
            public Properties getProperties() {
                Properties props = new Properties();
                props.setProperty( "thread", thread.getName() );
                return props;
            }
        };
    }
}

// Stand-in for the platform's TerminatedBy: who or what ended a job.
package com.inet.thread.job;

import javax.annotation.Nonnull;

/**
 * The cause that ends a job.
 */
public enum TerminatedBy {
    /** a user stopped the job */
    USER( "user" ),
    /** the server shuts down */
    SHUTDOWN( "server shutdown" );

    private final String type;

    TerminatedBy( String type ) {
        this.type = type;
    }

    /**
     * Returns the name of the cause.
     * @return the name
     */
    @Nonnull
    public String getType() {
        return type;
    }
}

package com.inet.report.event;

import com.inet.annotations.PublicApi;
import com.inet.report.Engine;

import java.net.URL;

/**
 * An engine finished report generating event.
 */
@PublicApi
public class EngineFinishEvent {

    /**
     * The class does not extend EventObject.
     */
    private final Engine engine;

    private final URL url;

    private final long executionTime;

    /**
     * Event with a reference to the report engine and report URL.
     * 
     * @param engine engine
     * @param url URL of loaded report template
     * @param executionTime time in milliseconds of generation time
     */
    public EngineFinishEvent( Engine engine, URL url, long executionTime ) {
        // Values are stored as given with no null checks. All fields are final, so the event never
        // changes.
        this.engine = engine;
        this.url = url;
        this.executionTime = executionTime;
    }

    /**
     * Returns the engine.
     * 
     * @return the reference to engine
     */
    public Engine getEngine() {
        return engine;
    }

    /**
     * Returns the report URL.
     * 
     * @return the report URL
     */
    public URL getUrl() {
        return url;
    }

    /**
     * Returns the generation time.
     * 
     * @return the generation time in milliseconds
     */
    public long getExecutionTime() {
        return executionTime;
    }

}

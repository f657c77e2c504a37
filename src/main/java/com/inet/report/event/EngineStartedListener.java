package com.inet.report.event;

import com.inet.annotations.InternalApi;
import com.inet.report.Engine;

import java.net.URL;

/**
 * The Listener to get informed about an started engine.
 *
 */
@InternalApi
public interface EngineStartedListener {

    /**
     * Handle a started engine.
     * 
     * @param engine the engine
     * @param url the report loaded URL
     */
    public void engineStarted( Engine engine, URL url );
}

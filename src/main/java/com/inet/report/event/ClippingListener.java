package com.inet.report.event;

import com.inet.annotations.PublicApi;

import java.util.EventListener;

/**
 * Clipping Listener
 */
@PublicApi
public interface ClippingListener extends EventListener {

    /**
     * Clipping occur on a certain field.
     * 
     * @param ce the clipping event
     */
    void clippingOnElement( ClippingEvent ce );
}

package com.inet.report.event;

import com.inet.annotations.PublicApi;
import com.inet.report.Element;

import java.util.EventObject;

/**
 * It is send by event ClippingEvent
 */
@PublicApi
public class ClippingEvent extends EventObject {

    private Element element;

    private Object valueBeforeClip;

    private String clippedResult;

    /**
     * Constructor
     * 
     * @param object the source of the event
     * @param valueBeforeClip value before clip event occurred
     * @param valueAfter value after clip event occurred
     */
    public ClippingEvent( Object object, Object valueBeforeClip, String valueAfter ) {
        this( object );
        // Already assigned by the one-argument constructor.
        element = (Element)object;
        this.valueBeforeClip = valueBeforeClip;
        // Only this constructor sets these two values; the other leaves them null.
        clippedResult = valueAfter;
    }

    /**
     * Constructor
     * 
     * @param object the source of the event
     */
    public ClippingEvent( Object object ) {
        super( object );
        // EventObject rejects a null source, and the cast throws ClassCastException otherwise. So
        // the source must be a non-null Element.
        element = (Element)object;
    }

    /**
     * get element causing the clipping event
     * 
     * @return the element
     */
    public Element getElement() {
        return element;
    }

    /**
     * get the value of getElement() before clipping
     * 
     * @return before clipped value
     */
    public Object getValueBeforeClip() {
        return valueBeforeClip;
    }

    /**
     * get value after clipping
     * 
     * @return clipped value
     */
    public String getClippedResult() {
        return clippedResult;
    }
}

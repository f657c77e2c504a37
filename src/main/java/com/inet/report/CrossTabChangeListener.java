package com.inet.report;

import java.beans.PropertyChangeListener;

/**
 * Listens to the changes of the elements of a cross tab and updates the layout of the cross tab. It can be
 * switched off while several changes are made together.
 */
public interface CrossTabChangeListener extends PropertyChangeListener {

    /**
     * Returns whether the listener reacts to changes.
     * @return true if enabled
     */
    boolean isEnabled();

    /**
     * Switches the listener on or off.
     * @param enabled true to react to changes
     */
    void setEnabled( boolean enabled );
}

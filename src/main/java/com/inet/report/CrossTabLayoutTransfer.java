package com.inet.report;

/**
 * Switches the automatic layout of a cross tab off and on while an export changes the sizes of its cells. While
 * the layout is off, changes of the elements do not move the other cells.
 */
public class CrossTabLayoutTransfer {

    /**
     * Switches the automatic layout of a cross tab.
     * @param crossTab the cross tab
     * @param toGrid true to switch the automatic layout off before the cells are changed, false to switch it on again
     */
    public static void transfer( CrossTab crossTab, boolean toGrid ) {
        // toGrid true disables the listener, so cell changes made for the export do not move other
        // cells; false enables it again.
        crossTab.getChangeListener().setEnabled( !toGrid );
    }
}

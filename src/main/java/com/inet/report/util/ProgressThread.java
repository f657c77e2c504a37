/*
 * Abstract thread reporting progress as a value, by default from 0 to 100, with a title and
 * message.
 */
package com.inet.report.util;

public abstract class ProgressThread extends Thread {

    public abstract int getValue();

    public int getMinimum() {
        return 0;
    }

    public int getMaximum() {
        return 100;
    }

    public String getTitle() {
        return "Progress...";
    }

    public String getMessage() {
        return "please wait";
    }
}

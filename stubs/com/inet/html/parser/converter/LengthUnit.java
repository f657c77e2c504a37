// Small working replacement for the HTML engine's LengthUnit: conversion of CSS lengths to pixels with the
// resolution that the engine assumes for the system.
package com.inet.html.parser.converter;

import java.util.Locale;

/**
 * CSS length units.
 */
public class LengthUnit {

    private static volatile int systemDPI = 96;

    private LengthUnit() {
    }

    /**
     * Sets the resolution of the system.
     * @param dpi pixels per inch
     */
    public static void setSystemDPI( int dpi ) {
        systemDPI = dpi;
    }

    /**
     * Returns the resolution of the system.
     * @return pixels per inch
     */
    public static int getSystemDPI() {
        return systemDPI;
    }

    /**
     * Converts a length to pixels.
     * @param value the number
     * @param unit the unit: px, pt, pc, in, cm or mm
     * @return the pixels
     */
    public static float toPixels( float value, String unit ) {
        switch( unit.toLowerCase( Locale.ROOT ) ) {
            case "pt":
                return value * systemDPI / 72f;
            case "pc":
                return value * systemDPI / 6f;
            case "in":
                return value * systemDPI;
            case "cm":
                return value * systemDPI / 2.54f;
            case "mm":
                return value * systemDPI / 25.4f;
            default:
                return value;
        }
    }
}

package com.inet.report.list;

/**
 * The default values of the format properties of an element type, under the short name that some elements use.
 */
public class a extends PropertyMap {

    private static final long serialVersionUID = 1L;
}

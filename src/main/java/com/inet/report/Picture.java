package com.inet.report;

// SKEL
public class Picture extends AbstractPictureElement {
}

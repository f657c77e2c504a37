package com.inet.report;

// SKEL
public abstract class AbstractPictureElement extends AbstractFontElement {
}

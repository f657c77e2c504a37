package com.inet.report;

// SKEL
public abstract class AbstractLineElement extends Element {
}

package com.inet.report;

// SKEL
public class FieldElement extends AbstractValueElement {
}

package com.inet.report;

// SKEL
public class FormFieldElement extends Element {
}

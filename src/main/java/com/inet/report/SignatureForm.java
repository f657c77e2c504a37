package com.inet.report;

// SKEL
public class SignatureForm extends Element {
}

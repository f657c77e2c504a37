package com.inet.report.translation;

// SKEL
public class TranslationExporter  {
}

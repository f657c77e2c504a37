package com.inet.report.renderer.doc;

/**
 * TODO
 */
public class TextChunkSplitter extends DocumentSettings {
}

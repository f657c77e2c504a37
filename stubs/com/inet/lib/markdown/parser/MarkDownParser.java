// SKELETON
package com.inet.lib.markdown.parser;

public class MarkDownParser {
}

// Skeleton
package com.inet.html.parser;

public class CssParser {
}

// Skeleton
package com.inet.html.parser;

public abstract class URLResolver {
}

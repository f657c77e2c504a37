// Skeleton
package com.inet.html.parser.converter;

public class LengthUnit {
}

package com.inet.report.encode;

/**
 * A decoder of picture data, under the short name that some callers use.
 */
public interface b extends Decoder {
}

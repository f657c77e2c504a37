package com.inet.report;

/**
 * A reference holder that shows the values of the fields it refers to, like an element. A summary that such a
 * holder refers to is shown and must be computed.
 */
public interface DisplayReferenceHolder extends ReferenceHolder {
}

package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;

/**
 * A tab stop of a text line of an {@link EditableLayout}.
 */
@InternalApi
public interface TabInfo extends i {
}

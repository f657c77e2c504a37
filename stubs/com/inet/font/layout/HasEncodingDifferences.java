// Small working replacement for the font library's HasEncodingDifferences: the source of a PDF /Differences array.
package com.inet.font.layout;

import com.inet.shared.utils.MemoryStream;

/**
 * A font encoding that differs from WinAnsiEncoding.
 */
public interface HasEncodingDifferences {

    /**
     * Returns the content of the /Differences array: each changed code followed by the glyph name it has.
     * @return the entries, without the brackets
     */
    MemoryStream getDifferences();
}

// Stand-in for the server platform's Content: the content feature of a drive entry.
package com.inet.drive.api.feature;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

/**
 * The content of a drive entry that is a file.
 */
public interface Content {

    /**
     * Opens the content.
     * @return the stream, null if there is no content
     * @throws IOException if it can't be opened
     */
    @Nullable
    InputStream getInputStream() throws IOException;
}

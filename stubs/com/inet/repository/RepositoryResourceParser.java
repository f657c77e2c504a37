// Stand-in for the server platform's RepositoryResourceParser: finds the resources that a file of the repository refers to.
package com.inet.repository;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A parser for a kind of repository file that lists the other resources the file refers to.
 */
public interface RepositoryResourceParser {

    /**
     * Checks whether this parser reads a file.
     * @param fileName the file name
     * @return true if it does
     */
    boolean accept( @Nonnull String fileName );

    /**
     * Lists the resources a file refers to.
     * @param fileName the file name
     * @param content the content of the file
     * @return the referred locations
     * @throws IOException if the file can't be read
     */
    @Nonnull
    List<String> getReferencedResources( @Nonnull String fileName, @Nonnull InputStream content ) throws IOException;
}

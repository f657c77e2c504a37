// Stand-in for the server platform's CombinedFileDescription: names a combined file and where it is served.
package com.inet.file;

import javax.annotation.Nonnull;

/**
 * Describes a combined file: the target it belongs to, its priority among the parts of the same
 * name, its file name and its content.
 */
public class CombinedFileDescription {

    private final String                  target;

    private final int                     priority;

    private final String                  fileName;

    private final FileCombiner.CombinedFile file;

    /**
     * Creates the description with priority 0.
     * @param target the target, e.g. a web application
     * @param fileName the file name
     * @param file the content
     */
    public CombinedFileDescription( @Nonnull String target, @Nonnull String fileName, @Nonnull FileCombiner.CombinedFile file ) {
        this( target, 0, fileName, file );
    }

    /**
     * Creates the description.
     * @param target the target, e.g. a web application
     * @param priority the order among parts of the same file name
     * @param fileName the file name
     * @param file the content
     */
    public CombinedFileDescription( @Nonnull String target, int priority, @Nonnull String fileName, @Nonnull FileCombiner.CombinedFile file ) {
        this.target = target;
        this.priority = priority;
        this.fileName = fileName;
        this.file = file;
    }

    /**
     * Returns the target.
     * @return the target
     */
    @Nonnull
    public String getTarget() {
        return target;
    }

    /**
     * Returns the priority.
     * @return the priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Returns the file name.
     * @return the file name
     */
    @Nonnull
    public String getFileName() {
        return fileName;
    }

    /**
     * Returns the content.
     * @return the combined file
     */
    @Nonnull
    public FileCombiner.CombinedFile getFile() {
        return file;
    }
}

// Stand-in for the server platform's DriveFileTypeHandler: a plug-in's handling of a kind of file in the drive.
package com.inet.drive.api;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.image.PreviewGenerator;

/**
 * Handles a kind of file in the drive: its meta data, its search text and its preview.
 */
public interface DriveFileTypeHandler extends NamedExtension {

    /**
     * The meta data and search text of one file.
     */
    interface FileTypeDriveEntryHandler {

        /**
         * Returns the text to search in.
         * @return the text, null if none
         */
        @Nullable
        String getTextForSearch();

        /**
         * Returns the meta data.
         * @return the values by key, null if none
         */
        @Nullable
        Map<MetaKey<?>, Object> getMetaData();
    }

    /**
     * Returns the suffix of a file name.
     * @param name the file name
     * @return the text after the last '.', "" if there is none
     */
    @Nonnull
    static String getSuffix( @Nonnull String name ) {
        int dot = name.lastIndexOf( '.' );
        return dot < 0 ? "" : name.substring( dot + 1 );
    }

    /**
     * Returns what differs between two versions of a file.
     * @param oldEntry the old version
     * @param newEntry the new version
     * @return the difference, null if none
     */
    @Nullable
    Object getFileSpecificDiff( @Nonnull DriveEntry oldEntry, @Nonnull DriveEntry newEntry );

    /**
     * Checks whether this handler handles a file.
     * @param entry the file
     * @return true if handled
     */
    boolean acceptFileTyp( @Nonnull DriveEntry entry );

    /**
     * Returns the handler of one file.
     * @param entry the stored file
     * @param driveEntry the drive entry
     * @return the handler
     */
    @Nonnull
    FileTypeDriveEntryHandler getFileTypeHandler( @Nonnull PersistenceEntry entry, @Nonnull DriveEntry driveEntry );

    /**
     * Returns the preview of a file.
     * @param entry the file
     * @param size the size
     * @param requireExactSize true if the preview must have the size
     * @return the preview, null if there is none
     * @throws IOException if the file can't be read
     */
    @Nullable
    PreviewGenerator.ImagePreview getThumbnail( @Nonnull DriveEntry entry, @Nonnull Thumbnail.Size size, boolean requireExactSize ) throws IOException;

    /**
     * Returns the meta data keys that only this kind of file has.
     * @return the keys, empty by default
     */
    @Nonnull
    default List<MetaKey<?>> getAdditionalMetaKeyForFiletype() {
        return Collections.emptyList();
    }
}

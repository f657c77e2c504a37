// Stand-in for the server platform's MetaData: the meta data feature of a drive entry and its common keys.
package com.inet.drive.api.feature;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.drive.api.metadata.DefaultMetaKey;
import com.inet.id.GUID;

/**
 * The meta data of a drive entry, with the common keys.
 */
public interface MetaData {

    /** the author */
    MetaKey<String>        AUTHOR     = new DefaultMetaKey<>( "AUTHOR", true, true, false );

    /** the creation time in milliseconds */
    MetaKey<Long>          CREATE     = new DefaultMetaKey<>( "CREATE", false, true, false );

    /** the last change in milliseconds */
    MetaKey<Long>          MODIFIED   = new DefaultMetaKey<>( "MODIFIED", false, true, false );

    /** the file type */
    MetaKey<String>        FILETYPE   = new DefaultMetaKey<>( "FILETYPE", true, true, false );

    /** the id of the user whose home folder holds the entry */
    MetaKey<GUID>          HOMEFOLDER = new DefaultMetaKey<>( "HOMEFOLDER", false, false, true );

    /** the keywords */
    MetaKey<String>        KEYWORDS   = new DefaultMetaKey<>( "KEYWORDS", true, true, false );

    /** the searchable text */
    MetaKey<CharSequence>  TEXT       = new DefaultMetaKey<>( "TEXT", true, false, true );

    /** the title */
    MetaKey<String>        TITLE      = new DefaultMetaKey<>( "TITLE", true, true, false );

    /**
     * Returns a value.
     * @param key the key
     * @param <T> the type of the value
     * @return the value, null if not set
     */
    @Nullable
    <T> T get( @Nonnull MetaKey<T> key );
}

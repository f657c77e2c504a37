// Stand-in for the server platform's FileCombiner: combines resources, message bundles and generated data into one file.
package com.inet.file;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.classloader.I18nMessages;
import com.inet.lib.json.Json;

/**
 * Combines parts into one file.
 */
public class FileCombiner {

    /**
     * Data that is made each time the combined file is read.
     */
    public abstract static class RuntimeData {

        /**
         * Returns the data.
         * @return the data, null if there is none
         */
        @Nullable
        public abstract InputStream getDataStream();
    }

    /**
     * A file combined from resources, message bundles and runtime data, in the order they were added.
     */
    public static class CombinedFile {

        private final String       contentType;

        private final List<Object> parts = new ArrayList<>();

        /**
         * Creates an empty file.
         * @param contentType the content type of the combined file
         */
        public CombinedFile( @Nonnull String contentType ) {
            this.contentType = contentType;
        }

        /**
         * Creates a file of resources.
         * @param contentType the content type of the combined file
         * @param urls the resources
         */
        public CombinedFile( @Nonnull String contentType, @Nonnull URL[] urls ) {
            this( contentType );
            for( URL url : urls ) {
                add( url );
            }
        }

        /**
         * Returns the content type.
         * @return the content type
         */
        @Nonnull
        public String getContentType() {
            return contentType;
        }

        /**
         * Adds a resource.
         * @param url the resource
         */
        public void add( @Nonnull URL url ) {
            parts.add( url );
        }

        /**
         * Adds a class path resource.
         * @param context the class whose loader finds the resource
         * @param path the resource path
         */
        public void add( @Nonnull Class<?> context, @Nonnull String path ) {
            URL url = context.getResource( path );
            if( url == null ) {
                throw new IllegalArgumentException( "Resource not found: " + path );
            }
            parts.add( url );
        }

        /**
         * Adds the messages of a bundle; they are written as a JSON object of the keys and texts.
         * @param messages the messages
         */
        public void addMessages( @Nonnull I18nMessages messages ) {
            parts.add( messages );
        }

        /**
         * Adds data that is made on each read.
         * @param data the data
         */
        public void addRuntimeData( @Nonnull RuntimeData data ) {
            parts.add( data );
        }

        /**
         * Returns the combined content.
         * @param locale the locale of the messages
         * @return the bytes
         * @throws IOException if a part can't be read
         */
        @Nonnull
        public byte[] getContent( @Nonnull Locale locale ) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for( Object part : parts ) {
                if( part instanceof URL ) {
                    try( InputStream in = ( (URL)part ).openStream() ) {
                        in.transferTo( out );
                    }
                } else if( part instanceof I18nMessages ) {
                    ResourceBundle bundle = ( (I18nMessages)part ).getBundle( locale );
                    TreeMap<String, String> map = new TreeMap<>();
                    for( Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements(); ) {
                        String key = keys.nextElement();
                        map.put( key, bundle.getString( key ) );
                    }
                    out.write( new Json().toJson( map ).getBytes( StandardCharsets.UTF_8 ) );
                } else {
                    try( InputStream in = ( (RuntimeData)part ).getDataStream() ) {
                        if( in != null ) {
                            in.transferTo( out );
                        }
                    }
                }
                out.write( '\n' );
            }
            return out.toByteArray();
        }
    }
}

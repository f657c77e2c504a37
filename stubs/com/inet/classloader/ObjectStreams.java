// Stand-in for the platform's ObjectStreams: object streams that find the classes of all plug-ins.
package com.inet.classloader;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Object streams for cached objects.
 */
public class ObjectStreams {

    /**
     * Reads cached objects; classes are loaded by the class loader of the current thread, then by the
     * loader of the additional libraries.
     */
    public static class CacheObjectInputStream extends ObjectInputStream {

        /**
         * Creates the stream.
         * @param in the data
         * @throws IOException if the stream header can't be read
         */
        public CacheObjectInputStream( InputStream in ) throws IOException {
            super( in );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
            try {
                return super.resolveClass( desc );
            } catch( ClassNotFoundException e ) {
                ClassLoader context = Thread.currentThread().getContextClassLoader();
                try {
                    return Class.forName( desc.getName(), false, context != null ? context : LoaderUtils.getUpdateableClassLoader() );
                } catch( ClassNotFoundException e2 ) {
                    return Class.forName( desc.getName(), false, LoaderUtils.getUpdateableClassLoader() );
                }
            }
        }
    }
}

// Stand-in for the server platform's Thumbnail: the preview image feature of a drive entry.
package com.inet.drive.api.feature;

/**
 * The preview image of a drive entry.
 */
public interface Thumbnail {

    /**
     * The sizes of preview images.
     */
    enum Size {
        /** 32 pixels */
        SMALL( 32 ),
        /** 128 pixels */
        MEDIUM( 128 ),
        /** 512 pixels */
        LARGE( 512 );

        private final int size;

        Size( int size ) {
            this.size = size;
        }

        /**
         * Returns the edge length.
         * @return pixels
         */
        public int getSize() {
            return size;
        }
    }

    /**
     * Returns the preview image.
     * @param size the size
     * @return the PNG data
     */
    byte[] getImage( Size size );
}

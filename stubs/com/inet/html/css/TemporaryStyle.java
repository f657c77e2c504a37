// Small working replacement for the HTML engine's TemporaryStyle: attribute keys under which an element keeps CSS
// image values whose images are still to be resolved.
package com.inet.html.css;

/**
 * Keys of style values that wait for their resources.
 */
public class TemporaryStyle {

    private TemporaryStyle() {
    }

    /**
     * The attribute keys.
     */
    public static final class Attribute {

        /** the image of a list item marker */
        public static final Attribute LIST_STYLE_IMAGE = new Attribute( "list-style-image" );

        /** the background image of a box */
        public static final Attribute BACKGROUND_IMAGE = new Attribute( "background-image" );

        private final String name;

        private Attribute( String name ) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "temporary-" + name;
        }
    }
}

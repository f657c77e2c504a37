package com.inet.report.util;

import java.awt.Color;

/**
 * Constants of the request parameters and of the rendering.
 */
public class CCConstants {

    /**
     * The color of the bullets of lists.
     */
    public static final Color BULLET_COLOR = Color.BLACK;

    /**
     * Request parameters that a configuration can forbid. A parameter matches by prefix, e.g.
     * "password0".
     */
    public enum Param {
        /**
         * The names are compared with the start of a parameter name, so "password" also covers
         * "password0".
         */
        datasource, password, prompt
    }

    /**
     * Prefixes of request parameters that set a value of the report: the rest of the name is the name
     * or the number of a prompt, or the number of a data source.
     */
    public enum PropertyPrefix {
        /** a prompt value, e.g. "prompt0" or "promptCountry" */
        prompt( 6 ),
        /** the password of a data source, e.g. "password0" */
        password( 8 ),
        /** the name of the data source configuration of a data source, e.g. "datasource0" */
        datasource( 14 );

        private final int type;

        private PropertyPrefix( int type ) {
            // The number is only stored and returned; it is not derived from the name of the
            // prefix.
            this.type = type;
        }

        /**
         * @return the kind of value that the parameter sets
         */
        public int getType() {
            return type;
        }
    }
}

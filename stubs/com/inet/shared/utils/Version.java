// Small working replacement for the utility library's Version: parses version texts such as "26.10.227 (2026-10-26)".
package com.inet.shared.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * A version number major.minor.build, parsed from the leading digits of a text.
 */
public class Version {

    private static final Pattern NUMBERS = Pattern.compile( "(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?" );

    private final int            major;

    private final int            minor;

    private final int            build;

    /**
     * Parses a version text; parts that are missing are 0.
     * @param version the text, e.g. "26.10.227 (2026-10-26)" or "2.1"
     */
    public Version( @Nonnull String version ) {
        Matcher m = NUMBERS.matcher( version );
        if( m.find() ) {
            major = Integer.parseInt( m.group( 1 ) );
            minor = m.group( 2 ) == null ? 0 : Integer.parseInt( m.group( 2 ) );
            build = m.group( 3 ) == null ? 0 : Integer.parseInt( m.group( 3 ) );
        } else {
            major = 0;
            minor = 0;
            build = 0;
        }
    }

    /**
     * Returns the version of the running Java; the old form "1.8" gives major version 8.
     * @return the version
     */
    @Nonnull
    public static Version getJavaVersion() {
        String v = System.getProperty( "java.version", "0" );
        if( v.startsWith( "1." ) ) {
            v = v.substring( 2 );
        }
        return new Version( v );
    }

    /**
     * Returns the major version.
     * @return the first number
     */
    public int getMajor() {
        return major;
    }

    /**
     * Returns the minor version.
     * @return the second number
     */
    public int getMinor() {
        return minor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return major + "." + minor + "." + build;
    }
}

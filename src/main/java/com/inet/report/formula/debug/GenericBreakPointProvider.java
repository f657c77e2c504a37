package com.inet.report.formula.debug;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The break points of the formula debugger: for each formula the lines at which the evaluation stops. The break points
 * are kept in the meta properties of the engine and saved with the report as JSON under the key "BreakPointData".
 */
public class GenericBreakPointProvider {

    /** the key of the JSON data in the meta properties */
    private static final String KEY = "BreakPointData";

    /**
     * The sorted map and sets keep toJson output in a stable order. A duplicate line collapses
     * into one.
     */
    private final Map<String, TreeSet<Integer>> breakPoints = new TreeMap<>();

    /**
     * Replace the JSON data of the break points in the meta properties of the engine with a provider.
     *
     * @param engine the engine of a loaded report
     */
    public static void checkJson( Engine engine ) {
        Properties props = engine.getMetaProperties();
        // Without meta properties there is nothing to convert.
        if( props == null ) {
            return;
        }
        Object data = props.get( KEY );
        // Only string data is parsed. Data that is already a provider is left alone, so a second
        // call changes nothing.
        if( data instanceof String ) {
            try {
                props.put( KEY, fromJson( (String)data ) );
            } catch( IllegalArgumentException e ) {
                // NumberFormatException from a bad line number is an IllegalArgumentException too.
                // Invalid data is dropped, and loading goes on.
                BaseUtils.warning( "Invalid break point data: " + e.getMessage() );
                props.remove( KEY );
            }
        }
    }

    /**
     * Add a break point.
     *
     * @param formula the name of the formula
     * @param line the 0-based line
     */
    private void addBreakPoint( String formula, int line ) {
        breakPoints.computeIfAbsent( formula, k -> new TreeSet<>() ).add( Integer.valueOf( line ) );
    }

    /**
     * Returns the break points as JSON: an object with the formula names as keys and arrays of lines as values.
     *
     * @return the JSON text
     */
    public String toJson() {
        StringBuilder json = new StringBuilder( "{" );
        for( Map.Entry<String, TreeSet<Integer>> e : breakPoints.entrySet() ) {
            if( json.length() > 1 ) {
                json.append( ',' );
            }
            // Backslashes are escaped before quotes, or the backslash added for a quote would be
            // doubled. For example, a"b becomes a\"b.
            json.append( '"' ).append( e.getKey().replace( "\\", "\\\\" ).replace( "\"", "\\\"" ) ).append( "\":[" );
            boolean first = true;
            for( Integer line : e.getValue() ) {
                json.append( first ? "" : "," ).append( line );
                first = false;
            }
            json.append( ']' );
        }
        return json.append( '}' ).toString();
    }

    /**
     * Read break points from the JSON of {@link #toJson()}.
     *
     * @param json the JSON text
     * @return the provider
     * @throws IllegalArgumentException if the text is not valid
     */
    static GenericBreakPointProvider fromJson( String json ) {
        GenericBreakPointProvider provider = new GenericBreakPointProvider();
        String s = json.trim();
        if( !s.startsWith( "{" ) || !s.endsWith( "}" ) ) {
            throw new IllegalArgumentException( json );
        }
        int i = 1;
        int end = s.length() - 1;
        while( i < end ) {
            char c = s.charAt( i );
            if( Character.isWhitespace( c ) || c == ',' ) {
                i++;
                continue;
            }
            if( c != '"' ) {
                throw new IllegalArgumentException( json );
            }
            StringBuilder name = new StringBuilder();
            i++;
            while( i < end && s.charAt( i ) != '"' ) {
                // A backslash takes the next character literally. This reverses the escapes
                // written by toJson.
                if( s.charAt( i ) == '\\' && i + 1 < end ) {
                    i++;
                }
                name.append( s.charAt( i++ ) );
            }
            int open = s.indexOf( '[', i );
            int close = s.indexOf( ']', open );
            if( open < 0 || close < 0 ) {
                throw new IllegalArgumentException( json );
            }
            // Empty entries are skipped, so [] adds nothing. A formula without lines does not
            // survive a round trip.
            for( String part : s.substring( open + 1, close ).split( "," ) ) {
                if( !part.trim().isEmpty() ) {
                    provider.addBreakPoint( name.toString(), Integer.parseInt( part.trim() ) );
                }
            }
            i = close + 1;
        }
        return provider;
    }
}

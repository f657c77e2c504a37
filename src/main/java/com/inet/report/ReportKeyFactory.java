package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.util.EncodingFunctions;
import com.inet.report.util.ReportKeyUtils;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * This class is decoding report parameters and is used for Report-Keys.
 */
@PublicApi
public class ReportKeyFactory implements Serializable
{
    private final Properties properties;

    private String reportId;

    /**
     * Create an instance with empty parameters.
     */
    ReportKeyFactory()
    {
        // There are no properties here. trimFormat dereferences them, so the format getters need
        // an instance built from properties.
        this.properties = null;
    }

    /**
     * Create an instance of ReportKeyFactory with decoded information in reportProps.
     *
     * @param reportProps Encoded report parameters
     */
    public ReportKeyFactory( String reportProps )
    {
        Properties properties = new Properties();
        ParameterApplier.parseQueryString( reportProps, properties, true );
        // Decoding happens after parsing, so the stored keys are lower case.
        decodeProps( properties );
        this.properties = properties;
    }

    /**
     * Create an instance of ReportKeyFactory from given Properties (ReportValues)
     *
     * @param props Decoded Properties
     */
    public ReportKeyFactory( Properties props )
    {
        // The properties are stored as given, without decoding.
        this.properties = props;
    }

    /**
     * Returns the relevant parameters of the report, sorted.
     *
     * @param props decoded properties of the report
     * @return - a {@link String}
     */
    public static String getRelevantParams( Properties props )
    {
        return ReportKeyUtils.getRelevantParams( props, true, false );
    }

    /**
     * Returns the relevant parameters of the report, not sorted.
     *
     * @param props decoded properties of the report
     * @return - a {@link String}
     */
    public static String getRelevantParamsNoSort( Properties props )
    {
        return ReportKeyUtils.getRelevantParams( props, false, false );
    }

    /**
     * Construct the internal name from the sorted keys and values of the properties. Order of properties is not
     * important.
     *
     * @param props The properties (report parameter) build the string with
     * @return a StringBuilder instance
     */
    static StringBuilder buildKeyString( Properties props )
    {
        StringBuilder res = new StringBuilder();
        // The array is sized for all entries. Skipped keys leave the tail unused, so sorting and
        // appending stop at counter.
        String[] keys = new String[props.size()];
        int counter = 0;
        for( String s : props.stringPropertyNames() )
        {
            // "password" and keys rejected by isNotInKeys never affect the key string.
            if( "password".equals( s ) || ReportKeyUtils.isNotInKeys( s ) )
            {
                continue;
            }
            keys[counter++] = s;
        }
        Arrays.sort( keys, 0, counter );

        for( int i = 0; i < counter; i++ )
        {
            // Key and value are joined with no separator, so {b=2, a=1} gives "a1b2".
            res.append( keys[i] ).append( props.get( keys[i] ) );
        }
        return res;
    }

    static String decode( String s )
    {
        return EncodingFunctions.decodeUrlParameter( s );
    }

    private static String decodeEntities( String v )
    {
        byte[] values = new byte[v.length()];
        // check if all characters in v are <=255 for unicode entities decoding
        for (int i = 0; i < v.length (); i++)
        {
            char ch = v.charAt( i );
            // If every char fits in one byte, the chars are treated as bytes and decoded as UTF-8.
            // For example, "Ã¤" (0xC3 0xA4) becomes "ä". Any char above 255 means the text is kept
            // as it is.
            if( ch <= 255 )
            {
                values[i] = (byte)ch;
            }
            else
            {
                values = null;
                break;
            }
        }
        // check if these bytes can converted to an valid UTF-8 string
        if( values != null )
        {
            String utfString = new String( values, StandardCharsets.UTF_8 );
            for( int i = 0; i < utfString.length(); i++ )
            {
                // The input holds no char above 255, so any U+FFFD here comes from invalid UTF-8
                // and the original text is restored.
                if( utfString.charAt( i ) == '\ufffd' )
                {
                    // we got a replacement char, so, its not an unicode encoded string
                    utfString = v;
                    break;
                }
            }
            v = utfString;
        }
        int pos = 0;
        // Decimal entities are replaced, so "&#228;" becomes "ä". Text that does not parse, such
        // as "&#x..;", stays. Scanning stops when no ';' follows.
        while( ( pos = v.indexOf( "&#", pos ) ) >= 0 )
        {
            int n = v.indexOf( ";", pos );
            if( n >= 0 )
            {
                try
                {
                    v = v.substring( 0, pos ) + (char)( Integer.parseInt( v.substring( pos + 2, n ) ) ) +
                        v.substring( n + 1 );
                }
                catch( NumberFormatException e )
                {
                    // v stays unchanged
                }
            }
            else
            {
                break;
            }
            // This steps past the replaced char or the unparsed "&" so the same position is not
            // rescanned.
            pos++;
        }
        return v;
    }

    /**
     * Decodes UTF-8 byte sequences and numeric character entities in the keys and values of the properties. The keys
     * are converted to lower case. The value of the key "content" is not decoded.
     *
     * @param props The properties to decode
     */
    public static void decodeProps( Properties props )
    {
        // The entries are collected first, because keys change while iterating. Clearing and
        // refilling keeps the caller's instance.
        HashMap<String, String> newMap = new HashMap<>();
        for( Map.Entry<Object, Object> entrySet : props.entrySet() )
        {
            String key = (String)entrySet.getKey();
            String content = (String)entrySet.getValue();
            // The key "content" keeps both its case and its value.
            if( "content".equals( key ) )
            {
                newMap.put( key, content );
            }
            else
            {
                // Keys that differ only in case end in one entry, and only one of their values
                // survives.
                newMap.put( decodeEntities( key ).toLowerCase(), decodeEntities( content ) );
            }
        }
        props.clear();
        props.putAll( newMap );
    }

    /**
     * Get a name of the report which is identified by the relevant report parameters.
     *
     * @return the report name
     */
    public String getReportId()
    {
        if( reportId == null )
        {
            // Computed once. Later changes to the properties do not update the cached id.
            reportId = ReportKeyUtils.getRelevantParams( properties, true, false ).toString();
        }
        return reportId;
    }

    /**
     * See {@link ReportKeyFactory#getReportId()}
     *
     * @return the report id
     */
    public String getReportName()
    {
        return getReportId();
    }

    /**
     * Returns the properties. It is not a copy and should not by modified.
     *
     * @return the properties
     */
    public Properties getProperties()
    {
        return properties;
    }

    /**
     * Returns the export format of the report.
     *
     * @return the export format
     */
    public String getOutputFormat()
    {
        return trimFormat( properties.getProperty( "export_fmt", "" ) );
    }

    /**
     * Returns the export format of the report.
     *
     * @return the export format
     */
    public String getExportFormat()
    {
        return trimFormat( properties.getProperty( "export_fmt", "" ) );
    }

    String trimFormat( String r )
    {
        // An empty format is returned unchanged. A null format throws.
        if( r.length() == 0 )
        {
            return r;
        }
        String res = r;
        // Without a non-empty "init", the part from the last ':' is cut, so "pdf:1" becomes "pdf".
        boolean inChannel = this.properties.getProperty( "init", "" ).length() > 0;
        if( !inChannel )
        {
            int index = res.lastIndexOf( ':' );
            if( index != -1 )
            {
                res = res.substring( 0, index );
            }
        }
        return res;
    }

    @Override
    public String toString()
    {
        return getReportId();
    }

}

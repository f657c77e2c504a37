/*
 * Opens a JSON data file through a URL connection and turns it into a JsonEventReader, which
 * TreeDataFactory uses to build its tree. The character set comes from the charset parameter of
 * the connection's content type, and UTF-8 is used whenever that parameter is missing or not a
 * known charset name.
 */
package com.inet.report.database.xml;

import com.inet.lib.io.UTF8StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * The DataFactory for a datasource containing a JSON file.
 *
 */
public class JsonDataFactory extends TreeDataFactory
{

    @Override
    @Nonnull
    TreeEventReader createReader( URLConnection connection ) throws IOException
    {
        InputStream input = connection.getInputStream();
        String encoding = connection.getContentType();
        Charset charset;
        if( encoding != null )
        {
            int index = encoding.indexOf( "charset=" );
            // The value is taken from after "charset=" to the end of the content type, e.g.
            // "application/json; charset=ISO-8859-1" gives "ISO-8859-1".
            if( index > 0 )
            {
                encoding = encoding.substring( index + "charset=".length() );
                int lastChar = encoding.length();
                // the value can be quoted
                if( lastChar > 2 )
                {
                    char firstChar = encoding.charAt( 0 );
                    if( firstChar == encoding.charAt( lastChar - 1 ) && ( firstChar == '\'' || firstChar == '"' ) )
                    {
                        encoding = encoding.substring( 1, lastChar - 1 );
                    }
                }
                try
                {
                    charset = Charset.forName( encoding );
                }
                catch( Exception e )
                {
                    // Charset.forName throws for unknown or illegal names, and such values fall
                    // back to UTF-8.
                    charset = StandardCharsets.UTF_8;
                }
            }
            else
            {
                charset = StandardCharsets.UTF_8;
            }
        }
        else
        {
            charset = StandardCharsets.UTF_8;
        }
        Reader reader;
        // Every UTF-8 fallback assigns this constant, so these cases take the dedicated UTF-8
        // reader.
        if( charset == StandardCharsets.UTF_8 )
        {
            // dedicated UTF-8 reader
            reader = new UTF8StreamReader( input, true );
        }
        else
        {
            reader = new InputStreamReader( input, charset );
        }
        return new JsonEventReader( reader );
    }

}

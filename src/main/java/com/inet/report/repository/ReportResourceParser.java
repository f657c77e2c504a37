package com.inet.report.repository;

import com.inet.report.parser.RFReader;
import com.inet.repository.RepositoryResourceParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Lists the files that a report file of the repository refers to: the images, data files and report files
 * that the XML of the report and of its subreports names, e.g. "images/logo.png" or "repo:/data/sales.csv".
 */
public class ReportResourceParser implements RepositoryResourceParser
{
    /**
     * A file name in the XML of a report: an attribute value or a text without quotes, brackets or white space
     * that ends with the extension of a file that a report reads.
     */
    private static final Pattern FILE_REFERENCE = Pattern.compile( "[^\"'<>\\s]+\\.(?:rpt|png|jpe?g|gif|bmp|svg|csv|txt|xml|json|log|properties)(?=[\"'<\\s])",
                                                                   Pattern.CASE_INSENSITIVE );

    @Override
    public boolean accept( @Nonnull String fileName )
    {
        // Locale.ROOT keeps the case mapping independent of the default locale, so ".RPT" is
        // accepted everywhere.
        return fileName.toLowerCase( Locale.ROOT ).endsWith( ".rpt" );
    }

    @Override
    public @Nonnull List<String> getReferencedResources( @Nonnull String fileName, @Nonnull InputStream content ) throws IOException
    {
        RFReader reader = new RFReader( content );
        // The LinkedHashSet drops names that several reports share and keeps the order in which
        // names are first found.
        Set<String> resources = new LinkedHashSet<>();
        collect( reader.getContent(), resources );
        // the subreports are numbered from 1
        for( int sub = 1;; sub++ )
        {
            // Subreports are read until the first number without content, so a gap ends the
            // search.
            byte[] xml = reader.getContent( sub );
            if( xml == null )
            {
                break;
            }
            collect( xml, resources );
        }
        // A report that names its own file is not listed as its own resource. Only exactly the
        // same string is removed.
        resources.remove( fileName );
        return new ArrayList<>( resources );
    }

    /**
     * Collects the file names of the XML of a report.
     *
     * @param xml the XML, can be null
     * @param resources the found names
     */
    private static void collect( byte[] xml, Set<String> resources )
    {
        if( xml == null )
        {
            return;
        }
        Matcher matcher = FILE_REFERENCE.matcher( new String( xml, StandardCharsets.UTF_8 ) );
        // The pattern needs a quote, '<' or white space after a name, so a name at the very end of
        // the text is not found.
        while( matcher.find() )
        {
            String name = matcher.group();
            // the namespaces and schemas of the XML are no resources
            if( !name.startsWith( "http://www.w3.org/" ) )
            {
                resources.add( name );
            }
        }
    }
}

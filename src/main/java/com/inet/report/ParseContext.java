package com.inet.report;

import com.inet.report.parser.ReportXmlParser;
import com.inet.report.parser.XMLTag;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Reads a report in the XML format from a text reader, and the typed values of the properties of report parts.
 */
public class ParseContext {

    /**
     * Read an integer property.
     *
     * @param props the properties
     * @param key the key
     * @param defaultValue the value if the property is missing or not a number
     * @return the value
     */
    public static int getInt( Properties props, String key, int defaultValue ) {
        // A null Properties is treated like a missing key.
        String value = props != null ? props.getProperty( key ) : null;
        if( value == null ) {
            return defaultValue;
        }
        try {
            // Surrounding whitespace is ignored. A malformed number gives the default rather than
            // an error.
            return Integer.parseInt( value.trim() );
        } catch( NumberFormatException e ) {
            return defaultValue;
        }
    }

    /**
     * Read a string property.
     *
     * @param props the properties
     * @param key the key
     * @param defaultValue the value if the property is missing
     * @return the value
     */
    public static String getString( Properties props, String key, String defaultValue ) {
        String value = props != null ? props.getProperty( key ) : null;
        return value != null ? value : defaultValue;
    }

    /**
     * Read the XML of a report into a report.
     *
     * @param in the XML text
     * @param renderer the report
     * @throws ReportException if the XML is not a valid report
     */
    public void parse( BufferedReader in, ReportRenderer<?> renderer ) throws ReportException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        try {
            // The loop reads to the end of the stream, where read returns -1.
            for( int n; (n = in.read( buffer )) > 0; ) {
                text.append( buffer, 0, n );
            }
        } catch( IOException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        // The text is encoded again as UTF-8 bytes for the parser, whatever encoding the reader
        // was built on.
        ReportXmlParser.create().parse( renderer.getEngine(), XMLTag.Report, text.toString().getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Create an engine for a report whose XML is read from a reader.
     *
     * @param reportFile the file of the report, used as location, can be null
     * @param reader the XML of the report
     * @param props the parameters to apply, can be null
     * @param exportFmt the export format
     * @return the engine
     * @throws ReportException if the report can not be read
     */
    public static Engine loadEngine( File reportFile, BufferedReader reader, Properties props, String exportFmt ) throws ReportException {
        if( reader == null ) {
            throw new ReportException( "No report content to read.", 1018 );
        }
        Engine engine = new Engine( exportFmt );
        // The engine starts as an empty report that the XML then fills.
        RDC.initEmptyReport( engine );
        new ParseContext().parse( reader, engine.renderer );
        if( reportFile != null ) {
            try {
                engine.relocateFile( reportFile.toURI().toURL() );
            } catch( java.net.MalformedURLException e ) {
                throw ReportExceptionFactory.createReportExceptionWithCause( e );
            }
        }
        if( props != null ) {
            // Parameters are applied after parsing, so they meet the prompts read from the XML.
            ParameterApplier.applyParameters( null, engine, props, null, null, true );
        }
        return engine;
    }
}

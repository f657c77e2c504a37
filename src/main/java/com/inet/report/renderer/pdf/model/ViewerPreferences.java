package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.writers.StreamWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.Map;
import java.util.TreeMap;

/**
 * The viewer preferences dictionary of a document, like the display of the document title.
 */
public class ViewerPreferences extends PdfStructure
{
    /**
     * A sorted copy, so the entries come out in key order and later changes to the caller's map
     * have no effect.
     */
    private final Map<String, String> preferences;

    /**
     * Creates the dictionary.
     *
     * @param context the document
     * @param preferences the preferences by name; the values are PDF tokens like true or a name
     */
    protected ViewerPreferences( PdfContext context, Map<String, String> preferences )
    {
        super( context, StorageType.INDIRECT_FOOT );
        this.preferences = new TreeMap<>( preferences );
    }

    @Override
    protected void writeDictBody( MemoryStream stream )
    {
        // Values are written unchanged, so each one must already be a valid PDF token such as true
        // or a name.
        for( Map.Entry<String, String> entry : preferences.entrySet() )
        {
            stream.writeASCII( "/" );
            StreamWriter.writeName( entry.getKey(), stream );
            stream.write( ' ' );
            stream.writeASCII( entry.getValue() );
            stream.write( ' ' );
        }
    }
}

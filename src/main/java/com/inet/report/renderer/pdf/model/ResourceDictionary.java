package com.inet.report.renderer.pdf.model;

import com.inet.font.FontUtils;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Dictionary of available Resources.
 *
 */
public class ResourceDictionary extends PdfStructure
{
    /**
     * The order of a HashMap is not fixed, so entries are written in no particular order.
     */
    private Map<String, PdfWritable> entries = new HashMap<>();

    /**
     * @param container the container
     * @param storageType storage type of this Element.
     */
    protected ResourceDictionary( PdfContext container, StorageType storageType )
    {
        super( container, storageType );
    }

    /**
     * Get a resource.
     *
     * @param key key the name of the resource which gets used in the content stream
     * @return the value of the entry
     */
    public PdfWritable getResource( @Nonnull String key )
    {
        return entries.get( key );
    }

    /**
     * Add a resource. When there is already one entry for this name it get replaced.
     *
     * @param key key the name of the resource which gets used in the content stream
     * @param pdfWritable the object to put under this resource
     */
    public void putResource( @Nonnull String key, @Nonnull PdfWritable pdfWritable )
    {
        // An existing entry under the same key is replaced.
        entries.put( key, pdfWritable );
    }

    @Override
    protected void writeDictBody( MemoryStream os )
    {
        for( Map.Entry<String, PdfWritable> entry : entries.entrySet() )
        {
            // Null keys and values are skipped instead of writing an incomplete pair.
            if( entry.getKey() == null || entry.getValue() == null )
            {
                continue;
            }

            // The key is written as a PDF name with a leading slash and no escaping.
            os.write( FontUtils.getBytes( "/" + entry.getKey() ) ); //$NON-NLS-1$
            os.write( ' ' );
            entry.getValue().writeTo( os );
            os.write( ' ' );
        }
    }

    /**
     * @see com.inet.report.renderer.pdf.model.ObjectType#collectReferences(Set)
     */
    @Override
    public void collectReferences( Set<ObjectType> tracker )
    {
        super.collectReferences( tracker );

        for( Map.Entry<String, PdfWritable> entry : entries.entrySet() )
        {
            // Only ObjectType values are collected as referenced objects; other writables are only
            // written inline.
            if( entry.getValue() instanceof ObjectType )
            {
                collectObjects( tracker, (ObjectType)entry.getValue() );
            }
        }
    }
}

package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.PDFConfig;
import com.inet.report.renderer.pdf.PdfFontManager;
import com.inet.report.renderer.pdf.model.structure.StructureBuilder;
import com.inet.report.renderer.pdf.sec.PdfEncryption;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Context for the PDF builder. This context stores all non static length things that belongs to one document. To separate
 * them all in one place it is related to one document builder.
 */
public class PdfContext
{

    /**
     * Field initializers run before the constructor body, so the registry is built while config is
     * still null.
     */
    private ObjectFactory objectRegistry = new ObjectFactory( this );

    private final PdfFontManager writerContext;

    private PdfEncryption encryption;

    /**
     * One map per document, shared by every object that holds this context.
     */
    private Map<String, PdfImage> fonts = new HashMap<>();

    private PDFConfig config;

    private StructureBuilder structure;

    /**
     * @param config The export configuration.
     */
    public PdfContext( PDFConfig config )
    {
        this.config = config;
        // Created after config is assigned, so the font manager can already read it.
        this.writerContext = new PdfFontManager( this );
    }

    /**
     * Get the registry of the document.
     *
     * @return The registry of the document.
     */
    public ObjectFactory getObjectRegistry()
    {
        return objectRegistry;
    }

    /**
     * @return the writer context
     */
    public PdfFontManager getWriterContext()
    {
        return writerContext;
    }

    /**
     * @param encryption encryption
     */
    public void setEncryption( PdfEncryption encryption )
    {
        this.encryption = encryption;
    }

    /**
     * @return encryption details
     */
    public PdfEncryption getEncryption()
    {
        // Null means no encryption; DocumentCatalog chooses its language output on this.
        return encryption;
    }

    /**
     * Gets the fonts.
     *
     * @return Map of fonts by name.
     */
    public Map<String, PdfImage> getFonts()
    {
        return fonts;
    }

    /**
     * @return The export configuration.
     */
    public PDFConfig getConfig()
    {
        return config;
    }

    /**
     * Returns the preferences for the viewer that the document needs: an accessible document shows its title
     * instead of the file name.
     *
     * @return the preferences by name, or null if the document needs none
     */
    public @Nullable Map<String, String> getViewerPreferences()
    {
        if( config.getPdfUA() == null )
        {
            return null;
        }
        Map<String, String> preferences = new HashMap<>();
        preferences.put( "DisplayDocTitle", "true" );
        return preferences;
    }

    /**
     * @return The structure builder.
     */
    public @Nullable StructureBuilder getStructure()
    {
        // Null until setStructure is called.
        return structure;
    }

    /**
     * @param structure The structure builder.
     */
    public void setStructure( StructureBuilder structure )
    {
        this.structure = structure;
    }
}

package com.inet.report.renderer.pdf.model;

import com.inet.report.BaseUtils;
import com.inet.report.renderer.pdf.model.structure.StructTreeRoot;
import com.inet.report.renderer.pdf.writers.StreamWriter;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The document catalog. Identifies the root of the page tree. PDF document.
 *
 */
public class DocumentCatalog extends PdfStructure
{
    /**
     * Must be set before writing, because writeDictBody dereferences it unchecked.
     */
    private ObjectType rootPages;

    private ObjectType acroForm;

    private ObjectType outlineRoot;

    private ObjectType outputIntents;

    private NameTree nameTree;

    private String pageMode;

    private XmpMetadata metadata;

    private StructTreeRoot structTreeRoot;

    private String language;

    /**
     * @param context The PDF context.
     */
    protected DocumentCatalog( PdfContext context )
    {
        super( context, StorageType.INDIRECT_FOOT );
    }

    /**
     * @param rootPages root pages
     */
    public void setRootPages( ObjectType rootPages )
    {
        this.rootPages = rootPages;
    }

    /**
     * @param outlineRoot outline root
     */
    public void setOutlineRoot( ObjectType outlineRoot )
    {
        this.outlineRoot = outlineRoot;
    }

    /**
     * @return outline root
     */
    public @Nullable ObjectType getOutlineRoot()
    {
        return outlineRoot;
    }

    /**
     * @param outputIntents output intents
     */
    public void setOutputIntents( ObjectType outputIntents )
    {
        this.outputIntents = outputIntents;
    }

    /**
     * @param pageMode Either <code>'none'</code>, <code>'bookmarks'</code> or <code>'pages'</code>.
     */
    public void setPageMode( String pageMode )
    {
        this.pageMode = pageMode;
    }

    /**
     * @return the page mode, <code>'bookmarks'</code> opens the document with the outline
     */
    public String getPageMode()
    {
        return pageMode;
    }

    /**
     * @param acroForm acroForm
     */
    public void setAcroForm( ObjectType acroForm )
    {
        this.acroForm = acroForm;
    }

    /**
     * @param metadata xmp metadata
     */
    public void setMetadata( XmpMetadata metadata )
    {
        this.metadata = metadata;
    }

    /**
     * @param structTreeRoot struct tree root for tagging
     */
    public void setStructTreeRoot( StructTreeRoot structTreeRoot )
    {
        this.structTreeRoot = structTreeRoot;
    }

    /**
     * @param language document language
     */
    public void setLanguage( String language )
    {
        this.language = language;
    }

    /**
     * @return the root of the structure tree, or null if the document is not tagged
     */
    public @Nullable StructTreeRoot getStructureRoot()
    {
        return structTreeRoot;
    }

    /**
     * Returns the NameTree associated witch this section. When there is no name-tree by now it is created. When there is a
     * name tree it gets returned.
     * <p>
     * When you need a name tree to store additional structures it is mandatory to call this method.
     *
     * @return The NameTree for this section.
     * @see NameTree
     */
    public @Nonnull NameTree getNameTree()
    {
        // Created lazily. Once created, the catalog writes a /Names entry even if nothing was
        // added to the tree.
        if( nameTree == null )
        {
            nameTree = new NameTree( getDocument() );
        }
        return nameTree;
    }

    /**
     * @see com.inet.report.renderer.pdf.model.ObjectType#writeDictBody(MemoryStream)
     */
    @Override
    protected void writeDictBody( MemoryStream os )
    {
        os.write( PdfTokens.catalogStart );

        // The page tree reference follows the start token directly.
        os.write( rootPages.getReferenceBytes() );
        if( outlineRoot != null )
        {
            // Set by the BookmarkList constructor, so any created outline is referenced even when
            // it has no items.
            os.write( PdfTokens.outlinesKey );
            os.write( outlineRoot.getReferenceBytes() );
        }
        if( outputIntents != null )
        {
            os.writeASCII( "/OutputIntents [" ); //$NON-NLS-1$
            outputIntents.writeTo( os );
            os.write( ']' );
            os.write( '\n' );
        }

        if( pageMode != null )
        {
            // Only "bookmarks" and "pages" write a mode. Any other value, including "none", leaves
            // the viewer default.
            if( "bookmarks".equals( pageMode ) )
            {
                os.write( PdfTokens.pageModeOutlines );
            }
            else if( "pages".equals( pageMode ) )
            {
                os.write( PdfTokens.pageModeThumbs );
            }
            // else "none": default
        }

        if( metadata != null )
        {
            os.writeASCII( "/Metadata " ); //$NON-NLS-1$
            metadata.writeTo( os );
            os.write( '\n' );
        }

        if( acroForm != null )
        {
            os.writeASCII( "/AcroForm " ); //$NON-NLS-1$
            acroForm.writeTo( os );
            os.write( '\n' );
        }

        // marked content
        if( structTreeRoot != null )
        {
            // MarkInfo, Lang and DisplayDocTitle are only written together with a struct tree
            // root, so language is expected to be set whenever that root is.
            os.writeASCII( "/StructTreeRoot " ); //$NON-NLS-1$
            structTreeRoot.writeTo( os );
            os.writeASCII( "/MarkInfo<</Marked true>>" ); // Indicate that this PDF uses marked-content //$NON-NLS-1$
            os.writeASCII( "/Lang " ); // Set default language //$NON-NLS-1$
            // With encryption the language goes through the string writer under this object's
            // number. Without it, the language is written literally between parentheses,
            // unescaped.
            if( getDocument().getEncryption() != null )
                StreamWriter.writeString( BaseUtils.getBytes( language ), os, getObjectNumber(), getDocument() );
            else
                os.writeASCII( "(" + language + ")" );
            os.writeASCII( "/ViewerPreferences<</DisplayDocTitle true>>" ); // Show title bar information
            os.write( '\n' );
        }

        //named destinations, embedded files
        if( nameTree != null )
        {
            os.writeASCII( "/Names <<" ); //$NON-NLS-1$
            // One key/reference pair is written per subtree of the name tree.
            for( NameTree.NameTreeNode nameTreeEntry : nameTree.getNameTrees() )
            {
                os.writeASCII( nameTreeEntry.getKey() );
                os.write( 0x20 );
                os.write( nameTreeEntry.getReferenceBytes() );
            }
            os.writeASCII( ">>\n" ); //$NON-NLS-1$

            // Embedded files are also listed in the catalog's associated files array. Every entry
            // is cast to FileSpecification, so any other entry type throws here.
            NameTree.NameTreeNode embeddedFiles = nameTree.getEmbeddedFiles();
            if( embeddedFiles != null )
            {
                os.writeASCII( "/AF [ " );
                for( com.inet.report.renderer.pdf.model.NameTree.NameEntry kid : embeddedFiles.getEntries() )
                {
                    os.write( ((FileSpecification)kid).getReferenceBytes() );
                    os.write( 0x20 );
                }
                os.write( ']' );
                os.write( 0x0A );
            }
        }
    }
}

/*
 * Top of the structure tree, written as /Type/StructTreeRoot with an optional /ParentTree
 * reference to the NumTree and its children under /K.
 */
package com.inet.report.renderer.pdf.model.structure;

import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.shared.utils.MemoryStream;

public class StructTreeRoot extends StructElement
{
    private NumTree parentTree;

    /**
     * @param document the current {@link PdfContext}
     */
    public StructTreeRoot( PdfContext document )
    {
        super( document, null, StorageType.INDIRECT_FOOT );
    }

    @Override
    protected void writeDictBody( MemoryStream out )
    {
        out.writeASCII( "/Type/StructTreeRoot" );
        // Without a call to setParentTree the key is left out; StructureBuilder sets it right
        // after creating the root.
        if( parentTree != null )
        {
            out.writeASCII( "/ParentTree " );
            out.write( parentTree.getReferenceBytes() );
        }
        super.writeDictBody( out );
    }

    /**
     * @param numTree the parentTree to set
     */
    public void setParentTree( NumTree numTree )
    {
        this.parentTree = numTree;
    }

}

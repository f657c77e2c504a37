/*
 * Base node of the logical structure tree. Each element keeps an ordered list of children, which
 * may be nested elements, MCID integers or OBJR dictionaries, and writes them as its /K entry.
 * Subclasses write their own keys before calling writeDictBody here.
 */
package com.inet.report.renderer.pdf.model.structure;

import com.inet.report.renderer.pdf.model.ObjectType;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfStructure;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class StructElement extends PdfStructure implements PdfWritable
{
    private List<PdfWritable> children = new ArrayList<>();

    private StructElement parent;

    private String actualText;

    StructElement( @Nonnull PdfContext document, @Nullable StructElement parent, ObjectType.StorageType storageType )
    {
        super( document, storageType );
        this.parent = parent;
        // Registering with the parent in the constructor makes creation order the child order; a
        // null parent leaves the element without a parent.
        if( parent != null )
        {
            parent.addChild( this );
        }
    }

    void setActualText( String altText )
    {
        this.actualText = altText;
    }

    @Nullable
    String getActualText()
    {
        return actualText;
    }

    @Override
    protected void writeDictBody( MemoryStream out )
    {
        int size = children.size();
        if( size == 0 )
        {
            return;
        }
        out.writeASCII( "/K " );

        // One child is written bare and several are wrapped in brackets; for example, the MCIDs 0
        // and 1 give /K [0 1 ].
        if( size != 1 )
        {
            out.write( '[' );
        }
        for( PdfWritable ref : children )
        {
            ref.writeTo3( out );
        }
        if( size != 1 )
        {
            out.write( ']' );
        }
    }

    /**
     * @return the parent
     */
    public @Nullable StructElement getParent()
    {
        return parent;
    }

    /**
     * Add a new child to this element.
     *
     * @param ref child
     */
    public void addChild( PdfWritable ref )
    {
        children.add( ref );
    }

    @Override
    public void writeTo3( MemoryStream out )
    {
        write( out );
    }
}

/*
 * Structure element with a standard type. It writes /Type/StructElem, the /S tag, an optional
 * page, parent, namespace, alternate text and extra attribute keys, then the children through
 * StructElement. StructureBuilder creates one for each begin call, and the element keeps the page
 * and namespace it was given at creation.
 */
package com.inet.report.renderer.pdf.model.structure;

import com.inet.report.renderer.pdf.model.Namespace;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.writers.StreamWriter;
import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TaggedElement extends StructElement
{
    @Nonnull
    private StructType type;

    private Namespace namespace;

    private PdfPage page;

    private String extraAttributes;

    /**
     * @param document {@link PdfContext}
     * @param parent optional parent
     * @param namespace optional Namespace
     * @param page current page, otherwise it is null
     * @param extraAttributes may contain additional attributes for current actual {@link StructType}
     * @param type {@link StructType} name
     */
    public TaggedElement( PdfContext document, StructElement parent, @Nonnull StructType type, Namespace namespace, PdfPage page, @Nullable String extraAttributes )
    {
        // ROOT uses the same INDIRECT_FOOT storage as the tree root and number tree; every other
        // type uses INDIRECT.
        super( document, parent, type != StructType.ROOT ? StorageType.INDIRECT : StorageType.INDIRECT_FOOT );
        this.type = type;
        this.namespace = namespace;
        this.page = page;
        this.extraAttributes = extraAttributes;
    }

    /**
     * @return the type
     */
    public @Nonnull StructType getType()
    {
        return type;
    }

    @Override
    protected void writeDictBody( MemoryStream out )
    {
        out.writeASCII( "/Type/StructElem" );
        out.writeASCII( "/S/" );
        out.writeASCII( type.getTag() );
        // The page is null for elements created before the first setPage, and then /Pg is left
        // out.
        if( page != null )
        {
            out.writeASCII( "/Pg " );
            out.write( page.getReferenceBytes() );
        }
        StructElement parent = this.getParent();
        if( parent != null )
        {
            out.writeASCII( "/P " );
            out.write( parent.getReferenceBytes() );
        }
        if( namespace != null )
        {
            out.writeASCII( "/NS " );
            out.write( namespace.getReferenceBytes() );
        }
        String str = this.getActualText();
        if( str != null )
        {
            // The same text serves as both /ActualText and /Alt, followed by a line break.
            out.writeASCII( "/ActualText " );
            StreamWriter.writeString( str, out );
            out.writeASCII( "/Alt " );
            StreamWriter.writeString( str, out );
            out.write( '\n' );
        }
        if( extraAttributes != null )
        {
            // The string is written verbatim, so it must hold complete dictionary entries; for
            // example, scope null and colspan 2 give /A<</O/Table /ColSpan 2>> with a trailing
            // space.
            out.writeASCII( extraAttributes );
        }
        super.writeDictBody( out );
    }

}

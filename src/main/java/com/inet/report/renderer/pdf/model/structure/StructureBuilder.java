package com.inet.report.renderer.pdf.model.structure;

import com.inet.lib.util.StringFunctions;
import com.inet.report.layout.Chunk;
import com.inet.report.renderer.doc.StructureHandler;
import com.inet.report.renderer.pdf.PdfUALevel;
import com.inet.report.renderer.pdf.interactive.FieldType;
import com.inet.report.renderer.pdf.model.LinkAnnotation;
import com.inet.report.renderer.pdf.model.Namespace;
import com.inet.report.renderer.pdf.model.PdfContext;
import com.inet.report.renderer.pdf.model.PdfImage;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.shared.utils.MemoryStream;

import java.util.Stack;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds the logical structure tree for accessible PDF output during rendering.
 * <p>
 * Structure elements are opened and closed via dedicated begin/end methods and kept on a stack.
 * Marked-content IDs and the BDC/BMC/EMC operators are written to the page content stream, and the
 * marked content is registered in the parent tree of the structure tree root.
 */
public class StructureBuilder implements StructureHandler
{
    private StructTreeRoot root;

    private PdfContext context;

    /**
     * current is the open element and stack holds its ancestors. Every begin must be matched by
     * exactly one end, or the elements nest wrongly.
     */
    private StructElement current;

    private Stack<StructElement> stack;

    private NumTree numTree;

    private PdfPage page;

    /**
     * Set while the Link element opened by flushPendingLink is still current. closePendingLink
     * pops it.
     */
    private StructElement lastLinkElement;

    /**
     * Link waiting for its Link element. The element is created at the next paragraph start, or
     * immediately when the link has no split details.
     */
    private LinkAnnotation pendingLink;

    private String pendingLinkUrl;

    private Namespace namespace;

    /**
     * @param pdfContext to work on
     */
    public StructureBuilder( PdfContext pdfContext )
    {
        context = pdfContext;
        numTree = context.getObjectRegistry().createNumTree();
        root = context.getObjectRegistry().createTreeRoot();
        root.setParentTree( numTree );
        // The tree root sits at the bottom of the stack. The Document element begun below becomes
        // its child.
        current = root;
        stack = new Stack<>();
        PdfUALevel ualevel = context.getConfig().getPdfUA();
        // A namespace is attached only for PDF/UA level 2 or higher. Otherwise elements are
        // written without /NS.
        if( ualevel != null && ualevel.getLevel() >= 2 )
        {
            namespace = new Namespace( context, "http://iso.org/pdf2/ssn" );
        }
        // create the root
        beginElement( StructType.ROOT );
    }

    /**
     * Must be called when a new page is added.
     *
     * @param page the new added page.
     */
    public void setPage( PdfPage page )
    {
        // Each page gets its own parent-tree array, so MCIDs restart at 0. This must run before
        // any marked content on the page.
        numTree.resetArray();
        this.page = page;
        page.enableTabOrder();
    }

    /**
     * Create a new section (<code>sect</code>).<br>
     * If the current element is a <code>table</code> it is ended first; if it is a <code>tr</code> the row is returned instead.
     *
     * @return the current element
     */
    public StructElement beginSection()
    {
        // An open Table is closed before the Sect starts. Inside a row the row itself is returned
        // and no Sect is created.
        if( current instanceof TaggedElement )
        {
            TaggedElement currentTagged = (TaggedElement)current;
            switch( currentTagged.getType() )
            {

                case Table:
                    endElement();
                    break;
                case TR:
                    // do nothing
                    return current;
                default:
                    break;
            }
        }
        beginElement( StructType.SECT );
        return current;
    }

    /**
     * Ends the current structure element.
     */
    public void endCurrentElement()
    {
        endElement();
    }

    /**
     * Marks the start of a subreport.<br>
     * A new group will be created to collect all inside sections
     */
    public void startSubreport()
    {
        beginElement( StructType.SUBR );
    }

    /**
     * Starts a new paragraph mode.<br>
     * The paragraph marked content must be closed by call {@link #endMarkedContent(MemoryStream)}
     *
     * Writes the PDF mcid to start the paragraph block The current page must be not null!
     *
     * @param out the target
     */
    public void writeParagraph( MemoryStream out )
    {
        // The P element must be current before beginMarkedContent so the MCID attaches to it. The
        // pending link then opens inside the paragraph.
        beginElement( StructType.PARA );
        beginMarkedContent( StructType.PARA, out );

        flushPendingLink();
    }

    /**
     * Ends the most recent marked content block opened via {@link #beginMarkedContent}.
     * <p>
     * Closes an open link element, writes the {@code EMC} operator and ends the current {@code StructElement}.
     *
     * @param s the stream
     */
    public void endMarkedContent( MemoryStream s )
    {
        // An open Link element sits above the paragraph on the stack. It must be popped first, or
        // endElement would end the link instead of the paragraph.
        closePendingLink();

        writeEndMarkedContent( s );
        endElement();
    }

    /**
     * Marks the start of an artifact element (repeating header or footer).<br>
     * Do not forget to end with {@link #endArtifactBlock( MemoryStream )}<br>
     *
     * @param s the stream
     */
    public void beginArtifactBlock( @Nonnull MemoryStream s )
    {
        writeBeginArtifact( s );
    }

    /**
     * @param s the stream
     */
    public void endArtifactBlock( @Nonnull MemoryStream s )
    {
        // Closes an open Link element so it does not stay on the stack past the artifact.
        closePendingLink();
        writeEndArtifact( s );
    }

    /**
     * @param pendingLink the pendingLink to set
     *
     * @param pendingLinkUrl the pendingLinkUrl to set
     *
     * @param splitDetails true if the link should handle the split
     */
    public void setPendingLink( LinkAnnotation pendingLink, String pendingLinkUrl, boolean splitDetails )
    {
        this.pendingLink = pendingLink;
        this.pendingLinkUrl = pendingLinkUrl;
        // if we do not have a chunk with split details, we can flush it in this case
        if( !splitDetails )
        {
            flushPendingLink();
        }
    }

    /**
     * if there is link which is not flushed we do it here
     */
    private void flushPendingLink()
    {
        // The Link element stays current after this method and is ended only by closePendingLink.
        if( pendingLink != null )
        {
            beginElement( StructType.LINK );
            // The key is kids.size() at this moment, e.g. 3 when three entries exist. The
            // annotation's StructParent is set to that key.
            ObjectRef mcidRef = numTree.addEntry( current );
            ObjRef linkRef = new ObjRef( pendingLink.getReferenceBytes(), page );
            current.addChild( linkRef );
            // An explicit URL takes precedence over the annotation's own URL.
            current.setActualText( pendingLinkUrl != null ? pendingLinkUrl : pendingLink.getUrl() );
            pendingLink.setStructParent( mcidRef.getObjectNumber() );
            lastLinkElement = current;
            pendingLink = null;
            pendingLinkUrl = null;
        }
    }

    /**
     * Pushes a P element that endAnnotation must pop.
     */
    public void beginAnnotation( FieldType formField )
    {
        // starts a paragraph struct element for the annotation
        beginElement( StructType.PARA );
    }

    public void endAnnotation( FieldType formField )
    {
        endElement();
    }

    /**
     * Adds the form field as its own Form struct element that references the field annotation.
     *
     * @param fieldType the form field.
     */
    public void addFormField( FieldType fieldType )
    {
        // Each listed field becomes a self-contained Form element that is opened, linked to its
        // annotation via OBJR and ended again. The stack depth is unchanged.
        switch( fieldType.getType() )
        {
            case TEXT:
            case LIST:
            case COMBOBOX:
            case BUTTON:
            case SUBFIELD:
            case CHECKBOX:
                beginElement( StructType.FORM );
                ObjectRef fieldRef = numTree.addEntry( current );
                ObjRef linkRef = new ObjRef( fieldType.getReferenceBytes(), page );
                current.addChild( linkRef );
                fieldType.setStructParent( fieldRef.getObjectNumber() );
                endElement();
                break;
            // Radio button groups are rejected. Types not listed add nothing.
            case RADIOBUTTONS:
                throw new IllegalArgumentException( " invalid type of annotation field: RadioButtons" );
            default:
                break;

        }
    }

    /**
     * Add the form field to current {@link StructElement}, without to end this.
     *
     * @param fieldType the element to add, not <code>null</code>.
     */
    public void addFormWidget( FieldType fieldType )
    {
        // Unlike addFormField, the Form element stays current, and the caller must end it, e.g.
        // via popElement.
        beginElement( StructType.FORM );
        ObjectRef fieldRef = numTree.addEntry( current );
        ObjRef linkRef = new ObjRef( fieldType.getReferenceBytes(), page );
        current.addChild( linkRef );
        fieldType.setStructParent( fieldRef.getObjectNumber() );
    }

    private void beginElement( @Nonnull StructType type )
    {
        beginElementWithAttributes( type, null );
    }

    private void beginElementWithAttributes( @Nonnull StructType type, @Nullable String attributes )
    {
        // The old current becomes the new element's parent and is saved for endElement to restore.
        stack.push( current );
        current = context.getObjectRegistry().createElement( current, type, namespace, page, attributes );
    }

    /**
     * end the current writable
     */
    private void endElement()
    {
        // Throws EmptyStackException if called more often than elements were begun.
        current = stack.pop();
    }

    private void beginMarkedContent( StructType type, MemoryStream s )
    {
        // The MCID is the array's current size, so IDs on a page run 0, 1, 2 and equal the owner's
        // index in the page array. The output reads e.g. "/P <</MCID 2>> BDC".
        ArrayObject array = numTree.getOrAddArray( page );
        int mcid = array.size();
        s.write( '/' );
        s.writeASCII( type.getTag() );
        s.writeASCII( " <</MCID " );
        s.writeIntAsString( mcid );
        s.writeASCII( ">> BDC" );
        s.write( '\n' );
        // Both the element, as a /K entry, and the page array, at index mcid, must record the ID.
        // Otherwise the content cannot be mapped back to its structure.
        current.addChild( new IntRef( mcid ) );
        array.addItem( current );
    }

    /**
     * Stream the EMC operator. EMC is used to end the BDC operator
     *
     * @param s the stream
     */
    private void writeEndMarkedContent( MemoryStream s )
    {
        s.writeASCII( "EMC\n" );
    }

    /**
     * Stream the BMC operator. Begins a marked-content sequence terminated by an EMC operator
     *
     * @param s the stream
     */
    public void writeBeginArtifact( @Nonnull MemoryStream s )
    {
        s.writeASCII( "/Artifact BMC\n" );
    }

    /**
     * Stream the EMC operator. EMC is used to end the BMC operator
     *
     * @param s the stream
     */
    public void writeEndArtifact( @Nonnull MemoryStream s )
    {
        s.writeASCII( "EMC\n" );
    }

    /**
     * get the tree root
     *
     * @return the structTreeRoot
     */
    public StructTreeRoot getTreeRoot()
    {
        return root;
    }

    /**
     * @param s the stream to emit the operators
     * @param dc current rendering image
     * @param altKey the alternate text.
     *
     * @return marked
     */
    public boolean beginImage( @Nonnull MemoryStream s, PdfImage dc, String altKey )
    {
        // an image is only marked when the alt text is given, otherwise it is an artifact
        boolean marked = !StringFunctions.isEmpty( altKey );
        // Unmarked images are written as artifacts. The returned flag must be passed to
        // endMarkedContentBlock so that the matching close is chosen.
        if( marked )
        {
            beginElement( StructType.IMAGE );
            beginMarkedContent( StructType.IMAGE, s );
            current.setActualText( altKey.trim() );
        }
        else
        {
            writeBeginArtifact( s );
        }
        return marked;
    }

    public void endMarkedContentBlock( @Nonnull MemoryStream s, boolean marked )
    {
        if( marked )
        {
            // The element is ended before EMC here. Only the stack is affected, so the stream
            // output matches endMarkedContent.
            endElement();
            writeEndMarkedContent( s );

        }
        else
        {
            writeEndArtifact( s );
        }
    }

    public void closePendingLink()
    {
        // Pops at most once, however often it is called.
        if( lastLinkElement != null )
        {
            endElement();
            lastLinkElement = null;
        }
    }

    /**
     * Begins a caption marked content block in the current {@link StructElement}.
     *
     * @param chunk the chunk that holds the text
     * @param s the stream
     */
    public void beginCaption( Chunk chunk, MemoryStream s )
    {
        // No element is begun. The caption MCID attaches to the current element and must be closed
        // with endMarkedContentOnly.
        beginMarkedContent( StructType.CAPTION, s );
    }

    /**
     * End marked content without closing the current {@link StructElement}.
     *
     * @param s the stream
     */
    public void endMarkedContentOnly( MemoryStream s )
    {
        writeEndMarkedContent( s );
    }

    public void popElement()
    {
        endElement();
    }

    @Override
    public void beginTableElement( @Nonnull StructType type, @Nullable StructureHandler.Scope scope, int colspan, int rowspan )
    {
        String attributes;
        // Attributes are written only when needed. For example, colspan 2 with no scope and
        // rowspan 1 gives "/A<</O/Table /ColSpan 2>> ".
        if( (scope == null) && (colspan <= 1) && (rowspan <= 1) )
        {
            attributes = null;
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            sb.append( "/A<</O/Table" );
            if( scope != null )
            {
                sb.append( "/Scope/" ).append( scope );
            }
            if( colspan > 1 )
            {
                sb.append( " /ColSpan " ).append( colspan );
            }
            if( rowspan > 1 )
            {
                sb.append( " /RowSpan " ).append( rowspan );
            }
            sb.append( ">> " );
            attributes = sb.toString();
        }
        beginElementWithAttributes( type, attributes );
    }

    @Override
    public void endTableElement()
    {
        endElement();
    }
}

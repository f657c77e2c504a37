package com.inet.report.renderer.base;

import com.inet.report.AbstractPictureElement;
import com.inet.report.CrossTab;
import com.inet.report.Element;
import com.inet.report.ElementHelper;
import com.inet.report.FieldElement;
import com.inet.report.FormulaEvaluator;
import com.inet.report.FormulaField;
import com.inet.report.InteractiveSorting;
import com.inet.report.Paragraph;
import com.inet.report.Section;
import com.inet.report.Text;
import com.inet.report.renderer.doc.controller.ElementTag;
import com.inet.report.renderer.doc.controller.HtmlTag;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Render state for a section.
 */
public class SectionRenderer extends RenderComponent
{
    /**
     * The RenderNode which provides this SectionRenderer.
     */
    private final RenderNode parent;

    /**
     * The model section for this SectionRenderer.
     */
    private final Section section;

    /**
     * The element renderers for the contents of the section.
     */
    private final ElementRenderer<? extends Element>[] elementRenderers;

    /**
     * True if the section is suppressed.
     */
    private boolean suppressed;

    /**
     * The top position of this section within the page.
     */
    private int top;

    /**
     * True: the section is hidden
     */
    private boolean hidden;

    /**
     * True if elements of this section need evaluation.
     */
    private boolean needsEvaluation;

    private boolean underlaid;

    /**
     * The structure tag if report uses tagged pdf.
     */
    private ElementTag structType;

    /**
     * Creates the render state for a section.
     * @param parent owning RenderNode
     * @param section the Section to render
     */
    @SuppressWarnings( {
        "unchecked",
        "rawtypes"
    } )
    public SectionRenderer( RenderNode parent, Section section )
    {
        super( section );
        this.parent = parent;
        this.section = section;

        // Renderers are created in element order, so index i of getElementRenderer matches index i
        // of section.getElements().
        Element[] elements = section.getElements();
        elementRenderers = new ElementRenderer[elements.length];

        if( elements.length > 0 )
        {
            RenderSession current = RenderSession.getCurrent();

            for( int i = 0; i < elements.length; i++ )
            {
                Element element = elements[i];
                elementRenderers[i] = createElementRenderer( current, this, element );
            }
        }

        String structElem = section.getStructElem();
        if( structElem != null )
        {
            try
            {
                // An unsupported structure name leaves structType null, so the section is rendered
                // without a tag instead of failing construction.
                structType = parseStructType( structElem );
            }
            catch( IllegalArgumentException e )
            {
                // ignore
            }
        }
    }

    /**
     * Parses a tag name and return the corresponding tag.
     *
     * @param type tag name
     * @return tag
     * @throws IllegalArgumentException if type is not supported.
     */
    public static @Nonnull ElementTag parseStructType( @Nonnull String type ) throws IllegalArgumentException
    {
        ElementTag structType;
        switch( type )
        {
            case "Table":
                structType = HtmlTag.Table;
                break;
            case "TR":
                structType = HtmlTag.TR;
                break;
            default:
                throw new IllegalArgumentException( "Unsupported structure operation: " + type );
        }
        return structType;
    }

    /**
     * Creates an ElementRenderer for a given Element and registers it in the session.
     * 
     * @param session The RenderSession of the current render process.
     * @param sectionRenderer the parent
     * @param element the Element to render.
     * @return the appropriate ElementRenderer.
     */
    public static @Nonnull ElementRenderer<? extends Element> createElementRenderer( @Nonnull RenderSession session,
                                                                                     @Nullable SectionRenderer sectionRenderer,
                                                                                     @Nonnull Element element )
    {
        // The sectionRenderer may be null; then the renderer is created and registered but no
        // section gets flagged for evaluation.
        ElementRenderer elementRenderer;
        switch( element.getType() )
        {
            case 35:
                elementRenderer = new TextElementRenderer( sectionRenderer, (Text)element );

                // determine if we should apply the evaluation
                Text text = (Text)element;
                // The section is flagged once any paragraph part has type 60; the inner break only
                // leaves that paragraph, marking again is harmless.
                for( int i = 0; i < text.getParagraphCount(); i++ )
                {
                    Paragraph paragraph = text.getParagraph( i );
                    for( int j = 0; j < paragraph.getPartCount(); j++ )
                    {
                        if( paragraph.getPart( j ).getType() == 60 )
                        {
                            markNeedsEvaluation( sectionRenderer );
                            break;
                        }
                    }
                }
                break;

            case 36:
                elementRenderer = new FieldFormatRenderer( sectionRenderer, (FieldElement)element );
                markNeedsEvaluation( sectionRenderer );
                break;

            case 37:
            case 38:
            case 70:
            case 71:
                elementRenderer = new ElementRenderer<Element>( sectionRenderer, element );
                break;

            case 39:
            case 42:
            case 68:
                elementRenderer = new ElementRenderer<Element>( sectionRenderer, element );
                markNeedsEvaluation( sectionRenderer );
                break;

            case 48:
                // Type 48 needs evaluation and then shares the picture renderer of type 46.
                markNeedsEvaluation( sectionRenderer );
                // fall through
            case 46:
                elementRenderer = new PictureRenderInfo( sectionRenderer, (AbstractPictureElement)element );
                break;

            case 49:
                elementRenderer = new CrossTabRenderer( sectionRenderer, (CrossTab)element );
                markNeedsEvaluation( sectionRenderer );
                break;

            case 72:
                elementRenderer = new InteractiveSortKey( sectionRenderer, (InteractiveSorting)element );
                break;
            default:
                // Every element type must be listed here; an unlisted type fails the whole section
                // construction.
                throw new IllegalStateException( "Unknown elment type: " + element.getType() );
        }
        // The renderer is registered in the session before being returned, so lookups by element
        // find it during rendering.
        session.putElementState( element, elementRenderer );
        return elementRenderer;
    }

    /**
     * Marks a SectionRenderer as needing evaluation if it is not null.
     *
     * @param sectionRenderer the SectionRenderer to mark as needing evaluation or null
     */
    private static void markNeedsEvaluation( @Nullable SectionRenderer sectionRenderer )
    {
        if( sectionRenderer != null )
        {
            sectionRenderer.needsEvaluation = true;
        }
    }

    /**
     * @return the parent
     */
    RenderNode getParent()
    {
        return parent;
    }

    /**
     * @return the section of this SectionRenderer.
     */
    public Section getSection()
    {
        return section;
    }

    /**
     * @param i position number of ElementRenderer
     * @return the ElementRenderer.
     */
    public ElementRenderer<? extends Element> getElementRenderer( int i )
    {
        return elementRenderers[i];
    }

    /**
     * @return the number of ElementRenderers in this SectionRenderer.
     */
    public int getElementCount()
    {
        return elementRenderers.length;
    }

    /**
     * @return the top position of this section within the page.
     */
    public int getTop()
    {
        return top;
    }

    /**
     * Sets the top position of this section within the page.
     * 
     * @param top the top position.
     */
    public void setTop( int top )
    {
        this.top = top;
    }

    /**
     * @return the 'underlay sections following' flag for this section.
     */
    public boolean isUnderlayFollow()
    {
        // Underlaying following sections is switched off when this section ends with a page break.
        return FormulaEvaluator.evalBooleanProperty( section.getUnderlayFollowFormula(), section.getUnderlayFollow(),
                                                     null ) && !isNewPageAfter();
    }

    /**
     * @return true if this section should be suppressed if blank, otherwise false.
     */
    public boolean isSuppressIfBlank()
    {
        return FormulaEvaluator.evalBooleanProperty( section.getSuppressIfBlankFormula(), section.getSuppressIfBlank(),
                                                     null );
    }

    /**
     * @return the back color of this section
     */
    public int getBackColor()
    {
        return FormulaEvaluator.evalIntegerProperty( section.getBackColorFormula(), section.getBackColor(), null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isNewPageAfter()
    {
        if( super.isNewPageAfter() )
        {
            // With several sections in the node, the node's page break is left to its last section
            // so it does not happen after each of them.
            if( parent.getSectionCount() > 1 && parent.isNewPageAfter() )
            {
                return false; // the last section will do this
            }

            return true;
        }
        else
        {
            // A single section carries its node's page break itself.
            return parent.getSectionCount() == 1 && parent.isNewPageAfter();
        }
    }

    /**
     * Sets the hidden flag for this section.
     *
     * @param hidden hidden flag
     */
    public void setHidden( boolean hidden )
    {
        this.hidden = hidden;
    }

    /**
     * @return the hidden flag for this section.
     */
    @Deprecated
    public boolean isHidden()
    {
        return hidden;
    }

    /**
     * @return true if this section is not hidden.
     */
    public boolean isVisible()
    {
        return !hidden;
    }

    /**
     * @return true if this section needs evaluation.
     */
    public boolean isNeedsEvaluation()
    {
        return needsEvaluation;
    }

    /**
     * Sets the suppressed flag for this section.
     *
     * @param suppressed suppressed flag
     */
    public void setSuppressed( boolean suppressed )
    {
        this.suppressed = suppressed;
    }

    /**
     * @return true if this section is suppressed.
     */
    public boolean isSuppressed()
    {
        return suppressed;
    }

    /**
     * Processes the duplicates for this SectionRenderer.
     */
    void processDuplicates()
    {

        // Values of text parts and fields are cleared so duplicate checks start fresh; paragraphs
        // are reset only when suppress if duplicated is set or has a non-empty formula.
        for( ElementRenderer<? extends Element> renderer : elementRenderers )
        {
            Element element = renderer.getElement();

            switch( element.getType() )
            {
                case 35:
                    // check each element of the text
                    Text text = (Text)element;
                    FormulaField suppressIfDuplicatedFormula = text.getSuppressIfDuplicatedFormula();
                    boolean suppress = ( text.isSuppressIfDuplicated()
                        || ( suppressIfDuplicatedFormula != null && !suppressIfDuplicatedFormula.isEmpty() ) );

                    // check each element
                    for( int i = 0; i < text.getParagraphCount(); i++ )
                    {
                        Paragraph paragraph = text.getParagraph( i );
                        for( int j = 0; j < paragraph.getPartCount(); j++ )
                        {
                            ElementHelper.setElementValue( paragraph.getPart( j ), null );
                        }
                        if( suppress )
                        {
                            ElementHelper.resetParagraph( paragraph );
                        }
                    }
                    break;
                case 36:
                    ElementHelper.setElementValue( element, null );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets the underlaid flag for this section
     *
     * @param underlaid underlaid flag
     */
    public void setUnderlaid( boolean underlaid )
    {
        this.underlaid = underlaid;
    }

    /**
     * @return the underlaid flag for this section
     */
    public boolean isUnderlaid()
    {
        return underlaid;
    }

    /**
     * Sets the structure tag for this section.
     * Used for tagged pdf.
     *
     * @param structType
     *            the tag
     */
    public void setStructType( ElementTag structType )
    {
        this.structType = structType;
    }

    /**
     * Return the structure tag if report uses tagged pdf.
     *
     * @return the tag, or null if none is set
     */
    public ElementTag getStructType()
    {
        return structType;
    }

}

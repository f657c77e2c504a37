/*
 * Lays out the text of report text elements and field elements into lines so the renderer can
 * learn how tall each element must be and later draw it. computeHeight drives the work: it picks a
 * path from the element type and text interpretation, then either hands HTML-interpreted fields to
 * a RichHtmlLayouter2 or feeds paragraphs, text parts or the field text into a LayoutContext. That
 * context passes lines through the shared HeightComputer, LineBreakProcessor and LayoutCollector.
 * When the text does not fit, a LayoutException stores the resume point in the element's
 * PageBreakInfo, and the next computeHeight call continues from there. writeTextElement must
 * follow computeHeight for the same element, because it reuses the interpretation, HTML layouter
 * and collected lines left by that call. Registered clipping listeners are told when text did not
 * fit.
 */
package com.inet.report;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.event.ClippingEvent;
import com.inet.report.event.ClippingListener;
import com.inet.report.formula.Collations;
import com.inet.report.layout.ChunkLine;
import com.inet.report.layout.FontLayoutWrapper;
import com.inet.report.layout.HeightComputer;
import com.inet.report.layout.LayoutContext;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.Layouter;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.LineBreakProcessor;
import com.inet.report.layout.LineProcessor;
import com.inet.report.layout.MarkdownTextLayout;
import com.inet.report.layout.ParagraphMetrics;
import com.inet.report.layout.PlainTextLayout;
import com.inet.report.layout.StyledTextLayout;
import com.inet.report.layout.richhtml.PagedHtmlLayouter;
import com.inet.report.layout.richhtml.RichHtmlLayouter;
import com.inet.report.layout.richhtml.RichHtmlLayouter2;
import com.inet.report.renderer.FontUtils;
import com.inet.report.renderer.RendererUtils;
import com.inet.report.renderer.doc.DocumentSettings;
import com.inet.report.renderer.doc.controller.DocumentReportRenderer;

import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * This class creates the text layout.
 */
@InternalApi
public class RichTextLayouter
{
    /**
     * Read only in createRichHtmlLayouter, where a level of 21 or more, together with a request
     * for HTML layout, selects the paged HTML layouter.
     */
    public static final ConfigValue<Integer> COMPATIBILITY_LEVEL = new ConfigValue<>( ConfigKey.COMPATIBILITY_LEVEL );

    /**
     * The Renderer reference
     */
    protected final ReportRenderer<?> renderer;
    /**
     * The clipping listeners of the engine
     */
    private ArrayList<?> clippingListeners;
    /**
     * Layouter for HTML code
     */
    private RichHtmlLayouter2 richHtmlLayouter;
    //the text interpretation (plain/styled)
    private int textInterpretation;
    //the heightComputer
    private final HeightComputer heightComputer;
    // Line collection
    private final LayoutCollector lineCollector;
    //the line processor used in writeTextElement() by lineCollector
    private final TextLayoutBuilder lineProcessorXY;
    //Store the last used Font Context
    private FontContext lastFontContext;

    /**
     * The same array given to the LayoutContext below, so the processors built in create see every
     * line the context produces.
     */
    final LineProcessor[] lineProcessors;
    /**
     * Shared layout context that receives text, line breaks and font settings; its maxWidth is
     * reset at each layout and its overflowed flag is cleared after every overflow so the next
     * element is laid out normally.
     */
    private final LayoutContext lineCreator;
    /**
     * Layouter of the field currently being laid out; it is saved into the PageBreakInfo on a
     * break so a continued layout can resume with the same instance.
     */
    Layouter textLayout;

    /**
     * The LayoutContext is built once here from the processor array and the builder's rightToLeft
     * and showBullets values, so every layout done by this instance shares that context.
     */
    RichTextLayouter( ReportRenderer<?> renderer, HeightComputer heightComputer, LayoutCollector lineCollector, TextLayoutBuilder lineProcessorXY,
                      LineProcessor[] lineProcessors )
    {
        this.renderer = renderer;
        this.heightComputer = heightComputer;
        this.lineCollector = lineCollector;
        this.lineProcessorXY = lineProcessorXY;
        this.lineProcessors = lineProcessors;
        lineCreator = new LayoutContext( lineProcessors, lineProcessorXY.rightToLeft, lineProcessorXY.showBullets );
    }

    /**
     * Uses a fresh TextLayoutBuilder as the writer for the collected lines.
     */
    public static final RichTextLayouter create( ReportRenderer<?> renderer )
    {
        return create( renderer, new TextLayoutBuilder() );
    }

    public static final RichTextLayouter create( ReportRenderer<?> renderer, TextLayoutBuilder lineProcessorXY )
    {
        // The HeightComputer and LayoutCollector end up both in the processor array and in their
        // own fields. The height read in computeHeight and the lines copied in writeTextElement
        // therefore come from the same processors the LayoutContext drives.
        HeightComputer heightComputer = new HeightComputer( 1, true, 5 );
        LayoutCollector lineCollector = new LayoutCollector();
        LineBreakProcessor lineBreakProcessor = new LineBreakProcessor();
        LineProcessor[] processors = new LineProcessor[]{ heightComputer, lineBreakProcessor, lineCollector };
        return new RichTextLayouter( renderer, heightComputer, lineCollector, lineProcessorXY, processors );
    }

    /**
     * Exposes the shared layout context; callers see the lines and state of the most recent
     * layout.
     */
    protected LayoutContext getLineCreator()
    {
        return lineCreator;
    }

    /**
     * Calculate how high this element will be.
     *
     * @param element the element
     * @param maxHeight the maximal height in twips
     * @param canLineBreak if {@code false} no line breaks are computed
     * @return the needed height for the text.
     * @throws ReportException if computation failed. -> Abort the report computation.
     */
    public final int computeHeight( Element element, int maxHeight, boolean canLineBreak ) throws ReportException
    {
        // Whether the element can grow is passed to the height computer's prepare call as the
        // cacheable flag.
        boolean cacheable = RendererUtils.isCanGrow( element );

        // Listeners are fetched again on every call; if no engine is reachable, the previously
        // fetched list, or null, stays in use, and fireClippingEvent does nothing while it is
        // null.
        if( renderer != null && renderer.getEngine() != null )
        {
            clippingListeners = renderer.getEngine().getClippingListeners();
        }

        // Elements of type 36 are cast to FieldElement here and in layoutElement; all other
        // elements are later cast to Text.
        boolean isField = element.elementType == 36;
        if( isField )
        {
            FieldElement fieldPart = (FieldElement)element;
            // The result is kept in a field because writeTextElement and the text layout creation
            // in layoutElement both read it after this call.
            textInterpretation = TextInterpretationPropertiesUtils.evalTextInterpretation( fieldPart, renderer );
            // With interpretation 3 the whole height comes from the HTML layouter, and the line
            // collector is not touched. The layouter is created on first need and reused for later
            // fields.
            if( textInterpretation == 3 )
            {
                if( richHtmlLayouter == null )
                {
                    richHtmlLayouter = createRichHtmlLayouter( renderer, false );
                }
                String fieldDisplayText = getFieldDisplayText( fieldPart );
                // A null display text, such as a suppressed duplicate or a manual format yielding
                // null, gives height 0 and marks the element as finished.
                if( fieldDisplayText == null )
                {
                    element.dirty = false;
                    return 0;
                }
                return richHtmlLayouter.computeHeight( fieldPart, fieldDisplayText, maxHeight, renderer );
            }
        }
        else
        {
            // Non-field elements reset the interpretation so that writeTextElement does not take
            // the HTML branch left over from an earlier field.
            textInterpretation = 0;
        }

        int lastMinHeight = element.getHeight();
        int lastMaxWidth = element.getWidth();
        int width = lastMaxWidth;
        int rotation = TextPropertiesHelper.evalTextRotation( (TextProperties)element );
        // When prepare returns true, width and height swap roles. For an element 2000 wide and 500
        // high with maxHeight 300, the line width becomes 500 and maxHeight becomes 2000.
        if( heightComputer.prepare( element, maxHeight, rotation, element.dirty, cacheable, element.styleName ) )
        {
            width = lastMinHeight;
            if( lastMaxWidth > maxHeight )
            {
                maxHeight = lastMaxWidth;
            }
        }

        if( !canLineBreak )
        {
            // Without line breaking, a width of Integer.MAX_VALUE means no line is ever too long.
            width = Integer.MAX_VALUE; //prevent real line breaks calculation
        }
        // Clears lines from the previous element so that writeTextElement copies only the lines of
        // this layout.
        lineCollector.reset();
        //Layout the element
        boolean finished = layoutElement( element, width, isField );
        //Save information for later
        element.dirty = !finished;
        // An unfinished element keeps the break height from the height computer in styleName, and
        // the dirty flag set above makes the next call resume from the stored PageBreakInfo; a
        // finished element gets 0.
        element.styleName = finished ? 0 : heightComputer.getBreakHeight();
        // The height is whatever the HeightComputer gathered while the processors saw the lines,
        // or the value forced by setHeight during layout.
        return heightComputer.getHeight();
    }

    /**
     *
     * create a rich-html-layouter
     *
     * @param renderer the renderer
     * @param isHtmlLayout if the paged HTML layouter can be used
     * @return created layouter
     */
    public static RichHtmlLayouter2 createRichHtmlLayouter( ReportRenderer<?> renderer, boolean isHtmlLayout )
    {
        // The paged layouter is chosen only when both the caller asks for HTML layout and the
        // compatibility level allows it; the renderer is passed straight to it.
        if( isHtmlLayout && COMPATIBILITY_LEVEL.get() >= 21 )
        {
            return new PagedHtmlLayouter( renderer );
        }

        // Document settings reach the RichHtmlLayouter only for a DocumentReportRenderer whose
        // settings support page clipping; in every other case it gets null.
        DocumentSettings documentRenderer= null;
        if( renderer instanceof DocumentReportRenderer )
        {
            documentRenderer = ((DocumentReportRenderer)renderer).getDocumentRenderer();
            // only use the document settings if they support page clipping
            if( documentRenderer!= null && !documentRenderer.isPageClipping())
            {
                documentRenderer= null;
            }
        }

        return new RichHtmlLayouter( documentRenderer );
    }

    /**
     * Write the Text to the given x/y-position.
     *
     */
    public final void writeTextElement( Element element )
    {
        // Both the interpretation and richHtmlLayouter come from the last computeHeight call, so
        // this branch is correct only when that call handled the same field.
        if( textInterpretation == 3 && element instanceof FieldElement )
        {
            richHtmlLayouter.writeElement( (FieldElement)element, renderer );
            return;
        }

        try
        {
            // The height computer's line offset is handed to the builder as the level from which
            // writing starts.
            int level = heightComputer != null ? heightComputer.getLineOffset() : 0;
            lineProcessorXY.setElement( element, renderer, level );
            // The lines collected during computeHeight are replayed into the builder, which places
            // them on the page; a LayoutException here leaves the rest of the element unwritten.
            lineCollector.copyTo( lineProcessorXY );
        }
        catch( LayoutException e )
        {
            // ignored
        }
        catch( OutOfMemoryError e )
        {
            // The error is logged and then rethrown so the failure still reaches the caller.
            BaseUtils.error( "OutOfMemoryError in RichTextLayouter.writeTextElement" );
            throw e;
        }
    }

    /**
     * layout the text of the given text-element within the given width. This method executes the algorithm for the layout. The layout of every text part
     * is stored in the lines member.
     *
     * @param element element with the text and the text formatting
     * @param maxWidth the max width in twips
     * @param isField if this element is a field element
     * @return true, if text was layouted completely.
     * @throws ReportException if computation failed. -> Abort the report computation.
     */
    private final boolean layoutElement( Element element, int maxWidth, boolean isField ) throws ReportException
    {
        // continued marks a resume from a stored break, and noWordBreak stops further text from
        // being added after a swallowed LayoutException. dirty stays true only while no text
        // part's value differs from its previous value, and it drives the duplicate suppression at
        // the end of the paragraph loop.
        boolean continued = false;
        boolean noWordBreak = false;
        boolean dirty = true;
        // The width may be the swapped height or Integer.MAX_VALUE as set up in computeHeight.
        lineCreator.setMaxWidth( maxWidth );
        String fieldText = null;
        int textParagraphIndex = 0;
        int textIndex = 0;

        // adopt element with previous layout breaks
        if( element.dirty && element.styleState != null )
        {
            PageBreakInfo pbInfo = element.styleState;
            try
            {
                textLayout = pbInfo.textLayout;
                //check if there is a last line
                if( pbInfo.lastLine != null )
                {
                    // The line cut by the break is reopened and, except for a plain line break in
                    // a text element, put back as the first line of this layout.
                    pbInfo.lastLine.resume(); //continue on the line that was not completely layouted so far
                    if( isField || !pbInfo.lastLine.isLineBreak() )
                    {
                        lineCreator.addLine( pbInfo.lastLine ); //reuse last line
                    }
                    // If even the resumed line overflows, the element is closed as finished, its
                    // indexes are reset and listeners are told about the clipped text.
                    if( lineCreator.overflowed )
                    {
                        resetPageBreakInfo( element );
                        lineCreator.overflowed = false; //clear so that the next element will be layouted
                        fireClippingEvent( element, lineCreator.getLines(), textLayout );
                        return true;
                    }
                    // The stored overflow text replaces the text of the part at the stored index;
                    // a null overflow means that part is read again from its source.
                    continued = true;
                    fieldText = pbInfo.overflowText;
                }
            }
            catch( LayoutException e )
            {
                // A LayoutException while re-adding the resumed line ends the element as finished.
                return true;
            }
            // The stored indexes make the loops below start at the paragraph and part where the
            // break occurred.
            textIndex = pbInfo.textIndex;
            textParagraphIndex = pbInfo.paragraphIndex;
        }
        AbstractFontElement[] textParts = null;
        try
        {
            // lastHorAlign starts at -1, and newlines counts consecutive empty paragraphs waiting
            // to be emitted as line breaks before the next non-empty one.
            int lastHorAlign = -1;
            int lastFontSize = -1;
            int newlines = 0;
            if( !isField )
            {
                Paragraph[] paragraphs = ((Text)element).paragraphs;
                // An alignment formula is evaluated once and then overrides the alignment of every
                // paragraph of this element.
                boolean horAlignFormula = element.getHorAlignFormula() != null;
                int horAlignFormulaValue = -1;
                if( horAlignFormula )
                {
                    horAlignFormulaValue = RendererUtils.getHorAlign( element );
                }
                // Loop through all paragraphs
                for( ; textParagraphIndex < paragraphs.length; textParagraphIndex++ )
                {
                    boolean cacheLines = true;
                    Paragraph paragraph = paragraphs[textParagraphIndex];
                    // Each paragraph gets its own metrics before any of its lines are produced.
                    lineCreator.setParagraphMetrics( ParagraphMetrics.fromProperties( paragraph ) );
                    // Remembers where this paragraph's lines begin so they can be sliced out for
                    // caching after the paragraph ends.
                    int startSize = lineCreator.getLines().size();
                    // paragraph with already layouted lines
                    if( paragraph.getLayoutLines() != null && paragraph.getLayoutLines().size() > 0 )
                    {
                        // copy all layout elements of the paragraph to the line list
                        Iterator<?> iterator = paragraph.getLayoutLines().iterator();
                        while( iterator.hasNext() )
                        {
                            ChunkLine line = (ChunkLine)iterator.next();
                            FontContext fontContext = line.getFontContext();
                            if( fontContext != null )
                            {
                                lastFontSize = fontContext.getFontLayout().getSizeTwips();
                            }
                            lineCreator.addLine( line );
                        }
                        if( lineCreator.isFull() )
                        {
                            break;
                        }
                        // reset new lines
                        newlines = 0;
                    }
                    else
                    {
                        textParts = paragraph.parts;
                        // an empty last text part is replaced by a blank if it carries a different font size, otherwise it is removed
                        if( textParts.length > 0 && textParts[textParts.length - 1].bookmark != null && textParts[textParts.length - 1].bookmark.equals( "" ) )
                        {
                            // The empty last part is dropped when its height is 0 or equal to the
                            // last font size. Otherwise its text is set to a single blank on the
                            // part itself, so later layouts see the blank too, and the last font
                            // size becomes that part's font size.
                            if( textParts[textParts.length - 1].getHeight() == 0 || textParts[textParts.length - 1].getHeight() == lastFontSize )
                            {
                                AbstractFontElement[] newTextParts = new AbstractFontElement[textParts.length - 1];
                                System.arraycopy( textParts, 0, newTextParts, 0, textParts.length - 1 );
                                textParts = newTextParts;
                            }
                            else
                            {
                                textParts[textParts.length - 1].bookmark = " ";
                                lastFontSize = textParts[textParts.length - 1].fontSizeTwips;
                            }
                        }
                        int paragraphHorizontalAlignment = paragraph.horAlign;
                        // A formula alignment wins over the paragraph's own alignment.
                        if( horAlignFormulaValue > -1 )
                        {
                            paragraphHorizontalAlignment = horAlignFormulaValue;
                        }
                        // an empty paragraph is treated like a new line
                        if( textParts.length == 0 || textParts.length == 1 && textParts[0].bookmark != null
                            && (textParts[0].bookmark.length() == 0 || textParts[0].bookmark.equals( "\r" ) || textParts[0].bookmark.equals( "\n" ) || textParts[0].bookmark.equals( "\r\n" )) )
                        {
                            // Empty paragraphs and paragraphs made only of a line terminator add
                            // no text; they are counted and turned into breaks when the next
                            // paragraph with text arrives.
                            newlines++;
                        }
                        else
                        {
                            // Pending empty paragraphs become line breaks: one here with the new
                            // alignment, and one per remaining count in the loop below. For three
                            // empty paragraphs, newlines is 3, so one break is added here and two
                            // in the loop, as it counts 3 and 2, for three breaks in all.
                            if( newlines >= 1 )
                            {
                                lineCreator.setHorAlign( paragraphHorizontalAlignment );
                                LineBreakChunk lineBreakElement = lineCreator.addLineBreak();
                                if( lineCreator.getLines().size() == 0 )
                                {
                                    // A break that opens the element, with no lines before it, is
                                    // flagged as the first line.
                                    lineBreakElement.setFirstLine( true );
                                }
                                if( lineCreator.overflowed )
                                {
                                    resetPageBreakInfo( element );
                                    lineCreator.overflowed = false; //clear so that the next element will be layouted
                                    fireClippingEvent( element, lineCreator.getLines(), textLayout );
                                    return true;
                                }
                            }
                            else if( paragraphHorizontalAlignment != lastHorAlign && textParagraphIndex != 0 && !continued ) //set alignment switch in paragraph
                            {
                                lineCreator.setHorAlign( paragraphHorizontalAlignment );
                                LineBreakChunk lineBreakElement = lineCreator.addLineBreak();
                                if( lineCreator.overflowed )
                                {
                                    resetPageBreakInfo( element );
                                    lineCreator.overflowed = false; //clear so that the next element will be layouted
                                    fireClippingEvent( element, lineCreator.getLines(), textLayout );
                                    return true;
                                }
                                lineBreakElement.setAlignmentChanger( true );
                                lineBreakElement.setLineBreak( true );
                            }
                            // add empty lines between paragraphs.
                            for( ; newlines > 1; newlines-- )
                            {
                                LineBreakChunk lineBreakElement = lineCreator.addLineBreak();
                                if( lineCreator.overflowed )
                                {
                                    resetPageBreakInfo( element );
                                    lineCreator.overflowed = false; //clear so that the next element will be layouted
                                    fireClippingEvent( element, lineCreator.getLines(), textLayout );
                                    return true;
                                }
                                lineBreakElement.setLineBreak( true );
                            }
                            // reset previous line breaks
                            newlines = 0;
                        }
                        // Recorded so the next paragraph can detect an alignment change.
                        lastHorAlign = paragraphHorizontalAlignment;

                        //Iterate over all text parts in this paragraph
                        for( ; textIndex < textParts.length; textIndex++ )
                        {
                            AbstractFontElement textElement = textParts[textIndex];
                            // Parts with formulas, and parts of type 60, can produce different
                            // text on each record, so the lines of their paragraph are not cached.
                            if( textElement.hasFormulas() || textElement.elementType == 60 )
                            {
                                cacheLines = false;
                            }
                            FontContext fontContext = null;

                            // On a resume the stored overflow text is used after skipping its
                            // leading characters up to and including the space character, so "
                            // abc" continues as "abc". The flags are cleared so only this part
                            // uses the overflow.
                            if( continued && fieldText != null )
                            {
                                // continue with the overflow text without the leading white spaces
                                int start;
                                for( start = 0; start < fieldText.length() && fieldText.charAt( start ) <= ' '; start++ )
                                {
                                }
                                fieldText = fieldText.substring( start );
                                continued = false;
                                cacheLines = false;
                            }
                            else
                            {
                                continued = false;
                                // Parts of type 59 take their text from bookmark; a null text is
                                // skipped with a warning.
                                if( textElement.elementType == 59 )
                                {
                                    fieldText = textElement.bookmark;
                                    if( fieldText == null )
                                    {
                                        BaseUtils.warning( "text part #" + textIndex + " was null!" );
                                        continue;
                                    }

                                    // remove all "\r" from the text, a trailing "\r" cuts the text
                                    int removePosition = -1;
                                    // For "a\rb\r" the first pass removes the inner "\r" to give
                                    // "ab\r", and the second finds "\r" at the end and cuts it,
                                    // leaving "ab".
                                    while( (removePosition = fieldText.indexOf( "\r" )) != -1 )
                                    {
                                        if( removePosition == fieldText.length() - 1 )
                                        {
                                            fieldText = fieldText.substring( 0, removePosition );
                                            break;
                                        }
                                        fieldText = fieldText.substring( 0, removePosition ) + fieldText.substring( removePosition + 1, fieldText.length() );
                                    }

                                    // Update the state
                                    try
                                    {
                                        // Any difference from the cached value clears dirty, so
                                        // the element is not suppressed as a duplicate. If the
                                        // formula context lookup throws NullPointerException,
                                        // Collations does the comparison instead.
                                        if( 0 != renderer.getFormulaContext().getValueComparator().compareValues( textElement.renderCache, fieldText ) )
                                        {
                                            dirty = false;
                                        }
                                    }
                                    catch( NullPointerException e )
                                    {
                                        if( 0 != Collations.compareValues( textElement.renderCache, fieldText ) )
                                        {
                                            dirty = false;
                                        }
                                    }
                                    // layoutCache keeps the previous value so the break handling
                                    // below can restore it into renderCache when a layout is
                                    // discarded.
                                    textElement.layoutCache = textElement.renderCache;
                                    textElement.renderCache = fieldText;
                                }
                                else if( textElement.elementType == 60 )
                                {
                                    // Parts of type 60 must carry a field. Their value is read
                                    // from the data handler, compared with the cached value like a
                                    // type 59 part, and formatted through FieldPart.
                                    if( textElement.getField() == null )
                                    {
                                        throw new IllegalStateException( "text.field==null" );
                                    }
                                    Object value;
                                    try
                                    {
                                        value = renderer.getDataHandler().getFieldValueByField( false, textElement.getField() );
                                        try
                                        {
                                            // check if the value is changed
                                            if( 0 != renderer.getFormulaContext().getValueComparator().compareValues( textElement.renderCache, value ) )
                                            {
                                                dirty = false;
                                            }
                                        }
                                        catch( NullPointerException e )
                                        {
                                            if( 0 != Collations.compareValues( textElement.renderCache, value ) )
                                            {
                                                dirty = false;
                                            }
                                        }
                                        textElement.layoutCache = textElement.renderCache;
                                        textElement.renderCache = value;
                                        // Once noWordBreak is set, the value is still fetched and
                                        // cached but no longer formatted, because no more text is
                                        // added.
                                        if( !noWordBreak )
                                        {
                                            fieldText = ((FieldPart)textElement).formatFieldValue( renderer, value );
                                        }
                                    }
                                    catch( FieldValueException e )
                                    {
                                        // The renderer may supply a replacement for a failed field
                                        // value. Without one, the height is set to 0 and the
                                        // exception leaves computeHeight.
                                        e.setElement( element );
                                        Object result = renderer.evaluateElement( element, e );
                                        if( result == null )
                                        {
                                            heightComputer.setHeight( 0 );
                                            throw e;
                                        }

                                        fieldText = result.toString();
                                    }
                                    catch( ReportException e )
                                    {
                                        // Other report failures put the exception message into the
                                        // layout in place of the value.
                                        fieldText = e.getMessage();
                                    }
                                }
                                else
                                {
                                    // Part types other than 59 and 60 are laid out as the literal
                                    // text "Error".
                                    fieldText = "Error";
                                }
                            }
                            // The font context gets the alignment RendererUtils reports for the
                            // paragraph, while the line context gets the possibly
                            // formula-overridden alignment.
                            fontContext = createFontContext( textElement, RendererUtils.getHorAlign( paragraphs[textParagraphIndex] ), renderer, fieldText, TextPropertiesHelper.evalGlyphOrientation( (TextProperties)element ) );
                            lineCreator.setFontContext( fontContext );
                            lineCreator.setHorAlign( paragraphHorizontalAlignment );
                            if( !noWordBreak )
                            {
                                try
                                {
                                    // ignore explicit new lines, but not if the text comes from a field
                                    if( fieldText.length() > 0 && (textElement.elementType == 60
                                                                   || !fieldText.equals( "\r" ) && !fieldText.equals( "\n" ) && !fieldText.equals( "\r\n" )) )
                                    {
                                        // Lone line terminators from plain text parts are skipped,
                                        // while terminators coming from field values are laid out.
                                        lineCreator.addText( fieldText ); //this may cause an LayoutException that will be catch below
                                    }
                                    
                                    if( lineCreator.overflowed )
                                    {
                                        resetPageBreakInfo( element );
                                        lineCreator.overflowed = false; //clear so that the next element will be layouted
                                        fireClippingEvent( element, lineCreator.getLines(), textLayout );
                                        return true;
                                    }
                                }
                                catch( LayoutException e1 )
                                {
                                    // For a suppress-if-duplicated element that cannot grow, the
                                    // overflow is swallowed and later parts only refresh their
                                    // caches. Any other element passes the exception to the outer
                                    // handler, which stores the break state.
                                    if( RendererUtils.isSuppressIfDuplicated( element ) && !RendererUtils.isCanGrow( element ) )
                                    {
                                        noWordBreak = true;
                                    }
                                    else
                                    {
                                        throw e1;
                                    }
                                }
                            }
                        }
                        // add layout entry at the paragraph end
                        lineCreator.finishLine();
                        // The lines of this paragraph are copied onto the paragraph, so the next
                        // layout takes the cached-lines branch instead of measuring the text
                        // again.
                        if( cacheLines )
                        {
                            paragraph.setLayoutLines( new ArrayList<ChunkLine>( lineCreator.getLines().subList( startSize, lineCreator.getLines().size() ) ) );
                        }
                        if( lineCreator.overflowed )
                        {
                            resetPageBreakInfo( element );
                            lineCreator.overflowed = false; //clear so that the next element will be layouted
                            fireClippingEvent( element, lineCreator.getLines(), textLayout );
                            return true;
                        }

                        //finish paragraph and prepare next iteration
                        textIndex = 0;
                        // The font size of the last produced line feeds the empty-last-part rule
                        // of the next paragraph.
                        ArrayList<?> lines = lineCreator.getLines();
                        if( lines.size() > 0 )
                        {
                            ChunkLine lastLine = (ChunkLine)lines.get( lines.size() - 1 );
                            FontContext fontContext = lastLine.getFontContext();
                            if( fontContext != null )
                            {
                                lastFontSize = fontContext.getFontLayout().getSizeTwips();
                            }
                        }
                    }
                }
                // an unchanged value is suppressed
                if( dirty && !continued && RendererUtils.isSuppressIfDuplicated( element ) )
                {
                    // All parts unchanged on a suppress-if-duplicated element means the element
                    // takes no space and counts as finished.
                    heightComputer.setHeight( 0 );
                    return true;
                }
            }
            else
            {
                // Field elements are laid out as a single text with the element's own metrics and
                // alignment.
                FieldElement textPart = (FieldElement)element;
                lineCreator.setParagraphMetrics( ParagraphMetrics.fromProperties( textPart ) );
                int horAlign = RendererUtils.getHorAlign( textPart );
                // Only a fresh layout evaluates the display text; a resumed one keeps the overflow
                // text restored from the break.
                if( !continued )
                {
                    // get element text
                    fieldText = getFieldDisplayText( textPart );
                    if( fieldText == null )
                    {
                        // Layout goes on after this; the empty-text checks further down end it
                        // before any text is added.
                        heightComputer.setHeight( 0 );
                    }
                    Field field = textPart.getField();
                    int type = field.getValueType();
                    // For value types 6 and 7, an alignment of 0 becomes 3, except when the
                    // field's type is 12.
                    if( (type == 6 || type == 7) )
                    {
                        if ( horAlign == 0 && field.type != 12 )
                        {
                            horAlign = 3;
                        }
                        // The currency layout is tried only when all three properties evaluate to
                        // the listed constants and the text holds the symbol (one symbol per page
                        // blanks it); when addCurrencyText returns true, the element is done.
                        if( horAlign == 3 && !StringFunctions.isEmpty( fieldText )
                            && 1 == FormulaEvaluator.evalIntegerProperty( textPart.getCurrencySymbolTypeFormula(), textPart.getCurrencySymbolType(), field )
                            && 2 == FormulaEvaluator.evalIntegerProperty( textPart.getNumberFormatTypeFormula(), textPart.getNumberFormatType(), field ) )
                        {
                            // The remaining currency properties are evaluated only after the guard
                            // above passed, and each may come from a formula.
                            int positionConstant = FormulaEvaluator.evalIntegerProperty( textPart.getCurrencyPositionFormula(), textPart.getCurrencyPosition(), field );
                            String currencySymbol = FormulaEvaluator.evalStringProperty( textPart.getCurrencySymbolFormula(), textPart.getCurrencySymbol(), field );
                            String separator = FormulaEvaluator.evalStringProperty( textPart.getCurrencySeparatorFormula(), textPart.getCurrencySeparator(), field );
                            int negativeConstant = FormulaEvaluator.evalIntegerProperty( textPart.getNegativeTypeFormula(), textPart.getNegativeType(), field );
                            if( fieldText != null && fieldText.length() > 0 && currencySymbol != null && currencySymbol.length() > 0 && fieldText.contains( currencySymbol ) )
                            {
                                FontContext fontContext = createFontContext( textPart, horAlign, renderer, fieldText, TextPropertiesHelper.evalGlyphOrientation( textPart ) );
                                // When the currency layout handles the text, the method returns at
                                // once, without finishing the line or firing a clipping event.
                                if( lineCreator.addCurrencyText( fieldText, positionConstant, currencySymbol, separator, negativeConstant, fontContext ) )
                                {
                                    return true;
                                }
                            }
                        }
                    }
                    if( horAlign == 0 ) //use default layout for uninitialized alignment
                    {
                        horAlign = 1;
                    }
                }

                // The text layout is kept on the element. A new one is made when none exists, or
                // on a fresh layout with an interpretation formula, because computeHeight
                // evaluates the interpretation again on each call.
                textLayout = textPart.getTextLayout();
                if( textLayout == null || (textPart.getTextInterpretationFormula() != null && !continued) )
                {
                    textLayout = createTextLayout( textInterpretation );
                    textPart.setTextLayout( textLayout );
                }
                // createTextLayout returns a layout for interpretations 1, 2, 4 and 5; 3 never
                // reaches this point, and any other value takes the default branch.
                if( textLayout != null )
                {
                    if( !continued )
                    {
                        // An empty or null text gives height 0 and ends layout as finished.
                        if( fieldText == null || fieldText.length() == 0 )
                        {
                            if( !continued )
                            {
                                heightComputer.setHeight( 0 );
                            }
                            return true;
                        }
                        int glyphOrientation = TextPropertiesHelper.evalGlyphOrientation( textPart );
                        FontContext fontContext = createFontContext( textPart, horAlign, renderer, fieldText, glyphOrientation );
                        lineCreator.setFontContext( fontContext );
                        lineCreator.setHorAlign( horAlign );
                        // A fresh layout gives the text layout the text with its font name, size,
                        // style, color, alignment and orientation; the layout call below then
                        // produces the lines.
                        textLayout.emitText( fieldText, FontUtils.getFontName( textPart ), textPart.evalFontSize( renderer ), FontUtils.getFontStyle( textPart ), textPart.fontColorValue( renderer ), horAlign, glyphOrientation );
                    }
                    else if( fieldText != null && fieldText.length() > 0 )
                    {
                        // A resumed layout continues the same text layout with the overflow text.
                        textLayout.layoutWith( lineCreator, renderer, fieldText );
                    }

                    textLayout.layout( lineCreator, renderer );
                }
                else //default layout
                {
                    // The default path handles interpretations without a text layout, adding the
                    // field text directly to the line context.
                    if( fieldText == null || fieldText.length() == 0 )
                    {
                        if( !continued )
                        {
                            heightComputer.setHeight( 0 );
                        }
                        return true;
                    }
                    FontContext fontContext = createFontContext( textPart, horAlign, renderer, fieldText, TextPropertiesHelper.evalGlyphOrientation( textPart ) );
                    lineCreator.setFontContext( fontContext );
                    lineCreator.setHorAlign( horAlign );
                    //add information about field type
                    lineCreator.setNumeric( isNumericField( textPart ) );
                    lineCreator.setSkipValue( renderer.shouldSkipValue( textPart ) );
                    lineCreator.setFieldContent( true );
                    lineCreator.addText( fieldText );
                }

                if( lineCreator.overflowed )
                {
                    resetPageBreakInfo( element );
                    lineCreator.overflowed = false; //clear so that the next element will be layouted
                    fireClippingEvent( element, lineCreator.getLines(), textLayout );
                    // After an overflow the text layout is ended and begun again before the
                    // element is closed as finished.
                    if( textLayout != null )
                    {
                        textLayout.onEnd();
                        textLayout.onBegin();
                    }
                    return true;
                }
                // Reaching this point means all text fitted, so the last line is completed.
                lineCreator.finishLine();
            }

            //If we get here without an LayoutException, then there is no more text remaining.
            resetPageBreakInfo( element );
            // Every path that lays out all text ends here: break indexes are reset, the overflow
            // flag is cleared and listeners may be told about clipped text.
            lineCreator.overflowed = false; //clear so that the next element will be layouted
            fireClippingEvent( element, lineCreator.getLines(), textLayout );
            return true;
        }
        catch( LayoutException e )
        {
            // Elements inside a crosstab never continue on another page; a break ends them as
            // finished.
            if( element.inCrossTab )
            {
                resetPageBreakInfo( element );
                fireClippingEvent( element, lineCreator.getLines(), textLayout );
                return true;
            }
            //the PageBreakInfo will continue the text from textIndex and the given textOverflow
            PageBreakInfo pbInfo;
            // One PageBreakInfo is created on the first break and reused on later breaks of the
            // same element.
            if( element.styleState == null )
            {
                pbInfo = new PageBreakInfo();
                element.styleState = pbInfo;
            }
            else
            {
                pbInfo = element.styleState;
            }
            pbInfo.textLayout = textLayout;

            // For a visible, growable element that was not already continuing, outside section
            // type 0 and with the current Y beyond rowCount, the partial layout is dropped. The
            // stored state is cleared, the previous cached value is restored, the height computer
            // reverts and the height is 0. The next call therefore starts again from the first
            // paragraph.
            if( element.evaluateVisibility( renderer ) && RendererUtils.isCanGrow( element ) && !element.dirty && renderer.currentSection.getType() != 0
                && renderer.getCurrentY() > renderer.rowCount )
            {
                pbInfo.lastLine = null;
                pbInfo.paragraphIndex = 0;
                pbInfo.textIndex = 0;
                pbInfo.overflowText = "";
                heightComputer.setHeight( 0 );
                element.renderCache = element.layoutCache;
                heightComputer.revert();
                if( textLayout != null )
                {
                    textLayout.onBegin();
                    textLayout.onEnd();
                }
                return false;
            }

            //save last line we have completed for any continuation
            pbInfo.lastLine = e.getLine();
            pbInfo.lastLine.setContinued( true );

            String textOverflow = lineCreator.getOverflowText();
            if( !isField )
            {
                // When all parts of the paragraph were used, the resume point moves to the start
                // of the next paragraph without overflow text. An empty overflow is stored as
                // null, so the part at the stored index is read again.
                if( textParts != null && textIndex >= textParts.length )
                {
                    textIndex = 0;
                    textParagraphIndex++;
                    textOverflow = null;
                }
                else if( !isField && textOverflow.length() == 0 )
                {
                    textOverflow = null;
                }
                pbInfo.textIndex = textIndex;
                pbInfo.paragraphIndex = textParagraphIndex;
            }
            // Field elements keep no indexes; only the overflow text and last line are needed to
            // continue.
            pbInfo.overflowText = textOverflow;
            return false;
        }
    }

    /**
     * Try to find out if element is expected to contain textual or numeric info
     */
    private static boolean isNumericField( FieldElement textPart )
    {
        // For group fields, customize setting 1 switches to the group's database field and 2 to
        // its name formula; any other setting checks the group field itself.
        Field field = textPart.getField();
        if( field instanceof GroupField )
        {
            switch( ((GroupField)field).getGroup().getCustomizeGroupNameField() )
            {
                case 1:
                    field = ((GroupField)field).getGroup().getGroupNameDbField();
                    break;
                case 2:
                    field = ((GroupField)field).getGroup().getGroupNameFormula();
                    break;
            }

        }
        // Value types 6 and 7 count as numeric, and a null field counts as not numeric.
        return (field != null && (field.getValueType() == 6 || field.getValueType() == 7));
    }

    /**
     * Check and return the field text that should be displayed
     *
     * @param field the field
     * @return the text string
     * @throws ReportException if the field value could not be evaluated
     */
    String getFieldDisplayText( FieldElement field ) throws ReportException
    {
        String fieldText;
        Object value = null;
        try
        {
            // value stays null when the data handler fails, which then affects the duplicate
            // comparison below.
            value = renderer.getDataHandler().getFieldText( field.getField() );

            // The manual format formula gets the raw value. A String result is shown as is, a null
            // result hides the field by returning null, and any other object is formatted by the
            // field.
            Object textObj = FormulaEvaluator.evalObjectPropertyWithNullPossible( field.getManualFormatFormula(), value, field.getField() );
            if( textObj instanceof String )
            {
                fieldText = (String)textObj;
            }
            else if( textObj == null )
            {
                return null;
            }
            else
            {
                fieldText = field.formatValue( renderer, textObj );
            }
            if( fieldText == null )
            {
                // A format that yields null shows "No Data" instead.
                fieldText = "No Data";
            }
        }
        catch( FieldValueException e )
        {
            e.setElement( field );
            Object result = renderer.evaluateElement( field, e );
            if( result == null )
            {
                // Without a replacement from the renderer, the height is set to 0 and the
                // exception is rethrown.
                heightComputer.setHeight( 0 );
                throw e;
            }
            fieldText = result.toString();
        }
        catch( AccessDeniedException e )
        {
            // Access errors pass through unchanged, so they never become display text the way the
            // ReportException branch below does.
            throw e;
        }
        catch( ReportException e )
        {
            fieldText = e.getMessage();
        }
        //Update the state
        if( RendererUtils.isSuppressIfDuplicated( field ) )
        {
            try
            {
                // A value equal to the cached one hides the field by returning null, and the
                // caches are not updated in that case.
                if( 0 == renderer.getFormulaContext().getValueComparator().compareValues( field.renderCache, value ) )
                {
                    return null;
                }
            }
            catch( NullPointerException e )
            {
                if( 0 == Collations.compareValues( field.renderCache, value ) )
                {
                    return null;
                }
            }
        }
        // The previous value moves to layoutCache so a discarded layout can restore it into
        // renderCache.
        field.layoutCache = field.renderCache;
        field.renderCache = value;
        return fieldText;
    }

    static Layouter createTextLayout( int textInterpretation )
    {
        // Values 2 and 3 both give a StyledTextLayout, 4 and 5 give the two markdown variants, and
        // any value outside 1 to 5 returns null, which selects the default layout.
        switch( textInterpretation )
        {
            case 1:
                return new PlainTextLayout();
            case 2:
            case 3:
                return new StyledTextLayout();
            case 4:
                return new MarkdownTextLayout( MarkdownTextLayout.MarkdownType.COMMONMARK );
            case 5:
                return new MarkdownTextLayout( MarkdownTextLayout.MarkdownType.COWORK );
        }
        return null;
    }

    private void fireClippingEvent( Element element, ArrayList<?> elementsPerPage, Layouter textLayout )
    {

        // Nothing is built or fired while no listeners were fetched in computeHeight.
        if( clippingListeners != null )
        {
            StringBuilder textOriginal = new StringBuilder();
            String originalText;
            // For text elements, the full text is rebuilt from all paragraphs: type 59 parts add
            // their text and type 60 parts add their freshly formatted field value; a failing part
            // adds " ERROR ".
            if( element.elementType != 36 )
            {
                Paragraph[] paragraphs = ((Text)element).paragraphs;
                for( int i = 0; i < paragraphs.length; i++ )
                {
                    AbstractFontElement[] textParts = paragraphs[i].parts;
                    for( int j = 0; j < textParts.length; j++ )
                    {
                        try
                        {
                            if( textParts[j].elementType == 59 )
                            {
                                textOriginal.append( textParts[j].bookmark );
                            }
                            else if( textParts[j].elementType == 60 )
                            {
                                textOriginal.append( (((FieldPart)textParts[j]).formatFieldValue( renderer,
                                                                                   renderer.getDataHandler().getFieldValueByField( false,
                                                                                                                                   textParts[j].getField() ) ) ) );
                            }
                        }
                        catch( ReportException e )
                        {
                            textOriginal.append( " ERROR " );
                        }
                    }
                }
                originalText = textOriginal.toString();
            }
            else
            {
                try
                {
                    FieldElement field = (FieldElement)element;
                    // Field elements rebuild the full text from the current field value, or use "
                    // ERROR " on failure.
                    originalText = field.formatValue( renderer, renderer.getDataHandler().getFieldValueByField( false, field.getField() ) );
                }
                catch( ReportException e )
                {
                    originalText = " ERROR ";
                }
            }
            StringBuilder textOnPage = new StringBuilder();

            // The text that fitted is the concatenation of all lines the context produced.
            for( int i = 0; i < elementsPerPage.size(); i++ )
            {
                textOnPage.append( ((ChunkLine)elementsPerPage.get( i )).getText() );
            }

            // fire only if the text is really clipped
            if( lineCreator.getOverflowText().equals( "" ) && (textLayout == null || textLayout.isFinished()) )
            {
                return;
            }

            // Each listener gets the same event with the element, its full text and the text that
            // fitted.
            ClippingEvent event = new ClippingEvent( element, originalText, textOnPage.toString() );
            ArrayList<?> list = clippingListeners;
            for( Iterator<?> iterator = list.iterator(); iterator.hasNext(); )
            {
                ((ClippingListener)iterator.next()).clippingOnElement( event );
            }
        }
    }

    /**
     * Create a fontContext for the given Settings
     *
     * @param fontElement the font options
     * @param paragraphHorizontalAlignment The horAlignment of the paragraph of the element.
     * @param renderer the renderer
     * @param text text to render
     * @param wrappingMode The glyph orientation.
     * @return FontContext
     * @throws ReportException if the font could not be loaded
     */
    private final @Nonnull FontContext createFontContext( AbstractFontElement fontElement, int paragraphHorizontalAlignment, ReportRenderer<?> renderer, String text, int wrappingMode ) throws ReportException
    {
        // The element's own font context is reused whenever the renderer accepts the text with it;
        // that context also becomes the last one used.
        FontContext fontContent = fontElement.getFontContext();
        if( fontContent != null && renderer.acceptsFont( text, fontContent ) )
        {
            //reuse the font context of the element
            lastFontContext = fontContent;
            return fontContent;
        }

        // This variable holds the evaluated font size and is passed as the size to the font lookup.
        int horAlign = fontElement.evalFontSize( renderer );
        int style = FontUtils.getFontStyle( fontElement );
        // The font layout is looked up by name, style, evaluated size and text.
        FontLayout fl = renderer.getFontLayoutByName( FontUtils.getFontName( fontElement ), style, horAlign, text );

        // Glyph orientations 1, 2 and 3 wrap the font layout; any other value keeps it as is.
        if( wrappingMode == 2 || wrappingMode == 1 || wrappingMode == 3 )
        {
            fl = new FontLayoutWrapper( fl, wrappingMode );
        }
        int foreColor = fontElement.fontColorValue( renderer );

        FontContext currentFontContext = lastFontContext;

        // When the previous context matches the layout, color, alignment and style, it is shared;
        // otherwise a new context is built and remembered.
        if( currentFontContext == null || !currentFontContext.equals( fl, foreColor, paragraphHorizontalAlignment, style ) )
        {
            currentFontContext = new FontContext( fl, foreColor, style );
            lastFontContext = currentFontContext;
        }
        // store the font context in the element for later use
        fontElement.setFontContext( currentFontContext );
        return currentFontContext;
    }

    private final void resetPageBreakInfo( Element element )
    {
        // styleName is zeroed and the indexes go back to the start, while lastLine, overflowText
        // and textLayout stay in the PageBreakInfo.
        element.styleName = 0;
        PageBreakInfo pbInfo = element.styleState;
        if( pbInfo == null )
        {
            return;
        }
        pbInfo.paragraphIndex = 0;
        pbInfo.textIndex = 0;
    }

    /**
     * @param el The element
     * @return The page break info
     */
    public final static PageBreakInfo getPageBreakInfo( Element el )
    {
        // Returns the continuation state stored by layoutElement, or null if the element never
        // broke.
        return el.styleState;
    }

    /**
     * set the pageBreakInfo to the given element.
     *
     * @param el The element to access.
     * @param pageBreakInfo The new page break info.
     */
    public final static void setPageBreakInfo( Element el, PageBreakInfo pageBreakInfo )
    {
        // Replaces the continuation state that layoutElement reads when the element is still
        // marked dirty.
        el.styleState = pageBreakInfo;
    }

    /**
     * check if the element was layouted completely before - or will be layouted again.
     *
     * @param el The element.
     * @return true, if the element will continue with the next page.
     */
    public final static boolean isStillRendering( Element el )
    {
        // dirty is true while the element stopped at a break and will continue on the next call.
        return el.dirty;
    }

    /**
     * Set the mark that the current element should continue on the next column with the same state
     *
     * @param el The element.
     * @param stillRendering if the element will continue on the following columns/page.
     */
    public final static void setStillRendering( Element el, boolean stillRendering )
    {
        // Marking the element finished also drops its PageBreakInfo, so the next layout starts
        // from the beginning.
        el.dirty = stillRendering;
        if( !stillRendering )
        {
            el.styleState = null;
        }
    }

}

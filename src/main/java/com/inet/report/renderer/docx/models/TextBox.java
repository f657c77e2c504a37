package com.inet.report.renderer.docx.models;

import com.inet.font.layout.FontContext;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.TabInfo;
import com.inet.report.renderer.docx.DocxUtils;
import com.inet.report.renderer.docx.files.NumberingWriter;
import com.inet.report.renderer.docx.files.RelationshipWriter;
import com.inet.report.renderer.docx.files.SettingsPart;
import com.inet.report.renderer.docx.writers.DocxRenderContext;
import com.inet.report.renderer.docx.writers.DocxRenderContext.XmlWriter;
import com.inet.report.renderer.docx.writers.ElementWriter;
import com.inet.report.renderer.docx.writers.FragmentWriter;
import com.inet.shared.utils.MemoryStream;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds the paragraph and run markup of one text box directly into the given XmlWriter. Text of
 * the current run is held in buffer until the run closes, so xml:space can be decided from the
 * run's first and last byte.
 */
public class TextBox
{
    private final XmlWriter writer;

    /**
     * Writer size when this box was created. isEmpty compares against it, so content written
     * before this box does not count.
     */
    private final int initialSize;

    private final int x, y, width, height;

    private final Adornment adornment;

    private final TextRotation rotation;

    private final Hyperlink owner;

    private final SettingsPart styles;

    private final NumberingWriter files;

    private int firstLineIndent = 0;

    private ParagraphProperties2 spacing = null;

    private FormulaContext indent = null;

    /**
     * Null while no run is open. switchRun creates it and closeParagraph drops it again.
     */
    private MemoryStream buffer = null;

    private RunStyle runStyle = null;

    /** Paragraph alignment: 1 left, 2 center, 3 right, 4 justified. */
    private int alignment = 1;

    private ListCursor listState = null;

    /**
     * Set by setListLevel and cleared by the next write. While true, the next write starts a new
     * paragraph.
     */
    private boolean newParagraph = false;

    private int listLevel = 1;

    private boolean paragraphOpen = false;

    /**
     * Tabs written while no run is open. switchRun emits them in their own run before the next run
     * opens.
     */
    private int pendingTabs = 0;

    /**
     * Paragraph ends that found neither an open paragraph nor a requested one. switchRun writes
     * them as w:br at the start of the next new paragraph.
     */
    private int pendingBreaks = 0;

    /**
     * Lets the very first endParagraph on an empty box be swallowed, so the box does not start
     * with an empty paragraph.
     */
    private boolean started = false;

    /**
     * Set when writeText installs a list-level tab stop. switchRun turns it into one pending tab.
     */
    private boolean tabPending = false;

    private List<? extends TabInfo> tabs = Collections.emptyList();

    /**
     * Forces openParagraph to start a new paragraph and write the w:tabs list.
     */
    private boolean tabsChanged = false;

    /** Alignment of the pending tab. */
    private Optional<Integer> pendingTab = Optional.empty();

    private Optional<Integer> shading = Optional.empty();

    private boolean suppressFormatting = false;

    private boolean hyperlinkPending = false;

    /**
     * Relationship ID returned by register. While it is non-null, every openRun wraps its run in a
     * w:hyperlink.
     */
    private String hyperlinkTarget = null;

    /**
     * Raw id passed to setHyperlink, used for images rather than the relationship ID.
     */
    private String hyperlinkId = null;

    private int hyperlinkIndex = -1;

    /**
     * True while a w:hyperlink has been opened and its closing tag is still owed.
     */
    private boolean hyperlinkOpen = false;

    /**
     * new instance
     * 
     * @param x x
     * @param y y
     * @param width width
     * @param height height
     * @param adornment adornment
     * @param rotation rotation
     * @param owner hyperlink
     * @param styles styles
     * @param files numbering
     * @param writerProvider file writer
     */
    private TextBox( int x, int y, int width, int height, Adornment adornment, TextRotation rotation, Hyperlink owner, SettingsPart styles, NumberingWriter files,
                     XmlWriter writerProvider )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.adornment = adornment;
        this.rotation = rotation;
        this.owner = owner;
        this.styles = styles;
        this.files = files;
        this.writer = writerProvider;
        this.initialSize = writerProvider.getSize();
    }

    /**
     * new instance
     * 
     * @param x x
     * @param y y
     * @param width width
     * @param height height
     * @param adornment adornment
     * @param rotation rotation
     * @param owner hyperlink
     * @param styles styles
     * @param files numbering
     * @param writerProvider file writer
     * @return text box
     */
    public static TextBox create( int x, int y, int width, int height, Adornment adornment, TextRotation rotation, Hyperlink owner, SettingsPart styles,
                                  NumberingWriter files, XmlWriter writerProvider )
    {
        return new TextBox( x, y, width, height, adornment, rotation, owner, styles, files, writerProvider );
    }

    /**
     * @param flag if true, the runs of pending tabs get no formatting
     */
    public void setSuppressFormatting( boolean flag )
    {
        this.suppressFormatting = flag;
    }

    /**
     * @throws IOException if writing fails
     */
    public void flush() throws IOException
    {
        // Ignore flush requests on empty text boxes.
        if( isEmpty() )
        {
            return;
        }

        // Ensure last paragraph is closed, and the nested list paragraph, if present.
        closeParagraph();
        if( listState != null )
        {
            listState.finish();
            listState = null;
        }
    }

    /**
     * @throws IOException if writing fails
     */
    private void writeTextRun() throws IOException
    {
        int bufferLength = buffer.getLength();
        if( bufferLength == 0 )
        {
            return;
        }
        byte[] buf = buffer.getBuffer();

        // Add the preserve attribute whenever a space is present at the start or end of the text.
        boolean preserve = buf[0] == ' ' || buf[bufferLength - 1] == ' ';
        if( preserve )
        {
            writer.append( "<w:t xml:space=\"preserve\">" );
        }
        else
        {
            writer.append( "<w:t>" );
        }
        buffer.writeTo( writer.getStream() );
        writer.append( "</w:t>" );
    }

    /**
     * @return true, if empty
     */
    public boolean isEmpty()
    {
        // Any appended markup, even an opening w:p, makes the box non-empty.
        return writer.getSize() == initialSize;
    }

    /**
     * @param firstLine first line indent
     * @param left left indent
     * @param right right indent
     * @param space fixed line spacing, negative if not set
     * @param multiple line spacing multiple, negative if not set
     */
    public void setIndentation( int firstLine, int left, int right, int space, double multiple )
    {
        // A first-line indent of 0 or less is stored as 0, so no hanging indent is ever written.
        firstLineIndent = firstLine > 0 ? firstLine : 0;
        // Negative sides are clamped to 0. For example, left -50 and right 200 give indents (0,
        // 200).
        if( left > 0 || right > 0 )
        {
            final int safeLeft = Math.max( left, 0 );
            final int safeRight = Math.max( right, 0 );
            indent = new FormulaContext( safeLeft, safeRight );
        }
        else
        {
            indent = null;
        }

        // A fixed spacing wins over a multiple, and a spacing of 0 counts as set.
        if( space >= 0 )
        {
            spacing = ParagraphProperties2.ofTwips( space );
        }
        else if( multiple >= 0 )
        {
            spacing = ParagraphProperties2.ofMultiple( multiple );
        }
        else
        {
            spacing = null;
        }
    }

    /**
     * Set the list of tab stops.
     * <p>
     * The given list may be null, in which case all custom tab stops are cleared.
     * 
     * @param tabs new list
     */
    public void setTabs( List<? extends TabInfo> tabs )
    {
        if( tabs == null )
        {
            tabs = Collections.emptyList();
        }
        // The flag reflects only this call's comparison with the stored list.
        tabsChanged = !Objects.equals( this.tabs, tabs );
        this.tabs = tabs;
    }

    /**
     * @return tabs
     */
    public List<? extends TabInfo> getTabs()
    {
        return Collections.unmodifiableList( tabs );
    }

    /**
     * @param size new size of the current run style
     */
    public void setRunSize( int size )
    {
        // Has no effect until some run has set a style.
        if( runStyle != null )
        {
            runStyle = runStyle.withSize( size );
        }
    }

    /**
     * @param formula formula to write
     * @param renderContext render context
     * @throws IOException if writing fails
     */
    public void writeFragment( FormulaNode formula, DocxRenderContext renderContext ) throws IOException
    {
        // Opens a new run with no style for the fragment. The next styled text then differs from
        // runStyle and gets a run of its own.
        switchRun( openParagraph( alignment, newParagraph, runStyle ), null, Optional.empty() );
        new FragmentWriter( renderContext ).write( formula, writer );
        newParagraph = false;
    }

    /**
     * @param formula formula to write
     * @param renderContext render context
     * @throws IOException if writing fails
     */
    public void writeTableFragment( FormulaNode formula, DocxRenderContext renderContext ) throws IOException
    {
        switchRun( openParagraph( alignment, newParagraph, runStyle ), null, Optional.empty() );
        new FragmentWriter( renderContext ).writeTable( formula, writer );
        newParagraph = false;
    }

    /**
     * @param img image
     * @param width width
     * @param height height
     * @param alignment paragraph alignment
     * @param renderContext render context
     * @throws IOException if writing fails
     */
    public void writeImage( BufferedImage img, int width, int height, int alignment, DocxRenderContext renderContext ) throws IOException
    {
        // For a text box rotated by 270 degrees, left and right alignment are swapped; justified becomes right.
        if( rotation == TextRotation.ROTATE_270 )
        {
            // Center (2) is left unchanged. Left 1 becomes 3, right 3 becomes 1, and justified 4
            // becomes 3.
            switch( alignment )
            {
                case 1:
                {
                    alignment = 3;
                    break;
                }
                case 3:
                {
                    alignment = 1;
                    break;
                }
                case 4:
                {
                    alignment = 3;
                    break;
                }
            }
        }
        switchRun( openParagraph( alignment, newParagraph, runStyle ), null, Optional.empty() );
        // Uses the raw hyperlink id, not the relationship ID used in w:hyperlink.
        Hyperlink hl = Hyperlink.of( hyperlinkId, null );
        new FragmentWriter( renderContext ).writeImage( null, img, width, height, rotation, hl, writer );
        newParagraph = false;
    }

    /**
     * Writes an image with its border as a paragraph of its own, after the current paragraph.
     *
     * @param image the image
     * @param renderContext render context
     * @throws IOException if writing fails
     */
    public void writeImage( ImageModel image, DocxRenderContext renderContext ) throws IOException
    {
        closeParagraph();
        writer.append( "<w:p>" );
        new ElementWriter( renderContext ).writeElement( image, true, writer );
        writer.append( "</w:p>" );
    }

    /**
     * Writes an image as a paragraph of its own, after the current paragraph.
     *
     * @param image the image
     * @param renderContext render context
     * @throws IOException if writing fails
     */
    public void writeRawBlocks( ImageModel image, DocxRenderContext renderContext ) throws IOException
    {
        closeParagraph();
        writer.append( "<w:p>" );
        new ElementWriter( renderContext ).writeContent( image, true, writer );
        writer.append( "</w:p>" );
    }

    /**
     * @throws IOException if writing fails
     */
    public void endParagraph() throws IOException
    {
        // Ignore the first paragraph end if nothing has been written yet.
        if( !started && isEmpty() )
        {
            started = true;
            return;
        }

        // If we have an open paragraph, we'll just close it. If there is no open
        // paragraph, but we are expecting a new one (newParagraph is true), then
        // open and close a paragraph so that the empty paragraph will actually be generated.
        // Otherwise just queue the <w:br/>.
        if( paragraphOpen )
        {
            closeParagraph();
        }
        else if( newParagraph )
        {
            // The stored docxLevel is passed here in the alignment position of openParagraph.
            switchRun( openParagraph( listLevel, true, runStyle ), runStyle, Optional.empty() );
            closeParagraph();
            newParagraph = false;
        }
        else
        {
            pendingBreaks++;
        }
        // A paragraph end discards pending tabs.
        pendingTabs = 0;
        pendingTab = Optional.empty();
    }

    /**
     * @param tabAlign alignment of the tab
     * @throws IOException if writing fails
     */
    public void writeTab( int tabAlign ) throws IOException
    {
        // A tab within a list paragraph terminates the list item.
        while( listState != null )
        {
            endListItem();
        }

        // With no run open, the tab is deferred and switchRun emits it before the next run.
        if( buffer == null )
        {
            pendingTabs++;
        }
        else
        {
            // If any shading is in effect, we need to switch the run so that the shading
            // does not apply to the tab.
            if( !shading.isEmpty() )
            {
                // Flushes the shaded text and reopens the run without shading, so the tab below is
                // not shaded.
                writeTextRun();
                writer.append( "</w:r>" );
                closeHyperlink();
                shading = Optional.empty();
                buffer.reset();
                openRun( runStyle, shading );
            }
            // The tab follows the run's text in the same run. The run is then closed and reopened
            // with the same style, so later text gets a fresh w:t.
            writeTextRun();
            writer.append( "<w:tab/>" );
            writer.append( "</w:r>" );
            closeHyperlink();
            buffer.reset();
            openRun( runStyle, shading );
        }

        // Store the tab alignment so that the next
        // writeText() can keep the current paragraph alignment.
        pendingTab = Optional.of( tabAlign );
    }

    /**
     * The content of this string will just be added, without first caring about open runs or paragraphs.
     *
     * @param text text to add
     */
    public void writeRawText( @Nonnull String text )
    {
        // Ignore raw writes when there is no string.
        if( buffer == null )
        {
            return;
        }
        // If the string is empty, add a Zero Width Space.
        if( text.isEmpty() )
        {
            buffer.writeUTF8( "\u200B" );
        }
        buffer.writeUTF8( StringFunctions.encodeXML( text ) );
    }

    /**
     * @param text text to write
     * @param fontSizeInch font of the text
     * @param alignment paragraph alignment
     * @param shadingColor optional shading color
     * @throws IOException if writing fails
     */
    public void writeText( String text, FontContext fontSizeInch, int alignment, Optional<Integer> shadingColor ) throws IOException
    {
        RunStyle font = new RunStyle( fontSizeInch );

        // If we have a pending tab, meaning that previous output ended with a tab, and we are changing
        // the alignment to the one of the tab, we must instead maintain the present alignment.
        if( this.alignment != alignment && pendingTab.isPresent() && pendingTab.get() == alignment )
        {
            alignment = this.alignment;
        }

        // Uses up one queued break as a paragraph opened without list numbering, and switchRun
        // writes any remaining breaks into it. newParagraph stays true, so the openParagraph call
        // below closes this paragraph and opens the list paragraph.
        if( newParagraph && pendingBreaks > 0 )
        {
            // There are breaks pending, but we want a new paragraph instead. We use
            // the breaks after all, by ignoring the list cursor while we open the new
            // paragraph.
            pendingBreaks--;
            ListCursor oldCursor = listState;
            listState = null;
            switchRun( openParagraph( alignment, newParagraph, font ), font, shadingColor );
            listState = oldCursor;
        }

        // If we are in a list and the text does not start a new list item and no paragraph is open,
        // add a single tab stop at the indent of the current list level.
        if( !newParagraph && listState != null && !paragraphOpen )
        {
            final int offset = NumberingWriter.indentForLevel( listState.current().getLevel() );
            List<TabInfo> new_tabs = new ArrayList<>();
            new_tabs.add( new TabInfo()
            {
                @Override
                public int getOffset()
                {
                    return offset;
                }

                @Override
                public int getAlignment()
                {
                    return 1;
                }
            } );
            this.tabs = new_tabs;
            tabsChanged = true;
            tabPending = true;
        }
        switchRun( openParagraph( alignment, newParagraph, font ), font, shadingColor );
        // XML-encoded into the run buffer. It is written out when the run closes.
        buffer.writeUTF8( StringFunctions.encodeXML( text ) );
        newParagraph = false;
        pendingTab = Optional.empty();
    }

    /**
     * @throws IOException if writing fails
     */
    private void closeParagraph() throws IOException
    {
        // Does nothing without an open paragraph. Shading is reset so the next run is compared
        // against no shading.
        if( paragraphOpen )
        {
            writeTextRun();
            writer.append( "</w:r>" );
            closeHyperlink();
            writer.append( "</w:p>" );
            buffer = null;
            shading = Optional.empty();
            paragraphOpen = false;
        }
    }

    /**
     * @param alignment paragraph alignment
     * @param newPara true, if a new paragraph is requested
     * @param font font of the paragraph mark
     * @return true, if the paragraph was opened
     * @throws IOException if writing fails
     */
    private boolean openParagraph( int alignment, boolean newPara, @Nullable RunStyle font ) throws IOException
    {
        // Measured before anything is written, so the first-line indent applies only to the box's
        // first paragraph.
        boolean atStart = isEmpty();
        boolean alignChanged = alignment != this.alignment;
        // The open paragraph is reused unless a new one is requested or the alignment or tab stops
        // changed. A false return tells switchRun that the paragraph continues.
        if( !newPara && paragraphOpen && !alignChanged && !tabsChanged )
        {
            return false;
        }
        closeParagraph();
        boolean indented = (atStart && firstLineIndent > 0);
        String paraStyleId = styles.paragraphStyleId( indent, spacing );
        // True for every alignment except left (1). The w:jc element is chosen further down.
        boolean justified = (alignment == 2 || alignment == 3 || alignment == 4);
        // Numbering is written only on a paragraph that starts a list item.
        boolean isListItem = (listState != null && newPara);
        boolean needListIndent = (listState != null && indent != null && indent.getLeftIndent() > 0);
        boolean writeTabs = tabsChanged && !tabs.isEmpty();
        writer.append( "<w:p>" );
        // The w:pPr element is omitted when none of these conditions holds.
        if( paraStyleId != null || indented || justified || isListItem || writeTabs || font != null )
        {
            writer.append( "<w:pPr>" );
            if( writeTabs )
            {
                writer.append( "<w:tabs>" );
                for( TabInfo tab : tabs )
                {
                    // Use the logical "start" and "end" directions so that w:pos will be
                    // relative to the left margin, as the report engine presumes LTR.
                    String align = "start";
                    // Alignment 2 maps to center and 3 to end. Every other value maps to start.
                    if( tab.getAlignment() == 2 )
                    {
                        align = "center";
                    }
                    else if( tab.getAlignment() == 3 )
                    {
                        align = "end";
                    }
                    writer.append( "<w:tab w:val=\"" );
                    writer.append( align );
                    writer.append( "\" w:pos=\"" );
                    writer.append( String.valueOf( tab.getOffset() ) );
                    writer.append( "\"/>" );
                }
                writer.append( "</w:tabs>" );
            }
            if( isListItem )
            {
                writer.append( "<w:numPr>" );
                writer.append( "<w:ilvl w:val=\"" );
                writer.append( String.valueOf( listState.current().getLevel() ) );
                writer.append( "\"/>" );
                writer.append( "<w:numId w:val=\"" );
                writer.append( String.valueOf( listState.getNumId() ) );
                writer.append( "\"/>" );
                writer.append( "</w:numPr>" );
            }
            if( paraStyleId != null )
            {
                writer.append( "<w:pStyle w:val=\"" );
                writer.append( paraStyleId );
                writer.append( "\"/>" );
            }
            if( indented || needListIndent )
            {
                writer.append( "<w:ind" );
                if( indented )
                {
                    writer.append( " w:firstLine=\"" );
                    // firstLineIndent has already been bounded.
                    writer.append( String.valueOf( firstLineIndent ) );
                    writer.append( "\"" );
                }
                if( needListIndent )
                {
                    // Inside a list, add the indent of the current list level to the left indent.
                    int offset = indent.getLeftIndent() + NumberingWriter.indentForLevel( listState.current().getLevel() );
                    writer.append( " w:left=\"" );
                    writer.append( String.valueOf( offset ) );
                    writer.append( "\"" );
                }
                writer.append( "/>" );
            }
            if( justified )
            {
                if( alignment == 2 )
                {
                    writer.append( "<w:jc w:val=\"center\"/>" );
                }
                else if( alignment == 3 )
                {
                    writer.append( "<w:jc w:val=\"right\"/>" );
                }
                else if( alignment == 4 )
                {
                    writer.append( "<w:jc w:val=\"both\"/>" );
                }
            }
            if( font != null )
            {
                writer.append( "<w:rPr>" );
                writer.append( "<w:sz w:val=\"" );
                // Font sizes are in half points (1/144 inch).
                writer.append( String.valueOf( 2 * font.getFontSize() ) );
                writer.append( "\"/>" );

                writer.append( "<w:rFonts w:ascii=\"" );
                writer.append( StringFunctions.encodeXML( font.getFontName() ) );
                writer.append( "\"/>" );

                writer.append( "</w:rPr>" );
            }
            writer.append( "</w:pPr>" );
        }
        // The alignment is stored so later calls can detect a change. tabsChanged is cleared
        // because the tab stops have been written, or were empty.
        this.alignment = alignment;
        paragraphOpen = true;
        tabsChanged = false;
        return true;
    }

    /**
     * @param newPara true, if a new paragraph was opened
     * @param font font of the new run
     * @param shading shading of the new run
     * @throws IOException if writing fails
     */
    private void switchRun( boolean newPara, @Nullable RunStyle font, Optional<Integer> shading ) throws IOException
    {
        // Keeps the current run when the paragraph continues, the style and shading are equal and
        // no hyperlink is pending.
        if( !newPara && Objects.equals( font, runStyle ) && Objects.equals( shading, this.shading ) && !hyperlinkPending )
        {
            return;
        }
        // One buffer serves all runs of a paragraph. It is reset at each run boundary and created
        // only for a paragraph's first run.
        if( buffer != null )
        {
            // If we already have a run, close it.
            writeTextRun();
            writer.append( "</w:r>" );
            closeHyperlink();
            buffer.reset();
        }
        else
        {
            buffer = new MemoryStream();
        }
        // If we have breaks at this point, it means this is the first run of a new paragraph,
        // so the breaks must be added prior to the tabs. Force a run opening with the original
        // style, since if a tab change has been requested, we don't want it to take effect
        // before the breaks.
        if( newPara && pendingBreaks > 0 )
        {
            // The breaks come first and use the previous style, so a style change starts only
            // after them.
            openRun( runStyle != null ? runStyle : font, Optional.empty() );
            for( int i = 0; i < pendingBreaks; i++ )
            {
                writer.append( "<w:br/>" );
            }
            writer.append( "</w:r>" );
            closeHyperlink();
            pendingBreaks = 0;
        }
        // Treat any pending tab positions as a tab character, but do so with
        // the font already in effect.
        if( tabPending )
        {
            pendingTabs++;
            tabPending = false;
        }
        if( pendingTabs > 0 )
        {
            // Pending tabs keep the style already in effect, or get no style when
            // suppressFormatting is set. They always come after the breaks and before the new run.
            RunStyle lastFont = runStyle != null ? runStyle : font;
            if( suppressFormatting )
            {
                lastFont = null;
            }
            openRun( lastFont, Optional.empty() );
            for( int i = 0; i < pendingTabs; i++ )
            {
                writer.append( "<w:tab/>" );
            }
            writer.append( "</w:r>" );
            closeHyperlink();
            pendingTabs = 0;
        }
        // Finally, open a new run with the specified font.
        openRun( font, shading );
        // Recorded so the next switchRun can compare against it.
        runStyle = font;
        this.shading = shading;
    }

    /**
     * @param font font of the run
     * @param bgColor optional background color
     * @throws IOException if writing fails
     */
    private void openRun( @Nullable RunStyle font, Optional<Integer> bgColor ) throws IOException
    {
        // Each run gets its own w:hyperlink, which closeHyperlink ends right after the run closes.
        if( hyperlinkTarget != null )
        {
            writer.append( "<w:hyperlink r:id=\"" );
            writer.append( hyperlinkTarget );
            writer.append( "\">" );
            hyperlinkOpen = true;
        }
        // A plain w:r when there is neither style nor shading.
        if( font == null && bgColor.isEmpty() )
        {
            writer.append( "<w:r>" );
        }
        else
        {
            writer.append( "<w:r><w:rPr>" );
            if( font != null )
            {
                // Inside a hyperlink, use the hyperlink variant of the font.
                if( hyperlinkTarget != null )
                {
                    // The hyperlink variant is registered as its own run style, keyed by
                    // hyperlinkIndex.
                    font = font.forHyperlink( hyperlinkIndex );
                }
                String styleId = styles.runStyleId( font );
                writer.append( "<w:rStyle w:val=\"" );
                writer.append( styleId );
                writer.append( "\"/>" );
            }
            if( !bgColor.isEmpty() )
            {
                writer.append( "<w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"" );
                writer.append( DocxUtils.toHexColor( bgColor.get() ) );
                writer.append( "\"/>" );
            }
            writer.append( "</w:rPr>" );
        }
    }

    /**
     * @param style list style
     * @throws IOException if writing fails
     */
    public void setList( ListStyle style ) throws IOException
    {
        if( listState != null )
        {
            // If we are currently in a list, update the level's style. If the style of the
            // current level differs from the new one, return to the parent cursor.
            listState.update( style );
            ListStyle curStyle = listState.current().getStyle();
            if( curStyle != style )
            {
                ListCursor parent = listState.getParent();
                listState.finish();
                listState = parent;
                listState.current().setStyle( style );
            }
            return;
        }
        // If we are not in a list yet, create one.
        listState = ListCursor.create( files, style );
    }

    /**
     * @param level list level
     * @param style list style
     * @param docxLevel alignment used for an empty list paragraph
     * @throws IOException if writing fails
     */
    public void setListLevel( int level, ListStyle style, int docxLevel ) throws IOException
    {
        // setList() is expected to be called first; if it was not, delegate to it.
        if( listState == null )
        {
            setList( style );
        }
        // If the new level does not directly follow the open level, either set it (no level opened yet)
        // or return to the parent cursor and set it there.
        int lastOpenLevel = listState.current().getOpenLevel();
        // For example, with open level 0 and requested level 3, the open level becomes 3. With 2
        // and 3, nothing changes. With 2 and 5, the current cursor is finished and its parent's
        // open level becomes 5.
        if( level != lastOpenLevel + 1 )
        {
            if( lastOpenLevel == 0 )
            {
                listState.current().setOpenLevel( level );
            }
            else
            {
                ListCursor parent = listState.getParent();
                listState.finish();
                listState = parent;
                listState.current().setOpenLevel( level );
            }
        }
        // A new list paragraph shall be started when we next write to the list.
        newParagraph = true;
        // Kept for the empty paragraph that endParagraph writes when nothing follows.
        listLevel = docxLevel;
        listState.current().markItem();
    }

    /**
     * @throws IOException if writing fails
     */
    public void endListItem() throws IOException
    {
        // Sometimes this method is called when we haven't yet opened a list.
        if( listState == null )
        {
            return;
        }
        if( listState.current().getLevel() > 0 )
        {
            // If the current level is not the base level, return to the last one opened.
            listState.advance();
        }
        else
        {
            // Otherwise, finish the current list.
            listState.finish();
            listState = null;
        }
    }

    /**
     * @param id hyperlink target
     * @param index hyperlink index for the run style
     * @param relationships relationships of the document
     * @throws IOException if writing fails
     */
    public void setHyperlink( @Nonnull String id, int index, @Nonnull RelationshipWriter relationships ) throws IOException
    {
        // If a buffer is open, we must close the run, so that everything written from now on will use the
        // new relationship ID. The target itself is stored so that images can refer to it.
        hyperlinkTarget = relationships.register( id );
        hyperlinkId = id;
        hyperlinkIndex = index;
        if( buffer != null )
        {
            writeTextRun();
            writer.append( "</w:r>" );
            closeHyperlink();
            buffer.reset();
            openRun( runStyle, shading );
        }
        else
        {
            // With no run open, this forces the next switchRun to open a new run even if style and
            // shading are unchanged.
            hyperlinkPending = true;
        }
    }

    /**
     * @throws IOException if writing fails
     */
    public void clearHyperlink() throws IOException
    {
        // Same as setHyperlink, we must close the run if a buffer is open. When no buffer is open, we simply
        // remove the target, close the hyperlink element, and reset the ID.
        if( buffer != null )
        {
            writeTextRun();
            writer.append( "</w:r>" );
            closeHyperlink();
            buffer.reset();
            // Cleared before openRun, so the reopened run sits outside any hyperlink.
            hyperlinkTarget = null;
            openRun( runStyle, shading );
        }
        else
        {
            hyperlinkTarget = null;
            closeHyperlink();
        }
        hyperlinkIndex = -1;
        hyperlinkId = null;
    }

    /**
     * @throws IOException if writing fails
     */
    private void closeHyperlink() throws IOException
    {
        // Safe to call after every run close, because the closing tag is written only if one is
        // owed.
        if( hyperlinkOpen )
        {
            writer.append( "</w:hyperlink>" );
            hyperlinkOpen = false;
        }
    }

    /**
     * @param stream target stream
     * @throws IOException if writing fails
     */
    public void writeTo( OutputStream stream ) throws IOException
    {
        OutputStream ost = writer.getStream();
        // Output can be copied only from a MemoryStream. For any other stream the method just
        // warns and writes nothing.
        if( ost instanceof MemoryStream )
        {
            ( (MemoryStream)ost ).writeTo( stream );
        }
        else
        {
            BaseUtils.warning( "Unsupported operation." );
        }
    }

    /**
     * @return x
     */
    public int getX()
    {
        return x;
    }

    /**
     * @return y
     */
    public int getY()
    {
        return y;
    }

    /**
     * @return width
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * @return height
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * @return adornment
     */
    public Adornment getAdornment()
    {
        return adornment;
    }

    /**
     * @return rotation
     */
    public TextRotation getRotation()
    {
        return rotation;
    }

    /**
     * @return owner
     */
    public @Nullable
    Hyperlink getOwner()
    {
        return owner;
    }

    /**
     * @return the description of the box: the tooltip of its hyperlink, or null
     */
    public @Nullable
    String getDescription()
    {
        return owner == null ? null : owner.getTooltip();
    }

    /**
     * the possible rotations
     */
    public enum TextRotation
    {
        /** no rotation */
        NO_ROTATION( 0 ),

        /** rotate 90 degree */
        ROTATE_90( 90 ),

        /** rotate 180 degree */
        ROTATE_180( 180 ),

        /** rotate 270 degree */
        ROTATE_270( 270 );

        private final int degrees;

        /**
         * new instance
         * 
         * @param degrees to rotate
         */
        private TextRotation( int degrees )
        {
            this.degrees = degrees;
        }

        /**
         * @return angle for degrees
         */
        public int getEmuAngle()
        {
            // DrawingML angles are in 1/60000 of a degree. For example, ROTATE_90 gives 5400000.
            return degrees * 60000;
        }
    }
}

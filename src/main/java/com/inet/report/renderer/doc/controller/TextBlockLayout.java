package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.report.FieldElement;
import com.inet.report.ReportException;
import com.inet.report.renderer.base.FieldFormatRenderer;
import com.inet.report.renderer.doc.WriterCapabilities;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * The layout of the HTML text of a field element for an HTML layout: the height that the text takes in the element
 * width, and the item that writes it.
 */
public class TextBlockLayout
{

    /**
     * Case-insensitive. A line break tag and the closing tags of blocks, list items, headings and
     * table rows each end a measured line.
     */
    private static final Pattern LINE_BREAKS = Pattern.compile( "(?i)<br\\s*/?>|</p\\s*>|</div\\s*>|</li\\s*>|</h[1-6]\\s*>|</tr\\s*>" );

    /**
     * Removes any other tag. A "<" with no closing ">" stays and is measured as text.
     */
    private static final Pattern TAGS = Pattern.compile( "<[^>]*>" );

    @Nonnull
    private final TextLayoutCommand command;

    private final int contentHeight;

    private TextBlockLayout( @Nonnull TextLayoutCommand command, int contentHeight )
    {
        this.command = command;
        this.contentHeight = contentHeight;
    }

    /**
     * Lays out the HTML text of a field.
     *
     * @param renderer the renderer
     * @param html the HTML text
     * @param capabilities the capabilities of the writer
     * @param fieldRenderer the render state of the field
     * @param y the top position of the field
     * @return the layout
     * @throws ReportException if the font can not be resolved
     */
    @Nonnull
    static TextBlockLayout create( @Nonnull DocumentReportRenderer renderer, @Nonnull String html, @Nonnull WriterCapabilities capabilities,
                                   @Nonnull FieldFormatRenderer fieldRenderer, int y ) throws ReportException
    {
        FieldElement element = fieldRenderer.getElement();
        FontContext fontContext = renderer.resolveFontContext( fieldRenderer, "" );
        int height = element.getHeight();
        // The measured height only enlarges the element. A shorter text keeps the designed height,
        // and a field that cannot grow is never measured.
        if( element.isCanGrow() )
        {
            height = Math.max( height, measure( html, fontContext.getFontLayout(), element.getWidth() ) );
        }
        return new TextBlockLayout( new TextLayoutCommand( html, fontContext, element.getX(), y, element.getWidth() ), height );
    }

    /**
     * Measures the height of the text of the HTML: its block ends break the lines, and the lines wrap at the width.
     */
    private static int measure( @Nonnull String html, @Nonnull FontLayout layout, int width )
    {
        // Line breaks must be replaced before TAGS runs, because TAGS would also remove them and
        // the paragraphs would be measured as one line.
        String text = TAGS.matcher( LINE_BREAKS.matcher( html ).replaceAll( "\n" ) ).replaceAll( "" );
        // &amp; is decoded last, so "&amp;lt;" ends as "&lt;" and not as "<".
        text = text.replace( "&nbsp;", " " ).replace( "&lt;", "<" ).replace( "&gt;", ">" ).replace( "&amp;", "&" );
        int lineHeight = layout.getAscent() + layout.getDescent() + layout.getLeading();
        int lines = 0;
        // The limit -1 keeps trailing empty parts, so "a<br>" counts two lines and empty HTML
        // counts one.
        for( String paragraph : text.split( "\n", -1 ) )
        {
            lines++;
            int lineWidth = 0;
            for( String word : paragraph.split( " " ) )
            {
                int wordWidth = layout.stringWidth( word + ' ' );
                // A word wider than the width still stays on its own line; words are never broken.
                if( lineWidth > 0 && lineWidth + wordWidth > width )
                {
                    lines++;
                    lineWidth = 0;
                }
                lineWidth += wordWidth;
            }
        }
        // For example, 3 lines with ascent 200, descent 50 and leading 20 give 810.
        return lines * lineHeight;
    }

    /**
     * @return the item that writes the HTML
     */
    @Nonnull
    TextLayoutCommand getCommand()
    {
        return command;
    }

    /**
     * @return the height of the content
     */
    int getContentHeight()
    {
        return contentHeight;
    }
}

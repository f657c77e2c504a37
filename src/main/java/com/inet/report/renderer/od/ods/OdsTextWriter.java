package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A text cell that collects the lines and the differently formatted parts of a text box. Every line becomes a
 * paragraph and every part a span with its text style. A cell with a URL is a hyperlink.
 */
class OdsTextWriter extends OdsTextSink
{

    /**
     * A part of a line with one text style.
     */
    private static final class Run
    {

        private final String text;

        private final OdsFont style;

        private Run( String text, OdsFont style )
        {
            this.text = text;
            this.style = style;
        }
    }

    /**
     * Each inner list is one paragraph of runs; a list may be empty for an empty line.
     */
    private final List<List<Run>> paragraphs = new ArrayList<>();

    private String url;

    /**
     * Creates an empty text cell.
     *
     * @param context the render context
     * @param style the cell style, can be null
     */
    OdsTextWriter( OdsRenderContext context, NamedStyle style )
    {
        super( context, style );
    }

    /**
     * Sets the target of the hyperlink of the cell.
     *
     * @param url the URL
     */
    void setUrl( String url )
    {
        this.url = url;
    }

    /**
     * Starts a new line.
     */
    void newLine()
    {
        paragraphs.add( new ArrayList<>() );
    }

    /**
     * Appends a text to the current line. A line feed in the text starts a new line.
     *
     * @param text the text
     * @param style the text style, can be null for the style of the cell
     */
    void write( String text, OdsFont style )
    {
        if( text == null )
        {
            return;
        }
        // The first write without a previous newLine creates the first line itself.
        if( paragraphs.isEmpty() )
        {
            newLine();
        }
        int start = 0;
        int lineFeed;
        // For example, "a\nb" adds run "a", starts a line and adds run "b". "a\n" leaves an empty
        // last line that writeBody drops.
        while( ( lineFeed = text.indexOf( '\n', start ) ) >= 0 )
        {
            addRun( text.substring( start, lineFeed ), style );
            newLine();
            start = lineFeed + 1;
        }
        addRun( text.substring( start ), style );
    }

    private void addRun( String text, OdsFont style )
    {
        // Empty parts are not stored, so "\n\n" only adds two empty lines.
        if( !text.isEmpty() )
        {
            paragraphs.get( paragraphs.size() - 1 ).add( new Run( text, style ) );
        }
    }

    @Override
    void writeXml( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        // Attributes can only be written while the start tag of the cell is open, so they come
        // before super.writeXml writes the children.
        writer.writeAttribute( "office:value-type", "string" );
        writeCellAttributes( writer );
        super.writeXml( writer );
    }

    @Override
    void writeBody( @Nonnull FastXmlUtf8Writer writer ) throws ReportException, IOException
    {
        writeAnnotation( writer );
        // Empty lines at the end are dropped, while empty lines between texts stay as empty text:p
        // elements. For example, the lines [a], [], [] give one paragraph.
        int last = paragraphs.size();
        while( last > 0 && paragraphs.get( last - 1 ).isEmpty() )
        {
            last--;
        }
        for( int i = 0; i < last; i++ )
        {
            writer.writeStartElement( "text:p" );
            for( Run run : paragraphs.get( i ) )
            {
                // A run without a style gets no span, so its text takes the cell style.
                if( run.style != null )
                {
                    writer.writeStartElement( "text:span" );
                    writer.writeAttribute( "text:style-name", run.style.getName() );
                }
                // the link is inside the span, spreadsheets read no spans inside a link
                if( url != null )
                {
                    // Each run gets its own link element with the same target.
                    writer.writeStartElement( "text:a" );
                    writer.writeAttribute( "xlink:type", "simple" );
                    writer.writeAttribute( "xlink:href", url );
                }
                writeText( writer, run.text );
                if( url != null )
                {
                    writer.writeEndElement();
                }
                if( run.style != null )
                {
                    writer.writeEndElement();
                }
            }
            writer.writeEndElement();
        }
        for( GroupShape group : getChildren() )
        {
            group.writeTo( writer );
        }
        // This closes the cell element, so no further attributes or children can follow.
        writer.writeEndElement(); // table:table-cell
    }

    /**
     * Writes a text; runs of more than one space are written as text:s, because XML readers collapse them.
     */
    private static void writeText( @Nonnull FastXmlUtf8Writer writer, String text ) throws IOException
    {
        TextContentWriter content = TextContentWriter.getInstance();
        content.setText( text );
        int length = text.length();
        int start = 0;
        while( start < length )
        {
            int end = start;
            // Only a run of two or more spaces takes this branch. For example, "a   b" writes "a",
            // one space as a character, a count for the other two spaces, then "b".
            if( text.charAt( start ) == ' ' && start + 1 < length && text.charAt( start + 1 ) == ' ' )
            {
                // the first space is written as character, the others as count
                content.setStartIndex( start );
                content.setTextMode();
                content.writeText( writer, start + 1 );
                end = start + 1;
                // end moves past every space of the run, so the count covers all spaces after the
                // first.
                while( end < length && text.charAt( end ) == ' ' )
                {
                    end++;
                }
                content.setStartIndex( start + 1 );
                content.setSpaceMode();
                content.writeText( writer, end );
            }
            else
            {
                // A plain part stops before the next double space, and a single space stays inside
                // the text.
                while( end < length && !( text.charAt( end ) == ' ' && end + 1 < length && text.charAt( end + 1 ) == ' ' ) )
                {
                    end++;
                }
                if( end == start )
                {
                    end++;
                }
                content.setStartIndex( start );
                content.setTextMode();
                content.writeText( writer, end );
            }
            // start grows by at least one in each pass, so the loop ends.
            start = end;
        }
    }
}

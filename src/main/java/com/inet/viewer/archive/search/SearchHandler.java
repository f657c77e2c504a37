package com.inet.viewer.archive.search;

import com.inet.shared.utils.MemoryStream;
import com.inet.viewer.BinaryTokenReader;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;
import com.inet.viewer.ViewerHeaders;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.Adler32;

import javax.annotation.Nonnull;

/**
 * Searches a text in the pages of a report. The search starts at a page and ends at the first page that holds
 * the text; the result lists the places of the text on that page.
 * <p>
 * Pages in the binary format of the viewer are searched in their text tokens, and the result is a binary
 * document with the tag {@link #TAG_SEARCH_RESULT}: the page (0 if the text was not found), the count of hits
 * and for every hit the position, the width and the line of the text token, the start and the length of the
 * hit in that line. Other pages, e.g. HTML, are searched in their text without the markup, and the result is
 * JSON: <code>{"page":3,"hits":[{"start":10,"length":4}]}</code>.
 */
public class SearchHandler {

    /**
     * Flag of the search: the case of the letters must match.
     */
    public static final int  MATCH_CASE        = 1;

    /**
     * Flag of the search: only whole words match.
     */
    public static final int  WHOLE_WORD        = 2;

    /**
     * The tag of the search result in the binary document.
     */
    public static final int  TAG_SEARCH_RESULT = 110;

    /**
     * The tag of a text in the pages of the viewer.
     */
    private static final int TAG_TEXT          = 0x1f;

    private final RenderData renderData;

    /**
     * Creates a search handler for a report.
     *
     * @param renderData the source of the pages
     */
    public SearchHandler( @Nonnull RenderData renderData ) {
        this.renderData = renderData;
    }

    /**
     * Searches the text from a page on.
     *
     * @param phrase the text to search
     * @param startPage the first page to search, from 1
     * @param flags {@link #MATCH_CASE} and {@link #WHOLE_WORD}
     * @return the result, see the class description
     * @throws ViewerException if the pages can't be had
     */
    public byte[] search( String phrase, int startPage, int flags ) throws ViewerException {
        // The flag starts as true, so an empty phrase, or a start page beyond the last page, gives
        // a binary "not found" result. Otherwise the format follows the last page searched.
        boolean binary = true;
        if( phrase != null && !phrase.isEmpty() ) {
            int pageCount = renderData.getPageCount();
            // A start page below 1 is raised to 1.
            for( int page = Math.max( 1, startPage ); page <= pageCount; page++ ) {
                byte[] data = renderData.getPageData( page );
                binary = isViewerDocument( data );
                // The format is decided per page. The result format is that of the page where the
                // search stopped.
                List<Hit> hits = binary ? searchViewerPage( data, phrase, flags ) : searchText( data, phrase, flags );
                if( !hits.isEmpty() ) {
                    return binary ? createBinaryResult( page, hits ) : createJsonResult( page, hits );
                }
            }
        }
        List<Hit> none = new ArrayList<>();
        return binary ? createBinaryResult( 0, none ) : createJsonResult( 0, none );
    }

    /**
     * Whether the data is a document in the binary format of the viewer.
     *
     * @param data the data of a page
     * @return true if it starts with the magic header
     */
    private static boolean isViewerDocument( byte[] data ) {
        byte[] magic = ViewerHeaders.MAGIC_HEADER;
        if( data == null || data.length < magic.length ) {
            return false;
        }
        for( int i = 0; i < magic.length; i++ ) {
            if( data[i] != magic[i] ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Searches the text tokens of a page of the viewer.
     *
     * @param page the page
     * @param phrase the text
     * @param flags the flags of the search
     * @return the hits
     * @throws ViewerException if the page is damaged or is an error
     */
    private static List<Hit> searchViewerPage( byte[] page, String phrase, int flags ) throws ViewerException {
        List<Hit> hits = new ArrayList<>();
        BinaryTokenReader reader = new BinaryTokenReader() {
            // Counts text tokens only, from 0, so a hit's line is the index of its token among the
            // text tokens of the page.
            private int line;

            @Override
            protected void handleToken( int tag, int tokenEnd ) throws ViewerException {
                if( tag != TAG_TEXT ) {
                    super.handleToken( tag, tokenEnd );
                    return;
                }
                // Every field of the text token must be read, even the unused ones, to reach the
                // text in the right place.
                int x = readUTF8Int();
                int y = readUTF8Int();
                readUTF8Int(); // alignment
                readUTF8Int(); // angle
                int width = readUTF8Int();
                readUTF8Int(); // line type
                String text = readStringJava2();
                if( text != null ) {
                    for( int start : find( text, phrase, flags ) ) {
                        // The hit length is the length of the phrase as given.
                        hits.add( new Hit( x, y, width, line, start, phrase.length() ) );
                    }
                }
                // Counted even for a null text, so the indexes stay aligned with the tokens.
                line++;
            }

            {
                // The initializer hands the page to the reader before readTokens runs.
                this.data = page;
            }
        };
        reader.readTokens();
        return hits;
    }

    /**
     * Searches a page of text, e.g. HTML, without its markup.
     *
     * @param data the page
     * @param phrase the text
     * @param flags the flags of the search
     * @return the hits, their start is the position in the text without markup
     */
    private static List<Hit> searchText( byte[] data, String phrase, int flags ) {
        String text = new String( data, StandardCharsets.UTF_8 );
        // Script and style blocks go first, with their content, and then all other tags. Each
        // becomes one space, so the hit starts refer to this stripped text, not to the HTML.
        // "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
        text = text.replaceAll( "(?is)<(script|style)[^>]*>.*?</\\1>", " " ).replaceAll( "<[^>]*>", " " ).replace( "&nbsp;", " " )
                   .replace( "&lt;", "<" ).replace( "&gt;", ">" ).replace( "&quot;", "\"" ).replace( "&#39;", "'" ).replace( "&amp;", "&" );
        List<Hit> hits = new ArrayList<>();
        for( int start : find( text, phrase, flags ) ) {
            hits.add( new Hit( 0, 0, 0, 0, start, phrase.length() ) );
        }
        return hits;
    }

    /**
     * Finds all places of a phrase in a text.
     *
     * @param text the text
     * @param phrase the phrase
     * @param flags the flags of the search
     * @return the starts of the places
     */
    static List<Integer> find( String text, String phrase, int flags ) {
        List<Integer> starts = new ArrayList<>();
        // Locale.ROOT keeps case folding independent of the default locale.
        if( ( flags & MATCH_CASE ) == 0 ) {
            text = text.toLowerCase( Locale.ROOT );
            phrase = phrase.toLowerCase( Locale.ROOT );
        }
        int index = text.indexOf( phrase );
        while( index >= 0 ) {
            int end = index + phrase.length();
            // For WHOLE_WORD, the characters on both sides must not be letters or digits. So "cat"
            // matches in "cat's" but not in "cats".
            if( ( flags & WHOLE_WORD ) == 0
                || ( ( index == 0 || !Character.isLetterOrDigit( text.charAt( index - 1 ) ) )
                    && ( end == text.length() || !Character.isLetterOrDigit( text.charAt( end ) ) ) ) ) {
                starts.add( Integer.valueOf( index ) );
            }
            // Searching again from index + 1 lets matches overlap: "aa" in "aaa" gives starts 0
            // and 1.
            index = text.indexOf( phrase, index + 1 );
        }
        return starts;
    }

    /**
     * Creates the result in the binary format of the viewer.
     *
     * @param page the page of the hits, 0 if the text was not found
     * @param hits the hits
     * @return the document
     */
    private static byte[] createBinaryResult( int page, List<Hit> hits ) {
        MemoryStream out = new MemoryStream();
        out.write( ViewerHeaders.MAGIC_HEADER );
        // Keeps room for the total length after the magic header; replaceInt fills it in at the
        // end.
        out.skipInt();
        out.writeUTF8Int( TAG_SEARCH_RESULT );
        // The token body starts here. insertUTF8Int puts the body length in front of it, giving
        // tag, length, body.
        int idx = out.size();
        out.writeUTF8Int( page );
        out.writeUTF8Int( hits.size() );
        for( Hit hit : hits ) {
            out.writeUTF8Int( hit.x );
            out.writeUTF8Int( hit.y );
            out.writeUTF8Int( hit.width );
            out.writeUTF8Int( hit.line );
            out.writeUTF8Int( hit.start );
            out.writeUTF8Int( hit.length );
        }
        out.insertUTF8Int( idx, out.size() - idx );
        // the length covers the checksum that follows
        out.replaceInt( out.size() + 4, ViewerHeaders.MAGIC_HEADER.length );
        Adler32 checksum = new Adler32();
        // The checksum covers the magic header, the length and the token, but not itself. Adler32
        // fits in 32 bits, so the int cast loses nothing.
        checksum.update( out.getBuffer(), 0, out.size() );
        out.writeInt( (int)checksum.getValue() );
        return out.toByteArray();
    }

    /**
     * Creates the result as JSON.
     *
     * @param page the page of the hits, 0 if the text was not found
     * @param hits the hits
     * @return the JSON in UTF-8
     */
    private static byte[] createJsonResult( int page, List<Hit> hits ) {
        // If nothing was found, the result is {"page":0,"hits":[]}.
        StringBuilder json = new StringBuilder( "{\"page\":" ).append( page ).append( ",\"hits\":[" );
        for( int i = 0; i < hits.size(); i++ ) {
            Hit hit = hits.get( i );
            if( i > 0 ) {
                json.append( ',' );
            }
            // Only start and length are written, because text pages leave x, y, width and line at
            // 0.
            json.append( "{\"start\":" ).append( hit.start ).append( ",\"length\":" ).append( hit.length ).append( '}' );
        }
        json.append( "]}" );
        return json.toString().getBytes( StandardCharsets.UTF_8 );
    }

    /**
     * A place of the text on a page.
     */
    private static class Hit {

        private final int x;

        private final int y;

        private final int width;

        private final int line;

        private final int start;

        private final int length;

        /**
         * Creates a hit.
         *
         * @param x the x of the text token in twips
         * @param y the y of the text token in twips
         * @param width the width of the text token in twips
         * @param line the index of the text token on the page
         * @param start the start of the hit in the text
         * @param length the length of the hit
         */
        Hit( int x, int y, int width, int line, int start, int length ) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.line = line;
            this.start = start;
            this.length = length;
        }
    }
}

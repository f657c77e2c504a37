package com.inet.report.renderer.html;

import com.inet.annotations.InternalApi;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Helper for HTML font mapping of logical font names.
 */
@InternalApi
public class HtmlFontMapper
{
    /**
     * "sans serif" is an alias; index % 3 maps it to the sans-serif group at index 0.
     */
    private static final String[] genericFontNames = {"sansserif", "serif", "monospaced", "sans serif"};

    private static String[][] fontCandidates = {{"Arial", "Helvetica", "sans-serif"},
                                                {"Times New Roman", "Times", "serif"},
                                                {"Courier New", "monospace"}};

    private static String[] resolvedFontNames;
    /**
     * Resolved once when the class is loaded: each group takes the first candidate that is
     * installed locally (compared case-insensitively), otherwise its first candidate.
     */
    static
    {
        resolvedFontNames = new String[3];
        GraphicsEnvironment g = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] availableFontNames = g.getAvailableFontFamilyNames();
        for( int i = 0; i < availableFontNames.length; i++ )
        {
            availableFontNames[i] = availableFontNames[i].toLowerCase();
        }

        outer:
        for( int i = 0; i < fontCandidates.length; i++ )
        {
            for( int j = 0; j < fontCandidates[i].length; j++ )
            {
                String candidateName = fontCandidates[i][j].toLowerCase();
                for( int k = 0; k < availableFontNames.length; k++ )
                {
                    if( availableFontNames[k].equals( candidateName ) )
                    {
                        resolvedFontNames[i] = fontCandidates[i][j];
                        continue outer;
                    }
                }
            }
            resolvedFontNames[i] = fontCandidates[i][0];
        }

    }

    /**
     * get HTML mapping for given logical font name
     *
     * @param logFontName logical font name to map
     * @return mapped font name
     */
    public static @Nonnull String getMappingFontName( @Nonnull String logFontName )
    {
        String retval = null;
        int index = getGenericFontIndex( logFontName );
        if( index != -1 )
        {
            retval = resolvedFontNames[index];
        }
        // Names that are not generic are returned unchanged.
        return retval != null ? retval : logFontName;
    }

    /**
     * Return generic font index from given name
     *
     * @param name font name
     * @return generic font index
     */
    private static int getGenericFontIndex( String name )
    {
        String lowerCaseName = name.toLowerCase();
        for( int i = 0; i < genericFontNames.length; i++ )
        {
            if( genericFontNames[i].equals( lowerCaseName ) )
            {
                return i % 3;
            }
        }
        return -1;
    }

    /**
     * Replace generic CSS font names with resolved fonts on the HTML level.
     * <p>
     * For example the style {@code font-family:sansserif} would be resolved to the first
     * available font of Arial, Helvetica and sans-serif.
     *
     * @param htmlString the HTML text to resolve
     * @return the replaced HTML string
     */
    public static String replaceLogicalFontsInHtmlFormula( String htmlString )
    {
        StringBuilder retval = null;
        List<FontFamilyMatch> matches = findLogicalFontRefs( htmlString );
        if( matches != null )
        {
            retval = new StringBuilder( htmlString );
            // Replaced from the last match to the first, so earlier offsets stay valid while the
            // text length changes.
            for( int i = matches.size() - 1; i >=0; i-- )
            {
                FontFamilyMatch match = matches.get( i );
                int offset = match.getOffset();
                int logicalFontIndex = match.getFontIndex();
                String real = resolvedFontNames[logicalFontIndex % 3];
                retval.replace( offset, offset + genericFontNames[logicalFontIndex].length(), real );
            }
        }
        return retval != null ? retval.toString() : htmlString;
    }

    /**
     * Find generic font name references in given html text.
     *
     * @param htmlString the html text
     * @return positions and indexes of found generic font names, or null if none found
     */
    private static List<FontFamilyMatch> findLogicalFontRefs( String htmlString )
    {
        List<FontFamilyMatch> retval = null;
        // Matching is case-insensitive; offsets are used on the original string, which assumes
        // that lowercasing does not change the length.
        String text = htmlString.toLowerCase();
        int searchStart = 0;
        int found;
        while( (found = text.indexOf( "font-family", searchStart )) != -1 )
        {
            int afterKeyword = found + "font-family".length();
            int i = afterKeyword;
            while( i < text.length() && Character.isWhitespace( text.charAt( i ) ) )
            {
                ++i;
            }
            // If the text ends right after the keyword, the code falls through without a colon and
            // finds no match.
            if( i < text.length() )
            {
                if( text.charAt( i ) != ':' )
                {
                    searchStart = afterKeyword;
                    continue;
                }
                ++i;
            }
            while( i < text.length() && Character.isWhitespace( text.charAt( i ) ) )
            {
                ++i;
            }
            // Skips one opening double quote before the font name.
            if( i < text.length() && text.charAt( i ) == '"' )
            {
                ++i;
            }
            int fontNameLength = 0;
            for( int j = 0; j < genericFontNames.length; ++j )
            {
                if( text.startsWith( genericFontNames[j], i ) )
                {
                    if( retval == null )
                    {
                        retval = new ArrayList<>();
                    }
                    retval.add( new FontFamilyMatch( i, j ) );
                    fontNameLength = genericFontNames[j].length();
                    break;
                }
            }
            // Without a match this still moves the search past the keyword, so the loop always
            // ends.
            searchStart = i + fontNameLength;
        }
        return retval;
    }
}

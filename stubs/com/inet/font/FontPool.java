// Small working replacement for the font library's FontPool: the Java fonts by name, style and size, their metrics,
// and the TrueType fonts installed on the machine (system font folders, the JDK's fonts and the configured font path).
package com.inet.font;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.font.truetype.FontCollection;
import com.inet.font.truetype.ReplacingFontFinder;
import com.inet.font.truetype.SubFontTT;
import com.inet.font.truetype.TTFont;

/**
 * Pool of the fonts of the machine.
 */
public class FontPool {

    private static final String[] FONT_FOLDERS = { "/usr/share/fonts", "/usr/local/share/fonts", System.getProperty( "user.home" ) + "/.fonts",
                    System.getProperty( "user.home" ) + "/.local/share/fonts", System.getProperty( "java.home" ) + "/lib/fonts",
                    "C:\\Windows\\Fonts", "/Library/Fonts", "/System/Library/Fonts" };

    private static final Map<String, Font> FONTS = new ConcurrentHashMap<>();

    private static final Map<Font, FontMetrics> METRICS = new ConcurrentHashMap<>();

    private static final Map<String, Font> FILE_FONTS = new ConcurrentHashMap<>();

    private static volatile List<FontFamily> installed;

    private static Graphics2D measureGraphics;

    private FontPool() {
    }

    /**
     * Returns a Java font. Families that only the font path holds are created from their file.
     * @param name the family name
     * @param style the style
     * @param size the size in points
     * @return the font
     */
    public static Font getFont( String name, int style, int size ) {
        String key = name + '\0' + style + '\0' + size;
        return FONTS.computeIfAbsent( key, k -> createFont( name, style & 3, size ) );
    }

    private static Font createFont( String name, int style, int size ) {
        Font font = new Font( name, style, size );
        if( font.getFamily( Locale.ROOT ).equalsIgnoreCase( name ) || isLogical( name ) ) {
            return font;
        }
        TTFont face = findFace( name, style );
        if( face != null && !face.getFontCollection().isType1() ) {
            Font base = FILE_FONTS.computeIfAbsent( face.f_name + '#' + face.getFullName(), k -> {
                try {
                    // a collection file holds several faces, the face is found by its full name
                    Font[] fonts = Font.createFonts( new File( face.f_name ) );
                    for( Font f : fonts ) {
                        if( f.getFontName( Locale.ROOT ).equalsIgnoreCase( face.getFullName() ) ) {
                            return f;
                        }
                    }
                    return fonts[0];
                } catch( FontFormatException | IOException e ) {
                    return font;
                }
            } );
            // a synthetic style is added only for the bits the face does not have itself
            return base.deriveFont( style & ~face.getStyle(), size );
        }
        // a missing fixed-pitch font is replaced by a fixed-pitch one, so that columns of text stay aligned
        String lower = name.toLowerCase( Locale.ROOT );
        if( lower.contains( "courier" ) || lower.contains( "mono" ) || lower.contains( "consol" ) ) {
            return new Font( Font.MONOSPACED, style, size );
        }
        return font;
    }

    private static boolean isLogical( String name ) {
        switch( name.toLowerCase( Locale.ROOT ) ) {
            case "serif":
            case "sansserif":
            case "monospaced":
            case "dialog":
            case "dialoginput":
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the metrics of a Java font as the default render context measures them.
     * @param font the font
     * @return the metrics
     */
    public static FontMetrics getFontMetrics( @Nonnull Font font ) {
        return METRICS.computeIfAbsent( font, f -> {
            synchronized( FontPool.class ) {
                if( measureGraphics == null ) {
                    measureGraphics = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB ).createGraphics();
                }
                return measureGraphics.getFontMetrics( f );
            }
        } );
    }

    /**
     * Returns the installed TrueType families, sorted by name. Each entry is the first style of its family, the
     * other styles follow through FontFamily.getNext().
     * @return the families
     */
    public static List<FontFamily> getFontInstalled() {
        List<FontFamily> list = installed;
        if( list == null ) {
            synchronized( FontPool.class ) {
                list = installed;
                if( list == null ) {
                    list = scan();
                    installed = list;
                }
            }
        }
        return list;
    }

    /**
     * Drops the list of installed fonts so the next request searches the font folders again.
     */
    static void reload() {
        installed = null;
        FONTS.clear();
        METRICS.clear();
    }

    private static List<FontFamily> scan() {
        List<File> folders = new ArrayList<>();
        for( String folder : FONT_FOLDERS ) {
            folders.add( new File( folder ) );
        }
        String fontPath = FontUtils.getSettings().getFontPath();
        if( fontPath != null ) {
            for( String folder : fontPath.split( "[;" + File.pathSeparator + "]" ) ) {
                if( !folder.trim().isEmpty() ) {
                    folders.add( new File( folder.trim() ) );
                }
            }
        }
        Map<String, TTFont[]> faces = new LinkedHashMap<>();
        for( File folder : folders ) {
            scanFolder( folder, faces, 0 );
        }
        List<FontFamily> list = new ArrayList<>();
        for( TTFont[] styles : faces.values() ) {
            FontFamily first = null;
            for( TTFont face : styles ) {
                if( face != null ) {
                    FontFamily entry = new FontFamily( face.getFamilyName(), face );
                    if( first == null ) {
                        first = entry;
                    } else {
                        first.append( entry );
                    }
                }
            }
            list.add( first );
        }
        list.sort( Comparator.comparing( f -> f.getName().toLowerCase( Locale.ROOT ) ) );
        return Collections.unmodifiableList( list );
    }

    /**
     * Collects the faces of the font files by family and style; of several faces with the same style the one nearest
     * to normal width and regular or bold weight is kept.
     */
    private static void scanFolder( File folder, Map<String, TTFont[]> faces, int depth ) {
        File[] files = folder.listFiles();
        if( files == null || depth > 6 ) {
            return;
        }
        java.util.Arrays.sort( files );
        for( File file : files ) {
            if( file.isDirectory() ) {
                scanFolder( file, faces, depth + 1 );
                continue;
            }
            String lower = file.getName().toLowerCase( Locale.ROOT );
            if( !lower.endsWith( ".ttf" ) && !lower.endsWith( ".ttc" ) && !lower.endsWith( ".otf" ) ) {
                continue;
            }
            try {
                for( TTFont face : new FontCollection( file ).getFaces() ) {
                    TTFont[] styles = faces.computeIfAbsent( face.getFamilyName().toLowerCase( Locale.ROOT ), k -> new TTFont[4] );
                    int style = face.getStyle() & 3;
                    if( styles[style] == null || distance( face ) < distance( styles[style] ) ) {
                        styles[style] = face;
                    }
                }
            } catch( IOException | RuntimeException e ) {
                // not a readable font file, skipped
            }
        }
    }

    private static int distance( TTFont face ) {
        int weight = ( face.getStyle() & Font.BOLD ) != 0 ? 700 : 400;
        return Math.abs( face.getWeight() - weight ) + 1000 * Math.abs( face.getWidthClass() - 5 );
    }

    /**
     * Searches an installed face by family, full or PostScript name and style. If the family lacks the style, the
     * face with the most of the requested style bits is used.
     * @param name the name
     * @param style the style
     * @return the face or null if no family has this name
     */
    @Nullable
    public static TTFont findFace( @Nullable String name, int style ) {
        if( name == null ) {
            return null;
        }
        String lower = name.toLowerCase( Locale.ROOT );
        for( FontFamily family : getFontInstalled() ) {
            for( FontFamily f = family; f != null; f = f.getNext() ) {
                if( f.getTTFont().f_name.equals( name ) ) {
                    return f.getTTFont(); // the file name of a face
                }
            }
            if( family.getName().toLowerCase( Locale.ROOT ).equals( lower ) ) {
                TTFont best = null;
                int bestScore = -1;
                for( FontFamily f = family; f != null; f = f.getNext() ) {
                    int have = f.getStyle();
                    if( ( have & ~style & 3 ) != 0 ) {
                        continue; // a face with a style that was not requested, e.g. bold for plain
                    }
                    int score = Integer.bitCount( have & style );
                    if( score > bestScore ) {
                        bestScore = score;
                        best = f.getTTFont();
                    }
                }
                return best != null ? best : family.getTTFont();
            }
        }
        for( FontFamily family : getFontInstalled() ) {
            for( FontFamily f = family; f != null; f = f.getNext() ) {
                TTFont face = f.getTTFont();
                if( lower.equals( face.getFullName().toLowerCase( Locale.ROOT ) ) || lower.equalsIgnoreCase( String.valueOf( face.getPSName() ) ) ) {
                    return face;
                }
            }
        }
        return null;
    }

    /**
     * Returns the document's instance of an installed font. With a PostScript renderer the glyphs that the renderer
     * used are embedded: the renderer receives the Type 42 program of the font.
     * @param name the font name or the file name of the face
     * @param style the style
     * @param renderer the PostScript renderer that embeds the font, or null
     * @param fontFinder the font finder of the document
     * @return the font or null if it is not installed
     */
    @Nullable
    public static SubFontTT getInstalledFont( String name, int style, @Nullable IRendererPostscript renderer, @Nonnull ReplacingFontFinder fontFinder ) {
        SubFontTT font = fontFinder.getInstalledFontByNameAndStyle( name, style );
        if( font != null && renderer != null ) {
            Object[] used = renderer.getUsedChars();
            if( used != null ) {
                renderer.setTTTables( font.toType42( name, used ) );
            }
        }
        return font;
    }
}

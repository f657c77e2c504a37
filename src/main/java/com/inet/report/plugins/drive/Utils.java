package com.inet.report.plugins.drive;

import com.inet.annotations.InternalApi;
import com.inet.drive.DrivePlugin;
import com.inet.report.BaseUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Utility class for file names and paths of the drive.
 */
@InternalApi
public class Utils {

    /**
     * Characters not allowed in file or directory names.
     */
    public static final char[] INVALID_CHARACTERS = {'\"', '\\', '/', '\'', '=', '*', '<', '>', '|', ':', '?', '&'};

    public static final char REPLACEMENT_FOR_INVALID_CHARACTERS = ' ';

    /**
     * Validates a file name. The name of a directory is valid if it is not null; not empty; is not ".index", is not "~"
     * and does not contain invalid characters. The name of a file is valid if it is not null; not empty; is not "~";
     * does not contain invalid characters and does not start with "." unless it is ".directoryname" or starts with
     * "._" or ".~".
     *
     * @param fileName name to check.
     * @param isDirectory true is the name represents directory, false if it represents file name.
     * @return true if the given file name is valid for the system, false if it is invalid.
     * @see #doesFileNameContainInvalidCharacters(String)
     */
    public static boolean isValidFileName( String fileName, boolean isDirectory ) {
        // A name made only of whitespace counts as empty. Other names are checked untrimmed, so
        // surrounding spaces are kept.
        if( fileName == null || fileName.trim().isEmpty() ) {
            BaseUtils.warning( "file name is null or empty" );
            return false;
        }

        if( isDirectory ) {
            if( fileName.equalsIgnoreCase( ".index" ) ) {
                return false;
            }
        } else {
            // Files may not start with '.' except ".directoryname" (ignoring case) or names
            // starting with "._" or ".~". Directories have no dot restriction except ".index".
            if( fileName.startsWith( "." ) ) {
                if( !(fileName.equalsIgnoreCase( ".directoryname" ) || fileName.startsWith( "._" )
                        || fileName.startsWith( ".~" )) ) {
                    return false;
                }
            }
        }
        // This applies to files and directories alike. It is an exact match, so "~x" passes.
        if( fileName.equals( "~" ) ) {
            return false;
        }
        List<Character> invalidCharacters = findInvalidCharacters( fileName );
        if( !invalidCharacters.isEmpty() ) {
            // The list of offending characters is built only when debug logging is on.
            if( BaseUtils.isDebug() ) {
                StringBuilder builder = new StringBuilder();
                for( Character invalidCharacter : invalidCharacters ) {
                    builder.append( invalidCharacter.charValue() );
                }
                BaseUtils.debug( "invalid characters " + builder.toString() + " in file name: " + fileName );
            }
            return false;
        }
        return true;
    }

    /**
     * Checks a file name to see if it contains invalid characters.
     *
     * @param fileName file name to check
     * @return true if the name contains invalid characters, false on the other case.
     * @see #isValidFileName(String, boolean)
     */
    public static boolean doesFileNameContainInvalidCharacters( String fileName ) {
        if( fileName == null ) {
            throw new IllegalArgumentException( "File name can not be null." );
        }

        return !findInvalidCharacters( fileName ).isEmpty();
    }

    /**
     * Replaces invalid characters from the file name.
     *
     * @param fileName file name which is evaluated.
     * @return reviewed file name with replaced invalid characters.
     * @see #doesFileNameContainInvalidCharacters(String)
     */
    public static String replaceInvalidCharactersInFileName( String fileName ) {
        if( fileName == null ) {
            throw new IllegalArgumentException( "File name can not be null." );
        }

        List<Character> invalidCharacters = findInvalidCharacters( fileName );
        if( !invalidCharacters.isEmpty() ) {
            for( Character invalidCharacter : invalidCharacters ) {
                // Every occurrence is replaced one for one, so the length stays the same. Example:
                // "a/b?c" becomes "a b c". The result can still fail isValidFileName, e.g. a
                // leading dot or an all-blank name.
                fileName = fileName.replace( invalidCharacter.charValue(),
                                            REPLACEMENT_FOR_INVALID_CHARACTERS );
            }
        }
        return fileName;
    }

    /**
     * Find all of the invalid characters in the file name. Invalid characters are defined in #INVALID_CHARACTERS.
     *
     * @param fileName file name which is evaluated.
     * @return all of the invalid characters in the file name.
     */
    private static java.util.List<Character> findInvalidCharacters( String fileName ) {
        java.util.List<Character> invalidCharacters = new ArrayList<>();
        for( char invalidChars : INVALID_CHARACTERS ) {
            // Each invalid character is reported at most once, in the order of INVALID_CHARACTERS,
            // however often it occurs.
            int idx = fileName.indexOf( invalidChars );
            if( idx == -1 ) {
                continue;
            }
            invalidCharacters.add( invalidChars );
        }
        return invalidCharacters;
    }

    /**
     * Check the directory path to end with a path separator.
     *
     * @param directoryPath directory path which is evaluated.
     * @return directory path with ending path separator.
     */
    public static String checkDirectoryPath( String directoryPath ) {
        if( directoryPath == null ) {
            return null;
        }
        // A trailing backslash is also accepted, so existing Windows-style paths are not given a
        // mixed "\\/" ending.
        if( !(directoryPath.endsWith( "/" ) || directoryPath.endsWith( "\\" )) ) {
            directoryPath = directoryPath + "/";
        }
        return directoryPath;
    }

    /**
     * Get the name of the file or the directory from the URI: /aaa/bbb/file.txt. Here it is "file.txt".
     *
     * @param uri a URI
     * @return the name of the file or the directory from the URI
     */
    public static String getNameFromURI( URI uri ) {
        String uriString = uri.getPath();
        return getNameFromPath( uriString );
    }

    /**
     * Get a base name of the given path.
     *
     * @param path the path from which the name is necessary
     * @return a base name of the path (last segment in the path).
     *         For a path &quot;aaa/bbb/file.txt&quot; it will be &quot;file.txt&quot;.
     *         For a path &quot;aaa/bbb/&quot; it will be &quot;bbb&quot;.
     */
    public static String getNameFromPath( String path ) {
        // Only one trailing separator is removed. For "a/b//" the result is the empty string.
        if( path.endsWith( "/" ) || path.endsWith( "\\" ) ) {
            path = path.substring( 0, path.length() - 1 );
        }

        int lastIndex1 = path.lastIndexOf( "/" );
        int lastIndex2 = path.lastIndexOf( "\\" );
        // The later of the two separators wins, so mixed separators work. If neither occurs, the
        // whole path is the name.
        int lastIndex = lastIndex1 > lastIndex2 ? lastIndex1 : lastIndex2;

        if( lastIndex != -1 ) {
            return path.substring( lastIndex + 1 );
        }
        return path;
    }
    
    /**
     * Decides if the scopes of the two passed paths are in the same tree.
     *
     * @param path1 The first path to compare.
     * @param path2 The second path to compare.
     * @return True, if the two paths have one tree.
     */
    public static boolean isScopesOverlapping( String path1, String path2 ) {
        // Both '/' and '\\' count as separators. Mixed paths like "/a\\b" split into the same
        // segments as "/a/b".
        Pattern pattern = Pattern.compile( "[/\\\\]" );
        PathParts pathParts1 = new PathParts( path1, pattern );
        PathParts pathParts2 = new PathParts( path2, pattern );
        // Both paths must be absolute. Otherwise the prefix comparison would relate paths anchored
        // at different places.
        if (!pathParts1.absolute || !pathParts2.absolute) {
            throw new IllegalArgumentException( DrivePlugin.MSG_SERVER.getMsg( "error.IAE.path.absolute" ) );
        }
        // The longer path goes first so that matchesSegments never indexes past the shorter
        // segment array. Equal sizes fall through to the second branch, which gives the same
        // result.
        if( pathParts1.getSize() > pathParts2.getSize() ) { // path 1 could be a longer branch
            return pathParts1.matchesSegments( pathParts2 );
        }
        return pathParts2.matchesSegments( pathParts1 );
    }

    /**
     * Split the path in its segments.
     *
     * @param path The path to split.
     * @param checkAbsolute if true an exception is thrown if the path is absolute.
     * @return The segments  of the path.
     */
    public static String[] getPathSegments( String path, boolean checkAbsolute ) {
        Pattern pattern = Pattern.compile( "[/\\\\]" );
        PathParts pathParts = new PathParts( path, pattern );
       
        // The flag rejects absolute paths, which despite its name means it requires a relative
        // path.
        if( checkAbsolute && pathParts.absolute ) {
            throw new IllegalArgumentException( DrivePlugin.MSG_SERVER.getMsg("error.IAE.path.relative",  path  ) );
        }
        return pathParts.getSegmentArray();
    }

    static private class PathParts {

            private String[] segments;

            private int firstIndex = -1;

            private int lastIndex = -1;

            private boolean absolute;

            PathParts( String path, Pattern pattern ) {
                path = path.trim(); // remove leading and trailing spaces
                // String.split drops trailing empty strings but keeps leading ones. A leading
                // separator therefore yields an empty first segment, and the absolute check
                // depends on it.
                this.segments = pattern.split( path );
                for( int i = 0; i < segments.length; i++ ) {
                    String string = segments[i];
                    // Blank segments only move firstIndex and lastIndex. Blank segments between
                    // them, as in "/a//b", stay in the range, so they take part in matching and
                    // are returned as segments.
                    if( string.trim().length() != 0 ) {
                        if( firstIndex == -1 ) {
                            firstIndex = i;
                        }
                        lastIndex = i;
                    }
                }
                
                // absolute if the path starts with a separator or the first segment contains a drive letter
                if( firstIndex > 0 || (firstIndex == 0 && segments[0].contains( ":" )) ) {
                    absolute = true;
                } else {
                    // Reached only when no segment has visible text, e.g. "/" or "\\". Those count
                    // as absolute because the whole trimmed path is a single separator. "//"
                    // splits to nothing and so stays relative.
                    absolute = (path.length() > 0) && pattern.matcher( path ).matches();
                }
               
            }

            private int getSize() {
                int length = 0;
                if (lastIndex != -1) {
                    // Counts every segment from the first non-blank one to the last. Example:
                    // "/a/b/" gives firstIndex 1 and lastIndex 2, so the size is 2. A path with no
                    // visible segment has size 0.
                    int lengthPath2 = lastIndex - firstIndex;
                    length = lengthPath2 + 1;
                }
                return length;
            }

            /**
             * The caller must pass the shorter path. Its segments are compared as a prefix of this
             * one with case-sensitive equals. A compare path of size 0 matches anything.
             */
            private boolean matchesSegments( PathParts comparePathParts ) {
                for( int i = 0; i < comparePathParts.getSize(); i++ ) {
                    int pos1 = this.firstIndex + i;
                    int pos2 = comparePathParts.firstIndex + i;
                    if( !this.segments[pos1].equals( comparePathParts.segments[pos2] ) ) {
                        return false;
                    }
                }
                return true;
            }
            
            private String[] getSegmentArray() {
                int size = getSize();
                String[] pathSegments = new String[size];
                for( int i = 0; i < size; i++ ) {
                    pathSegments[i] = segments[this.firstIndex + i];
                } 
                return pathSegments;
            }
    }
}

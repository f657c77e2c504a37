/*
 * Accepts directories and files whose lowercased extension is in a set built from one given
 * extension plus related ones. It labels itself with the description followed by the accepted
 * extensions. Both the set and the label are fixed after construction; the label is built on first
 * request and then cached.
 */
package com.inet.viewer.exportdlg;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter {

    /**
     * Keys are lowercased extensions; every value is this filter, so only whether a key is present
     * matters.
     */
    private Hashtable extensions = null;
    private String    description = null;
    private String    cachedDescription = null;

    /**
     * Never changed, so getDescription always appends the extension list.
     */
    private boolean   autoDescription = true;

    public ExtensionFileFilter(String extension, String description) {
        if (extension != null) {
            addExtension( extension );
            // Uses startsWith, so "htm" and "html" both add "html", and a duplicate key just
            // overwrites itself. csv adds txt, tab and asc; the four image types add zip.
            if (extension.startsWith( "htm" )) {
                addExtension( "html" );
            } else if (extension.startsWith( "csv" )) {
                addExtension( "txt" );
                addExtension( "tab" );
                addExtension( "asc" );
            } else if (extension.startsWith( "bmp" ) ||
                       extension.startsWith( "gif" ) ||
                       extension.startsWith( "jpg" ) ||
                       extension.startsWith( "png" )) {
                addExtension( "zip" );
            }
        }
        if (description != null) {
            setDescription( description );
        }
    }

    @Override
    public boolean accept(File f) {
        if (f != null) {
            if (f.isDirectory()) {
                // Directories are always accepted so the user can still move between folders.
                return true;
            }
            String extension = getExtension( f );
            if (extension != null && extensions.get( getExtension( f ) ) != null) {
                return true;
            }
        }

        return false;
    }

    private String getExtension(File f) {
        if (f != null) {
            String filename = f.getName();
            int i = filename.lastIndexOf( '.' );
            // Requires at least one character before and after the last dot: "Report.PDF" gives
            // "pdf", while ".profile" and "name." give null and are rejected.
            if (i > 0 && i < filename.length() - 1) {
                return filename.substring( i + 1 ).toLowerCase();
            }
        }
        return null;
    }

    private void addExtension(String extension) {
        if (extensions == null) {
            extensions = new Hashtable( 5 );
        }
        extensions.put( extension.toLowerCase(), this );
        // Clears the cached label so it is rebuilt with the new extension.
        cachedDescription = null;
    }

    @Override
    public String getDescription() {
        if (cachedDescription == null) {
            if (description == null || isAutoDescription()) {
                // With extension "csv" and description "CSV" this gives a label like "CSV (.csv,
                // .txt, .tab, .asc)"; the order follows the Hashtable's key order. Without a
                // description the label starts with "(".
                cachedDescription = description == null ? "(" : description + " (";
                // build the description from the extension list
                Enumeration extensionsEnumeration = extensions.keys();
                if (extensionsEnumeration != null) {
                    cachedDescription += "." + (String) extensionsEnumeration.nextElement();
                    while( extensionsEnumeration.hasMoreElements() ) {
                        cachedDescription += ", ." + (String) extensionsEnumeration.nextElement();
                    }
                }
                cachedDescription += ")";
            } else {
                cachedDescription = description;
            }
        }
        return cachedDescription;
    }

    private void setDescription(String description) {
        this.description = description;
        // Clears the cached label so the next getDescription rebuilds it.
        cachedDescription = null;
    }

    private boolean isAutoDescription() {
        return autoDescription;
    }
}

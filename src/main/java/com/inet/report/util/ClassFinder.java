package com.inet.report.util;

import com.inet.classloader.LoaderUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Database;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Driver;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Finds the classes of JDBC drivers and of databases (subclasses of {@link Database}) on the class path and
 * in the jar files of the library directories.
 */
public class ClassFinder {

    /**
     * Returns the JDBC drivers that the jar files name as service (META-INF/services/java.sql.Driver).
     *
     * @return the driver classes
     */
    public static Class<?>[] getAllDriverClassesWithServiceProvider() {
        // The linked set drops a driver class that is named as service more than once, and keeps
        // the order of discovery.
        Set<Class<?>> classes = new LinkedHashSet<>();
        ServiceLoader<Driver> loader = ServiceLoader.load( Driver.class, LoaderUtils.getUpdateableClassLoader() );
        // hasNext sits inside the try because reading a broken service entry can throw there, not
        // only in next.
        for( java.util.Iterator<ServiceLoader.Provider<Driver>> it = loader.stream().iterator(); ; ) {
            try {
                if( !it.hasNext() ) {
                    break;
                }
                // type() gives the class without creating a driver instance.
                classes.add( it.next().type() );
            } catch( Throwable e ) {
                // a broken service entry of one jar must not hide the others
                BaseUtils.debug( e );
            }
        }
        return classes.toArray( new Class<?>[classes.size()] );
    }

    /**
     * Searches the class path and the library directories for classes that implement {@link Driver} or
     * extend {@link Database}. Only classes whose simple name ends with "Driver" or starts with "Database"
     * are loaded to check them; abstract classes and interfaces are left out.
     *
     * @return the classes
     */
    public static Class<?>[] getAllDriverAndDatabaseClasses() {
        ClassLoader loader = LoaderUtils.getUpdateableClassLoader();
        Map<String, Class<?>> classes = new LinkedHashMap<>();
        for( File location : getLocations( loader ) ) {
            for( String className : listCandidates( location ) ) {
                // The first location that has a class name wins, and the class path comes before
                // the URLs of the loader.
                if( classes.containsKey( className ) ) {
                    continue;
                }
                try {
                    // With initialize false, static initializers do not run while the class is
                    // checked. A JDBC driver would otherwise register itself with DriverManager.
                    Class<?> clazz = Class.forName( className, false, loader );
                    if( !clazz.isInterface() && !Modifier.isAbstract( clazz.getModifiers() ) && Modifier.isPublic( clazz.getModifiers() )
                        && ( Driver.class.isAssignableFrom( clazz ) || Database.class.isAssignableFrom( clazz ) ) ) {
                        classes.put( className, clazz );
                    }
                } catch( Throwable e ) {
                    // a class that can't be linked is no candidate
                }
            }
        }
        return classes.values().toArray( new Class<?>[classes.size()] );
    }

    /**
     * The jar files and class folders of the class path and of the loader.
     *
     * @param loader the loader of the library directories
     * @return the locations
     */
    private static Set<File> getLocations( ClassLoader loader ) {
        Set<File> locations = new LinkedHashSet<>();
        // Empty entries, such as those from two separators in a row, are skipped.
        for( String entry : System.getProperty( "java.class.path", "" ).split( File.pathSeparator ) ) {
            if( !entry.isEmpty() ) {
                locations.add( new File( entry ) );
            }
        }
        if( loader instanceof URLClassLoader ) {
            for( URL url : ( (URLClassLoader)loader ).getURLs() ) {
                try {
                    // Only file URLs convert to a File; other schemes throw
                    // IllegalArgumentException and are left out.
                    locations.add( new File( url.toURI() ) );
                } catch( URISyntaxException | IllegalArgumentException e ) {
                    // no local file
                }
            }
        }
        return locations;
    }

    /**
     * Lists the names of the candidate classes of a jar file or class folder.
     *
     * @param location the jar file or folder
     * @return the class names
     */
    private static Set<String> listCandidates( File location ) {
        Set<String> names = new LinkedHashSet<>();
        if( location.isDirectory() ) {
            Path root = location.toPath();
            try( Stream<Path> files = Files.walk( root ) ) {
                // The relative path uses the platform separator; it is changed to '/' so folders
                // give the same names as jar entries.
                files.forEach( file -> addCandidate( root.relativize( file ).toString().replace( File.separatorChar, '/' ), names ) );
            } catch( IOException | RuntimeException e ) {
                BaseUtils.debug( e );
            }
        } else if( location.isFile() && location.getName().toLowerCase().endsWith( ".jar" ) ) {
            try( JarFile jar = new JarFile( location ) ) {
                for( Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    addCandidate( entries.nextElement().getName(), names );
                }
            } catch( IOException e ) {
                BaseUtils.debug( e );
            }
        }
        return names;
    }

    /**
     * Adds the class of a file name if it is a candidate.
     *
     * @param path the path of the file in the jar or folder, with '/'
     * @param names the class names
     */
    private static void addCandidate( String path, Set<String> names ) {
        // Names with '$' are nested or anonymous classes. Entries under META-INF, such as
        // versioned classes of a multi-release jar, are not candidates either.
        if( !path.endsWith( ".class" ) || path.indexOf( '$' ) >= 0 || path.startsWith( "META-INF/" ) ) {
            return;
        }
        // The 6 removed characters are ".class", so "com/x/MyDriver.class" becomes
        // "com.x.MyDriver".
        String className = path.substring( 0, path.length() - 6 ).replace( '/', '.' );
        // A class in the default package has no '.', so lastIndexOf gives -1 and the whole name is
        // kept.
        String simpleName = className.substring( className.lastIndexOf( '.' ) + 1 );
        if( simpleName.endsWith( "Driver" ) || simpleName.startsWith( "Database" ) ) {
            names.add( className );
        }
    }
}

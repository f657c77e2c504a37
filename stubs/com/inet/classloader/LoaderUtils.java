// Stand-in for the platform's LoaderUtils: loading of classes and resources, also from the jar files of the library directories, and safe XML factories.
package com.inet.classloader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;

/**
 * Loads classes and resources with the class loader of a caller and, for classes such as JDBC
 * drivers, with a class loader over the jar files in the directories of {@link ConfigKey#LIB_DIRECTORY}.
 * That loader is made anew when the jar files change.
 */
public class LoaderUtils {

    private static URLClassLoader updateableLoader;

    private static List<String>   loaderJars = new ArrayList<>();

    private static ClassLoader loaderOf( @Nullable Object caller ) {
        Class<?> clazz = caller == null ? LoaderUtils.class : caller instanceof Class ? (Class<?>)caller : caller.getClass();
        ClassLoader loader = clazz.getClassLoader();
        return loader != null ? loader : ClassLoader.getSystemClassLoader();
    }

    /**
     * Loads a class with the loader of the caller, the loader of the current thread or the loader of the library directories.
     * @param name the class name
     * @param caller the caller object or class
     * @return the class
     * @throws ClassNotFoundException if no loader finds the class
     */
    @Nonnull
    public static Class<?> classForName( @Nonnull String name, @Nullable Object caller ) throws ClassNotFoundException {
        try {
            return Class.forName( name, true, loaderOf( caller ) );
        } catch( ClassNotFoundException e ) {
            ClassLoader context = Thread.currentThread().getContextClassLoader();
            if( context != null ) {
                try {
                    return Class.forName( name, true, context );
                } catch( ClassNotFoundException e2 ) {
                    // try the library directories next
                    e.addSuppressed( e2 );
                }
            }
            return Class.forName( name, true, getUpdateableClassLoader() );
        }
    }

    /**
     * Loads a resource bundle with the loader of the caller.
     * @param baseName the base name
     * @param locale the locale
     * @param caller the caller object or class
     * @return the bundle
     * @throws java.util.MissingResourceException if there is no such bundle
     */
    @Nonnull
    public static ResourceBundle getBundle( @Nonnull String baseName, @Nonnull Locale locale, @Nullable Object caller ) {
        return ResourceBundle.getBundle( baseName, locale, loaderOf( caller ) );
    }

    /**
     * Finds a resource with the loader of the caller.
     * @param name the resource name
     * @param caller the caller object or class
     * @return the URL or null if there is no such resource
     */
    @Nullable
    public static URL getResource( @Nonnull String name, @Nullable Object caller ) {
        URL url = loaderOf( caller ).getResource( name );
        return url != null ? url : getUpdateableClassLoader().getResource( name );
    }

    /**
     * Finds all resources of a name with the loader of the caller.
     * @param name the resource name
     * @param caller the caller object or class
     * @return the URLs
     * @throws IOException if the search fails
     */
    @Nonnull
    public static Enumeration<URL> getResources( @Nonnull String name, @Nullable Object caller ) throws IOException {
        return loaderOf( caller ).getResources( name );
    }

    /**
     * Returns the loader over the jar files of the library directories; it is made anew when the
     * jar files have changed.
     * @return the loader
     */
    @Nonnull
    public static synchronized ClassLoader getUpdateableClassLoader() {
        List<URL> urls = new ArrayList<>();
        List<String> jarStates = new ArrayList<>();
        String dirs = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.LIB_DIRECTORY.getKey(), ConfigKey.LIB_DIRECTORY.getDefault() );
        if( dirs != null ) {
            for( String dir : dirs.split( "[;" + File.pathSeparator + "]" ) ) {
                File[] jars = dir.trim().isEmpty() ? null : new File( dir.trim() ).listFiles( ( d, n ) -> n.toLowerCase( Locale.ROOT ).endsWith( ".jar" ) );
                if( jars != null ) {
                    for( File jar : jars ) {
                        try {
                            urls.add( jar.toURI().toURL() );
                            jarStates.add( jar.getPath() + "@" + jar.lastModified() );
                        } catch( MalformedURLException e ) {
                            throw new IllegalStateException( e );
                        }
                    }
                }
            }
        }
        if( updateableLoader == null || !jarStates.equals( loaderJars ) ) {
            loaderJars = jarStates;
            updateableLoader = new URLClassLoader( urls.toArray( new URL[urls.size()] ), LoaderUtils.class.getClassLoader() );
        }
        return updateableLoader;
    }

    /**
     * Returns a DocumentBuilderFactory that reads no external entities.
     * @return the factory
     */
    @Nonnull
    public static DocumentBuilderFactory newDocumentBuilderFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setFeature( XMLConstants.FEATURE_SECURE_PROCESSING, true );
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
        } catch( ParserConfigurationException e ) {
            throw new IllegalStateException( e );
        }
        factory.setXIncludeAware( false );
        factory.setExpandEntityReferences( false );
        return factory;
    }

    /**
     * Returns a TransformerFactory that reads no external resources.
     * @return the factory
     */
    @Nonnull
    public static TransformerFactory newTransformerFactory() {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setAttribute( XMLConstants.ACCESS_EXTERNAL_DTD, "" );
        factory.setAttribute( XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "" );
        return factory;
    }
}

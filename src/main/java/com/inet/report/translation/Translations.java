/*
 * Stores a report's translations as raw properties bytes, keyed by a locale suffix such as
 * "_de_DE", with "" for the root locale, together with two options: a paragraph flag and a
 * resource bundle name. The package-private constructor fills the map from an RFReader and parses
 * the options XML, and saveTo writes both back through ReportWriter. Lookups go through findKey,
 * which walks from the most specific locale key to shorter ones. getResourceBundle stacks the
 * matching translation, the named bundle and the default bundle in a CompositeBundle, where the
 * first bundle holding a key wins. Setters change only the in-memory state, which reaches the
 * report when saveTo runs.
 */
package com.inet.report.translation;

import com.inet.annotations.PublicApi;
import com.inet.classloader.LoaderUtils;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.util.LocaleUtils;
import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.ParameterApplier;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.ReportWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.annotation.SuppressFBWarnings;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds all translations of a report
 */
@PublicApi
public class Translations implements Serializable
{
    /**
     * Each value is the bytes of one properties file, parsed anew on every lookup.
     */
    private final Hashtable<String, byte[]> data = new Hashtable<String, byte[]>();

    /**
     * When this is false no UseParagraph element is saved, so a reload leaves it false as well.
     */
    private boolean useParagraph;

    private String resourceBundleName;

    /**
     * Load all translations from reader
     * 
     * @param reader RFReader for loading the translations
     */
    Translations( RFReader reader )
    {
        // Without a reader the object starts with no translations and default options.
        if( reader == null )
        {
            return;
        }
        for( Map.Entry<String, byte[]> entry : reader.getNameToData().entrySet() )
        {
            // Only names of the form "Resources/translation_de.properties" are kept, here under
            // the key "_de". Other names map to null and are skipped.
            String key = toLocaleKey( entry.getKey() );
            if( key != null )
            {
                data.put( key, entry.getValue() );
            }
        }
        loadOptions( reader );
    }

    @SuppressFBWarnings(value = "XXE_DOCUMENT", justification = "the input stream is from an internal class")
    private void loadOptions( RFReader reader )
    {
        // If there is no options part, both options keep their defaults.
        byte[] options = reader.getTranslationOptions();
        if( options == null )
        {
            return;
        }
        try
        {
            InputStream input = new FastByteArrayInputStream( options );
            DocumentBuilderFactory dbf = LoaderUtils.newDocumentBuilderFactory();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse( input );
            NodeList childNodes = doc.getDocumentElement().getChildNodes();
            for( int i = 0; i < childNodes.getLength(); i++ )
            {
                Node item = childNodes.item( i );
                // Text and comment nodes between elements are skipped and unknown element names
                // are ignored. A repeated element overwrites the earlier value.
                if( item.getNodeType() != Node.ELEMENT_NODE )
                {
                    continue;
                }
                String name = item.getNodeName();
                String value = item.getTextContent();
                if( name.equals( "UseParagraph" ) )
                {
                    // parseBoolean gives false for anything other than "true", ignoring case.
                    useParagraph = Boolean.parseBoolean( value );
                }
                else
                    if( name.equals( "ResourceBundle" ) )
                    {
                        resourceBundleName = value;
                    }
            }
        }
        catch( Exception e )
        {
            // Any failure is only logged, and the options keep whatever values they had at that
            // point.
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Get resource bundle for a locale. The composite bundle contains the translated bundle from the report, the
     * configured resource bundle and the default bundle
     * 
     * @param loc Locale to get
     * @return ResourceBundle with all translated messages
     */
    public ResourceBundle getResourceBundle( Locale loc )
    {
        // The order of add calls sets precedence: the report translation first, then the named
        // bundle, then the default bundle.
        CompositeBundle composite = new CompositeBundle();
        String key = findKey( loc );
        if( key != null )
        {
            try
            {
                // The bundle gets the locale of the matched key, which can be less specific than
                // loc, for example "_de" for de_DE.
                composite.add( new LocalizedBundle( new FastByteArrayInputStream( data.get( key ) ), toLocale( key ) ) );
            }
            catch( IOException e )
            {
                BaseUtils.printStackTrace( e );
                // An unreadable report translation aborts the whole lookup instead of falling back
                // to the other bundles.
                return null;
            }
        }
        if( resourceBundleName != null && resourceBundleName.length() > 0 )
        {
            try
            {
                composite.add( LoaderUtils.getBundle( resourceBundleName, loc, this ) );
            }
            catch( Exception e )
            {
                // A missing or failing named bundle is logged and skipped, so the other bundles
                // still serve.
                BaseUtils.printStackTrace( e );
            }
        }
        composite.add( ParameterApplier.getDefaultResourceBundle( loc ) );
        // The composite is empty only when no translation matched and both other bundles were
        // null.
        if( composite.size() == 0 )
        {
            return null;
        }
        return composite;
    }

    /**
     * Get map with translated messages for a locale.<br>
     * null is returned if there are no translations for loc. So the default values of the report will be used.<br>
     * Keys in this map without translation will also default values of the report.
     * 
     * @param loc Locale to check
     * @return Map< String, String > with all translated messages
     */
    public Properties getTranslation( Locale loc )
    {
        // This uses the same fallback as getResourceBundle: de_DE falls back to de and then to the
        // root key.
        String key = findKey( loc );
        if( key == null )
        {
            return null;
        }
        byte[] content = data.get( key );
        if( content != null )
        {
            try
            {
                // A fresh Properties is parsed on every call, so changes to it do not reach the
                // stored bytes until it is passed to setTranslation.
                Properties data = new Properties();
                data.load( new FastByteArrayInputStream( content ) );
                return data;
            }
            catch( IOException e )
            {
                BaseUtils.printStackTrace( e );
            }
        }
        // This is also reached when loading fails, and callers cannot tell that case from a
        // missing translation.
        return null;
    }

    /**
     * set or remove translation for a locale
     * 
     * @param loc Locale to set
     * @param properties the properties to set
     */
    public void setTranslation( Locale loc, Properties properties )
    {
        try
        {
            // The key has the same form toLocaleKey produces, so entries set here are written by
            // saveTo under a name that a later load maps back to this key.
            String key = toKey( loc );
            if( properties == null )
            {
                // Passing null deletes the translation for exactly this locale; removing an absent
                // key does nothing.
                data.remove( key );
            }
            else
            {
                FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
                // Properties.store writes ISO-8859-1 with unicode escapes plus a timestamp comment
                // line. The bytes replace any earlier translation for this exact key, not for its
                // fallbacks.
                properties.store( baos, null );
                data.put( key, baos.toByteArray() );
            }
        }
        catch( IOException e )
        {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * Provides a list of available locales for constructing the translations
     * 
     * @return List<Locale> with locales
     */
    public List<Locale> getAvailableLocales()
    {
        // Each key becomes its locale, and the root key "" becomes Locale.ROOT. The order follows
        // the Hashtable and is not sorted.
        List<Locale> locales = new ArrayList<Locale>();
        for( String key : data.keySet() )
        {
            if( key != null )
            {
                locales.add( toLocale( key ) );
            }
        }
        return locales;
    }

    /**
     * set whether extra paragraph markers should be added or not
     * 
     * @param enable if true paragraph markers are added
     */
    public void setUseParagraph( boolean enable )
    {
        useParagraph = enable;
    }

    /**
     * @return true if extra paragraph markers should be written
     */
    public boolean isUseParagraph()
    {
        return useParagraph;
    }

    /**
     * Set the name of the java resource bundle
     * 
     * @param bundle the name of the resource bundle
     */
    public void setResourceBundleName( String bundle )
    {
        // A null or empty name leaves the extra bundle out of getResourceBundle and out of the
        // saved options.
        resourceBundleName = bundle;
    }

    /**
     * @return the name of the resource bundle
     */
    public String getResourceBundleName()
    {
        return resourceBundleName;
    }

    private Locale toLocale( String key )
    {
        // The empty key stands for the root translation.
        if( "".equals( key ) )
        {
            return Locale.ROOT;
        }
        // Leading underscores are stripped so that "_de_DE" is parsed as "de_DE".
        while( key.startsWith( "_" ) )
        {
            key = key.substring( 1 );
        }
        return LocaleUtils.valueOf( key );
    }

    private String toLocaleKey( String name )
    {
        // For example, "Resources/translation_fr.properties" gives "_fr" and
        // "Resources/translation.properties" gives "" for the root.
        if( name.startsWith( "Resources/translation" ) && name.endsWith( ".properties" ) )
        {
            return name.substring( "Resources/translation".length(),
                    name.length() - ".properties".length() );
        }
        return null;
    }

    private String toKey( Locale loc )
    {
        // Locale.toString joins language, country and variant with underscores, as in "de_DE". The
        // added leading underscore matches the file name suffix, and the root locale yields "".
        String key = loc.toString();
        if( key.length() > 0 )
        {
            return "_" + key;
        }
        return "";
    }

    private String findKey( Locale loc )
    {
        String key = toKey( loc );
        // Cuts off the last "_" segment until a stored key is found. For example, "_de_DE" tries
        // "_de" and then "". When "" is also missing, lastIndexOf finds no underscore and null is
        // returned.
        while( data.get( key ) == null )
        {
            int index = key.lastIndexOf( '_' );
            if( index < 0 )
            {
                return null;
            }
            key = key.substring( 0, index );
        }
        return key;
    }

    void saveTo( Engine engine )
    {
        // Each translation is written separately, so one failing entry is logged and the rest are
        // still written.
        for( Map.Entry<String, byte[]> entry : data.entrySet() )
        {
            String key = entry.getKey();
            if( key != null )
            {
                try
                {
                    ReportWriter.writeTranslation( engine, key, entry.getValue() );
                }
                catch( IOException e )
                {
                    BaseUtils.printStackTrace( e );
                }
            }
        }
        saveOptions( engine );
    }

    private void saveOptions( Engine engine )
    {
        DocumentBuilder db = null;
        try
        {
            DocumentBuilderFactory dbf = LoaderUtils.newDocumentBuilderFactory();
            db = dbf.newDocumentBuilder();
        }
        catch( ParserConfigurationException e )
        {
            BaseUtils.printStackTrace( e );
            return;
        }
        Document doc = db.newDocument();
        Element options = doc.createElement( "Options" );
        doc.appendChild( options );
        options.setAttribute( "xmlns", "https://www.vendor.example:options:1.0" );
        boolean notEmpty = false;
        // A false flag is not written. loadOptions defaults it to false, so the flag has the same
        // value after a reload.
        if( useParagraph )
        {
            Element useParagraph = doc.createElement( "UseParagraph" );
            useParagraph.setTextContent( Boolean.toString( this.useParagraph ) );
            options.appendChild( useParagraph );
            notEmpty = true;
        }
        // An empty name is treated like null and not written.
        if( resourceBundleName != null && resourceBundleName.length() > 0 )
        {
            Element bundle = doc.createElement( "ResourceBundle" );
            bundle.setTextContent( resourceBundleName );
            options.appendChild( bundle );
            notEmpty = true;
        }
        // With neither option set, no options part is written at all.
        if( !notEmpty )
        {
            return;
        }
        try
        {
            TransformerFactory tf = LoaderUtils.newTransformerFactory();
            Transformer transformer = tf.newTransformer();
            FastByteArrayOutputStream data = new FastByteArrayOutputStream();
            // The XML is serialized through a UTF-8 writer into memory and then handed to
            // ReportWriter as bytes.
            StreamResult result = new StreamResult( new UTF8StreamWriter( data ) );
            DOMSource source = new DOMSource( doc );
            transformer.transform( source, result );
            ReportWriter.writeOptions( engine, data.toByteArray() );
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * A ResourceBundle with a Locale
     */
    private static class LocalizedBundle extends PropertyResourceBundle
    {
        /**
         * getLocale reports this locale, so CompositeBundle can report the matched translation's
         * locale.
         */
        private final Locale locale;

        /**
         * @param rt input stream which contains only tranlsated messages
         * @param locale the locale for the translation
         * @throws IOException if reading the bytes fails
         */
        public LocalizedBundle( InputStream rt, Locale locale ) throws IOException
        {
            super( rt );
            this.locale = locale;
        }

        /**
         * @return the locale of this bundle or null if locale is not known
         */
        public Locale getLocale()
        {
            return locale;
        }
    }

    /**
     * Composite of several resource bundles. The first bundle which knows the key will be used.
     */
    private static class CompositeBundle extends ResourceBundle
    {
        private ArrayList<ResourceBundle> bundles = new ArrayList<ResourceBundle>();

        void add( ResourceBundle bundle )
        {
            // Null bundles, such as a default bundle that does not exist, are dropped so that size
            // counts only real bundles.
            if( bundle == null )
            {
                return;
            }
            bundles.add( bundle );
        }

        /**
         * @return amount of resource bundles
         */
        int size()
        {
            return bundles.size();
        }

        /**
         * @see java.util.ResourceBundle#getLocale()
         */
        @Override
        public Locale getLocale()
        {
            // The first bundle with a known locale wins, which is the report translation when one
            // matched.
            for( ResourceBundle bundle : bundles )
            {
                Locale locale = bundle.getLocale();
                if( locale != null )
                {
                    return locale;
                }
            }
            return null;
        }

        /**
         * @see java.util.ResourceBundle#getKeys()
         */
        @Override
        public Enumeration<String> getKeys()
        {
            return new Enumeration<String>()
            {
                private String pending;

                // Keys already returned from an earlier bundle are suppressed, so each key is
                // enumerated once even if several bundles define it.
                private HashSet<String> doubleChecker = new HashSet<String>();

                private Enumeration<String> enumerator;

                // This is the index of the next bundle whose keys are still to be enumerated.
                private int bundle;

                public boolean hasMoreElements()
                {
                    // pending holds a key already fetched but not yet returned, so repeated
                    // hasMoreElements calls do not skip keys.
                    while( pending == null )
                    {
                        if( enumerator == null )
                        {
                            if( bundles.size() <= bundle )
                            {
                                return false;
                            }
                            enumerator = bundles.get( bundle++ ).getKeys();
                        }
                        while( pending == null && enumerator.hasMoreElements() )
                        {
                            pending = enumerator.nextElement();
                            if( doubleChecker.add( pending ) )
                            {
                                return true;
                            }
                            pending = null;
                        }
                        // The current bundle is exhausted, and the outer loop moves on to the next
                        // one.
                        enumerator = null;
                    }
                    return pending != null;
                }

                /**
                 * @see java.util.Enumeration#nextElement()
                 */
                public String nextKey()
                {
                    if( hasMoreElements() )
                    {
                        String key = pending;
                        pending = null;
                        return key;
                    }
                    // This is reached once every bundle's keys are used up, as the Enumeration
                    // contract requires.
                    throw new NoSuchElementException();
                }

                @Override
                public String nextElement()
                {
                    return nextKey();
                }
            };
        }

        /**
         * @see java.util.ResourceBundle#handleGetObject(java.lang.String)
         */
        @Override
        protected Object handleGetObject( String key )
        {
            if( key == null )
            {
                return null;
            }
            // Bundles are asked in the order they were added. getString throws for a key a bundle
            // lacks, which moves the search on to the next bundle.
            for( ResourceBundle bundle : bundles )
            {
                try
                {
                    return bundle.getString( key );
                }
                catch( MissingResourceException ex )
                {
                    // continue with next resource bundle
                }
            }
            // An unknown key returns the key itself, so lookups through this bundle show the raw
            // key instead of failing with MissingResourceException.
            return key;
        }
    }

}

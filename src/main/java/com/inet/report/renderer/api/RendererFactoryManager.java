/*
 * Builds, once per JVM, a lookup from export format names to the RendererFactory that handles each
 * one, plus a small table of fixed client commands. The private constructor registers the built-in
 * factories first and then those the server plugin manager supplies, and it fails on any format
 * claimed twice. Format lookups try an exact key first, then a prefix match among formats whose
 * factory allows partial matching. reportFileToInitParam uses the same map to rewrite request
 * properties when a report name ends in a format extension. getToClientHandlerByCommand checks the
 * fixed command table first and then treats the command as a format name.
 */
package com.inet.report.renderer.api;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.renderer.api.commands.ExportAllCmd;
import com.inet.report.renderer.api.commands.GroupTreeCommand;
import com.inet.report.renderer.api.commands.PageCountCommand;
import com.inet.report.renderer.api.commands.PageDataCommand;
import com.inet.report.renderer.api.commands.PageLimitCommand;
import com.inet.report.renderer.api.implementation.CsvRendererFactory;
import com.inet.report.renderer.api.implementation.DataRendererFactory;
import com.inet.report.renderer.api.implementation.DatabaseReportDataRendererFactory;
import com.inet.report.renderer.api.implementation.DocxRendererFactory;
import com.inet.report.renderer.api.implementation.EmailRendererFactory;
import com.inet.report.renderer.api.implementation.HtmlRendererFactory;
import com.inet.report.renderer.api.implementation.HtmlZipRendererFactory;
import com.inet.report.renderer.api.implementation.ImageRendererFactory;
import com.inet.report.renderer.api.implementation.JraRendererFactory;
import com.inet.report.renderer.api.implementation.JavaRendererFactory;
import com.inet.report.renderer.api.implementation.JsonRendererFactory;
import com.inet.report.renderer.api.implementation.OdsRendererFactory;
import com.inet.report.renderer.api.implementation.OdtRendererFactory;
import com.inet.report.renderer.api.implementation.PdfRendererFactory;
import com.inet.report.renderer.api.implementation.PostScriptRendererFactory;
import com.inet.report.renderer.api.implementation.RtfRendererFactory;
import com.inet.report.renderer.api.implementation.SvgRendererFactory;
import com.inet.report.renderer.api.implementation.TxtRendererFactory;
import com.inet.report.renderer.api.implementation.XmlRendererFactory;
import com.inet.report.renderer.api.implementation.XlsRendererFactory;
import com.inet.report.renderer.api.implementation.XlsxRendererFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This Class should fetch all plugin service for the ToClientCmd Plugin and use them when needed.
 *
 */
@InternalApi
public class RendererFactoryManager
{

    /**
     * Created eagerly when the class is initialized, so a duplicate format in the constructor
     * surfaces as a failure of that initialization rather than on a later call.
     */
    @Nonnull
    private static final RendererFactoryManager INSTANCE = new RendererFactoryManager();

    /**
     * Fallback for the "init" property in reportFileToInitParam when the matched factory returns
     * no init format.
     */
    private static final ConfigValue<String> DEFAULT_FORMAT = new ConfigValue<>( ConfigKey.DEFAULT_RENDERING_FORMAT );

    /**
     * Sorts keys by length first and then alphabetically, for example "ps" before "pdf" before
     * "html". Only identical strings compare as equal, so distinct formats never collide. Both the
     * entry set view and the extension scan in reportFileToInitParam see shorter format names
     * first.
     */
    private final Map<String, RendererFactory> map = new TreeMap<>( ( f, s ) -> {
        int c = Integer.compare( f.length(), s.length() );
        return c != 0 ? c : f.compareTo( s );
    } );

    /**
     * Kept in registration order; getDocumentRenderer(String) takes the first prefix in this list
     * that matches, so an earlier-registered format wins when two prefixes both fit.
     */
    private final List<String> partialMatching = new ArrayList<>();

    /**
     * Fixed command names that getToClientHandlerByCommand resolves before it consults any
     * factory.
     */
    private final HashMap<String, ToClientCmd> exportCcl;

    /**
     * Singleton constructor.
     */
    private RendererFactoryManager()
    {
        // Built-ins go first and plugin factories are appended, so the loop below sees them in
        // that order.
        List<RendererFactory> factories = createDefaultFactories();

        factories.addAll( ServerPluginManager.getInstance().get( RendererFactory.class ) );

        for( RendererFactory rendDoc : factories )
        {
            for( String format : rendDoc.getSupportedFormats() )
            {
                // Catches a clash between two factories and also a format listed twice by the same
                // factory.
                if( map.containsKey( format ) )
                {
                    throw new IllegalStateException( "Duplicate format definition: " + format );
                }
                map.put( format, rendDoc );
                // Recorded per format, so only the formats of factories that opt in can be matched
                // by prefix.
                if( rendDoc.allowsPartialFormatMatching() )
                {
                    partialMatching.add( format );
                }
            }

        }

        exportCcl = new HashMap<>();
        exportCcl.put( "get_pg", new PageDataCommand() );
        exportCcl.put( "get_pg_count", new PageCountCommand() );
        exportCcl.put( "get_grouptree", new GroupTreeCommand() );
        exportCcl.put( "get_pg_limit", new PageLimitCommand() );
        // ExportAllCmd is abstract, so an anonymous subclass is needed here. toClientExport uses
        // its mime type whenever the request properties carry no "content" value.
        exportCcl.put( "export", new ExportAllCmd()
        {
            @Override
            public @Nonnull String getMimeType()
            {
                return "application/crystalclear";
            }
        } );
    }

    /**
     * @return the singleton instance.
     */
    public static @Nonnull RendererFactoryManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Fetch all installed RendererDocument.
     *
     * @return all DocumentRenderer
     */
    public @Nonnull Set<Map.Entry<String, RendererFactory>> getDocumentRenderer()
    {
        // Read-only view of the live map, iterated in the length-then-name order of its
        // comparator.
        return Collections.unmodifiableSet( map.entrySet() );
    }

    /**
     * The requested RendererDocument.
     *
     * @param exportFormat
     *            the format that needed.
     * @return the RendererDocument for the format.
     * @throws IllegalStateException
     *             if exportFormat is unknown
     */
    public @Nonnull RendererFactory getDocumentRenderer( @Nonnull String exportFormat ) throws IllegalStateException
    {
        // An exact key always wins over a prefix match.
        RendererFactory factory = map.get( exportFormat );
        if( factory == null )
        {
            for( String key : partialMatching )
            {
                // A request such as "fmt2" resolves to the factory of a partial-matching key
                // "fmt".
                if( exportFormat.startsWith( key ) )
                {
                    factory = map.get( key );
                    break;
                }
            }
            if( factory == null )
            {
                // Callers of getToClientHandlerByCommand receive this exception too when a command
                // is neither fixed nor a known format.
                throw new IllegalStateException( "Unknown format: " + exportFormat );
            }
        }
        return factory;
    }

    /**
     * If the client sent a report value with a file ending of a supported format, the init parameter is set to the
     * init format of that RendererFactory and the report is renamed to ".rpt".
     *
     * @param ext
     *            the report file name
     * @param props
     *            the client properties
     * @return the real report file ending.
     */
    public @Nonnull String reportFileToInitParam( @Nonnull String ext, @Nonnull Properties props )
    {
        // Without a dot there is no extension, so the properties are left untouched and "" is
        // returned.
        int index = ext.lastIndexOf( "." );
        if( index < 0 )
        {
            return "";
        }
        Map.Entry<String, RendererFactory> foundFormat = null;
        for( Map.Entry<String, RendererFactory> factory : map.entrySet() )
        {
            // Only formats whose factory gives a non-empty init format qualify, and the first
            // match in map order is used. For example, "sales.fmt" matches the key "fmt".
            if( ext.endsWith( "." + Objects.requireNonNull( factory.getKey() ) )
                && !StringFunctions.isEmpty( factory.getValue().getInitFormat( factory.getKey() ) ) )
            {
                foundFormat = factory;
                break;
            }
        }

        if( foundFormat == null )
        {
            // If no format matches, the lower-cased text after the last dot is returned, for
            // example "a.RPT" gives "rpt".
            return ext.substring( Math.min( index + 1, ext.length() ) ).toLowerCase();
        }

        // set the init format only if neither a command nor an export format was requested
        if( props.get( "cmd" ) == null && props.get( "export_fmt" ) == null )
        {
            // Only set when the client asked for neither a command nor an export format, so an
            // explicit request is never overridden.
            props.put( "init", Objects.requireNonNullElse( foundFormat.getValue().getInitFormat( foundFormat.getKey() ),
                                                          DEFAULT_FORMAT.get() ) );
        }
        // Removes only the key's characters and keeps the dot, so "sales.fmt" becomes "sales." +
        // "rpt" = "sales.rpt".
        props.put( "report",
                   ext.substring( 0, ext.length() - foundFormat.getKey().length() ) + "rpt" );
        return "rpt";
    }

    /**
     * Get the toClientHander for a command if this command is from a ToClientCmd.
     *
     * @param cmd
     *            the command for the toClientHander.
     * @return the ToClientHandler or null if the command is empty.
     */
    public @Nullable ToClientCmd getToClientHandlerByCommand( @Nullable String cmd )
    {
        // A null or empty command yields null, not an exception.
        if( StringFunctions.isEmpty( cmd ) )
        {
            return null;
        }
        // Fixed commands take precedence, so a format with one of these names would never be
        // reached here.
        ToClientCmd command = exportCcl.get( cmd );
        if( command != null )
        {
            return command;
        }
        // Any other command is taken as a format name; an unknown name throws
        // IllegalStateException, and the factory itself may still return null.
        return getDocumentRenderer( Objects.requireNonNull( cmd ) ).getToClientCmd( cmd );
    }

    /**
     * The order of this list sets the order of partialMatching among the built-ins.
     */
    private List<RendererFactory> createDefaultFactories()
    {
        List<RendererFactory> list = new ArrayList<RendererFactory>();
        list.add( new HtmlRendererFactory() );
        list.add( new HtmlZipRendererFactory() );
        list.add( new PdfRendererFactory() );
        list.add( new DocxRendererFactory() );
        list.add( new TxtRendererFactory() );
        list.add( new RtfRendererFactory() );
        list.add( new ImageRendererFactory() );
        list.add( new PostScriptRendererFactory() );
        list.add( new EmailRendererFactory() );
        list.add( new JavaRendererFactory() );
        list.add( new OdsRendererFactory() );
        list.add( new OdtRendererFactory() );
        list.add( new XlsxRendererFactory() );
        list.add( new CsvRendererFactory() );
        list.add( new DatabaseReportDataRendererFactory() );
        list.add( new DataRendererFactory() );
        list.add( new JsonRendererFactory() );
        list.add( new SvgRendererFactory() );
        list.add( new XlsRendererFactory() );
        list.add( new XmlRendererFactory() );
        list.add( new JraRendererFactory() );
        return list;
    }
}

package com.inet.report.prompt;

import com.inet.annotations.InternalApi;
import com.inet.cache.MemoryStoreMap;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.DefaultValue;
import com.inet.report.DynamicValueProvider;
import com.inet.report.Engine;
import com.inet.report.EngineBundle;
import com.inet.report.ParameterApplier;
import com.inet.report.PromptField;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportGenerator;
import com.inet.report.cache.Cache;
import com.inet.report.cache.EngineFactory;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.util.EngineUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Creates prompts like {@link DefaultValue}, {@link LocalizedKey} and prompt validation.
 * 
 */
@InternalApi
public class PromptManager
{

    /**
     * The instance of this class
     */
    private static PromptManager instance;

    /**
     * Used to cache the {@link ReportGenerator} for the requested values
     */
    private MemoryStoreMap<ReportCacheKey, ReportGenerator> generatorCache = new MemoryStoreMap<>(60, true);

    /**
     * Gets the instance of this class
     * 
     * @return the only instance of this class
     */
    public static PromptManager getInstance()
    {
        // Double-checked lazy creation. The field is not volatile, so the unlocked first check
        // relies on the JVM for visibility of the constructed instance.
        if( instance == null )
        {
            synchronized( PromptManager.class )
            {
                if( instance == null )
                {
                    instance = new PromptManager();
                }
            }
        }
        return instance;
    }

    /**
     * Remove the requested report from the cache.
     * 
     * @param props the request parameters the defining hash code
     * @throws ReportException if an error occurs
     */
    public void reset( @Nonnull Map<String, String> props ) throws ReportException
    {
        Properties properties = buildProperties( props );
        PropertiesChecker propertiesChecker = Cache.getPropertiesChecker();
        EngineFactory engineFactory = resolveEngineFactory( properties );
        HttpServletRequest sessionRequest = SessionStore.getHttpServletRequest();
        // The key must be built from the same inputs as in getReportGenerator, or the entry to
        // remove would not be found.
        ReportCacheKey key = Cache.getCache().createKey( properties, propertiesChecker, engineFactory, sessionRequest );
        generatorCache.remove( key );
    }

    /**
     * Resolve the {@link EngineFactory} to use for the current request. For ADHOC reports the factory bound to the
     * HTTP session is returned if available, otherwise the factory from the {@link Cache} is used.
     *
     * @param properties the report properties used to determine the export peer
     * @return the {@link EngineFactory} to use (never null)
     */
    private @Nonnull EngineFactory resolveEngineFactory( Properties properties )
    {
        String aj = properties.getProperty( "ajaxpeer" );
        // Only peers whose name starts with "adhoc" look up a factory in the HTTP session. If the
        // session has none, the shared cache factory is used.
        if( aj != null && aj.startsWith( "adhoc" ) )
        {
            EngineFactory adhocFactory = (EngineFactory)SessionStore.getHttpSession()
                                                                    .getAttribute( EngineFactory.class.getSimpleName() );
            if( adhocFactory != null )
            {
                return adhocFactory;
            }
        }
        return Cache.getEngineFactory();
    }

    /**
     * Gets the {@link com.inet.report.ReportGenerator} for the given properties
     * 
     * @param props the request parameters the defining hash code
     * @return the {@link com.inet.report.ReportGenerator} for the given properties
     * @throws ReportException if an error occurs
     */
    private @Nonnull ReportGenerator getReportGenerator( @Nonnull Map<String, String> props ) throws ReportException
    {
        Properties properties = buildProperties( props );
        EngineFactory engineFactory = resolveEngineFactory( properties );
        HttpServletRequest sessionRequest = SessionStore.getHttpServletRequest();
        PropertiesChecker propertiesChecker = Cache.getPropertiesChecker();

        ReportCacheKey key = Cache.getCache().createKey( properties, propertiesChecker, engineFactory, sessionRequest );

        // Between get and put there is no lock, so two threads can both create a generator for one
        // key. The later put wins.
        ReportGenerator generator = generatorCache.get( key );
        if( generator == null )
        {
            generator = EngineUtils.createReportGenerator( properties, propertiesChecker, engineFactory,
                                                           sessionRequest );
            generatorCache.put( key, generator );
        }
        return generator;
    }

    /**
     * Gets the {@link DefaultValue}s for the given prompt field. If a filter is applied the default values will be
     * filtered.
     * 
     * @param request the request parameters with all information
     * @return the default values and description
     * @throws ReportException if an error occurs
     */
    public @Nonnull List<LocalizedKey> getDefaultValues( DefaultValuesQuery request ) throws ReportException
    {
        ReportGenerator reportGenerator = getReportGenerator( request.reportProps );
        // An EngineBundle is rendered through its first engine. Any other generator is cast
        // directly to Engine.
        Engine engine = reportGenerator instanceof EngineBundle ? ((EngineBundle)reportGenerator).getEngine0()
                        : (Engine)reportGenerator;
        PromptField promptField = reportGenerator.getPromptField( request.promptName );
        @SuppressWarnings( "null" )
        List<LocalizedKey> result = new ArrayList<>();
        DefaultValueFilter filter;
        // The cached generator is shared between requests. Setting prompts, reading defaults and
        // resetting must happen as one unit, or another thread's prompt values would mix in.
        synchronized( reportGenerator )
        {
            filter = new DefaultValueFilter( promptField, request.filter, engine );

            // apply the prompt values of the request before the default values are read
            if( request.promptValues != null )
            {
                for( Entry<String, String> e : request.promptValues.entrySet() )
                {
                    try
                    {
                        // A value that cannot be set is skipped, so the default values are read
                        // with the remaining prompts only.
                        reportGenerator.setPrompt( e.getKey(), e.getValue() );
                    }
                    catch( ReportException ex )
                    {
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( ex );
                        }
                    }
                }
            }
            DynamicValueProvider dynamicValueProvider = promptField.getDefaultValueProvider();
            // Without a provider the static list is used. With a provider and no filter, the
            // static list is also used, but only when the requested range ends at index 1000 or
            // below; any filter, or a larger range, goes to the provider.
            if( dynamicValueProvider == null
                || StringFunctions.isEmpty( request.filter ) && request.toIndex <= 1000 )
            {
                DefaultValue[] defaultValues = promptField.getDefaultValues();
                if( defaultValues != null )
                {
                    for( DefaultValue defaultValue : defaultValues )
                    {
                        LocalizedKey localizedKey = filter.toLocalizedKey( defaultValue );
                        if( localizedKey != null )
                        {
                            result.add( localizedKey );
                        }
                    }
                    // Both bounds are clamped to the list size. For example, fromIndex 40 and
                    // toIndex 60 on 25 matches gives the empty range 25..25. A fromIndex greater
                    // than toIndex would still throw.
                    result = result.subList( Math.min( request.fromIndex, result.size() ),
                                             Math.min( request.toIndex, result.size() ) );
                }
            }
            else
            {
                // A one-element array lets the lambda decrement the skip count. Only values that
                // pass the filter count toward the skip. With fromIndex 10, the first 10 matches
                // are dropped.
                int[] skip = new int[]{ request.fromIndex };
                int maxItems = request.toIndex - request.fromIndex;
                List<LocalizedKey> collected = result;
                dynamicValueProvider.getDefaultValues( defaultValue -> {
                    LocalizedKey localizedKey = filter.toLocalizedKey( defaultValue );
                    if( localizedKey != null && skip[0]-- <= 0 )
                    {
                        collected.add( localizedKey );
                        // Returning false stops the provider once maxItems entries are collected.
                        // If maxItems is zero or less, the first match is still added before
                        // stopping.
                        return collected.size() < maxItems;
                    }
                    return true;
                } );
            }
            // The prompt values applied above are reset again. The generator is cached and shared,
            // so values from one request must not stay on it for the next.
            if( request.promptValues != null )
            {
                for( Entry<String, String> e : request.promptValues.entrySet() )
                {
                    resetPromptValue( reportGenerator, e.getKey() );
                }
            }
        }
        // Runs after the synchronized block and only for the first page, so later pages never
        // repeat the added entries. Both literals are appended only if no existing key already
        // equals them.
        if( promptField.getPromptType() == 8 && promptField.isEditable() && request.fromIndex == 0 )
        {
            // editable prompts of this type should have true and false as default values
            for( String v : new String[]{ "false", "true" } )
            {
                boolean contains = false;

                for( @SuppressWarnings( "null" ) LocalizedKey key : result )
                {
                    if( Objects.equals( key.getKey(), v ) )
                    {
                        contains = true;
                        break;
                    }
                }
                if( !contains )
                {
                    result.add( new LocalizedKey( v, filter.format( Boolean.valueOf( v ) ) ) );
                }
            }
        }
        return result;
    }

    /**
     * Validates the given {@link com.inet.report.prompt.DefaultValuesQuery#promptValues}. The returned map contains
     * the name of the Prompt as key and the error message as value.
     * 
     * @param request the request parameters with all information
     * @return an empty map on success otherwise the map containing the error messages
     * @throws ReportException if an error occurs
     */
    public @Nonnull Map<String, String> validate( DefaultValuesQuery request ) throws ReportException
    {
        Map<String, String> result = new HashMap<>();

        ReportGenerator reportGenerator = getReportGenerator( request.reportProps );
        synchronized( reportGenerator )
        {
            // Here promptValues must not be null, unlike in getDefaultValues.
            for( Entry<String, String> e : request.promptValues.entrySet() )
            {
                String name = e.getKey();
                PromptField promptField = reportGenerator.getPromptField( name );
                if( promptField != null )
                {
                    reportGenerator.setPrompt( name, e.getValue() );
                    try
                    {
                        Object value = promptField.getValue();
                        // The value read back from the field is stored as its prompt value. A
                        // conversion failure is reported in the map for that prompt name.
                        promptField.setPromptValue( value );
                        int count = promptField.getDefaultValueCount();
                        if( !promptField.isEditable() && value == null && count > 0 )
                        {
                            // Searches for a default entry whose value is null. If one exists, an
                            // empty value counts as a valid choice.
                            int index = 0;
                            for( ; index < count; index++ )
                            {
                                if( promptField.getDefaultValue( index ).getValue() == null )
                                {
                                    break;
                                }
                            }
                            if( index == count )
                            {
                                // a non editable prompt without an empty default value needs a value
                                result.put( name, ReportErrorCode.NeedPrompts.getMsg( name ) );
                            }
                        }
                    }
                    catch( Exception ex )
                    {
                        // Any failure becomes the message for this prompt. The prompt value is
                        // still reset below.
                        result.put( name, ex.getMessage() );
                    }
                    try
                    {
                        ParameterApplier.resetPromptValue( promptField );
                    }
                    catch( ReportException ex )
                    {
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( ex );
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Create the properties from the request parameters and add some additional one.
     * 
     * @param src the request parameters
     * @return properties with values from the source plus the flag for an html export
     */
    private Properties buildProperties( @Nonnull Map<String, String> src )
    {
        Properties properties = new Properties();
        properties.put( "locale", ClientLocale.getThreadLocale().toString() );
        for( Entry<String, String> e : src.entrySet() )
        {
            // Keys starting with "prompt" are left out, so prompt values do not change the cache
            // key. They are applied separately per request.
            if( !e.getKey().startsWith( "prompt" ) )
            {
                properties.setProperty( e.getKey(), e.getValue() );
            }
        }
        // Set last so a request parameter cannot override the html export format.
        properties.put( "export_fmt", "html" );
        return properties;
    }

    /**
     * Creates the prompts of the given report.
     * 
     * @param props the request parameters
     * @return the list of prompts
     * @throws ReportException if the report cannot be opened
     */
    public Prompt @Nonnull [] createSerializablePrompts( Map<String, String> props ) throws ReportException
    {
        ReportGenerator reportGenerator = getReportGenerator( props );
        Properties properties = new Properties();
        properties.putAll( props );

        synchronized( reportGenerator )
        {
            // Prompts from the request are applied to the shared generator under its lock before
            // the prompt list is read.
            try
            {
                ParameterApplier.applyPrompts( reportGenerator, properties );
                return EngineUtils.createSerializablePrompts( reportGenerator );
            }
            finally
            {
                // The generator is cached and shared, so the applied prompt values are reset again.
                for( String key : props.keySet() )
                {
                    if( key.toLowerCase().startsWith( "prompt" ) )
                    {
                        resetPromptValue( reportGenerator, key.substring( 6 ) );
                    }
                }
            }
        }
    }

    /**
     * Resets the value of the named prompt of the shared generator, if it has such a prompt.
     * 
     * @param reportGenerator the cached generator
     * @param name the name of the prompt
     * @throws ReportException if the prompts of the generator cannot be read
     */
    private static void resetPromptValue( ReportGenerator reportGenerator, String name ) throws ReportException
    {
        PromptField pf = reportGenerator.getPromptField( name );
        if( pf != null )
        {
            try
            {
                ParameterApplier.resetPromptValue( pf );
            }
            catch( ReportException ex )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( ex );
                }
            }
        }
    }

    /**
     * Get the user visible representation value of the default value
     * 
     * @param value the internal value
     * @param engine the source engine
     * @param promptField the prompt
     * @return the visible representation value
     * @throws ReportException if the prompt field cannot be applied to the engine
     */
    public String getDisplayValue( Object value, @Nonnull Engine engine, @Nonnull PromptField promptField )
                                                                                                           throws ReportException
    {
        return new DefaultValueFilter( promptField, null, engine ).format( value );
    }
}

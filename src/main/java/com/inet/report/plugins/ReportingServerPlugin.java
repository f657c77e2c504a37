/*
 * Registers the reporting engine with the plugin system in phases: preInit sets configuration
 * defaults and a migrator, registerHelp and registerExtension add help pages, loggers, servlets,
 * structure providers, themes and optional integrations, and init finishes the drive integration
 * and warms the permission checker. Most registrations depend on the active core plugin id:
 * reporting and designer cores get the application-specific parts, and any core whose id does not
 * start with "pdfc" gets the viewer, configuration and integration parts. Integrations with
 * webapi.core, repository and drive run only when those plugins are loaded. The driveExtension
 * field carries state from registerExtension to init.
 */
package com.inet.report.plugins;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigurationManager;
import com.inet.config.recovery.RecoveryLauncher;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.PluginServlet;
import com.inet.http.RootServletProvider;
import com.inet.http.error.ServletErrorHandlerProvider;
import com.inet.logging.CoreLoggers;
import com.inet.logging.LogManager;
import com.inet.permissions.Permission;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.CoreServerPlugin;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.report.EngineStartup;
import com.inet.report.StandaloneConfiguration;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.permissions.PermissionChecker;
import com.inet.report.plugins.drive.ReportDrivePlugin;
import com.inet.report.plugins.structure.ClearReportsStructureProvider;
import com.inet.report.plugins.structure.ReportingStructureProvider;
import com.inet.report.servlets.ReportPluginServlet;
import com.inet.report.util.RenderDataUtils;
import com.inet.report.util.ServletErrorHandler;
import com.inet.report.webapi.ReportingWebAPIExtension;
import com.inet.repository.RepositoryResourceParser;
import com.inet.usersandgroups.UsersAndGroups;

import java.net.URL;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

/**
 * This class is the ServerPlugin start point for the reporting plugin
 *
 */
@InternalApi
@PluginInfo(id = ReportingServerPlugin.PLUGIN_ID, version = "24.10.238",
                         packages = "com.inet.report;com.inet.viewer;com.inet.problemfinder;com.inet.report.webapi;"
                             + "com.inet.chart3d",
                         group = "reporting;system", //
                         flags = "core;designer;helpdesk;pdfc", //
                         internal = "jfreechartCC.jar;jcommon.jar",
                         dependencies = "htmlengine",
                         optionalDependencies = "webapi.core;repository;theme;drive",
                         icon = "com/inet/report/images/crlogo.png")
public class ReportingServerPlugin implements CoreServerPlugin, ServerPlugin
{

    /**
     * The plugin id
     */
    public static final String PLUGIN_ID = "reporting";

    /**
     * Message loader for the plugin
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.report.i18n.LanguageResources",
                                                             ReportingServerPlugin.class );

    /**
     * Set only when the drive plugin is loaded during registerExtension, then consumed and cleared
     * by init, so init forwards to it only if registerExtension ran first.
     */
    ReportDrivePlugin driveExtension;

    @Override
    public void preInit( ServerPluginDescription pi )
    {
        // Defaults are registered before the migrator is added, so both are in place before the
        // configuration is used in later phases.
        EngineStartup.registerConfigDefaults();
        // register the configuration migrator
        ConfigurationManager.getInstance().addConfigurationMigrator( new CacheTypeMigrator() );
    }

    /**
     * True for a null core id too, so a missing core id counts as a non-pdfc core; "pdfc" and
     * "pdfc-anything" return false.
     */
    private static boolean isNotPdfcCore()
    {
        String coreId = ServerPluginManager.getInstance().getCorePluginId();
        return coreId == null || !coreId.startsWith( "pdfc" );
    }

    /**
     * A null core id yields false here, unlike isNotPdfcCore, so with no core only the non-pdfc
     * registrations are made.
     */
    private static boolean isReportingOrDesignerCore()
    {
        String coreId = ServerPluginManager.getInstance().getCorePluginId();
        return "reporting".equals( coreId ) || (coreId != null && coreId.equals( "designer" ));
    }

    @Override
    public void registerHelp( HelpProviderContainer manager )
    {
        // Computed once and reused for the permission arrays below: reporting and designer cores
        // get a null permission entry, any other core requires Permission.CONFIGURATION.
        boolean isCrCore = isReportingOrDesignerCore();
        if( isCrCore )
        {
            // documentation is added for designer and reporting
            manager.add( new HelpProviderImpl( "documentation", 4_001, new Permission[] {null} )
            {
            } );
        }
        if( isNotPdfcCore() )
        {
            // The users-and-groups page is added only when the manager plugin is loaded and is
            // guarded by its manager permission.
            if( ServerPluginManager.getInstance().isPluginLoaded( "usersandgroupsmanager" ) )
            {
                manager.add( new HelpProviderImpl( "usersandgroups", 9_210,
                                                   new Permission[] {UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER} )
                {
                } );
            }
            manager.add( new HelpProviderImpl( "javaviewer", 9_371,
                                               new Permission[] {isCrCore ? null : Permission.CONFIGURATION} )
            {
            } );
            manager.add( new ConfigHelpProvider( "configuration", 4_050,
                                                 new Permission[] {isCrCore ? null : Permission.CONFIGURATION} ){
                @Override
                public boolean isVisible( HelpPage helpPage )
                {
                    // The key comparison ignores case, so "Security" is hidden as well; every
                    // other page falls back to the default visibility rule.
                    if( AbstractStructureProvider.isDesigner()
                        && helpPage.getKey().equalsIgnoreCase( "security" ) )
                    {
                        // the security page is hidden in the designer
                        return false;
                    }
                    return super.isVisible( helpPage );
                }
            });
            // The permission is looked up by plugin id or created if missing, and the same id is
            // passed as the last argument to tie the page to the webapi.core plugin; the drive
            // page below follows the same pattern.
            manager.add( new HelpProviderImpl( "webapi", 9_203,
                                               new Permission[] {Permission.valueOfExistingOrCreate( "webapi.core" )} )
            {
            }, "webapi.core" );
            manager.add( new HelpProviderImpl( "drive", 9_204,
                                               new Permission[] {Permission.valueOfExistingOrCreate( "drive" )} )
            {
            }, "drive" );
        }
    }

    @Override
    public void registerExtension( final ServerPluginManager manager )
    {
        if( isReportingOrDesignerCore() )
        {
            // Logger categories are added only for reporting and designer cores.
            CoreLoggers.addLoggers( "Reporting", "Config", "Designer", "Task Planner", "Statistics", "Remotegui",
                                    "Cache" );
            manager.register( ApplicationDescription.class, getApplicationDescription() );

            // For reporting and designer cores a second ConfigStructureProvider,
            // ReportingStructureProvider, is registered further down as well, since those cores
            // also pass isNotPdfcCore.
            manager.register( ConfigStructureProvider.class, new ClearReportsStructureProvider() );

            if( manager.isPluginLoaded( "remotegui" ) )
            {
                // The combined script starts with no source URLs and only carries the plugin's
                // i18n messages, served to remotegui as remotegui.lib.js.
                final FileCombiner.CombinedFile resource =
                    new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
                resource.addMessages( new I18nMessages( "com.inet.report.plugins.i18n.LanguageResources",
                                                        ReportingServerPlugin.this ) );
                manager.register( CombinedFileDescription.class,
                                  new CombinedFileDescription( "remotegui", "remotegui.lib.js", resource ) );

            }

            com.inet.report.plugins.theme.ReportingTheme.register( manager );
        }

        // decoders
        DecoderFactory.registerDefaultDecoders( manager );

        // servlets
        if( ServerPluginManager.IS_SERVLET_API )
        {
            // Skipped when the servlet API is not present, so no servlet classes are touched in
            // that setup.
            registerServlets( manager );
        }
        if( isNotPdfcCore() )
        {
            // configuration tree
            manager.register( ConfigStructureProvider.class, new ReportingStructureProvider() );

            // themes
            if( manager.isPluginLoaded( "theme" ) )
            {
                // Throwable is caught so that a failure to register the viewer theme, including a
                // missing class, logs two warnings and lets the rest of the registration continue.
                try
                {
                    com.inet.report.util.theme.HtmlViewerTheme.register( manager );
                }
                catch( Throwable e )
                {
                    LogManager.getConfigLogger().warn( "Theme resources not registered for htmlviewer." );
                    LogManager.getConfigLogger().warn( e );
                }
            }

            RenderDataUtils.registerViewerScriptExtensions( manager );

            // Web API
            manager.runIfPluginLoaded( "webapi.core", new Executable(){
                @Override
                public void execute()
                {
                    manager.register( WebAPIExtension.class, new ReportingWebAPIExtension() );
                }
            } );

            // repository extension
            manager.runIfPluginLoaded( "repository", new Executable(){
                @Override
                public void execute()
                {
                    manager.register( RepositoryResourceParser.class, new com.inet.report.repository.ReportResourceParser() );
                }
            } );

            // The drive integration is created here but its init is deferred to init, which is why
            // the instance is kept in driveExtension.
            manager.runIfPluginLoaded( "drive", new Executable(){
                @Override
                public void execute()
                {
                    driveExtension = new ReportDrivePlugin();
                    driveExtension.registerExtension( manager );
                }
            } );
        }
        // error handler for servlet error pages
        manager.register( ServletErrorHandlerProvider.class, new ServletErrorHandler() );
    }

    private void registerServlets( final ServerPluginManager manager )
    {
        // The same ReportPluginServlet instance is registered as a plugin servlet and handed to
        // the root servlet provider, so both share one object; pdfc cores get neither.
        if( isNotPdfcCore() )
        {
            ReportPluginServlet reportingServlet = new ReportPluginServlet();
            manager.register( PluginServlet.class, reportingServlet );
            manager.register( RootServletProvider.class, new com.inet.report.servlets.ReportRootServletProvider( reportingServlet ) );
        }
        // The JSON-RPC servlet is registered for every core whenever the servlet API exists.
        manager.register( PluginServlet.class, new com.inet.report.jsonrpc.JsonRpcServlet() );
        manager.runIfPluginLoaded( "drive", new com.inet.plugin.Executable(){
            @Override
            public void execute()
            {
                manager.register( PluginServlet.class, new com.inet.report.servlets.HtmZipViewerServlet() );
            }
        } );
    }

    @Override
    public void reset()
    {
        // nothing to do for reset
    }

    /**
     * Clearing driveExtension after its init means a repeated init call does not initialize the
     * drive integration twice. Submitting PermissionChecker::getInstance to the common pool loads
     * that class on another thread, running its static setup (permission category, execute-all
     * permission, plugin checker lookup) without blocking this call.
     */
    @Override
    public void init( ServerPluginManager pluginManager )
    {
        if( driveExtension != null )
        {
            driveExtension.init( pluginManager );
            driveExtension = null;
        }

        // get the instance of the class to make sure it's initialized (in another thread)
        ForkJoinPool.commonPool().execute( PermissionChecker::getInstance );
    }

    @Override
    public void restart()
    {
        // nothing to do for restart
    }

    @Override
    @Nonnull
    public RecoveryLauncher getRecoveryLauncher()
    {
        // A new StandaloneConfiguration is returned on every call; the method is declared never to
        // return null.
        return new StandaloneConfiguration();
    }

    @Override
    public ApplicationDescription getApplicationDescription()
    {
        // Each call creates a new description; registerExtension registers the one it gets for
        // reporting and designer cores.
        return new ReportingApplicationDescription();
    }

}

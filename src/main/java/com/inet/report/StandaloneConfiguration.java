/*
 * Command-line configuration tool built on RecoveryLauncher that adds import of data source
 * configurations from an XML file. main creates an instance and runs mainLoop, which hands
 * arguments to consumeArgs; the two import commands are handled here and every other command goes
 * to the superclass. importDatasource checks its inputs in a fixed order (arguments present, scope
 * name known and writable, source file usable) and only then limits plugins and runs the import.
 * start registers engine configuration defaults before the inherited startup runs.
 */
package com.inet.report;

import com.inet.config.ConfigurationManager;
import com.inet.config.recovery.RecoveryLauncher;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * 
 * Variant of RecoveryLauncher in base config with extended basic class.
 */
public class StandaloneConfiguration extends RecoveryLauncher
{
    public static void main( String[] args ) throws Exception
    {
        new StandaloneConfiguration().mainLoop( args );
    }

    /**
     * Reads the command at startarg, lowercased so matching ignores case, and returns the index of
     * the next unconsumed argument. Example: {"-importDatasource", "user", "ds.xml"} with startarg
     * 0 returns 3.
     */
    protected int consumeArgs( String[] args, int startarg ) throws Exception
    {
        int narg = startarg;
        String cmd = args[narg++].toLowerCase();
        switch( cmd )
        {
            case "-importdatasource":
            case "-forceimportdatasource":
                String scope = null;
                String srcFileName = null;
                // Scope and file are consumed only as a pair; with fewer than two arguments left
                // both stay null, only the command is consumed, and importDatasource prints the
                // usage text.
                if( args.length >= narg + 2 )
                {
                    scope = args[narg++];
                    srcFileName = args[narg++];
                }
                importDatasource( scope, srcFileName, cmd.equals( "-forceimportdatasource" ) );
                break;
            default:
                // Passes the original startarg, not narg, so the superclass reads the command
                // itself again.
                return super.consumeArgs( args, startarg );
        }
        return narg;
    }


    /**
     * Prints the usage of configuration tool to console.
     */
    protected void printHelp()
    {
        // The help text is broken mid-word at a fixed column so that the right-hand column keeps a
        // constant width.
        System.out.println( "--------------------------------------------------------------------------" );
        System.out.println( "-importDatasource <scope> < file> | Imports data source from XML as export-" );
        System.out.println( "                                 | -ed by the data source manager. If a   " );
        System.out.println( "                                 | data source under the same name already" );
        System.out.println( "                                 | exists, an additional one will be creat" );
        System.out.println( "                                 | ed with a unique name.                 " );
        System.out.println( "--------------------------------------------------------------------------" );
        System.out.println( "-forceImportDatasource           | Imports data source from XML as        " );
        System.out.println( " <scope> < file>                  | exported by the data source manager.   " );
        System.out.println( "                                 | If a data source under the same name   " );
        System.out.println( "                                 | already exists, it will be replaced.   " );
    }

    /**
     * Checks existence, then file type, then readability; the first failing check prints its own
     * message and ends the test.
     */
    private static boolean isValidSourceFile( File file )
    {
        if( !file.exists() )
        {
            System.err.println( "A file with the name \"" + file.getName() + "\" does not exist." );
            return false;
        }
        if( !file.isFile() )
        {
            System.err.println( "The specified source file \"" + file.getName() + "\" is not a file." );
            return false;
        }
        if( !file.canRead() )
        {
            System.err.println( "The specified source file \"" + file.getName() + "\" is not readable." );
            return false;
        }
        return true;
    }

    /**
     * -1 is the value scopeFromName returns for an unrecognised name.
     */
    private static boolean canWriteScope( int scope )
    {
        // check scope application, user and system only
        if( scope == -1 )
        {
            System.err.println( "Only the import to scope 'Application', 'User' or 'System' is possible." );
            return false;
        }
        // the application scope is always accepted, the others must be writeable
        if( scope != 7
            && !ConfigurationManager.isWriteable( scope ) )
        {
            System.err.println(
                "You have no writing rights to scope \""
                    + ConfigurationManager.getScopeName( scope )
                    + "\"." );
            return false;
        }
        return true;
    }

    /**
     * Maps user to 2, system to 1 and application to 7, ignoring case; any other name gives -1.
     * Example: "System" gives 1.
     */
    private static int scopeFromName( @Nonnull String scope )
    {
        switch( scope.toLowerCase() )
        {
            case "user":
                return 2;
            case "system":
                return 1;
            case "application":
                return 7;
        }
        return -1;
    }

    /**
     * Imports data source configuration from xml.
     *
     * @param sScope the name of the target scope
     * @param srcFileName the file to import
     * @param force true, if existing data sources with the same name are replaced
     */
    @SuppressFBWarnings( value="PATH_TRAVERSAL_IN", justification = "admin set it")
    private static void importDatasource( String sScope, String srcFileName, boolean force )
    {
        // Both values must be present. The usage line shown depends on the force flag, so it names
        // the command that was actually typed.
        if( sScope == null || srcFileName == null )
        {
            System.err
                .println( "The scope as well as the datasource file you wish to import must be specified." );
            if( force )
            {
                System.err.println(
                    "Usage: java -cp inetcore.jar com.inet.config.recovery.RecoveryConfiguration -forceImportDatasource <scope> < file>" );
            }
            else
            {
                System.err.println(
                    "Usage: java -cp inetcore.jar com.inet.config.recovery.RecoveryConfiguration -importDatasource <scope> < file>" );
            }
            return;
        }
        // The scope is checked before the file, so a bad scope is reported even when the file is
        // also missing.
        int scope = scopeFromName( sScope );
        if( !canWriteScope( scope ) )
        {
            return;
        }
        File file = new File( srcFileName );
        if( !isValidSourceFile( file ) )
        {
            return;
        }
        try
        {
            // Before importing, the plugin manager is restricted to the plugin whose id is
            // "reporting"; every other plugin is filtered out.
            ServerPluginManager.getInstance().setPluginFilter( pluginDescription -> "reporting"
                .equals( pluginDescription.getId() ) );
            if( force )
            {
                DataSourceConfigurationManager.forceImportDataSourceConfigurations( scope, file );
            }
            else
            {
                DataSourceConfigurationManager.importDataSourceConfigurations( scope, file );
            }
        }
        catch( ReportException e )
        {
            // Only ReportException is caught and printed here. Unchecked exceptions from the
            // import propagate to the caller.
            System.err.println( "Error encountered while importing datasource:" );
            e.printStackTrace( System.err );
        }
    }

    @Override
    protected void start() throws Exception
    {
        // Engine configuration defaults are registered before the inherited start runs.
        EngineStartup.registerConfigDefaults();
        super.start();
    }

}

package com.inet.report.database.coredata;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.Engine;

import java.io.File;
import java.util.Properties;

import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Central code for the paths of the core directory.
 * It is
 * <ul>
 * <li>get from the configuration {@link ConfigKey#CORE_FILE}.</li>
 * <li>get from this class to create a new project.</li>
 * </ul>
 */
public class CoreDataPath
{

    /**
     * File name prefix appended to a core directory, for example "/data/logs" gives
     * "/data/logs/CCcore".
     */
    private static final String coreDirSuffix = File.separator + "CCcore";

    private static File coreDir;

    /**
     * Turns the configured path into a file name prefix ending with '.'. As a side effect it sets
     * coreDir, the directory for new core files.
     */
    private static final ConfigValue<String> coreFileSetting = new ConfigValue<String>( ConfigKey.CORE_FILE )
    {

        @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "file is user setting and used to create the parent directory" )
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            if( strValue == null || strValue.isEmpty() )
            {
                // The default prefix is relative to the working directory.
                strValue = "CCcore";
            }

            coreDir = new File( strValue );
            coreDir = coreDir.getAbsoluteFile(); // make full path (with parent elements)
            strValue = coreDir.getPath();

            // "/data/CCcore" that is not a directory is already a prefix. coreDir becomes "/data"
            // and the prefix becomes "/data/CCcore.".
            if( strValue.endsWith( coreDirSuffix ) && !coreDir.isDirectory() ) // the setting is already a prefix, use its parent directory
            {
                coreDir = coreDir.getParentFile();
                coreDir.mkdirs();
            }
            else
            {
                if( !coreDir.exists() )
                {
                    coreDir.mkdirs();
                }

                if( coreDir.isDirectory() )
                {
                    strValue = coreDir.getAbsolutePath() + coreDirSuffix;
                }
                else
                {
                    if( !coreDir.isFile() )
                    {
                        // invalid location that can not be created, use the default prefix
                        strValue = "CCcore";
                        // The parent of the absolute "CCcore" path is the working directory.
                        coreDir = new File( strValue ).getAbsoluteFile();
                        coreDir = coreDir.getParentFile();
                        coreDir.mkdirs();
                    }
                }
            }

            // The dot separates the prefix from the report name in generated file names.
            strValue = strValue + '.';

            super.setValue( strValue );
        }
    };

    private static final ConfigValue<Boolean> logDataSetting = new ConfigValue<Boolean>( ConfigKey.LOG_DATA );

    /**
     * Returns if the server should log the data in the core file.
     *
     * @param engine the engine to check
     * @return if the data should logged.
     */
    public static boolean shouldLogData( Engine engine )
    {
        // Data is logged when the global setting is on, or when the user properties contain a
        // "saveData" key with any value. CoreFileWriter.saveUserProperties removes that key before
        // storing.
        if( logDataSetting.get() )
        {
            return true;
        }

        Properties userProperties = engine.getUserProperties();
        return userProperties != null && userProperties.getProperty( "saveData" ) != null;
    }

    /**
     * Returns the prefix of the core file including the directory.
     *
     * @return the prefix.
     */
    public static String getCoreFilePrefix()
    {
        return coreFileSetting.get();
    }

    /**
     * Returns the directory for new core files.
     *
     * @return the directory
     */
    public static File getCoreDir()
    {
        // Assigned only in the setting's setValue. It stays null until that runs.
        return coreDir;
    }

}

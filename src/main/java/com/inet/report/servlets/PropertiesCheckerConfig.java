/*
 * Supplies a shared config value that turns the PROPERTY_CHECKER setting into a PropertiesChecker
 * instance. A checker registered with the server plugin manager takes precedence over the setting.
 * Only when no such checker exists is the configured class name loaded and instantiated. A failure
 * to load is logged as a warning and yields null rather than an exception.
 */
package com.inet.report.servlets;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.PropertiesChecker;

import javax.annotation.Nonnull;

public class PropertiesCheckerConfig
{

  public static final ConfigValue<PropertiesChecker> propertiesChecker = new ConfigValue<PropertiesChecker>(
          ConfigKey.PROPERTY_CHECKER )
  {
    protected PropertiesChecker loadPropertiesChecker( @Nonnull String className ) throws IllegalArgumentException
    {
      PropertiesChecker checker = ServerPluginManager.getInstance().getOptionalInstance( PropertiesChecker.class );
      if( checker == null )
      {
        // Trimming means a setting made only of whitespace counts as empty, so no class load is
        // attempted.
        className = className.trim();
        if( !className.isEmpty() )
        {
          try
          {
            // Any Throwable from loading or constructing the class is caught below, so a bad class
            // name leaves the checker null.
            checker = (PropertiesChecker)LoaderUtils.classForName( className, PropertiesChecker.class ).newInstance();
          }
          catch( Throwable e )
          {
            if( BaseUtils.isWarning() )
            {
              BaseUtils.warning( "[PropertiesChecker] could not load class \"" + className + "\" reason:"
                  + e.getClass().getName() );
            }
          }
        }
      }
      if( checker != null && BaseUtils.isDebug() )
      {
        BaseUtils.debug( "[PropertiesChecker] using class \"" + checker.getClass().getName() + "\"" );
      }
      return checker;
    }

    @Override
    protected PropertiesChecker convert( @Nonnull String value ) throws IllegalArgumentException
    {
      return loadPropertiesChecker( value );
    }
  };

}

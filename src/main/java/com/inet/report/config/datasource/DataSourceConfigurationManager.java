package com.inet.report.config.datasource;

import com.inet.annotations.PublicApi;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.PreferencesUtils;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ParameterApplier;
import com.inet.report.ValueExceptions;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Manages the current DataSource configurations.
 * <p>
 * This manager is also responsible for getting, storing and deleting the configurations from the java preferences.
 * </p>
 */
@PublicApi
@SuppressWarnings({"unchecked"})
public class DataSourceConfigurationManager
{

  private DataSourceConfigurationManager()
  {
    // nothing
  }

  //statics
  private static ArrayList<DataSourceConfigurationChangeListener> listeners;

  /**
   * Configuration will not be stored.
   */
  public final static int NO_STORE_UNSAFE = -1;

  /**
   * Configuration will not be stored.
   */
  public final static int NO_STORE = 0;

  /**
   * Configuration will be stored in the {@link Preferences#systemRoot()} Preferences node "/com/inet/report/config/datasource".
   */
  public final static int SYSTEM_PREFERENCES = 1;

  /**
   * Configuration will be stored in the {@link Preferences#userRoot()} Preferences node "/com/inet/report/config/datasource".
   */
  public final static int USER_PREFERENCES = 2;

  /**
   * Do not use any more. Use {@link #SYSTEM_PREFERENCES} or {@link #USER_PREFERENCES}!
   */
  @Deprecated
  public final static int ALL_PREFERENCES = 3;

  /**
   * Configuration will be stored temporary in memory.
   */
  public final static int TEMPORARY_PREFERENCES = 4;

  /**
   * Configuration will be stored temporary in the active http session.
   */
  public final static int USER_SESSION = 6;

  /**
   * Configuration will be stored in a special persistence node for datasource configurations. For each configuration
   * threre is a subnode with a UID as name:<br>
   * 
   * <pre>
   * datasources:&lt;UID&gt;
   * </pre>
   */
  public final static int APPLICATION = 7;

  /* The prefences node */
  /**
   * preferences node in "/"
   */
  private final static String preferencesNode = "/com/inet/report/config/datasource";

  /**
   * System preferences node.<br>
   * ALLWAYS EXISTING IN RUNTIME!
   */
  private static Map<String, DataSourceConfiguration> systemConfigurations;

  /**
   * User preferences node.<br>
   * ALLWAYS EXISTING IN RUNTIME!
   */
  private static Map<String, DataSourceConfiguration> userConfigurations;

  /**
   * Temporary configurations.<br>
   * ALLWAYS EXISTING IN RUNTIME!
   */
  private static Map<String, DataSourceConfiguration> temporaryConfigurations = new ConcurrentHashMap<>();

  /**
   * Applicationconfigurations which are saved in persistence<br>
   * ALLWAYS EXISTING IN RUNTIME!
   */
  private static Map<String, DataSourceConfiguration[]> applicationConfigurations;

  /**
   * [timestampSystemPreferences][timestampUserPreferences]
   */
  private static long lastTimestamps[] = new long[2];

  /**
   * Last time of check
   *
   * @see #lastTimestamps
   */
  private static long lastCheckTimes[] = new long[2];

  // SYSTEM_PREFERENCES and USER_PREFERENCES are loaded first, so systemConfigurations and
  // userConfigurations are never null after class init. ParameterApplier.init() runs before the
  // application configurations are read, and the persistence listener is registered only after
  // that first load.
  static
  {
    refreshScope( SYSTEM_PREFERENCES );
    refreshScope( USER_PREFERENCES );
    ParameterApplier.init();
    refreshScope( APPLICATION );

    Persistence.getRecoveryEnabledInstance().registerListener( new DataSourceSynchronizer() );
  }

  // This field is initialized after the static block has run, in textual order.
  private static DataSourceConfigurationManager instance = new DataSourceConfigurationManager();

  // File methods

  /**
   * Get the configuration map for the given scope.
   *
   * @param scope the scope of the configurations
   * @return the configurations by name
   */
  @SuppressFBWarnings(value = "TRUST_BOUNDARY_VIOLATION", justification = "data are save")
  private static Map<String, DataSourceConfiguration> getConfigurationMap( int scope )
  {
    refreshScope( scope );
    switch( scope )
    {
      case SYSTEM_PREFERENCES:
        return systemConfigurations;
      case USER_PREFERENCES:
        return userConfigurations;
      // The maps are merged in this order, so for a duplicate name a later source wins: session
      // over application over temporary over user over system.
      case ALL_PREFERENCES:
        Map<String, DataSourceConfiguration> values = new HashMap<>();
        values.putAll( systemConfigurations );
        values.putAll( userConfigurations );
        values.putAll( temporaryConfigurations );
        // The recursive call filters the application configurations by the current user's groups,
        // so the merged view holds only entries that user may see.
        values.putAll( getConfigurationMap( APPLICATION ) );
        // is there a datasources?
        try
        {
          // Passing false does not create a session. A request without one just adds no session
          // entries.
          HttpSession httpSession = SessionStore.getHttpSession( false );
          if( httpSession != null )
          {
            Map<String, DataSourceConfiguration> map;
            // Check if the session can be read (Session should not be invalidated)
            try
            {
              map = (Map<String, DataSourceConfiguration>)httpSession.getAttribute( preferencesNode );
            }
            catch( IllegalStateException ise )
            {
              if( BaseUtils.isDebug() )
              {
                BaseUtils.debug( "Can't use session datasources: " + ise.getMessage() );
              }
              map = null;
            }
            if( map != null && map.size() > 0 )
            {
              values.putAll( map );
            }
          }
        }
        catch( NoClassDefFoundError e )
        {// ignore if the session feature is not in use, the class doesn't exist in runtime then
        }

        return values;
      case TEMPORARY_PREFERENCES:
        return temporaryConfigurations;
      case USER_SESSION:
        try
        {
          // Unlike the merged view, this call may create a session. A missing session or a missing
          // class ends in the IllegalStateException below.
          HttpSession httpSession = SessionStore.getHttpSession();
          if( httpSession != null )
          {
            Map<String, DataSourceConfiguration> map;

            map = (Map<String, DataSourceConfiguration>)httpSession.getAttribute( preferencesNode );
            // The session map is created lazily and stored under the node path as its attribute
            // name. A ConcurrentHashMap is used so that parallel requests in one session can share
            // it.
            if( map == null )
            {
              map = new ConcurrentHashMap<>();
              httpSession.setAttribute( preferencesNode, map );
            }
            return map;
          }
        }
        catch( NoClassDefFoundError e )
        {// the session feature is not available in runtime
        }
        throw new IllegalStateException( "No HttpSession avialable. You use the scope USER_SESSION outside of a servlet call." );
      case APPLICATION:
        Map<String, DataSourceConfiguration> appConfigurations = new HashMap<>();
        UserGroupManager groupManager = UserGroupManager.getInstance();
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        // The label lets the loop move to the next name once one configuration under it matches,
        // so each name maps to at most one visible configuration. That is the first one in array
        // order whose allowed groups include ALLUSERS or an active group the current user belongs
        // to.
        next_entry: for( Map.Entry<String, DataSourceConfiguration[]> entry : applicationConfigurations.entrySet() )
        {
          for( DataSourceConfiguration configuration : entry.getValue() )
          {
            for( GUID groupId : configuration.getAllowedUserGroups() )
            {
              if( UsersAndGroups.GROUPID_ALLUSERS.equals( groupId )
                  || userAccount != null && groupManager.getGroup( groupId ) != null && groupManager.getGroup( groupId ).isActive()
                      && groupManager.getGroup( groupId ).hasMember( userAccount.getID() ) )
              {
                appConfigurations.put( entry.getKey(), configuration );
                continue next_entry;
              }
            }
          }
        }
        return appConfigurations;
    }
    throw new IllegalArgumentException( "Invalid value for scope: " + scope );
  }

  /**
   * Get a unique name related to the given base name.
   *
   * @param configurationName to build an unique name
   * @param preferenceScope {@link #TEMPORARY_PREFERENCES}, {@link #SYSTEM_PREFERENCES} or {@link #USER_PREFERENCES}
   * @return a string representing the unique name
   */
  public static String getUniqueName( String configurationName, int preferenceScope )
  {
    int count = 1;
    // Names are cut to 80 characters before trimming. Each " (n)" suffix shortens the base so the
    // result stays within 80 characters.
    configurationName = configurationName.substring( 0, Math.min( 80, configurationName.length() ) );
    String sVer = configurationName.trim();
    String name = sVer;

    // The loop ends only once a name is free in the given scope, and count grows with each try.
    while( getDataSourceConfiguration( name, preferenceScope ) != null )
    {
      // For example, if "Sales" is taken, the next tries are "Sales (1)" and then "Sales (2)".
      // With an 80-character base, " (1)" is 4 long, so the base is cut to 76 characters.
      name = " (" + count + ")";
      if( sVer.length() + name.length() > 80 )
      {
        sVer = sVer.substring( 0, 80 - name.length() );
      }
      name = sVer + name;
      count++;
    }
    return name;
  }

  /**
   * API-Method to access all possible DataSourceConfiguration-names of all scopes.
   * 
   * @return Returns an array with configuration names
   */
  public static String[] getDataSourceConfigurationNames()
  {
    return toNameArray( ALL_PREFERENCES );
  }

  /**
   * Get all configuration names.
   *
   * @param preferenceScope the scope of the configurations
   * @return An array with the names as string values.
   */
  public static String[] getDataSourceConfigurationNames( int preferenceScope )
  {
    return toNameArray( preferenceScope );
  }

  /**
   * Converts the configuration map of a scope in an array of names.
   * 
   * @param scope the scope of the configurations
   * @return the result.
   */
  private static String[] toNameArray( int scope )
  {
    Map<String, DataSourceConfiguration> configurationMap = getConfigurationMap( scope );
    String[] names = new String[configurationMap.size()];
    configurationMap.keySet().toArray( names );
    return names;
  }

  /**
   * API-Method to access all DataSourceConfigurations of a scope.
   *
   * @param scope the scope of the configurations
   * @return Returns an array with DataSourceConfigurations.
   */
  public static DataSourceConfiguration[] getDataSourceConfigurations( int scope )
  {
    DataSourceConfiguration[] configurations;
    Collection<DataSourceConfiguration> allConfigurations;

    // APPLICATION returns every stored configuration of every name here, without the per-user
    // group filter that getConfigurationMap applies.
    if( scope == APPLICATION )
    {
      allConfigurations = new ArrayList<>();
      for( DataSourceConfiguration[] list : applicationConfigurations.values() )
      {
        for( DataSourceConfiguration dataSourceConfiguration : list )
        {
          allConfigurations.add( dataSourceConfiguration );
        }
      }
    }
    else
    {
      allConfigurations = getConfigurationMap( scope ).values();
    }
    configurations = new DataSourceConfiguration[allConfigurations.size()];
    allConfigurations.toArray( configurations );
    return configurations;
  }

  /**
   * Get the {@link DataSourceConfiguration} with the given name.<br>
   * If the preferenceScope is equal to {@link #ALL_PREFERENCES}, then the system preferences will be overwritten by
   * user preferences.
   *
   * @param configurationName the name to search in the preferences
   * @param preferenceScope where to search
   * @return The datasource configuration or null if it wasn't found.
   */
  public static DataSourceConfiguration getDataSourceConfiguration( String configurationName, int preferenceScope )
  {
    return getConfigurationMap( preferenceScope ).get( configurationName );
  }

  // This searches every scope in the order used by getDataSource(String), not the merged
  // ALL_PREFERENCES view.
  public static boolean exists( String configurationName )
  {
    return getDataSource( configurationName ) != null;
  }

  /**
   * Check if the passed scope is writeable
   * 
   * @param preferenceScope the preference scope to check.
   * @return true if the passed scope is writeable.
   */
  public static boolean isWriteable( int preferenceScope )
  {
    return isScopeWriteable( preferenceScope, preferencesNode );
  }

  private static boolean isScopeWriteable( int scope, String checkPath )
  {
    switch( scope )
    {
      case SYSTEM_PREFERENCES:
        return PreferencesUtils.isSystemWriteable( checkPath );
      case USER_PREFERENCES:
        return PreferencesUtils.isUserWriteable( checkPath );
      // The merged view cannot be written back, because it is a fresh copy.
      case ALL_PREFERENCES:// ALL_PREFERENCES is deprecated
        return false;
      case TEMPORARY_PREFERENCES:
        return true;
      case USER_SESSION:
        try
        {
          // For the session scope, being able to obtain the map counts as writable. This may
          // create the session map as a side effect.
          return getConfigurationMap( scope ) != null;// if you can access the map, it can be writable
        }
        catch( IllegalStateException ise )
        {
          return false;
        }
    }
    throw new IllegalArgumentException( "Invalid value for scope: " + scope );
  }

  /**
   * Test's if the given scope is readable
   *
   * @param preferenceScope the scope to test
   * @return if the scope is readable
   */
  public static boolean isReadable( int preferenceScope )
  {
    switch( preferenceScope )
    {
      case SYSTEM_PREFERENCES:
        return PreferencesUtils.isSystemReadable( preferencesNode );
      case USER_PREFERENCES:
        return PreferencesUtils.isUserReadable( preferencesNode );
      case ALL_PREFERENCES:// ALL_PREFERENCES is deprecated
        return PreferencesUtils.isSystemReadable( preferencesNode ) && PreferencesUtils.isUserReadable( preferencesNode );
      case TEMPORARY_PREFERENCES:
        return true;
      case USER_SESSION:
        try
        {
          return getConfigurationMap( preferenceScope ) != null;// if you can access the map, it can be readable
        }
        catch( IllegalStateException ise )
        {
          return false;
        }
    }
    throw new IllegalArgumentException( "Invalid value for scope: " + preferenceScope );
  }

  /**
   * Test if a given datasource configuration name exists in the given scope.
   *
   * @param configurationName the datasource name to check.
   * @param preferenceScope the scope to search in
   * @return true if is exists.
   */
  public static boolean exists( String configurationName, int preferenceScope )
  {
    // This checks the unfiltered application map, so it is true even when the current user cannot
    // see that name.
    if( preferenceScope == APPLICATION )
    {
      return applicationConfigurations.containsKey( configurationName );
    }
    return getDataSourceConfiguration( configurationName, preferenceScope ) != null;
  }

  private static void addConfigurations( DataSourceConfiguration[] datasources, int preferenceScope, boolean keepExistingDataSources )
      throws SecurityException
  {
    for( int i = 0; i < datasources.length; i++ )
    {
      // Application configurations are told apart by UID, so a duplicate name is allowed there and
      // is never renamed or skipped.
      if( preferenceScope != APPLICATION && exists( datasources[i].getConfigurationName(), preferenceScope ) )
      {
        if( keepExistingDataSources )
        {
          continue;
        }
        // The copy gets a unique name and the same properties. The renamed copy replaces the array
        // element, so the caller's returned array holds the configuration that was actually
        // stored.
        DataSourceConfiguration newDatasource = new DataSourceConfiguration( getUniqueName( datasources[i].getConfigurationName(), preferenceScope ),
                                                                             preferenceScope );
        newDatasource.addProperties( datasources[i].getProperties() );
        // Copy the datasource because else changes to the datasource affects the new datasource which is already set.
        datasources[i] = newDatasource;
      }
      // Listeners are told only after the configuration is stored, one time for each stored entry.
      // Skipped entries raise no event.
      storeConfiguration( datasources[i], preferenceScope );

      if( listeners != null )
      {
        for( int i2 = 0; i2 < listeners.size(); i2++ )
        {
          DataSourceConfigurationChangeListener li = listeners.get( i2 );
          li.addedDataSourceConfiguration( datasources[i] );
        }
      }
    }
  }

  static void storeConfiguration( @Nonnull DataSourceConfiguration dsc, int scope )
      throws SecurityException
  {
    switch( scope )
    {
      case SYSTEM_PREFERENCES:
      case USER_PREFERENCES:
        saveToPreferences( dsc, scope );
        break;
      case TEMPORARY_PREFERENCES:
      case USER_SESSION:
        break;// temporary and session datasources are kept in memory only
      case APPLICATION:
      {
        StringBuilder data = new StringBuilder();
        // The configuration is saved as XML under datasources:<UID> before the in-memory map is
        // updated, and other instances are notified through DataSourceSynchronizer.
        DataSourceConfigurationXMLFileStore.saveToReportXMLFile( dsc, data, 0 );
        Persistence.getRecoveryEnabledInstance().resolve( "datasources" ).resolve( dsc.getUID().toString() )
                   .setString( data.toString() );
        DataSourceSynchronizer.sendReloadEvent();

        DataSourceConfiguration[] oldConfigurations = applicationConfigurations.getOrDefault( dsc.getConfigurationName(),
                                                                                             new DataSourceConfiguration[0] );

        // An entry with the same UID is replaced in place inside the existing array. A new UID
        // grows the array by one and puts the new array back under its name.
        for( int i = 0; i < oldConfigurations.length; i++ )
        {
          DataSourceConfiguration oldDSC = oldConfigurations[i];
          if( dsc.getUID().equals( oldDSC.getUID() ) )
          {
            oldConfigurations[i] = dsc;
            return;
          }
        }
        int newSize = oldConfigurations.length;
        oldConfigurations = Arrays.copyOf( oldConfigurations, newSize + 1 );
        oldConfigurations[newSize] = dsc;
        applicationConfigurations.put( dsc.getConfigurationName(), oldConfigurations );
        return;
      }
      default:
        throw new IllegalArgumentException( "Invalid value for parameter 'scope': " + scope );
    }
    Map<String, DataSourceConfiguration> cM = getConfigurationMap( scope );
    // For SYSTEM_PREFERENCES and USER_PREFERENCES this adds the entry to the cached map. Without
    // it, the entry would be visible only after the next timestamp-driven reload.
    if( !cM.containsValue( dsc ) )
    {
      cM.put( dsc.getConfigurationName(), dsc );
    }
  }

  private static void saveToPreferences( @Nonnull DataSourceConfiguration dsc, int preferenceScope )
  {
    // Both the scope root and the node for this configuration must be writable, otherwise nothing
    // is written.
    if( !isWriteable( preferenceScope ) || !isScopeWriteable( preferenceScope, preferencesNode + "/" + dsc.getConfigurationName() ) )
    {
      throw new SecurityException( "Preferences node for data source '" + dsc.getConfigurationName() + "' was write protected!" );
    }
    Preferences root = getPreferencesNode( preferenceScope, true );
    if( root != null )
    {
      Preferences node = root.node( dsc.getConfigurationName() );

      Properties dscProps = dsc.getProperties();
      boolean savePass = dsc.isSavePassword();

      Enumeration<?> keys = (dscProps).keys();
      while( keys.hasMoreElements() )
      {
        String key = (String)keys.nextElement();
        String v = dscProps.getProperty( key );
        // The password is stored encrypted, and only when save-password is on. If it is off, any
        // stored password is removed, so turning the option off deletes a password saved earlier.
        if( key.equals( "password" ) )
        {
          if( !savePass )
          {
            node.remove( key );
            continue;
          }
          v = Encryption.encrypt( v );
        }
        // An empty key cannot be used as a preferences key, so it is skipped.
        if( key.length() > 0 )
        {
          node.put( key, v );
        }
      }

      // use current time to flag the change
      root.put( "timestamp", String.valueOf( System.currentTimeMillis() ) ); // $NON-NLS-1$
      try
      {
        // A failing flush is only logged. The caller gets no exception, and the in-memory map is
        // still updated.
        root.flush();
      }
      catch( BackingStoreException e )
      {
        if( BaseUtils.isError() )
        {
          BaseUtils.error( "[DataSourceConfigurationManager] save configuration failed" );
        }
      }
    }
  }

  /**
   * Create a datasource configuration and store it in the given scope.
   *
   * @param configurationName the name of the datasource configuration. This name is used at runtime to access and identify a configuration.
   *
   * @param scope A flag to specify the scope, to which the configuration belongs. For valid values see
   *          {@link #TEMPORARY_PREFERENCES},
   *          {@link #SYSTEM_PREFERENCES}, {@link #USER_PREFERENCES}
   *
   * @throws SecurityException if the scope is write protected.
   */
  public static @Nonnull DataSourceConfiguration createDataSourceConfiguration( String configurationName,
                                                                                int scope )
                                                                                                     throws SecurityException
  {
    // NO_STORE and NO_STORE_UNSAFE return an unregistered configuration without checking the name.
    // It is never stored, and listeners are not called.
    if( scope == NO_STORE || scope == NO_STORE_UNSAFE )
    {
      return new DataSourceConfiguration( configurationName, scope );
    }
    if( configurationName == null )
    {
      throw new NullPointerException( "[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)] The parameter 'configurationName' must not be  null." ); //$NON-NLS-1$
    }
    // The name is trimmed before the empty check, so a blank name is rejected.
    configurationName = configurationName.trim();
    if( configurationName.length() == 0 )
    {
      throw new IllegalArgumentException( "[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)] The parameter 'configurationName' must not be empty." ); //$NON-NLS-1$
    }
    if( scope == ALL_PREFERENCES )
    {
      throw new IllegalArgumentException( "[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)] Invalid value for parameter 'preferenceScope'" ); //$NON-NLS-1$
    }
    DataSourceConfiguration dsc;
    if( scope == APPLICATION )
    {
      // names in the other scopes must be unique, so a unique name is created there, but for application the same name is allowed because
      // each configuration has its own UID.
      dsc = new DataSourceConfiguration( configurationName, scope );
    }
    else
    {
      // An existing name is not overwritten. The new configuration gets a unique name, so the
      // returned object may have a different name from the one passed in.
      DataSourceConfiguration oldConfig = getDataSourceConfiguration( configurationName, scope );
      if( oldConfig != null )
      {
        configurationName = getUniqueName( configurationName, scope );
      }
      dsc = new DataSourceConfiguration( configurationName, scope );
    }
    storeConfiguration( dsc, scope );

    if( listeners != null )
    {
      for( int i = 0; i < listeners.size(); i++ )
      {
        DataSourceConfigurationChangeListener li = listeners.get( i );
        li.addedDataSourceConfiguration( dsc );
      }
    }
    return dsc;
  }

  /**
   * API-Method to remove a whole list of DataSourceConfiguration from the preferences node.
   * 
   * @param configs A list of DataSourceConfigurations to remove.
   * @param preferenceScope Specify, from which preference node you want the DataSourceConfigurations to be removed. <br>
   *          You can insert: {@link #TEMPORARY_PREFERENCES}, {@link #SYSTEM_PREFERENCES} or {@link #USER_PREFERENCES}.
   */
  public static void removeDatasourceConfigurations( DataSourceConfiguration[] configs, int preferenceScope )
  {
    for( int idx = 0; idx < configs.length; idx++ )
    {
      removeDatasourceConfiguration( configs[idx].getConfigurationName(), preferenceScope );
    }
  }

  /**
   * API-Method to remove a DataSourceConfiguration from the preferences node.
   * 
   * @param configurationName The name of the configuration to remove
   * @param preferenceScope Specify, from which preference node you want the DataSourceConfiguration to be removed. <br>
   *          You can insert: {@link #TEMPORARY_PREFERENCES}, {@link #SYSTEM_PREFERENCES} or {@link #USER_PREFERENCES}.
   * @throws IllegalArgumentException if the name is empty or the scope is invalid
   * @throws SecurityException if the scope is write protected.
   */
  @Deprecated
  public static void removeDatasourceConfiguration( String configurationName, int preferenceScope )
      throws IllegalArgumentException, SecurityException
  {
    removeConfiguration( configurationName, preferenceScope );
  }

  public static void removeDatasourceConfiguration( DataSourceConfiguration dsc )
      throws IllegalArgumentException, SecurityException
  {
    if( dsc == null )
    {
      throw new IllegalArgumentException( "[DataSourceConfigurationManager - removeDatasourceConfiguration(DatasourceConfiguration)] The parameter 'dsc' must not be null" ); //$NON-NLS-1$
    }
    if( dsc.getScope() == APPLICATION )
    {
      removeApplicationConfiguration( dsc );
    }
    else
    {
      removeConfiguration( dsc.getConfigurationName(), dsc.getScope() );
    }
  }

  private static void removeApplicationConfiguration( DataSourceConfiguration dsc )
  {
    String configurationName = dsc.getConfigurationName();
    if( configurationName != null )
    {
      // Only the entry with this UID is dropped from the name's array. The key stays even when the
      // array becomes empty.
      DataSourceConfiguration[] oldConfigurations = Arrays.asList( applicationConfigurations.getOrDefault( configurationName,
                                                                                                           new DataSourceConfiguration[0] ) )
                                                          .stream().filter( d -> !d.getUID().equals( dsc.getUID() ) )
                                                          .toArray( DataSourceConfiguration[]::new );

      applicationConfigurations.put( configurationName, oldConfigurations );
    }
    // The persistence entry is deleted even when the configuration has no name.
    Persistence.getRecoveryEnabledInstance().resolve( "datasources" ).resolve( dsc.getUID().toString() )
               .deleteValue();
    DataSourceSynchronizer.sendReloadEvent();
  }

  private static void removeConfiguration( String configurationName, int preferenceScope )
      throws IllegalArgumentException, SecurityException
  {
    if( configurationName == null || configurationName.length() == 0 )
    {
      throw new IllegalArgumentException( "[DataSourceConfigurationManager - removeDatasourceConfiguration(String, int)] The parameter 'configurationName' must not be empty or null" ); //$NON-NLS-1$
    }
    DataSourceConfiguration tempConfig = getDataSourceConfiguration( configurationName, preferenceScope );
    // Removing a name that does not exist does nothing and raises no listener event.
    if( tempConfig == null )
    {
      return;
    }
    // This check runs after the lookup, so for ALL_PREFERENCES a missing name returns without an
    // error.
    if( preferenceScope == ALL_PREFERENCES )
    {
      throw new IllegalArgumentException( "Invalid value for parameter 'preferenceScope'" ); //$NON-NLS-1$
    }
    if( !isWriteable( preferenceScope )
        || !isScopeWriteable( preferenceScope, preferencesNode + "/" + tempConfig.getConfigurationName() ) )
    {
      throw new SecurityException( "Preferences node for data source '" + tempConfig.getConfigurationName() + "' was write protected!" );
    }

    Map<String, DataSourceConfiguration> configurationMap = getConfigurationMap( preferenceScope );

    Preferences root = getPreferencesNode( preferenceScope, true );
    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "[DataSourceConfigurationManager] remove configuration \"" + configurationName + "\"" );
    }
    if( root != null )
    {
      try
      {
        // The preferences node is removed and the timestamp is bumped, so other instances reload
        // this scope on their next check.
        root.node( tempConfig.getConfigurationName() ).removeNode();
        // use current time to flag the change
        root.put( "timestamp", String.valueOf( System.currentTimeMillis() ) ); // $NON-NLS-1$
        root.flush();
      }
      catch( BackingStoreException e )
      {
        if( BaseUtils.isError() )
        {
          BaseUtils.error( "[DataSourceConfigurationManager] remove configuration failed" ); //$NON-NLS-1$
        }
      }
    }
    // The cached entry is removed even when the preferences flush failed.
    configurationMap.remove( tempConfig.getConfigurationName() );

    if( listeners != null )
    {
      for( int i = 0; i < listeners.size(); i++ )
      {
        if( listeners.get( i ) != null )
        {
          listeners.get( i ).removedDataSourceConfiguration( tempConfig );
        }
      }
    }
  }

  /**
   * Imports the data source configurations from an XML file. All existing configurations with the same
   * name in the given scope will be removed before.
   *
   * @param fileToImport The file that contains the configurations.<br>
   *          The file will be forwarded to {@link DataSourceConfigurationXMLFileStore} which reads the
   *          configurations.
   * @param preferenceScope Specify the preference scope to where the DataSourceConfigurations should apply.
   *          <ol>
   *          <li>{@link #SYSTEM_PREFERENCES}</li>
   *          <li>{@link #USER_PREFERENCES}</li>
   *          <li>{@link #TEMPORARY_PREFERENCES}</li>
   *          </ol>
   * @see DataSourceConfigurationXMLFileStore
   * @see #importDataSourceConfigurations(int, File, boolean)
   * @see #importDataSourceConfigurations(int, InputStream, boolean)
   * @throws ReportException if there's an unexpected exception
   * @throws SecurityException if the scope is write protected.
   */
  public static void forceImportDataSourceConfigurations( int preferenceScope, File fileToImport )
      throws ReportException, SecurityException
  {
    try
    {
      DataSourceConfiguration[] list = ( new DataSourceConfigurationXMLFileStore() ).readDataSourceConfigurationFromXML( new FileInputStream( fileToImport ),
                                                                                                                         preferenceScope );
      DataSourceConfiguration dsc;

      for( DataSourceConfiguration rdsc : list )
      {
        // remove all with same name
        while( ( dsc = getDataSourceConfiguration( rdsc.getConfigurationName(), preferenceScope ) ) != null )
        {
          removeDatasourceConfiguration( dsc );
        }
      }
      // keepExisting is true here because every matching name was just removed, so nothing should
      // be renamed.
      addConfigurations( list, preferenceScope, true );
    }
    catch( Exception e )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
  }

  /**
   * Imports the data source configurations from an XML file. If there exist already a configuration with the same
   * name, the imported configuration will be stored with a unique name.
   *
   * @param preferenceScope The scope where the datasources will be stored.
   * @param importFile The file that contains the configurations.<br>
   *          The file will be forwarded to {@link DataSourceConfigurationXMLFileStore} which reads the
   *          configuration and returns an array of DataSourceConfiguration.
   * @see DataSourceConfigurationXMLFileStore
   * @see #importDataSourceConfigurations(int, File, boolean)
   * @see #importDataSourceConfigurations(int, InputStream, boolean)
   * @throws ReportException if there's an unexpected exception
   */
  public static void importDataSourceConfigurations( int preferenceScope, File importFile )
      throws ReportException
  {
    importDataSourceConfigurations( preferenceScope, importFile, false );
  }

  /**
   * Imports the data source configurations from an XML file.
   *
   * @param preferenceScope The scope where the datasources will be stored.
   * @param importFile The file that contains the configurations.<br>
   *          The file will be forwarded to {@link DataSourceConfigurationXMLFileStore} which reads the
   *          configuration and returns an array of DataSourceConfiguration.
   * @param ignoreIfExist true to skip configurations whose name already exists in the given scope.<br>
   *          Otherwise such configurations are stored with a new unique name.
   * @see DataSourceConfigurationXMLFileStore
   * @throws ReportException if there's an unexpected exception
   * @throws SecurityException if the scope is write protected.
   */
  public static void importDataSourceConfigurations( int preferenceScope,
                                                     File importFile,
                                                     boolean ignoreIfExist )
      throws ReportException, SecurityException
  {
    try
    {
      importDataSourceConfigurations( preferenceScope, new FileInputStream( importFile ), ignoreIfExist );
    }
    catch( FileNotFoundException e )
    {
      // As above, a missing file is reported as a ReportException.
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
  }

  /**
   * Imports a list of data source configurations from an {@link InputStream} object. If there exist already a
   * configuration with the same name, the imported configuration will be stored with a unique name.
   *
   * @param preferenceScope The scope where the datasources will be stored and where we search for existing datasources with the same name.
   * @param importStream The stream that contains the configurations.<br>
   *          The stream will be forwarded to {@link DataSourceConfigurationXMLFileStore} which reads the
   *          configuration and returns an array of DataSourceConfiguration.
   * @return the imported configurations
   * @see DataSourceConfigurationXMLFileStore
   * @throws ReportException if there's an unexpected exception
   */
  public static DataSourceConfiguration[] importDataSourceConfigurations( int preferenceScope,
                                                                          InputStream importStream )
      throws ReportException
  {
    return importDataSourceConfigurations( preferenceScope, importStream, false );
  }

  /**
   * Imports a list of data source configurations from an {@link InputStream} object.
   *
   * @param preferenceScope The scope where the datasources will be stored.
   * @param importStream The stream that contains the configurations.<br>
   *          The stream will be forwarded to {@link DataSourceConfigurationXMLFileStore} which reads the
   *          configuration and returns an array of DataSourceConfiguration.
   * @param ignoreIfExist true to skip configurations whose name already exists in the given scope.<br>
   *          Otherwise such configurations are stored with a new unique name.
   * @return the imported configurations
   * @see DataSourceConfigurationXMLFileStore
   * @throws ReportException if there's an unexpected exception
   * @throws SecurityException if the scope is write protected.
   */
  public static DataSourceConfiguration[] importDataSourceConfigurations( int preferenceScope,
                                                                          InputStream importStream,
                                                                          boolean ignoreIfExist )
      throws ReportException, SecurityException
  {
    DataSourceConfiguration[] list = ( new DataSourceConfigurationXMLFileStore() ).readDataSourceConfigurationFromXML( importStream,
                                                                                                                       preferenceScope );
    addConfigurations( list, preferenceScope, ignoreIfExist );
    return list;
  }

  /**
   * Exports the list of data source configurations to an XML file
   *
   * @param configs The configurations which will be exported.
   * @param exportFile The file where the configurations will be stored
   * @see DataSourceConfigurationXMLFileStore
   * @throws ReportException if there's an unexpected exception
   */
  public static void exportDataSourceConfigurations( DataSourceConfiguration[] configs, File exportFile )
      throws ReportException
  {
    try
    {
      exportDataSourceConfigurations( configs, new FileOutputStream( exportFile ) );
    }
    catch( FileNotFoundException e )
    {
      throw ReportExceptionFactory.createReportExceptionWithCause( e );
    }
  }

  /**
   * Exports the list of data source configurations to an output stream.
   *
   * @param configs The configurations which will be exported.
   * @param stream The stream where the configurations will be stored
   * @see DataSourceConfigurationXMLFileStore
   * @throws ReportException if there's an unexpected exception
   */
  public static void exportDataSourceConfigurations( DataSourceConfiguration[] configs,
                                                     OutputStream stream )
      throws ReportException
  {
    DataSourceConfigurationXMLFileStore dsm = new DataSourceConfigurationXMLFileStore();
    dsm.saveDataSourceConfigurationToXML( configs, stream );
  }

  // preference store methodS

  /**
   * Returns the Preferences node for the given preference scope. The {@link #preferencesNode} will be added to the
   * node path.<br>
   * For {@link #TEMPORARY_PREFERENCES} and {@link #USER_SESSION} null is returned on a write operation.
   *
   * @param scope The preference scope which you'd like to get.
   * @param writeOperation true if you do a write operation to the {@link Preferences}
   * @return The Preferences node. If the node specified doesn't exist, it will be created automatically.
   * @throws IllegalArgumentException If the node path cannot be created (for example, because an existing node
   *           contains a "<b>.</b>" or "<b>..</b>" entry), or the parameter <b>scope</b> is out of range.
   */
  private static Preferences getPreferencesNode( int scope, boolean writeOperation ) throws IllegalArgumentException
  {
    Preferences value;
    switch( scope )
    {
      case SYSTEM_PREFERENCES:
        value = PreferencesUtils.systemRoot();
        value = value.node( preferencesNode );
        break;
      case USER_PREFERENCES:
        value = PreferencesUtils.userRoot();
        value = value.node( preferencesNode );
        break;
      // Callers that write must handle a null node; saveToPreferences and removeConfiguration skip
      // the preferences step when it is null.
      case TEMPORARY_PREFERENCES:
      case USER_SESSION:
        if( writeOperation )
        {
          return null;
        }
      // TEMPORARY_PREFERENCES and USER_SESSION fall through to here on a read, so they throw just
      // like an unknown scope. Only a write operation returns null for them.
      default:
        throw ValueExceptions.invalidValue( scope, "preferenceScope", null );
    }
    return value;
  }

  /**
   * Performs all needed operations to load a specific type of data source configurations from the java preferences.
   *
   * @param preferenceScope A constant flag to specify the {@link Preferences} node.
   * @return A Map with stored data source configurations.
   */
  private static Map<String, DataSourceConfiguration> loadFromPreferences( int preferenceScope )
  {
    String[] result;
    Map<String, DataSourceConfiguration> map = new ConcurrentHashMap<>();
    if( isReadable( preferenceScope ) )
    {
      Preferences preferences = getPreferencesNode( preferenceScope, false );
      String name;
      try
      {
        Preferences datasourceNode;
        String[] keys;
        // Each child node is one configuration, and its keys are that configuration's properties.
        result = preferences.childrenNames();
        DataSourceConfiguration dsc;
        if( result.length > 0 )
        {
          for( int i = 0; i < result.length; i++ )
          {
            name = result[i];
            datasourceNode = preferences.node( name );
            // sync reads the node's current values from the backing store before its keys are
            // read.
            datasourceNode.sync();

            keys = datasourceNode.keys();
            // A node without keys holds no configuration, so it is removed. A failed removal is
            // only logged.
            if( keys.length == 0 )
            {
              // Cleanup this node.
              try
              {
                datasourceNode.removeNode();
                datasourceNode.flush();
              }
              catch( Throwable e )
              {
                BaseUtils.printStackTrace( e );
              }
            }
            else
            {
              dsc = new DataSourceConfiguration( name, preferenceScope );
              // Quiet mode is on while the stored properties are applied, then switched off again.
              dsc.setQuiet( true );
              map.put( name, dsc );
              for( int i2 = 0; i2 < keys.length; i2++ )
              {
                String value = datasourceNode.get( keys[i2], "" ); //$NON-NLS-1$
                if( keys[i2].equals( "password" ) )
                {
                  // This reverses the encryption applied in saveToPreferences.
                  value = Encryption.decrypt( value );
                }
                dsc.addProperty( keys[i2], value );
              }
              dsc.setQuiet( false );
            }
          }
        }
        else
        {
          if( BaseUtils.isDebug() )
          {
            BaseUtils.debug( "no datasource configuration for" + ( preferenceScope == SYSTEM_PREFERENCES ? " system " : " user " ) + "scope" );
          }
        }
      }
      catch( BackingStoreException e2 )
      {
        if( BaseUtils.isError() )
        {
          BaseUtils.error( "[DataSourceConfigurationManager] - load configuration failed" );
        }
      }
    }
    else
    {
      BaseUtils.warning( "can not read from Preferences to get datasource info!" );
    }
    return map;
  }

  /**
   * Check the current scope if it must be refreshed.<br>
   * <ul>
   * <li>{@link #SYSTEM_PREFERENCES}</li>
   * <li>{@link #USER_PREFERENCES}</li>
   * </ul>
   *
   * To complete the refresh operation the method calls:
   * <ul>
   * <li>{@link #loadFromPreferences(int)} to get the current configurations which are stored in the
   * {@link Preferences} node for the passed scope.</li>
   * </ul>
   * One {@link DataSourceConfiguration} represents all stored properties of a preferences node
   *
   * @param preferenceScope A constant flag to specify the {@link Preferences} node.
   * @throws IllegalArgumentException If the value of parameter <b>preferenceScope</b> is not valid.
   * @see #loadFromPreferences(int)
   */
  private static void refreshScope( int preferenceScope ) throws IllegalArgumentException
  {
    int index = 0; // For lastTimestamp arrays
    Map<String, DataSourceConfiguration> cMap;
    Preferences scopeNode;
    long t;

    // First check the scope to take.
    switch( preferenceScope )
    {
      case SYSTEM_PREFERENCES:
        index = 0;
        break;
      case USER_PREFERENCES:
        index = 1;
        break;
      case ALL_PREFERENCES:
        refreshScope( SYSTEM_PREFERENCES );
        refreshScope( USER_PREFERENCES );
        return;
      case TEMPORARY_PREFERENCES:
      case USER_SESSION:
        return;// do nothing, this scope in runtime only in memory, nothing to read
      case APPLICATION:
        // The application map is loaded once, on first use. Later changes come through
        // storeConfiguration, removeApplicationConfiguration and loadApplicationConfigurations,
        // not through this refresh.
        if( applicationConfigurations == null )
        {
          applicationConfigurations = new ConcurrentHashMap<>();
          loadApplicationConfigurations();
        }
        return;
      default:
        throw ValueExceptions.invalidValue( preferenceScope, "preferenceScope", null );
    }

    // Now check, if the passed preferenceScope needs any operation.
    // Only refresh every 30 sec.
    if( lastCheckTimes[index] + 30000 < System.currentTimeMillis() )
    {
      lastCheckTimes[index] = System.currentTimeMillis();
      // When the scope cannot be read, its map is replaced by an empty one. Configurations cached
      // before then disappear.
      if( !isReadable( preferenceScope ) )
      {
        cMap = new ConcurrentHashMap<>();
        setConfigurationMap( preferenceScope, cMap );
        return;
      }

      scopeNode = getPreferencesNode( preferenceScope, false );

      try
      {
        scopeNode.sync();
      }
      catch( BackingStoreException | SecurityException e )
      {
        BaseUtils.warning( e );
      }
      // The timestamp key is written to the root node on every save or remove, so a changed value
      // means another process or instance changed this scope. A node without it parses as -1.
      t = Long.parseLong( scopeNode.get( "timestamp", "-1" ) ); //$NON-NLS-1$ //$NON-NLS-2$
      // A reload happens only when the stored timestamp differs from the last one seen. Within the
      // same scope, a write that leaves the timestamp unchanged is not picked up.
      if( lastTimestamps[index] != t )
      {
        // Store the new timestamp.
        lastTimestamps[index] = t;

        try
        {
          cMap = loadFromPreferences( preferenceScope );
        }
        catch( Throwable e )
        {
          // Error while loading the stored configurations.
          if( BaseUtils.isWarning() )
          {
            BaseUtils.warning( e );
          }
          cMap = new ConcurrentHashMap<>();
          // Do not check this scope again.
          lastCheckTimes[index] = 9223372036854775807L - 300000;// 300 seconds before the max
        }

        // Refresh the configuration map with the current stored ones.
        setConfigurationMap( preferenceScope, cMap );
      }
    }
  }

  /**
   * Create the datasources from the persistance that are saved in the datasources folder
   */
  static void loadApplicationConfigurations()
  {
    // Persistence access runs in a privileged block, so callers without those permissions can
    // still trigger the load.
    AccessController.doPrivileged( (PrivilegedAction<Void>)() -> {
      try
      {
        Map<String, ArrayList<DataSourceConfiguration>> map = new HashMap<>();
        List<PersistenceEntry> children = Persistence.getRecoveryEnabledInstance().resolve( "datasources" )
                                                     .getChildren();

        GUID uid;
        InputStream inputStream;
        for( PersistenceEntry entry : children )
        {
          String name = entry.getName();
          try
          {
            // A child name that is not a GUID is still loaded. The configuration then gets a UID
            // without a predefined value.
            uid = GUID.valueOf( name );
          }
          catch( Exception e )
          {
            uid = null;// no problem, the element will be created whiteout predefined UID
          }
          inputStream = entry.getInputStream();
          if( inputStream == null )
          {
            continue;
          }
          try
          {
            DataSourceConfiguration dsc = ( new DataSourceConfigurationXMLFileStore() ).readConfiguration( inputStream,
                                                                                                           APPLICATION,
                                                                                                           uid );
            String configurationName = dsc.getConfigurationName();
            ArrayList<DataSourceConfiguration> dscList = map.get( configurationName );
            if( dscList == null )
            {
              dscList = new ArrayList<>();
              map.put( configurationName, dscList );
            }
            dscList.add( dsc );
          }
          catch( ReportException e )
          {
            BaseUtils.printStackTrace( e );
          }
        }
        // Names that are gone from persistence are removed, and every found name is then replaced
        // as a whole array. Changes made while this runs may be overwritten.
        for( String name : applicationConfigurations.keySet() )
        {
          if( !map.containsKey( name ) )
          {
            applicationConfigurations.remove( name );
          }
        }
        for( Map.Entry<String, ArrayList<DataSourceConfiguration>> entry : map.entrySet() )
        {
          ArrayList<DataSourceConfiguration> dscList = entry.getValue();
          DataSourceConfiguration[] array = dscList.toArray( new DataSourceConfiguration[dscList.size()] );
          applicationConfigurations.put( entry.getKey(), array );
        }
      }
      catch( SecurityException e )
      {
        BaseUtils.error( e );
      }
      return null;
    } );
  }

  /**
   * Replace the configuration map for one of the stored preference nodes with the new map for the current scope.
   *
   * @param preferenceScope either {@link #USER_PREFERENCES} or {@link #SYSTEM_PREFERENCES}.
   * @param configurationMap The new map which should be set.
   */
  private static void setConfigurationMap( int preferenceScope, Map<String, DataSourceConfiguration> configurationMap )
  {
    // Other scopes are ignored. Temporary, session and application maps are never replaced here.
    switch( preferenceScope )
    {
      case SYSTEM_PREFERENCES:
        systemConfigurations = configurationMap;
        break;
      case USER_PREFERENCES:
        userConfigurations = configurationMap;
        break;
    }
  }

  // listener methods

  /**
   * API-Method to register a DataSourceConfigurationChangeListener.
   *
   * @param dscl DataSourceConfigurationChangeListener, which will be registered.
   * @see #removeDataSourceConfigurationListener(DataSourceConfigurationChangeListener)
   * @see #getDataSourceConfigurationListeners()
   */
  public static void addDataSourceConfigurationListener( DataSourceConfigurationChangeListener dscl )
  {
    // The listener list is a plain ArrayList created lazily, with no synchronization.
    if( listeners == null )
    {
      listeners = new ArrayList<>();
    }
    listeners.add( dscl );
  }

  /**
   * API-Method to get an array which contains all registered listeners.
   *
   * @return Returns an array containing all registered listeners
   * @see #removeDataSourceConfigurationListener(DataSourceConfigurationChangeListener)
   * @see #addDataSourceConfigurationListener(DataSourceConfigurationChangeListener)
   */
  public static DataSourceConfigurationChangeListener[] getDataSourceConfigurationListeners()
  {
    if( listeners == null )
    {
      return new DataSourceConfigurationChangeListener[0];
    }
    return listeners.toArray( new DataSourceConfigurationChangeListener[listeners.size()] );
  }

  /**
   * API-Method to remove a registered listener from. If ths listener is not registered, nothing will happen.
   *
   * @param dscl the DataSourceConfigurationChangeListener to remove.
   * @see #addDataSourceConfigurationListener(DataSourceConfigurationChangeListener)
   * @see #getDataSourceConfigurationListeners()
   */
  public static void removeDataSourceConfigurationListener( DataSourceConfigurationChangeListener dscl )
  {
    if( listeners == null )
    {
      return;
    }
    listeners.remove( dscl );
  }

  /**
   * The notification method, which will be invoked, if a property changes in a DataSourceConfiguration.
   *
   * @param dsc The DataSourceConfiguration, where the property is chaning.
   * @param key The property, which is changing
   * @param oldValue The old value
   * @param newValue The newValue
   */
  static void firePropertyChanged( DataSourceConfiguration dsc, String key, String oldValue, String newValue )
  {
    // Events are raised only for configurations held by a managed scope, so unregistered or
    // NO_STORE configurations stay silent. Session configurations are not checked here.
    if( ( temporaryConfigurations == null || !temporaryConfigurations.containsValue( dsc ) )
        && ( userConfigurations == null || !userConfigurations.containsValue( dsc ) )
        && ( systemConfigurations == null || !systemConfigurations.containsValue( dsc ) )
        && ( applicationConfigurations == null || !applicationConfigurations.containsKey( dsc.getConfigurationName() ) ) )
    {
      return;
    }
    if( applicationConfigurations != null && applicationConfigurations.containsKey( dsc.getConfigurationName() ) )
    {
      DataSourceConfiguration[] list = applicationConfigurations.get( dsc.getConfigurationName() );
      boolean found = false;
      for( int i = 0; i < list.length; i++ )
      {
        // Matching by name alone is not enough for application configurations, because several may
        // share a name. The instance itself must be in that name's array.
        if( list[i].equals( dsc ) )
        {
          found = true;
          break;
        }
      }
      if( !found )
      {
        // not one of the registered application configurations
        return;
      }
    }
    // Null and empty count as the same value, so changing null to "" fires no event.
    if( oldValue == null )
    {
      oldValue = "";
    }
    if( newValue == null )
    {
      newValue = "";
    }
    if( listeners != null && !oldValue.equals( newValue ) )
    {
      for( int i = 0; i < listeners.size(); i++ )
      {
        DataSourceConfigurationChangeListener listener = listeners.get( i );
        listener.propertyChanged( dsc, key, oldValue, newValue );
      }
    }
  }

  /**
   * Get the datasource for the given name. Searches first the user session, then the temporary datasources, the application
   * datasources, the user preferences and at last the system preferences.
   * 
   * @param name the name of the datasource
   * @return the first datasource that can be found, null if none exists
   */
  public static DataSourceConfiguration getDataSource( String name )
  {
    // check for session datasources
    if( ServerPluginManager.IS_SERVLET_API )
    {
      HttpSession session = SessionStore.getHttpSession( false );
      if( session != null )
      {
        try
        {
          DataSourceConfiguration dsc = getDataSourceConfiguration( name, USER_SESSION );
          if( dsc != null )
          {
            return dsc;
          }
        }
        catch( IllegalStateException ise )
        {
          // Session invalid or removed in mean time
          if( BaseUtils.isDebug() )
          {
            BaseUtils.debug( ise );
          }
        }
      }
    }

    // try temp datasources
    DataSourceConfiguration dsc = getDataSourceConfiguration( name, TEMPORARY_PREFERENCES );
    if( dsc != null )
    {
      return dsc;
    }

    // try application
    dsc = getDataSourceConfiguration( name, APPLICATION );
    if( dsc != null )
    {
      return dsc;
    }

    // try preferences
    dsc = getDataSourceConfiguration( name, USER_PREFERENCES );
    if( dsc != null )
    {
      return dsc;
    }

    return getDataSourceConfiguration( name, SYSTEM_PREFERENCES );
  }

  /**
   * Get the datasource by UUID.
   * 
   * @param uid the uid
   * @return the datasource
   */
  public static DataSourceConfiguration getDataSource( GUID uid )
  {
    if( uid == null )
    {
      return null;
    }
    // Session configurations are not searched by UID. Application configurations are searched
    // last, without the per-user group filter.
    Iterable<DataSourceConfiguration> configurations[] = new Iterable[] { temporaryConfigurations.values(), userConfigurations.values(),
        systemConfigurations.values() };
    for( Iterable<DataSourceConfiguration> map : configurations )
    {
      for( DataSourceConfiguration dsc : map )
      {
        if( uid.equals( dsc.getUID() ) )
        {
          return dsc;
        }
      }
    }
    for( DataSourceConfiguration[] list : applicationConfigurations.values() )
    {
      for( DataSourceConfiguration dsc : list )
      {
        if( uid.equals( dsc.getUID() ) )
        {
          return dsc;
        }
      }
    }
    return null;
  }
}

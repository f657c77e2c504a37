/*
 * Supplies the configuration UI structure for three areas: a read-only system information group
 * under the license category, a debug logging group, and the trial license generation dialog. The
 * group keys added by addPropertyGroupsTo are the same keys addPropertiesTo switches on, and
 * addConditionsTo uses the dialog key to show or hide fields depending on the license type
 * selected. The string constants serve as property keys and as select option values, so
 * properties, conditions and action all compare against the same strings. action first opens the
 * dialog as a popup. When the dialog is confirmed, action checks the fields the chosen type needs
 * before it requests the trial license.
 */
package com.inet.report.plugins.structure;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.ConfigurationManager;
import com.inet.config.internal.PrivateCloudLicenseTimerTask;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Structure provider for license information, debug logging and the trial license generation.
 */
@InternalApi
public class ClearReportsStructureProvider extends AbstractStructureProvider {

    /**
     * Key of the select that holds the chosen trial license type; its value is one of the option
     * keys below, and every visibility condition and the confirm branch of action compare against
     * it.
     */
    public static final String LICENSE_TYPE_SELECT = "license.generateTrial.select";

    public static final String LICENSE_GENERATE_TRIAL_STANDARD = "license.generateTrial.standard";

    /**
     * Key of the IP address select, which is visible only when the standard or plus type is
     * selected.
     */
    public static final String LICENSE_GENERATE_TRIAL_IP = "license.generateTrial.ip";

    public static final String LICENSE_GENERATE_TRIAL_PLUS = "license.generateTrial.plus";

    public static final String LICENSE_GENERATE_TRIAL_DOMAIN = "license.generateTrial.domain";

    public static final String LICENSE_GENERATE_TRIAL_PUBLIC_CLOUD = "license.generateTrial.cloud";

    public static final String LICENSE_GENERATE_TRIAL_PRIVATE_CLOUD = "license.generateTrial.privatecloud";

    /**
     * Key of the description label that is visible only while the public cloud option is selected.
     */
    public static final String LICENSE_GENERATE_TRIAL_CLOUD_DESCRIPTION = "license.generateTrial.cloud.description";

    /**
     * Key of the free-text host name field for the public cloud option; action rejects an empty
     * value.
     */
    public static final String FQDN = "license.generateTrial.fqdn";

    /**
     * Key of the domain select, which is visible only for the domain option and defaults to the
     * public domain.
     */
    public static final String DOMAIN_NAME = "license.generateTrial.domain.name";

    /**
     *{@inheritDoc}
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> set, boolean b, @Nonnull ConfigStructureSettings configStructureSettings )
    {

    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {

    }

    /**
     *{@inheritDoc}
     */
    @Override
    @Nullable
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        // No category served here has its own icon.
        return null;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey,
                                     boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // Each known key yields exactly one group and any other key adds nothing; the action key
        // "action.generateTrial" is treated as a category so the dialog gets a group of the same
        // name.
        switch( categoryKey )
        {
            case "category.license":
                propertyGroups.add(
                        new ConfigPropertyGroup( 100, "group.license.system", translate( settings, "group.license.system" ) ) );
                break;
            case "category.logging":
                propertyGroups.add( new ConfigPropertyGroup( 500, "group.logging.debug", translate( settings, "group.logging.debug" ) ) );
                break;
            case "action.generateTrial":
                // Unlike the two groups above, this group is built without a translated title.
                propertyGroups.add( new ConfigPropertyGroup( 100, "action.generateTrial" ) );
                break;
            default:
                break;
        }
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        // The group keys handled here match those emitted by addPropertyGroupsTo.
        switch( propertyGroupKey )
        {
            case "group.license.system":
                {
                    boolean isDocker = CoreSystemStructureProvider.isDocker();
                    // Builds a comma-separated list: the separator is written only before the
                    // second and later entries, so addresses A and B give "A, B".
                    StringBuilder ips = new StringBuilder();
                    for( InetAddress address : ConfigurationManager.getInstance().getAvailableIPAddresses() )
                    {
                        if( ips.length() > 0 )
                        {
                            ips.append( ", " );
                        }
                        ips.append( address.getHostAddress() );
                    }
                    String fqdn = CoreSystemStructureProvider.getPublicDomain();
                    // Inside Docker the IP list and processor count are left out, and the Docker
                    // message is appended to the domain in parentheses, for example "host
                    // (message)".
                    if( !isDocker )
                    {
                        configProperties.add( new ConfigProperty( 100, "license.systeminfo.ips", "KeyLabel",
                                translate( settings, "license.systeminfo.ips" ), ips.toString(), null, null ) );
                        configProperties.add( new ConfigProperty( 200, "license.systeminfo.processors", "KeyLabel",
                                translate( settings, "license.systeminfo.processors" ),
                                String.valueOf( Runtime.getRuntime().availableProcessors() ), null, null ) );
                    }
                    else
                    {
                        fqdn += " (" + CoreSystemStructureProvider.getMessageFromIsDockerMethod() + ")";
                    }
                    // The domain label is added in both the Docker and non-Docker cases.
                    configProperties.add( new ConfigProperty( 300, "license.systeminfo.domain", "KeyLabel",
                            translate( settings, "license.systeminfo.domain" ), fqdn, null, null ) );
                }
                break;
            case "group.logging.debug":
                // The log flag and the core file directory; the directory uses a directory editor
                // and defaults to the process working directory.
                addTo( configProperties, ConfigKey.LOG_DATA, settings );
                addTo( configProperties, ConfigKey.CORE_FILE, "Directory", settings, System.getProperty( "user.dir" ) );
                break;
            case "action.generateTrial":
                {
                    boolean isDocker = CoreSystemStructureProvider.isDocker();
                    String fqdn = CoreSystemStructureProvider.getPublicDomain();
                    List<LocalizedKey> options = new ArrayList<>();
                    String defaultValue;
                    // Outside Docker the list starts with standard and plus, with plus as the
                    // default. In Docker those two are omitted and public cloud is the default.
                    // The domain, public cloud and private cloud options are appended in both
                    // cases.
                    if( !isDocker )
                    {
                        options.add( new LocalizedKey( LICENSE_GENERATE_TRIAL_STANDARD, translate( settings, LICENSE_GENERATE_TRIAL_STANDARD ) ) );
                        options.add( new LocalizedKey( LICENSE_GENERATE_TRIAL_PLUS, translate( settings, LICENSE_GENERATE_TRIAL_PLUS ) ) );
                        defaultValue = LICENSE_GENERATE_TRIAL_PLUS;
                    }
                    else
                    {
                        defaultValue = LICENSE_GENERATE_TRIAL_PUBLIC_CLOUD;
                    }
                    options.add( new LocalizedKey( LICENSE_GENERATE_TRIAL_DOMAIN, translate( settings, LICENSE_GENERATE_TRIAL_DOMAIN ) ) );
                    options.add( new LocalizedKey( LICENSE_GENERATE_TRIAL_PUBLIC_CLOUD, translate( settings, LICENSE_GENERATE_TRIAL_PUBLIC_CLOUD ) ) );
                    options.add( new LocalizedKey( LICENSE_GENERATE_TRIAL_PRIVATE_CLOUD, translate( settings, LICENSE_GENERATE_TRIAL_PRIVATE_CLOUD ) ) );
                    // This select drives every visibility condition built in addConditionsTo.
                    addSelectTo( configProperties, LICENSE_TYPE_SELECT, defaultValue, null, settings, options );

                    // The default becomes the first address reported; if no address is available
                    // it stays empty and the select has no options.
                    String ipDefaultValue = "";
                    options = new ArrayList<>();
                    for( InetAddress address : ConfigurationManager.getInstance().getAvailableIPAddresses() )
                    {
                        String ip = address.getHostAddress();
                        if( ipDefaultValue.isEmpty() )
                        {
                            ipDefaultValue = ip;
                        }
                        // Each option uses the address as its key and has no label.
                        options.add( new LocalizedKey( ip, null ) );
                    }
                    // This label reuses the plus option key as its property key, so the visibility
                    // action that targets LICENSE_GENERATE_TRIAL_PLUS shows this description.
                    configProperties.add( new ConfigProperty( 100, LICENSE_GENERATE_TRIAL_PLUS, "KeyLabel",
                            null, translate( settings, LICENSE_GENERATE_TRIAL_PLUS + ".description" ), null, null ) );
                    addSelectTo( configProperties, LICENSE_GENERATE_TRIAL_IP, ipDefaultValue, "SimpleText", settings, options );

                    // Both domain description labels use derived keys, and addConditionsTo targets
                    // exactly these keys.
                    configProperties.add( new ConfigProperty( 300, LICENSE_GENERATE_TRIAL_DOMAIN + ".description", "KeyLabel",
                            null, translate( settings, LICENSE_GENERATE_TRIAL_DOMAIN + ".description" ), null, null ) );
                    configProperties.add( new ConfigProperty( 400, LICENSE_GENERATE_TRIAL_DOMAIN + ".description2", "KeyLabel",
                            null, translate( settings, LICENSE_GENERATE_TRIAL_DOMAIN + ".description2" ), null, null ) );

                    options = new ArrayList<>();
                    // The known FQDNs become the options, while the default is the public domain
                    // even when that domain is not among them.
                    for( String fqdnItem : ConfigKeyParser.getKnownFQDNs() )
                    {
                        options.add( new LocalizedKey( fqdnItem, null ) );
                    }
                    addSelectTo( configProperties, DOMAIN_NAME, fqdn, "SimpleText", settings, options );

                    configProperties.add( new ConfigProperty( 600, LICENSE_GENERATE_TRIAL_CLOUD_DESCRIPTION, "KeyLabel",
                            null, translate( settings, LICENSE_GENERATE_TRIAL_CLOUD_DESCRIPTION ), null, null ) );
                    // A free-text field with no default value; action rejects an empty value when
                    // public cloud is chosen.
                    configProperties.add( new ConfigProperty( 700, FQDN, "SimpleText",
                            translate( settings, FQDN ), null, null, null ) );
                    // The server URL field is visible only for the private cloud type, and action
                    // validates and saves it.
                    addTo( configProperties, ConfigKey.SERVER_URL, settings );
                    // In Docker an extra label with an empty key shows the Docker message; no
                    // visibility action in addConditionsTo names it.
                    if( isDocker )
                    {
                        String message = CoreSystemStructureProvider.getMessageFromIsDockerMethod();
                        configProperties.add( new ConfigProperty( 850, "", "KeyLabel", null, message, null, null ) );
                    }
                    // Link property whose value is a relative request path; the last argument
                    // supplies the translated link text.
                    configProperties.add( new ConfigProperty( 1000, "license.generateTrial.support", "Link",
                            null, "configmanager?method=license_support_info", null, translate( settings, "license.generateTrial.support" ) ) );
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the dialog key produces conditions; each dependent field is shown only while the select
     * holds its matching type.
     */
    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> actions, @Nonnull String categoryKey,
                                 boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        ConditionGenerator cg = new ConditionGenerator();

        switch( categoryKey )
        {
            case "action.generateTrial":
                ConfigCondition conditionStandard = cg.createCondition().property( LICENSE_TYPE_SELECT ).equals().value( LICENSE_GENERATE_TRIAL_STANDARD );
                ConfigCondition conditionPlus = cg.createCondition().property( LICENSE_TYPE_SELECT ).equals().value( LICENSE_GENERATE_TRIAL_PLUS );
                ConfigCondition conditionDomain = cg.createCondition().property( LICENSE_TYPE_SELECT ).equals().value( LICENSE_GENERATE_TRIAL_DOMAIN );
                ConfigCondition conditionCloud = cg.createCondition().property( LICENSE_TYPE_SELECT ).equals().value( LICENSE_GENERATE_TRIAL_PUBLIC_CLOUD );
                ConfigCondition conditionPrivateCloud = cg.createCondition().property( LICENSE_TYPE_SELECT ).equals().value( LICENSE_GENERATE_TRIAL_PRIVATE_CLOUD );
                actions.add( cg.visibleActionFor( conditionPlus, LICENSE_GENERATE_TRIAL_PLUS ) );
                // The IP select is shared by the standard and plus types, so its condition ORs
                // both.
                actions.add( cg.visibleActionFor( cg.createCondition().or( conditionStandard, conditionPlus ), LICENSE_GENERATE_TRIAL_IP ) );
                actions.add( cg.visibleActionFor( conditionDomain, LICENSE_GENERATE_TRIAL_DOMAIN + ".description" ) );
                actions.add( cg.visibleActionFor( conditionDomain, LICENSE_GENERATE_TRIAL_DOMAIN + ".description2" ) );
                actions.add( cg.visibleActionFor( conditionDomain, DOMAIN_NAME ) );
                actions.add( cg.visibleActionFor( conditionCloud, LICENSE_GENERATE_TRIAL_CLOUD_DESCRIPTION ) );
                actions.add( cg.visibleActionFor( conditionCloud, FQDN ) );
                actions.add( cg.visibleActionFor( conditionPrivateCloud, ConfigKey.SERVER_URL) );
                // The core file directory is enabled only while the log data flag is true; this
                // action is added in the dialog case.
                ConfigCondition conditionLogData =
                        cg.createCondition().property( ConfigKey.LOG_DATA ).equals().value( Boolean.TRUE );
                actions.add( cg.enableActionFor( conditionLogData, ConfigKey.CORE_FILE ) );
                break;
            default:
                break;
        }
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> configConditionActions,
                          @Nonnull ConfigStructureSettings settings )
    {
        // Runs when all categories are validated (null) or the logging category is validated, and
        // only if settings reports the core file property as validatable under the current
        // condition actions.
        if( ( categoryKey == null || "category.logging".equals( categoryKey ) ) && settings.isValidatable( ConfigKey.CORE_FILE, configConditionActions ) )
        {
            ConfigValidator validator = new ConfigValidator( messages, settings );
            validator.checkDirectoryExists( ConfigKey.CORE_FILE );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void action( @Nonnull String actionKey, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings )
    {
        // Two-step flow: the plain action key opens the dialog, and the ".ok" key handles its
        // confirmation.
        switch( actionKey )
        {
            case "action.generateTrial":
                // Inserted at index 0 so the popup precedes any messages already in the list; its
                // key matches the dialog's property group.
                messages.add( 0, new ConfigValidationMsg( ConfigValidationMsg.Type.Popup, null, "action.generateTrial" ) );
                break;
            case "action.generateTrial.ok":
                // The standard, plus and domain types need no extra check here and go straight to
                // the request.
                String type = settings.getValue( LICENSE_TYPE_SELECT );
                if( LICENSE_GENERATE_TRIAL_PUBLIC_CLOUD.equals( type ) )
                {
                    String fqdn = settings.getValue( FQDN );
                    if( StringFunctions.isEmpty( fqdn ) )
                    {
                        // Throwing aborts the action before any trial license is requested.
                        throw new ClientMessageException( translate( settings, FQDN + ".error" ) );
                    }
                }
                else if( LICENSE_GENERATE_TRIAL_PRIVATE_CLOUD.equals( type ) )
                {
                    String serverURL = settings.getValue( ConfigKey.SERVER_URL );
                    if( StringFunctions.isEmpty( serverURL ) )
                    {
                        throw new ClientMessageException( translate( settings, "license.generateTrial.serverurl.error" ) );
                    }
                    else
                    {
                        // If messages already holds an entry once the validator exists, the first
                        // one is raised as the error before the URL is checked.
                        ConfigValidator validator = new ConfigValidator( messages, settings );
                        if( messages.size() > 0 )
                        {
                            throw new ClientMessageException( messages.get( 0 ).getMsg() );
                        }
                        // Checks that the value has the form of an HTTP URL.
                        validator.validateHttpURL( ConfigKey.SERVER_URL );
                        URL url;
                        try
                        {
                            url = new URL(serverURL);
                            // A null result means the URL is assignable; any other result is an
                            // error text.
                            PrivateCloudLicenseTimerTask.externalUrlAssignable( url );
                            // poll for up to about one second until the URL is reported as assignable
                            for (int i = 0; i < 1000 && PrivateCloudLicenseTimerTask.externalUrlAssignable( url ) != null; i++)
                            {
                                Thread.sleep( 1);
                            }
                        } catch (Exception e)
                        {
                            // Any failure, such as a malformed URL or an interrupted sleep, is
                            // reported with a user-friendly message.
                            throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
                        }
                        // Re-checks after polling, because the loop may end after 1000 tries while
                        // the result is still non-null.
                        String error = PrivateCloudLicenseTimerTask.externalUrlAssignable( url );
                        if (error != null)
                        {
                            throw new ClientMessageException( error );
                        }
                        // The URL is saved only after it has passed every check above.
                        settings.save( ConfigKey.SERVER_URL, serverURL );
                    }
                }
                // Reached for every license type once its checks pass; an exception thrown above
                // skips it.
                CoreSystemStructureProvider.requestTrialLicense( settings );
                break;
            default:
                break;
        }
    }
}

/*
 * Builds the reporting part of a configuration structure. It adds one category group, the
 * categories under it and under a security group, the property groups of each category and the
 * properties of each group. Each level is keyed by strings that the next method receives back as
 * its argument. The same keys drive addConditionsTo, which enables or shows dependent items, and
 * validate, which checks one category or, when given null, all of them. action runs the keystore,
 * cache-clear and cache-database checks offered on property groups, and save turns edited tables
 * and passwords into the stored form that the property methods read back.
 */
package com.inet.report.plugins.structure;

import com.inet.annotations.InternalApi;
import com.inet.cache.internal.HardDiskExternalDataWriterFactory;
import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.font.AllFontsFontProvider;
import com.inet.font.FontFamily;
import com.inet.lib.json.Json;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;
import com.inet.report.config.util.RepoDatabaseValidator;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFactoryManager;
import com.inet.report.renderer.doc.CellDistribution;

import jakarta.servlet.Filter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Holds no fields, so every call builds its structure objects fresh from the settings passed in,
 * and one instance can answer repeated calls in any order.
 */
@InternalApi
public class ReportingStructureProvider extends AbstractStructureProvider {

    /**
     * Contributes only the "categorygroup.report" group, with ordering value 300 and an icon
     * resolved relative to this class; advancedMode is ignored, so the group exists in both modes.
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> configGroups, boolean advancedMode, @Nonnull ConfigStructureSettings settings )
    {
        configGroups.add( new ConfigGroup( 300, "categorygroup.report", translate( settings, "categorygroup.report" ),
                                           getClass().getResource( "server_categorygroup_reports_48.png" ) ) );
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String categoryGroupKey, boolean advancedMode, @Nonnull ConfigStructureSettings settings )
    {
        // Only two group keys are handled; any other key leaves the set untouched.
        switch( categoryGroupKey )
        {
            // In basic mode the report group gets only the font and behavior categories; advanced
            // mode adds nine more, from layout (300) through text export (1100).
            case "categorygroup.report":
                categories.add( new ConfigCategory( 100, "category.font", translate( settings, "category.font" ), "report-font" ) );
                categories.add( new ConfigCategory( 200, "category.behavior", translate( settings, "category.behavior" ), "report-behavior" ) );
                if( advancedMode )
                {
                    categories.add( new ConfigCategory( 300, "category.layout", translate( settings, "category.layout" ), "report-layout" ) );
                    categories.add( new ConfigCategory( 400, "category.performance", translate( settings, "category.performance" ), "report-performance" ) );
                    categories.add( new ConfigCategory( 500, "category.custom", translate( settings, "category.custom" ), "report-customization" ) );
                    categories.add( new ConfigCategory( 600, "category.cache", translate( settings, "category.cache" ), "report-cache-index" ) );
                    categories.add( new ConfigCategory( 700, "category.pdfExport", translate( settings, "category.pdfExport" ), "report-export-pdf" ) );
                    categories.add( new ConfigCategory( 800, "category.postScriptExport", translate( settings, "category.postScriptExport" ), "report-export-ps" ) );
                    categories.add( new ConfigCategory( 900, "category.richTextFormatExport", translate( settings, "category.richTextFormatExport" ), "report-export-rtf" ) );
                    categories.add( new ConfigCategory( 1000, "category.msExcel", translate( settings, "category.msExcel" ), "report-export-xls" ) );
                    categories.add( new ConfigCategory( 1100, "category.textExport", translate( settings, "category.textExport" ), "report-export-txt" ) );
                }
                break;
            // This provider adds categories to "categorygroup.security" without creating that
            // group in addGroupsTo, and contributes nothing to it in basic mode.
            case "categorygroup.security":
                if( advancedMode )
                {
                    categories.add( new ConfigCategory( 400, "category.reportLocations", translate( settings, "category.reportLocations" ), "security-report-locations" ) );
                    categories.add( new ConfigCategory( 500, "category.urlParameter", translate( settings, "category.urlParameter" ), "security-report-url-parameter" ) );
                }
                break;
        }
    }

    /**
     * Icons are looked up with getClass().getResource, so the PNG names are resolved relative to
     * this class's package; a missing file yields null just like an unknown key.
     */
    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        switch( categoryKey )
        {
            case "category.font":
                return getClass().getResource( "font_48.png" );
            case "category.layout":
                return getClass().getResource( "layout_48.png" );
            case "category.behavior":
                return getClass().getResource( "behavior_48.png" );
            case "category.performance":
                return getClass().getResource( "performance_48.png" );
            case "category.custom":
                return getClass().getResource( "custom_48.png" );
            case "category.cache":
                return getClass().getResource( "cache_48.png" );
            case "category.pdfExport":
                return getClass().getResource( "export_pdf_48.png" );
            case "category.postScriptExport":
                return getClass().getResource( "export_ps_48.png" );
            case "category.richTextFormatExport":
                return getClass().getResource( "export_rtf_48.png" );
            case "category.msExcel":
                return getClass().getResource( "export_xls_48.png" );
            case "category.textExport":
                return getClass().getResource( "export_txt_48.png" );
            case "category.reportLocations":
                return getClass().getResource( "reportLocation_48.png" );
            case "category.urlParameter":
                return getClass().getResource( "urlparam_48.png" );
        }
        // Any category key not listed above, including keys from other providers, gets no icon
        // from here.
        return null;
    }

    /**
     * The category keys come from addCategoriesTo, and every group key added here is handled as
     * propertyTextKey in addPropertiesTo, so renaming a key means changing it in both places as
     * well as in addConditionsTo.
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String categoryKey, boolean advancedMode, @Nonnull ConfigStructureSettings settings )
    {
        switch( categoryKey )
        {
            case "category.font":
                // This group is created without a translated title, unlike the groups that pass
                // translate(...) as the third argument.
                configPropertyGroups.add( new ConfigPropertyGroup( 100, "group.font" ) );
                break;

            case "category.layout":
                configPropertyGroups.add( new ConfigPropertyGroup( 200, "group.layout" ) );
                break;

            case "category.behavior":
                // The compatibility and error handling groups exist only in advanced mode, which
                // is why their condition in addConditionsTo is also added only in advanced mode.
                configPropertyGroups.add( new ConfigPropertyGroup( 100, "group.generalBehavior", translate( settings, "group.generalBehavior" ) ) );
                if( advancedMode )
                {
                    configPropertyGroups.add( new ConfigPropertyGroup( 200, "group.CompatibilitySettings", translate( settings, "group.CompatibilitySettings" ) ) );
                    configPropertyGroups.add( new ConfigPropertyGroup( 300, "group.ErrorHandling", translate( settings, "group.ErrorHandling" ) ) );
                }
                break;

            case "category.performance":
                configPropertyGroups.add( new ConfigPropertyGroup( 300, "group.performance.database", translate( settings, "group.performance.database" ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 400, "group.performance.report", translate( settings, "group.performance.report" ) ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 500, "group.performance.download", translate( settings, "group.performance.download" ) ) );
                break;
            case "category.custom":
                configPropertyGroups.add( new ConfigPropertyGroup( 100, "group.custom" ) );
                // the collation settings are only offered if no plugin provides a Collator
                if( ServerPluginManager.getInstance().get( Collator.class ).size() == 0 )
                {
                    // With a Collator plugin present, the "group.collation" properties are never
                    // requested, yet addConditionsTo still emits the collation conditions for this
                    // category.
                    configPropertyGroups.add( new ConfigPropertyGroup( 200, "group.collation", translate( settings, "group.collation" ) ) );
                }
                break;
            case "category.cache":
                // The clear-cache action is offered only when the settings being edited are the
                // current configuration, compared by reference; for any other configuration the
                // report cache group gets a null action. action() handles the "action.clear.cache"
                // key.
                ConfigAction clearAction = settings.getConfiguration() == ConfigurationManager.getInstance().getCurrent() ? new ConfigAction( "action.clear.cache", translate( settings, "action.clear.cache" ) ) : null;
                // When isDesigner() returns true only the rowsource group is added. Outside it,
                // the database and hard-disk groups are added but are shown only for the matching
                // CACHE_TYPE value through the visibility conditions in addConditionsTo.
                if( !isDesigner() )
                {
                    configPropertyGroups.add( new ConfigPropertyGroup( 100, "group.cache.report", translate( settings, "group.cache.report" ), clearAction ) );
                    // The action key "action.db.validate" is what action() switches on; its label
                    // reuses the generic "validate" translation.
                    configPropertyGroups.add( new ConfigPropertyGroup( 200, "group.cache.db", translate( settings, "group.cache.db" ), new ConfigAction( "action.db.validate", translate( settings, "validate" ) ) ) );
                    configPropertyGroups.add( new ConfigPropertyGroup( 300, "group.cache.hd", translate( settings, "group.cache.hd" ) ) );
                }
                configPropertyGroups.add( new ConfigPropertyGroup( 400, "group.cache.rowsource", translate( settings, "group.cache.rowsource" ) ) );
                break;
            case "category.pdfExport":
                configPropertyGroups.add( new ConfigPropertyGroup( 100, "group.pdfExport" ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 200, "group.pdf.fontReplace", translate( settings, "group.pdf.fontReplace" ) ) );
                // The signing group and its keystore check are only added when settings.isPlus()
                // is true; the signing conditions and the keystore file validation use the same
                // test.
                if( settings.isPlus() )
                {
                    configPropertyGroups.add( new ConfigPropertyGroup( 300, "group.pdfSigning", translate( settings, "group.pdfSigning" ), new ConfigAction( "action.pdf.keystroke", translate( settings, "validate" ) ) ) );
                }
                break;
            case "category.postScriptExport":
                configPropertyGroups.add( new ConfigPropertyGroup( 100, "group.ps" ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 200, "group.fontmapping.ps", translate( settings, "group.fontmapping.ps" ) ) );
                break;
            case "category.richTextFormatExport":
                configPropertyGroups.add( new ConfigPropertyGroup( 100, "group.fontmapping.rtf", translate( settings, "group.fontmapping.rtf" ) ) );
                break;
            case "category.msExcel":
                configPropertyGroups.add( new ConfigPropertyGroup( 100, "group.fontmapping.xls", translate( settings, "group.fontmapping.xls" ) ) );
                // The Excel cell group takes its title from the "xls.cells" translation, not from
                // its own key.
                configPropertyGroups.add( new ConfigPropertyGroup( 200, "group.xls", translate( settings, "xls.cells" ) ) );
                break;
            case "category.textExport":
                configPropertyGroups.add( new ConfigPropertyGroup( 100, "group.textExport" ) );
                break;
            case "category.reportLocations":
                configPropertyGroups.add( new ConfigPropertyGroup( 100, "group.reportLocations" ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 200, "reportlocations.group.permitted", translate( settings, "reportlocations.group.permitted" ) ) );
                break;

            case "category.urlParameter":

                // Both URL parameter groups use the two-column set; addPropertiesTo splits the
                // seven URL flags between them, four and three.
                ConfigPropertyGroup configPropertyGroup100 = new ConfigPropertyGroup( 100, "group.urlParameter.column1" );
                configPropertyGroup100.setColumnSet( ConfigPropertyGroup.COLUMN_SET.twoColumns );
                configPropertyGroups.add( configPropertyGroup100 );

                ConfigPropertyGroup configPropertyGroup200 = new ConfigPropertyGroup( 200, "group.urlParameter.column2" );
                configPropertyGroup200.setColumnSet( ConfigPropertyGroup.COLUMN_SET.twoColumns );
                configPropertyGroups.add( configPropertyGroup200 );

                break;
        }
    }

    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> actions, @Nonnull String categoryKey, boolean advancedMode, @Nonnull ConfigStructureSettings settings )
    {
        // Every rule below is a property-equals-value condition. enableActionFor is given the key
        // of a dependent property or action, visibleActionFor the key of a property group.
        ConditionGenerator helper = new ConditionGenerator();
        switch( categoryKey )
        {
            case "category.behavior":
                // Only in advanced mode, because the error handling group that holds both
                // properties exists only then.
                if( advancedMode )
                {
                    actions.add(
                        helper.enableActionFor(
                            // if errors are not tolerated, then the maximum errors should be enabled
                            helper.createCondition().property( ConfigKey.TOLERATE_ERRORS ).equals().value( Boolean.FALSE ),
                            ConfigKey.MAXIMUM_ERRORS )
                    );
                }
                break;
            case "category.performance":
                actions.add(
                    helper.enableActionFor(
                        // if the metadata cache is enabled, then its timeout should be enabled
                        helper.createCondition().property( ConfigKey.METADATACACHE_ENABLED ).equals().value( Boolean.TRUE ),
                        ConfigKey.METADATACACHE_TIMEOUT )
                );
                break;
            case "category.custom":
                // One condition object is shared by two dependents: the collation locale and
                // strength are enabled only while the default collation flag equals FALSE.
                // validate later asks settings.isValidatable about COLLATION_LOCALE with the
                // resulting condition actions.
                ConfigCondition collationDeactivated = helper.createCondition().property( ConfigKey.COLLATION_DEFAULTCOLLATION ).equals().value( Boolean.FALSE );
                actions.add(
                    helper.enableActionFor(
                        collationDeactivated, ConfigKey.COLLATION_LOCALE )
                );
                actions.add(
                    helper.enableActionFor(
                        collationDeactivated, ConfigKey.COLLATION_STRENGTH )
                );
                break;
            case "category.cache":
                // The cache type is compared as a string. "1" shows the database group and "2" the
                // hard-disk group, so types "0" and "3" show neither; these are the same keys
                // offered in "group.cache.report".
                actions.add( helper.visibleActionFor(
                    helper.createCondition().property( ConfigKey.CACHE_TYPE ).equals().value( "1" ),
                    "group.cache.db" ) );
                actions.add( helper.visibleActionFor(
                    helper.createCondition().property( ConfigKey.CACHE_TYPE ).equals().value( "2" ),
                    "group.cache.hd" ) );
                // The rowsource time to live is enabled only while the rowsource cache flag is
                // TRUE; validate checks its range only if settings.isValidatable says so.
                actions.add( helper.enableActionFor(
                    helper.createCondition()
                        .property( ConfigKey.ROWSOURCE_CACHE_ENABLED ).equals().value( Boolean.TRUE ),
                    ConfigKey.ROWSOURCE_CACHE_TIME_TO_LIVE ) );
                break;
            case "category.pdfExport" :
                if( settings.isPlus() )
                {
                    // if PDF signing is enabled, then the signature properties should be enabled
                    ConfigCondition pdfSigningCondition = helper.createCondition().property( ConfigKey.SIGN_PDF_ENABLED ).equals().value( Boolean.TRUE );
                    actions.add( helper.enableActionFor( pdfSigningCondition, ConfigKey.SIGN_KEYSTORE_TYPE ) );
                    actions.add( helper.enableActionFor( pdfSigningCondition, ConfigKey.SIGN_KEYSTORE_FILE ) );
                    actions.add( helper.enableActionFor( pdfSigningCondition, ConfigKey.SIGN_KEYSTORE_PASSWORD ) );
                    actions.add( helper.enableActionFor( pdfSigningCondition, ConfigKey.SIGN_KEY_NAME ) );
                    actions.add( helper.enableActionFor( pdfSigningCondition, ConfigKey.SIGN_KEY_PASSWORD ) );
                    // Besides the five keystore properties, the "action.pdf.keystroke" action key
                    // from the signing group is enabled by the same condition, so the check can
                    // only be triggered with signing switched on.
                    actions.add( helper.enableActionFor( pdfSigningCondition, "action.pdf.keystroke" ) );
                }
                // if not embedded fonts should be replaced, then the font name properties should be enabled
                ConfigCondition pdfReplaceFontCondition = helper.createCondition().property( ConfigKey.PDF_REPLACE_NOT_EMBEDDED_FONTS ).equals().value( Boolean.TRUE );
                // The three font list tables from "group.pdf.fontReplace" are enabled only while
                // replacement of not embedded fonts is TRUE.
                actions.add( helper.enableActionFor( pdfReplaceFontCondition, ConfigKey.PDF_SANSSERIF_FONT_LIST ) );
                actions.add( helper.enableActionFor( pdfReplaceFontCondition, ConfigKey.PDF_SERIF_FONT_LIST ) );
                actions.add( helper.enableActionFor( pdfReplaceFontCondition, ConfigKey.PDF_MONOSPACED_FONT_LIST ) );
                break;
            case "category.reportLocations" :
                // if the repository is enabled, then the report location properties should be enabled
                ConfigCondition librariesCondition = helper.createCondition().property( ConfigKey.REPOSITORY_ENABLED ).equals().value( Boolean.TRUE );
                actions.add( helper.enableActionFor( librariesCondition, ConfigKey.FILELOCATION_ENABLED ) );
                actions.add( helper.enableActionFor( librariesCondition, ConfigKey.JNDILOCATION_ENABLED ) );
                // Same guard as in addPropertiesTo: without isPlus() or without the plugin named
                // "drive" loaded, the repository location flag is neither added nor given a
                // condition.
                if( settings.isPlus() && ServerPluginManager.getInstance().isPluginLoaded( "drive" ) )
                {
                    actions.add( helper.enableActionFor( librariesCondition, ConfigKey.REPOLOCATION_ENABLED ) );
                }
                actions.add( helper.enableActionFor( librariesCondition, ConfigKey.LOCALHOST_ENABLED ) );
                // The repository list itself is disabled with the flags; validate likewise skips
                // the repository entries unless REPOSITORY_ENABLED parses as true.
                actions.add( helper.enableActionFor( librariesCondition, ConfigKey.REPOSITORY ) );
                break;
        }
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyTextKey, boolean advancedMode, @Nonnull ConfigStructureSettings settings )
    {
        // Each case is a group key from addPropertyGroupsTo; the order of calls inside a case is
        // the order in which the properties are added to the set.
        switch( propertyTextKey )
        {
            case "group.font":
                addTo( configProperties, ConfigKey.USE_NATIVE_FONTS, settings );
                addTo( configProperties, ConfigKey.FONT_AUTO_SCALING, settings );
                if( advancedMode )
                {
                    addTo( configProperties, ConfigKey.COMPRESS_FONT_VIEWER, settings );
                }
                // The font path is stored as one string; the table rows come from splitting it on
                // commas and semicolons, and save() joins the edited rows back with commas under
                // the key "FontPath".
                addTokenListTableTo( configProperties, settings, ConfigKey.FONT_PATH, "Directory",
                    translate( settings, ConfigKey.FONT_PATH.getKey() + ".placeholder" ),
                    new ConfigAction( translate( settings, ConfigKey.FONT_PATH.getKey() + ".add" ) ) );
                break;

            case "group.layout":
                // Orientation is stored as "1" or "2"; only the labels are translated.
                List<LocalizedKey> valueList = new ArrayList<>();
                valueList.add( new LocalizedKey( "1", translate( settings, "Portrait" ) ) );
                valueList.add( new LocalizedKey( "2", translate( settings, "Landscape" ) ) );
                addSelectTo( configProperties, ConfigKey.DEFAULT_ORIENTATION, settings, valueList );
                List<LocalizedKey> listPaperSizes = new ArrayList<>();
                // Paper sizes are stored as the keys "1" to "13"; each label's translation key is
                // the prefix joined with a size descriptor.
                String prefix = "default_PaperSize.";
                listPaperSizes.add( new LocalizedKey( "1", translate( settings, prefix + "Letter_8_1/2_x_11_in" ) ) );
                listPaperSizes.add( new LocalizedKey( "2", translate( settings, prefix + "Letter_Small_8_1/2_x_11_in" ) ) );
                listPaperSizes.add( new LocalizedKey( "3", translate( settings, prefix + "Tabloid_11_x_17_in" ) ) );
                listPaperSizes.add( new LocalizedKey( "4", translate( settings, prefix + "Ledger_17_x_11_in" ) ) );
                listPaperSizes.add( new LocalizedKey( "5", translate( settings, prefix + "Legal_8_1/2_x_14_in" ) ) );
                listPaperSizes.add( new LocalizedKey( "6", translate( settings, prefix + "Statement_5_1/2_x_8_1/2_in" ) ) );
                listPaperSizes.add( new LocalizedKey( "7", translate( settings, prefix + "Executive_7_1/4_x_10_1/2_in" ) ) );
                listPaperSizes.add( new LocalizedKey( "8", translate( settings, prefix + "A3_297_x_420_mm" ) ) );
                listPaperSizes.add( new LocalizedKey( "9", translate( settings, prefix + "A4_210_x_297_mm" ) ) );
                listPaperSizes.add( new LocalizedKey( "10", translate( settings, prefix + "A4_Small_210_x_297_mm" ) ) );
                listPaperSizes.add( new LocalizedKey( "11", translate( settings, prefix + "A5_148_x_210_mm" ) ) );
                listPaperSizes.add( new LocalizedKey( "12", translate( settings, prefix + "B4_(JIS)_257_x_364_mm" ) ) );
                listPaperSizes.add( new LocalizedKey( "13", translate( settings, prefix + "B5_(JIS)_182_x_257_mm" ) ) );
                addSelectTo( configProperties, ConfigKey.DEFAULT_PAPERSIZE, settings, listPaperSizes );
                break;

            case "group.generalBehavior":
                if( !isDesigner() )
                {
                    // The choices for the default rendering format come from the registered
                    // document renderers. A renderer whose display name is empty for its key is
                    // left out, since it would show a blank entry.
                    List<LocalizedKey> values = new ArrayList<>();
                    Set<Map.Entry<String, RendererFactory>> renderes = RendererFactoryManager.getInstance().getDocumentRenderer();
                    for( Map.Entry<String, RendererFactory> curEntry : renderes )
                    {
                        String key = curEntry.getKey();
                        RendererFactory factory = curEntry.getValue();
                        if( !StringFunctions.isEmpty( factory.getDisplayName(
                            key ) ) )
                        {
                            values.add( new LocalizedKey( key, factory.getDisplayName( key ) ) );
                        }
                    }
                    // Sorted with String.compareTo on the display names, so ordering is
                    // case-sensitive: "Zip" sorts before "html".
                    values.sort( (key1, key2) -> key1.getDisplayName().compareTo( key2.getDisplayName() ) );
                    addSelectTo( configProperties, ConfigKey.DEFAULT_RENDERING_FORMAT, settings, values );
                }
                addTo( configProperties, ConfigKey.PERMISSION_ALLOW_UNKNOWN_DATASOURCE, settings );
                // USE_CLIENT_LOCALE is skipped when isDesigner() is true; in advanced mode
                // USE_CLIENT_TIMEZONE follows the same rule, while the group tree and SQL-on-error
                // flags appear in both.
                if( !isDesigner() )
                {
                    addTo( configProperties, ConfigKey.USE_CLIENT_LOCALE, settings );
                }
                if( advancedMode )
                {
                    if( !isDesigner() )
                    {
                        addTo( configProperties, ConfigKey.USE_CLIENT_TIMEZONE, settings );
                    }
                    addTo( configProperties, ConfigKey.HAS_GROUP_TREE, settings );
                    addTo( configProperties, ConfigKey.ONERROR_EXECUTESQL_WITHOUTSF, settings );
                }
                break;

            case "group.CompatibilitySettings":
                // The prompt behavior is stored as one of three constant names, each shown with
                // its translation.
                List<LocalizedKey> onMissingPropertyBehaviours = new ArrayList<>();
                onMissingPropertyBehaviours.add( new LocalizedKey( "VALUES_MUST_BE_EXPLICITLY_SET", translate( settings, "VALUES_MUST_BE_EXPLICITLY_SET" ) ) );
                onMissingPropertyBehaviours.add( new LocalizedKey( "TAKE_VALUE_FROM_DEFAULT_VALUES", translate( settings, "TAKE_VALUE_FROM_DEFAULT_VALUES" ) ) );
                onMissingPropertyBehaviours.add( new LocalizedKey( "NEVER_PROMPT", translate( settings, "NEVER_PROMPT" ) ) );
                addSelectTo( configProperties, ConfigKey.PROMPT_BEHAVIOR, settings, onMissingPropertyBehaviours );

                List<LocalizedKey> compatibilityLevelValues = new ArrayList<>();
                // The default entry stores String.valueOf(Integer.MAX_VALUE), that is
                // "2147483647", above the descending level numbers "23" down to "7".
                compatibilityLevelValues.add( new LocalizedKey( String.valueOf( Integer.MAX_VALUE ), translate( settings, "compatibilityLevel.default" ) ) );
                compatibilityLevelValues.add( new LocalizedKey( "23", translate( settings, "compatibilityLevel.23_x_compliant" ) ) );
                compatibilityLevelValues.add( new LocalizedKey( "22", translate( settings, "compatibilityLevel.22_x_compliant" ) ) );
                compatibilityLevelValues.add( new LocalizedKey( "20", translate( settings, "compatibilityLevel.20_x_compliant" ) ) );
                compatibilityLevelValues.add( new LocalizedKey( "19", translate( settings, "compatibilityLevel.19_x_compliant" ) ) );
                compatibilityLevelValues.add( new LocalizedKey( "12", translate( settings, "compatibilityLevel.12_x_compliant" ) ) );
                compatibilityLevelValues.add( new LocalizedKey( "9", translate( settings, "compatibilityLevel.9_x_compliant" ) ) );
                compatibilityLevelValues.add( new LocalizedKey( "8", translate( settings, "compatibilityLevel.8_x_compliant" ) ) );
                compatibilityLevelValues.add( new LocalizedKey( "7", translate( settings, "compatibilityLevel.7_x_compliant" ) ) );
                addSelectTo( configProperties, ConfigKey.COMPATIBILITY_LEVEL, settings, compatibilityLevelValues );
                break;

            case "group.ErrorHandling":
                addTo( configProperties, ConfigKey.TOLERATE_ERRORS, settings );
                addTo( configProperties, ConfigKey.MAXIMUM_ERRORS, settings );
                break;

            case "group.performance.database":
                addTo( configProperties, ConfigKey.MAX_CONNECTIONS, settings );
                // Pool and metadata cache timeouts use minute units, login and query timeouts
                // second units; validate checks them with the matching "Minutes" or "Seconds"
                // word.
                addUnitTo( configProperties, ConfigKey.CONNECTION_POOL_TIMEOUT, settings, getMinuteUnits( settings ) );
                addUnitTo( configProperties, ConfigKey.LOGIN_TIMEOUT, settings, getSecondUnits( settings ) );
                addUnitTo( configProperties, ConfigKey.QUERY_TIMEOUT, settings, getSecondUnits( settings ) );
                addTo( configProperties, ConfigKey.METADATACACHE_ENABLED, settings );
                addUnitTo( configProperties, ConfigKey.METADATACACHE_TIMEOUT, settings, getMinuteUnits( settings ) );
                break;

            case "group.performance.report":
                addTo( configProperties, ConfigKey.STOP_AFTER_PAGE, settings );
                addTo( configProperties, ConfigKey.ROW_LIMIT, settings );
                addTo( configProperties, ConfigKey.CROSSTAB_CELL_LIMIT, settings );

                List<UnitConfigProperty.Unit> units = new ArrayList<>();
                units.add( new UnitConfigProperty.Unit( 1, translate( settings, "pixel" ) ) );
                // The stored value is in pixels. The Megapixel factor is 1/1048576, so a stored
                // 2097152 corresponds to 2 Megapixel, and validate bounds this value between 1 and
                // Integer.MAX_VALUE / 4.0 pixels.
                units.add( new UnitConfigProperty.Unit( 1. / 1024 / 1024, translate( settings, "Megapixel" ) ) );
                addUnitTo( configProperties, ResourceLimitKeys.maxImagePixels, settings, units );
                break;

            case "group.performance.download":
                // Both download timeouts are in seconds and are later bounded to 0 to 10000.
                addUnitTo( configProperties, ResourceLimitKeys.downloadConnectTimeout, settings, getSecondUnits( settings ) );
                addUnitTo( configProperties, ResourceLimitKeys.downloadReadTimeout, settings, getSecondUnits( settings ) );
                break;

            case "group.custom":
                // The library directory table, the property checker and the servlet filter table
                // appear only when isDesigner() is false, the same condition under which validate
                // checks them; the formula expander table and the language resource appear in both
                // cases.
                if( !isDesigner() )
                {
                    ConfigAction itemAddAction1 = new ConfigAction( translate( settings, ConfigKey.LIB_DIRECTORY.getKey() + ".add" ) );
                    addTokenListTableTo( configProperties, settings, ConfigKey.LIB_DIRECTORY, "Directory",
                        translate( settings, ConfigKey.LIB_DIRECTORY.getKey() + ".placeholder" ),
                        itemAddAction1 );
                }

                ConfigAction itemAddAction2 = new ConfigAction( translate( settings, ConfigKey.FORMULA_EXPANDER_CLASS.getKey() + ".add" ) );
                // The formula expander table uses the "SimpleText" edit type rather than
                // "Directory"; save() stores it as a comma-joined list under
                // "formulaExpanderClass".
                addTokenListTableTo( configProperties, settings, ConfigKey.FORMULA_EXPANDER_CLASS, "SimpleText",
                    translate( settings, ConfigKey.FORMULA_EXPANDER_CLASS.getKey() + ".placeholder" ),
                    itemAddAction2 );

                if( !isDesigner() )
                {
                    addTo( configProperties, ConfigKey.PROPERTY_CHECKER, settings );
                }

                if( !isDesigner() )
                {
                    ConfigAction itemAddAction3 = new ConfigAction( translate( settings, ConfigKey.SERVLET_FILTER.getKey() + ".add" ) );
                    addTokenListTableTo( configProperties, settings, ConfigKey.SERVLET_FILTER, "SimpleText",
                        translate( settings, ConfigKey.SERVLET_FILTER.getKey() + ".placeholder" ),
                        itemAddAction3 );
                }

                addTo( configProperties, ConfigKey.LANGUAGE_RESOURCE, settings );

                break;

            case "group.collation":
                // Both collation properties are added together with the strength select; the
                // locale and strength are enabled only while the default collation flag is FALSE.
                addTo( configProperties, ConfigKey.COLLATION_DEFAULTCOLLATION, settings );
                addTo( configProperties, ConfigKey.COLLATION_LOCALE, settings );
                List<LocalizedKey> strengthes = new ArrayList<>();
                // Strength labels are plain English and not translated; the stored values are the
                // upper-case names.
                strengthes.add( new LocalizedKey( "PRIMARY", "Primary" ) );
                strengthes.add( new LocalizedKey( "SECONDARY", "Secondary" ) );
                strengthes.add( new LocalizedKey( "TERTIARY", "Tertiary" ) );
                strengthes.add( new LocalizedKey( "IDENTICAL", "Identical" ) );
                addSelectTo( configProperties, ConfigKey.COLLATION_STRENGTH, settings, strengthes );
                break;
            case "group.cache.report":
                List<LocalizedKey> caches = new ArrayList<>();
                // The memory cache, key "0", is always offered.
                caches.add( new LocalizedKey( "0", translate( settings, "MemoryCache" ) ) );
                String disabledText = "";
                // Read before the branch because the non-plus path may keep, replace or mark this
                // value.
                String currentKey = settings.getValue( ConfigKey.CACHE_TYPE );
                // Uses the non-short-circuit &, so isDesigner() is called even when isPlus() is
                // false; the outcome is the same as with &&.
                if( settings.isPlus() & !isDesigner() )
                {
                    caches.add( new LocalizedKey( "1", translate( settings, "DBCache" ) ) );
                    caches.add( new LocalizedKey( "2", translate( settings, "HDCache" ) ) );
                    caches.add( new LocalizedKey( "3", translate( settings, "ExtDBCache" ) ) );
                }
                else
                {
                    // A value of "0", or a configuration that does not contain the cache type key
                    // at all, ends up as "0", so only the memory cache entry is offered.
                    if( currentKey.equals( "0" ) || !settings.keySet().contains( ConfigKey.CACHE_TYPE.getKey() ) )
                    {
                        currentKey = "0";
                    }
                    else
                    {
                        // Any other stored type is kept as a single extra entry whose label gets
                        // the translated "disabledNeedPlus" suffix. For a stored "2": entries "0"
                        // MemoryCache and "2" HDCache followed by ", " and the suffix. A value
                        // outside "1" to "3" adds no entry.
                        disabledText = ", " + translate( settings, "disabledNeedPlus" );
                        switch( currentKey )
                        {
                            case "1":
                                caches.add( new LocalizedKey( "1", translate( settings, "DBCache" ) + disabledText ) );
                                break;
                            case "2":
                                caches.add( new LocalizedKey( "2", translate( settings, "HDCache" ) + disabledText ) );
                                break;
                            case "3":
                                caches.add( new LocalizedKey( "3", translate( settings, "ExtDBCache" ) + disabledText ) );
                                break;
                        }
                    }
                }
                // Unlike the other selects, this overload receives currentKey explicitly, so the
                // normalised "0" or the marked stored type is what gets passed.
                addSelectTo( configProperties, ConfigKey.CACHE_TYPE, currentKey, settings, caches );
                addUnitTo( configProperties, ConfigKey.ENGINE_CACHE_TIMEOUT, settings, getMinuteUnits( settings ) );
                addTo( configProperties, ConfigKey.RELOAD_ON_NEW_REQUEST, settings );
                break;

            case "group.cache.db":
                addTo( configProperties, ConfigKey.CACHE_DB_URL, settings );
                addTo( configProperties, ConfigKey.CACHE_DB_USERNAME, settings );
                // The password is added with the "Password" edit type from the value in settings;
                // save() has no case for this key.
                addTo( configProperties, ConfigKey.CACHE_DB_PASSWORD, "Password", settings );
                addTo( configProperties, ConfigKey.CACHE_DB_DRIVERCLASS, settings );
                break;

            case "group.cache.hd":
                // The hard-disk cache directory is given the directory returned by
                // HardDiskExternalDataWriterFactory.getDefaultDir() as its last argument.
                addTo( configProperties, ConfigKey.CACHE_HD_ROOT_DIRECTORY, "Directory", settings,
                    HardDiskExternalDataWriterFactory.getDefaultDir().toString() );
                break;

            case "group.cache.rowsource":
                addTo( configProperties, ConfigKey.ROWSOURCE_CACHE_ENABLED, settings );
                addUnitTo( configProperties, ConfigKey.ROWSOURCE_CACHE_TIME_TO_LIVE, settings, getSecondUnits( settings ) );
                break;

            case "group.pdfExport":
                List<LocalizedKey> asianFontEncoding = new ArrayList<>();
                // The stored values are the strings "932", "936" and "950"; only the language
                // labels are translated.
                asianFontEncoding.add( new LocalizedKey( "932", translate( settings, "japanese" ) ) );
                asianFontEncoding.add( new LocalizedKey( "936", translate( settings, "simplifiedChinese" ) ) );
                asianFontEncoding.add( new LocalizedKey( "950", translate( settings, "traditionalChinese" ) ) );
                addSelectTo( configProperties, ConfigKey.PDF_ASIAN_FONT_ENCODING, settings, asianFontEncoding );
                addTo( configProperties, ConfigKey.MAP_TO_ADOBE_FONTS, settings );
                addTo( configProperties, ConfigKey.PDF_REPLACE_MISSING_CHAR, settings );
                addTo( configProperties, ConfigKey.COMPRESSED_PDF, settings );
                addTo( configProperties, ConfigKey.TAGGED_PDF, settings );

                break;

            case "group.pdf.fontReplace":
                addTo( configProperties, ConfigKey.PDF_REPLACE_NOT_EMBEDDED_FONTS, settings );

                // Each list is read from its stored JSON array by the matching getListOf... method
                // and turned into one-column rows by addStringListTableTo.
                addStringListTableTo( configProperties, settings, ConfigKey.PDF_SANSSERIF_FONT_LIST, getListOfPreferredSansSerifFontNames( settings ) );
                addStringListTableTo( configProperties, settings, ConfigKey.PDF_SERIF_FONT_LIST, getListOfPreferredSerifFontNames( settings ) );
                addStringListTableTo( configProperties, settings, ConfigKey.PDF_MONOSPACED_FONT_LIST, getListOfPreferredMonospacedFontNames( settings ) );
                break;

            case "group.pdfSigning":
                addTo( configProperties, ConfigKey.SIGN_PDF_ENABLED, settings );

                List<LocalizedKey> keychainFormate = new ArrayList<>();
                // The keystore types are given with a null display name.
                keychainFormate.add( new LocalizedKey( "JKS", null ) );
                keychainFormate.add( new LocalizedKey( "JCEKS", null ) );
                keychainFormate.add( new LocalizedKey( "PKCS12", null ) );

                addSelectTo( configProperties, ConfigKey.SIGN_KEYSTORE_TYPE, settings, keychainFormate );
                addTo( configProperties, ConfigKey.SIGN_KEYSTORE_FILE, "File", settings );
                // Both passwords are stored encrypted; they are decrypted here before being added,
                // and save() encrypts them again for "sign.keystore.password" and
                // "sign.key.password".
                addPasswordTo( configProperties, ConfigKey.SIGN_KEYSTORE_PASSWORD,
                    Encryption.decrypt( settings.getValue( ConfigKey.SIGN_KEYSTORE_PASSWORD ) ), settings );
                addTo( configProperties, ConfigKey.SIGN_KEY_NAME, settings );
                addPasswordTo( configProperties, ConfigKey.SIGN_KEY_PASSWORD,
                    Encryption.decrypt( settings.getValue( ConfigKey.SIGN_KEY_PASSWORD ) ), settings );
                break;

            case "group.ps":
                addTo( configProperties, ConfigKey.USE_SET_PAGE_DEVICE, settings );
                addTo( configProperties, ConfigKey.USE_IMAGE_COMPRESSION, settings );
                break;

            case "group.fontmapping.ps":
                // Each font mapping is an editable select with the key's own default;
                // getSelectValues answers the matching "fontmapping.*" keys with installed font
                // family names filtered by the typed text.
                addTo( configProperties, ConfigKey.FONTMAPPING_PS_SERIF, "SelectEdit", settings, ConfigKey.FONTMAPPING_PS_SERIF.getDefault() );
                addTo( configProperties, ConfigKey.FONTMAPPING_PS_SANSSERIF, "SelectEdit", settings, ConfigKey.FONTMAPPING_PS_SANSSERIF.getDefault() );
                addTo( configProperties, ConfigKey.FONTMAPPING_PS_MONOSPACED, "SelectEdit", settings, ConfigKey.FONTMAPPING_PS_MONOSPACED.getDefault() );
                break;

            case "group.fontmapping.rtf":
                addTo( configProperties, ConfigKey.FONTMAPPING_DOCUMENT_SERIF, "SelectEdit", settings, ConfigKey.FONTMAPPING_DOCUMENT_SERIF.getDefault() );
                addTo( configProperties, ConfigKey.FONTMAPPING_DOCUMENT_SANSSERIF, "SelectEdit", settings, ConfigKey.FONTMAPPING_DOCUMENT_SANSSERIF.getDefault() );
                addTo( configProperties, ConfigKey.FONTMAPPING_DOCUMENT_MONOSPACED, "SelectEdit", settings, ConfigKey.FONTMAPPING_DOCUMENT_MONOSPACED.getDefault() );
                break;

            case "group.fontmapping.xls":
                addTo( configProperties, ConfigKey.FONTMAPPING_XLS_SERIF, "SelectEdit", settings, ConfigKey.FONTMAPPING_XLS_SERIF.getDefault() );
                addTo( configProperties, ConfigKey.FONTMAPPING_XLS_SANSSERIF, "SelectEdit", settings, ConfigKey.FONTMAPPING_XLS_SANSSERIF.getDefault() );
                addTo( configProperties, ConfigKey.FONTMAPPING_XLS_MONOSPACED, "SelectEdit", settings, ConfigKey.FONTMAPPING_XLS_MONOSPACED.getDefault() );
                break;

            case "group.xls":
                List<LocalizedKey> xlsDistribution = new ArrayList<>();
                String xlsPrefix = ConfigKey.XLS_CELLDISTRIBUTION.getKey() + ".";
                // One option per CellDistribution constant: the stored key is name(), and the
                // label's translation key is the property key, a dot, and the constant's
                // toString().
                for( CellDistribution distribution : CellDistribution.values() )
                {
                    xlsDistribution.add( new LocalizedKey( distribution.name(), translate( settings, xlsPrefix + distribution ) ) );
                }
                addSelectTo( configProperties, ConfigKey.XLS_CELLDISTRIBUTION, settings, xlsDistribution );
                addTo( configProperties, ConfigKey.XLS_CELLTRUNCATE, settings );
                break;

            case "group.textExport":
                addTo( configProperties, ConfigKey.TXT_FONTNAME, "SelectEdit", settings, ConfigKey.TXT_FONTNAME.getDefault() );
                List<UnitConfigProperty.Unit> unitsTxtSize = new ArrayList<>();
                // The stored font size is in pixels at 96 per inch. Each factor is the amount of
                // that unit in one pixel: cm is 2.54/96 and mm 25.4/96. Points (72/96 = 0.75) and
                // twips (1440/96 = 15) follow the same rule, so 16 pixels shows as 12 points or
                // 240 twips.
                unitsTxtSize.add( new UnitConfigProperty.Unit( 1. / 96, translate( settings, "inch" ) ) );
                unitsTxtSize.add( new UnitConfigProperty.Unit( 0.026455026455026454, translate( settings, "cm" ) ) );
                unitsTxtSize.add( new UnitConfigProperty.Unit( 0.26455026455026454, translate( settings, "mm" ) ) );
                unitsTxtSize.add( new UnitConfigProperty.Unit( 1. / 96 * 72, translate( settings, "points" ) ) );
                unitsTxtSize.add( new UnitConfigProperty.Unit( 1, translate( settings, "pixel" ) ) );
                unitsTxtSize.add( new UnitConfigProperty.Unit( 1. / 96 * 1440, translate( settings, "twips" ) ) );
                addUnitTo( configProperties, ConfigKey.TXT_FONTSIZE, settings, unitsTxtSize );
                break;

            case "group.reportLocations":
                addTo( configProperties, ConfigKey.REPOSITORY_ENABLED, settings );
                break;

            case "reportlocations.group.permitted":

                addTo( configProperties, ConfigKey.FILELOCATION_ENABLED, settings );
                addTo( configProperties, ConfigKey.JNDILOCATION_ENABLED, settings );
                // Same guard as the REPOLOCATION condition in addConditionsTo.
                if( settings.isPlus() && ServerPluginManager.getInstance().isPluginLoaded( "drive" ) )
                {
                    addTo( configProperties, ConfigKey.REPOLOCATION_ENABLED, settings );
                }
                addTo( configProperties, ConfigKey.LOCALHOST_ENABLED, settings );

                // The repository list is stored as one string; save() converts entries that exist
                // as local files to file URLs before joining them with commas.
                ConfigAction itemAddAction = new ConfigAction( translate( settings, "repository.add" ) );
                addTokenListTableTo( configProperties, settings, ConfigKey.REPOSITORY, "SimpleText",
                    translate( settings, "repository.placeholder" ),
                    itemAddAction );
                break;

            case "group.urlParameter.column1":
                // addBooleanPropertyTo numbers these by set size, so if the set is empty on entry
                // the four flags get 0, 100, 200 and 300.
                addBooleanPropertyTo( configProperties, ConfigKey.ALLOW_PARAM_DATASOURCE, settings );
                addBooleanPropertyTo( configProperties, ConfigKey.ALLOW_PARAM_PASSWORD, settings );
                addBooleanPropertyTo( configProperties, ConfigKey.ALLOW_PARAM_PROMPT, settings );
                addBooleanPropertyTo( configProperties, ConfigKey.ALLOW_PARAM_INIT, settings );
                break;

            case "group.urlParameter.column2":
                addBooleanPropertyTo( configProperties, ConfigKey.ALLOW_PARAM_SF, settings );
                addBooleanPropertyTo( configProperties, ConfigKey.ALLOW_PARAM_GF, settings );
                addBooleanPropertyTo( configProperties, ConfigKey.ALLOW_PARAM_STOPAFTERPAGE, settings );
                break;

        }
    }

    /**
     * Builds a boolean property whose ordering value is the current set size times 100, with the
     * translated key as label, a translated ".tooltip" text and no description. The value comes
     * from settings.getValue.
     */
    private void addBooleanPropertyTo( Set<ConfigProperty> configProperties, ConfigKey configKey, ConfigStructureSettings settings )
    {
        configProperties.add( new BooleanConfigProperty(
            configProperties.size() * 100,
            configKey.getKey(),
            translate( settings, configKey.getKey() ),
            null, // description
            translate( settings, configKey.getKey() + ".tooltip" ),
            settings.getValue( configKey ) ) );
    }

    /**
     * Turns a list of strings into one-column table rows, so ["Arial", "Courier"] becomes two
     * rows; a null list gives an empty table.
     */
    private void addStringListTableTo( Set<ConfigProperty> configProperties, ConfigStructureSettings configurationSettings, ConfigKey key, List<String> connectedProperties )
    {
        List<String[]> list = new ArrayList<>();

        if( connectedProperties != null )
        {
            for( String p : connectedProperties )
            {
                list.add( new String[]{ p } );
            }
        }

        // This template column uses the "SelectEdit" type, so table cells for these font lists are
        // filled through getSelectValues, while the table itself is added as "SimpleText" with one
        // add action labelled by the key plus ".add".
        ConfigProperty configProperty = new ConfigProperty( 100, key.getKey(), "SelectEdit", null, "", null, null );
        ConfigAction addAction = new ConfigAction( translate( configurationSettings, key.getKey() + ".add" ) );
        addTableTo( configProperties, key.getKey(), "SimpleText", configurationSettings, list, new ConfigAction[]{ addAction }, new ConfigProperty[]{ configProperty } );
    }

    /**
     * Reads the serif replacement list, which save() stores as a flat JSON array through
     * toFontNameJson. For example the rows [["Times"],["Georgia"]] are saved as
     * ["Times","Georgia"] and come back here as a two-element list. Arrays.asList returns a
     * fixed-size view of the parsed array.
     */
    public @Nullable List<String> getListOfPreferredSerifFontNames( ConfigStructureSettings configurationSettings )
    {
        String dataValue = configurationSettings.getValue( ConfigKey.PDF_SERIF_FONT_LIST.getKey() );

        // get stored values
        Json json = new Json();
        String[] splitTable = json.fromJson( dataValue, String[].class );
        return Arrays.asList( splitTable );
    }

    /**
     * Same JSON array read as the serif variant, for the sans-serif replacement list.
     */
    public @Nullable List<String> getListOfPreferredSansSerifFontNames( ConfigStructureSettings settings )
    {
        String dataValue = settings.getValue( ConfigKey.PDF_SANSSERIF_FONT_LIST.getKey() );

        // get stored values
        Json json = new Json();
        String[] splitTable = json.fromJson( dataValue, String[].class );
        return Arrays.asList( splitTable );
    }

    /**
     * Same JSON array read as the serif variant, for the monospaced replacement list.
     */
    public @Nullable List<String> getListOfPreferredMonospacedFontNames( ConfigStructureSettings settings )
    {
        String dataValue = settings.getValue( ConfigKey.PDF_MONOSPACED_FONT_LIST.getKey() );

        // get stored values
        Json json = new Json();
        String[] splitTable = json.fromJson( dataValue, String[].class );
        return Arrays.asList( splitTable );
    }

    @Override
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "file use for checkings" )
    public void validate( @Nullable String propertyTextKey, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ArrayList<ConfigConditionAction> conditionActions, @Nonnull ConfigStructureSettings settings )
    {
        // All checks add their results to messages through this validator or directly; nothing is
        // thrown back to the caller.
        ConfigValidator validator = new ConfigValidator( messages, settings );

        // A null key validates every section below; otherwise only the section whose category key
        // matches runs.
        if( propertyTextKey == null || propertyTextKey.equals( "category.performance" ) )
        {
            String minutes = translate( settings, "Minutes" );
            String seconds = translate( settings, "Seconds" );

            // Bounds per property: connections 0 to 1000, pool timeout 0 to 1000 minutes, login,
            // query and metadata cache timeouts 0 to 10000 seconds or minutes, page stop 0 to
            // 100000, row limit up to Integer.MAX_VALUE, and crosstab cells 0 to 10000.
            validator.validateNumberRange( ConfigKey.MAX_CONNECTIONS, 0L, 1000L );
            validator.validateUnitNumberRange( ConfigKey.CONNECTION_POOL_TIMEOUT, 0, 1000, minutes );
            validator.validateUnitNumberRange( ConfigKey.LOGIN_TIMEOUT, 0, 10000, seconds );
            validator.validateUnitNumberRange( ConfigKey.QUERY_TIMEOUT, 0, 10000, seconds );
            validator.validateUnitNumberRange( ConfigKey.METADATACACHE_TIMEOUT, 0, 10000, minutes );
            validator.validateNumberRange( ConfigKey.STOP_AFTER_PAGE, 0L, 100000L );
            validator.validateNumberRange( ConfigKey.ROW_LIMIT, 0L, Integer.MAX_VALUE );
            validator.validateNumberRange( ConfigKey.CROSSTAB_CELL_LIMIT, 0L, 10000L );
            // The upper bound is Integer.MAX_VALUE / 4.0, that is 536870911.75 pixels, with a
            // minimum of 1 pixel.
            validator.validateUnitNumberRange( ResourceLimitKeys.maxImagePixels, 1, Integer.MAX_VALUE / 4.0, translate( settings, "pixel" ) );
            validator.validateUnitNumberRange( ResourceLimitKeys.downloadConnectTimeout, 0, 10000, seconds );
            validator.validateUnitNumberRange( ResourceLimitKeys.downloadReadTimeout, 0, 10000, seconds );
        }

        if( propertyTextKey == null || propertyTextKey.equals( "category.font" ) )
        {
            // validate font path items
            String[][] fontPathList = settings.getChangedValue( ConfigKey.FONT_PATH, String[][].class );
            // Only the changed table value is read here; when it is null no directory check is
            // made. Each row's first cell is trimmed before the directory check.
            if( fontPathList != null )
            {
                for( String[] fontPath : fontPathList )
                {
                    validator.checkDirectoryExists( ConfigKey.FONT_PATH, fontPath[0].trim() );
                }
            }
        }

        if( propertyTextKey == null || propertyTextKey.equals( "category.behavior" ) )
        {
            // The maximum error count is checked only when errors are not tolerated, the same
            // state that enables it in addConditionsTo.
            if( "false".equals( settings.getValue( ConfigKey.TOLERATE_ERRORS ) ) )
            {
                validator.validateNumberRange( ConfigKey.MAXIMUM_ERRORS, 0L, 10000L );
            }
            if( "true".equals( settings.getValue( ConfigKey.PERMISSION_ALLOW_UNKNOWN_DATASOURCE ) ) )
            {
                // The confirmation is raised only on the switch from "false" to "true"; a value
                // that was already true, or an original value other than "false", adds nothing.
                if( "false".equals( settings.getOriginalValue( ConfigKey.PERMISSION_ALLOW_UNKNOWN_DATASOURCE ) ) )
                {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Confirmation,
                        translate( settings, "permission.allowunknowndatasource.warning" ), ConfigKey.PERMISSION_ALLOW_UNKNOWN_DATASOURCE ) );
                }
            }
        }

        if( propertyTextKey == null || propertyTextKey.equals( "category.custom" ) )
        {
            // The restart check and the library directory check are skipped when isDesigner() is
            // true, matching where addPropertiesTo offers the library table.
            if( !isDesigner() )
            {
                validator.checkNeedRestart( ConfigKey.LIB_DIRECTORY );

                validateLibDirectories( messages, settings );
            }
            validator.validateClassName( ConfigKey.FORMULA_EXPANDER_CLASS, true );
            if( !isDesigner() )
            {
                // The property checker must name a class of type PropertiesChecker and each
                // servlet filter one of type Filter; the formula expander is checked for every
                // mode without a required type.
                validator.validateClassName( ConfigKey.PROPERTY_CHECKER, false, PropertiesChecker.class );
                validator.validateClassName( ConfigKey.SERVLET_FILTER, true, Filter.class );
            }
            String resourceBundle = settings.getValue( ConfigKey.LANGUAGE_RESOURCE );
            // An empty resource bundle name is accepted. Otherwise the bundle is loaded for the
            // default locale, and any Throwable, not only a missing bundle, becomes an invalid
            // message.
            if( !resourceBundle.isEmpty() )
            {
                try
                {
                    LoaderUtils.getBundle( resourceBundle, Locale.getDefault(), this );
                }
                catch( Throwable t )
                {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "error.validator.resourcebundle.notfound", resourceBundle ), ConfigKey.LANGUAGE_RESOURCE ) );
                }
            }
            // The locale is only checked when isValidatable says so for the given condition
            // actions, which include the rule enabling it only while the default collation flag is
            // FALSE.
            if( settings.isValidatable( ConfigKey.COLLATION_LOCALE, conditionActions ) )
            {
                validator.validateLocale( ConfigKey.COLLATION_LOCALE );
            }
        }

        if( propertyTextKey == null || propertyTextKey.equals( "category.cache" ) )
        {
            // The hard-disk cache directory is checked only when isDesigner() is false, the same
            // condition under which addPropertyGroupsTo adds its group, and only when
            // isValidatable says so.
            if( !isDesigner() && settings.isValidatable( ConfigKey.CACHE_HD_ROOT_DIRECTORY, conditionActions ) )
            {
                validator.checkDirectoryExists( ConfigKey.CACHE_HD_ROOT_DIRECTORY );
            }

            // validate unit keys
            validator.validateUnitNumberRange( ConfigKey.ENGINE_CACHE_TIMEOUT, 0, 10000, translate( settings, "Minutes" ) );
            // The engine cache timeout is always checked up to 10000 minutes; the rowsource time
            // to live allows up to Integer.MAX_VALUE seconds but only when isValidatable allows
            // it.
            if( settings.isValidatable( ConfigKey.ROWSOURCE_CACHE_TIME_TO_LIVE, conditionActions ) )
            {
                validator.validateUnitNumberRange( ConfigKey.ROWSOURCE_CACHE_TIME_TO_LIVE, 0, Integer.MAX_VALUE, translate( settings, "Seconds" ) );
            }
        }

        // Signing settings exist only when isPlus() is true, so without it nothing in this
        // category is validated.
        if( ( propertyTextKey == null || propertyTextKey.equals( "category.pdfExport" ) ) && settings.isPlus() )
        {
            if( settings.isValidatable( ConfigKey.SIGN_KEYSTORE_FILE, conditionActions ) )
            {
                // URLs are valid too
                validator.validateFileOrHttpURL( ConfigKey.SIGN_KEYSTORE_FILE );
            }
        }

        if( propertyTextKey == null || propertyTextKey.equals( "category.textExport" ) )
        {
            // The text export font name must match an available font family, and the size must lie
            // between 3 and 600 pixels.
            validateFontName( ConfigKey.TXT_FONTNAME, messages, settings );

            validator.validateUnitNumberRange( ConfigKey.TXT_FONTSIZE, 3, 600, translate( settings, "pixel" ) );
        }

        // Boolean.parseBoolean treats only "true", in any letter case, as enabled, so a disabled
        // or absent flag skips the repository check.
        if( ( propertyTextKey == null || propertyTextKey.equals( "category.reportLocations" ) )
            && Boolean.parseBoolean( settings.getValue( ConfigKey.REPOSITORY_ENABLED ) ) )
        {
            // Prefers the edited table; without a change the original stored string is split on
            // commas and semicolons into rows.
            String[][] repositories = settings.getChangedValue( ConfigKey.REPOSITORY, String[][].class );
            if( repositories == null )
            {
                repositories = splitToList( settings.getOriginalValue( ConfigKey.REPOSITORY ) ).toArray( new String[0][0] );
            }
            for( String[] repository : repositories )
            {
                String loc = repository[0];
                // An entry naming an existing file or directory passes; anything else, including
                // the file URLs that save() writes for existing paths, must be a valid URL.
                if( !new File( loc ).exists() )
                {
                    validator.validateURL( loc, ConfigKey.REPOSITORY );
                }
            }
        }
    }

    /**
     * Collects the library entries into a HashSet, so duplicates are checked once and the order of
     * any listed names is not fixed.
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "file used for checkings" )
    private void validateLibDirectories( @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings )
    {
        Set<String> items = new HashSet<>();
        // The edited table is used when present; otherwise the stored string is split into rows.
        // In both cases entries are trimmed and blank ones dropped.
        String[][] propertyValue = settings.getChangedValue( ConfigKey.LIB_DIRECTORY, String[][].class );
        if( propertyValue != null )
        {
            for( String[] item : propertyValue )
            {
                String dir = item[0].trim();
                if( dir.length() > 0 )
                {
                    items.add( dir );
                }
            }
        }
        else
        {
            String dataValue = settings.getValue( ConfigKey.LIB_DIRECTORY );
            for( String[] item : splitToList( dataValue ) )
            {
                String dir = item[0].trim();
                if( dir.length() > 0 )
                {
                    items.add( dir );
                }
            }
        }
        StringBuilder notFoundLibraries = new StringBuilder();
        for( String dir : items )
        {
            // A comma or semicolon would break the entry apart when the stored list is split
            // again, so the first such entry adds one invalid message and returns before the
            // not-found report is built.
            if( dir.contains( "," ) )
            {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "error.validator.libDirectories.invalidChar", ",", dir ), ConfigKey.LIB_DIRECTORY ) );
                return;
            }
            if( dir.contains( ";" ) )
            {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "error.validator.libDirectories.invalidChar", ";", dir ), ConfigKey.LIB_DIRECTORY ) );
                return;
            }

            File testFile = new File( dir );
            // An existing file passes only with a .jar, .zip, .dll or .exe ending; an existing
            // file with another ending falls through and is reported as not found.
            if( testFile.isFile() )
            {
                if( dir.endsWith( ".jar" ) || dir.endsWith( ".zip" ) || dir.endsWith( ".dll" ) || dir.endsWith( ".exe" ) )
                {
                    continue;
                }
            }
            else if( testFile.isDirectory() )
            {
                // Any existing directory passes.
                continue;
            }
            else if( dir.endsWith( ".jar" ) || dir.endsWith( ".zip" ) || dir.endsWith( ".dll" ) || dir.endsWith( ".exe" ) )
            {
                // A path that does not exist but has a library ending passes if it parses as a
                // URL; otherwise it is reported.
                try
                {
                    // maybe it is a URL
                    new URL( dir );
                    continue;
                }
                catch( MalformedURLException mal )
                {
                    // not a URL
                }
            }
            // Reported names are joined with ", ". For the entries "lib" (a directory), "a.txt" (a
            // file) and "x.jar" (missing, not a URL), the message lists "a.txt, x.jar" in set
            // order.
            if( notFoundLibraries.length() > 0 )
            {
                notFoundLibraries.append( ", " );
            }
            notFoundLibraries.append( dir );
        }
        //check not found libraries and display them to admin
        if( notFoundLibraries.length() > 0 )
        {
            // A single message lists all names that were not accepted.
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "error.validator.libDirectories.notfound", notFoundLibraries ), ConfigKey.LIB_DIRECTORY ) );
        }
    }

    @Override
    public void action( String key, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings )
    {
        // Each case key is an action key offered in addPropertyGroupsTo; any other key adds no
        // message.
        switch( key )
        {
            case "action.pdf.keystroke":
                // The keystore type, file and key name are taken as stored, while both passwords
                // are decrypted first because save() stores them encrypted.
                String errorString = BaseUtils.validateKeyStore( settings.getValue( ConfigKey.SIGN_KEYSTORE_TYPE ),
                    settings.getValue( ConfigKey.SIGN_KEYSTORE_FILE ),
                    Encryption.decrypt( settings.getValue( ConfigKey.SIGN_KEYSTORE_PASSWORD ) ),
                    settings.getValue( ConfigKey.SIGN_KEY_NAME ),
                    Encryption.decrypt( settings.getValue( ConfigKey.SIGN_KEY_PASSWORD ) ) );
                // A non-null error string is passed on unchanged as an invalid message tied to no
                // property; null means the keystore check passed.
                if( errorString != null )
                {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, errorString, (String)null ) );
                }
                else
                {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Valid, translate( settings, "pdfKeystoreValidateValid" ), (String)null ) );
                }
                break;

            case "action.clear.cache":
                // Clears the cache returned by Cache.getCache(). A ReportException is logged to
                // the config logger and shown with StringFunctions.getUserFriendlyErrorMessage
                // instead of being thrown.
                Cache cache = Cache.getCache();
                try
                {
                    cache.clear();
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Valid,
                        translate( settings, "action.clear.cache.ok" ), "action.clear.cache" ) );
                }
                catch( ReportException e )
                {
                    LogManager.getConfigLogger().error( e );
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                        StringFunctions.getUserFriendlyErrorMessage( e ), "action.clear.cache" ) );
                }
                break;

            case "action.db.validate":
                // The cache database settings are read from settings and passed to
                // RepoDatabaseValidator with null as its last argument.
                String urlString = settings.getValue( ConfigKey.CACHE_DB_URL );
                String dbUserName = settings.getValue( ConfigKey.CACHE_DB_USERNAME );
                String dbPassword = settings.getValue( ConfigKey.CACHE_DB_PASSWORD );
                String dbDriverClass = settings.getValue( ConfigKey.CACHE_DB_DRIVERCLASS );
                String message = new RepoDatabaseValidator( urlString, dbUserName, dbPassword, dbDriverClass, null )
                    .validateSettings();
                // A null message from validateSettings means the connection settings passed; any
                // other text is shown as the invalid result.
                if( message == null )
                {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Valid,
                        translate( settings, "cacheDbValidateValid" ), "action.db.validate" ) );
                }
                else
                {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, message, "action.db.validate" ) );
                }
                break;

        }
    }

    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {
        // Each case stores a converted form and returns SAVE. Any other key returns NONE and this
        // provider stores nothing for it.
        switch( key )
        {
            case "FontPath":
            case "libDirectory":
            case "formulaExpanderClass":
            case "servlet.filter":
                // The edited table arrives as JSON rows and is stored as a comma-joined string,
                // which splitToList breaks up again when the table is next shown.
                settings.save( key, formatPathList( value, false ) );
                return ConfigStructure.SaveState.SAVE;
            case "repository":
                // Repository entries also go through formatPathList, but with checkURL set, so
                // entries that exist as files are stored as file URLs.
                settings.save( key, formatPathList( value, true ) );
                return ConfigStructure.SaveState.SAVE;
            case "sign.keystore.password":
            case "sign.key.password":
                // Passwords are stored encrypted; addPropertiesTo and action() decrypt them before
                // use.
                settings.save( key, Encryption.encrypt( value ) );
                return ConfigStructure.SaveState.SAVE;
            case "fontmapping.pdf.sansserifFontList":
            case "fontmapping.pdf.serifFontList":
            case "fontmapping.pdf.monospacedFontList":
                // Font replacement lists are stored as a flat JSON array of names, the form read
                // back by the getListOf... methods.
                settings.save( key, toFontNameJson( value ) );
                return ConfigStructure.SaveState.SAVE;
        }
        return ConfigStructure.SaveState.NONE;
    }

    /**
     * Parses a JSON array of rows, keeps each row's first cell and joins them with commas. For
     * example [["a"],["b"]] gives "a,b", and an empty array gives "". A cell containing a comma
     * becomes two entries once the string is split again.
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "file used for checkings" )
    private String formatPathList( String value, boolean checkURL )
    {
        Json json = new Json();
        String[][] slist = json.fromJson( value, String[][].class );
        StringBuilder flist = new StringBuilder();
        for( String[] s : slist )
        {
            String c = s[0];
            // Only with checkURL set and only for paths that exist on disk; a
            // MalformedURLException is logged and the raw path is kept.
            if( checkURL && new File( c ).exists() )
            {
                try
                {
                    c = IOFunctions.getFileURL( c ).toString();
                }
                catch( MalformedURLException e )
                {
                    LogManager.getConfigLogger().error( e );
                }
            }
            if( flist.length() > 0 )
            {
                flist.append( ',' );
            }
            flist.append( c );
        }
        return flist.toString();
    }

    /**
     * Keeps the first cell of each JSON row and writes the names back as a flat array, so
     * [["Arial"],["Tahoma"]] becomes ["Arial","Tahoma"].
     */
    private String toFontNameJson( String value )
    {
        Json json = new Json();
        String[][] fontnames = json.fromJson( value, String[][].class );
        List<String> fontNames = new ArrayList<>();
        for( String[] fontname : fontnames )
        {
            fontNames.add( fontname[0] );
        }
        return json.toJson( fontNames );
    }

    /**
     * Returns unit values for minutes. The entries are hours, minutes and seconds.
     * 
     * @param settings {@link ConfigStructureSettings} needed for translations
     * @return Returns unit values for minutes
     */
    private List<UnitConfigProperty.Unit> getMinuteUnits( @Nonnull ConfigStructureSettings settings )
    {
        // add hours, minutes and seconds
        List<UnitConfigProperty.Unit> units = new ArrayList<>();
        // The stored value is in minutes; each factor is the amount of that unit in one minute:
        // 1/60 hour, 1 minute, 60 seconds.
        units.add( new UnitConfigProperty.Unit( 1. / 60, translate( settings, "Hours" ) ) );
        units.add( new UnitConfigProperty.Unit( 1, translate( settings, "Minutes" ) ) );
        units.add( new UnitConfigProperty.Unit( 60, translate( settings, "Seconds" ) ) );
        return units;
    }

    /**
     * Returns unit values for seconds. The entries are hours, minutes and seconds.
     * 
     * @param settings {@link ConfigStructureSettings} needed for translations
     * @return Returns unit values for seconds
     */
    private List<UnitConfigProperty.Unit> getSecondUnits( @Nonnull ConfigStructureSettings settings )
    {
        // add hours, minutes and seconds
        List<UnitConfigProperty.Unit> units = new ArrayList<>();
        // The stored value is in seconds; each factor is the amount of that unit in one second:
        // 1/3600 hour, 1/60 minute, 1 second.
        units.add( new UnitConfigProperty.Unit( 1. / 3600, translate( settings, "Hours" ) ) );
        units.add( new UnitConfigProperty.Unit( 1. / 60, translate( settings, "Minutes" ) ) );
        units.add( new UnitConfigProperty.Unit( 1, translate( settings, "Seconds" ) ) );
        return units;
    }

    /**
     * Splits a string into a list of single item rows.
     *
     * @param dimensions the values, delimited by "," or ";"
     * @return the List
     */
    private List<String[]> splitToList( String dimensions )
    {
        List<String[]> list = new ArrayList<>();
        // StringTokenizer treats both commas and semicolons as separators and skips empty tokens,
        // so "a,,b;c" gives three rows and "" gives none. Tokens are not trimmed; callers that
        // need it trim the first cell themselves.
        StringTokenizer tokenizer = new StringTokenizer( dimensions, ",;" );
        while( tokenizer.hasMoreTokens() )
        {
            list.add( new String[]{ tokenizer.nextToken() } );
        }
        return list;
    }

    /**
     * Add a table of strings to "configProperties" set.
     *
     * @param configProperties config properties set to add the table.
     * @param configurationSettings holds configuration data
     * @param key to register state for later save
     * @param editType short name for a registered plugin exported to the client
     * @param tableItemPlaceHolder hint for a placeholder in the input item
     * @param addAction a {@link ConfigAction} for the table
     */
    private void addTokenListTableTo( @Nonnull Set<ConfigProperty> configProperties,
                                      @Nonnull ConfigStructureSettings configurationSettings,
                                      @Nonnull ConfigKey key,
                                      String editType,
                                      String tableItemPlaceHolder,
                                      ConfigAction addAction )
    {
        String dataValue = configurationSettings.getValue( key );
        List<String[]> list = splitToList( dataValue );
        // The single template column carries only the edit type and the placeholder text, with
        // ordering value 0 and an empty key; the same edit type is passed for the table itself.
        ConfigProperty configProperty = new ConfigProperty( 0, "", editType, null, null, null, tableItemPlaceHolder );
        addTableTo( configProperties, key.getKey(), editType, configurationSettings, list, new ConfigAction[]{ addAction }, new ConfigProperty[]{ configProperty } );
    }

    private void validateFontName( @Nullable ConfigKey fontName, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings )
    {
        // An empty name is accepted without a check.
        String name = settings.getValue( fontName );
        if( !name.isEmpty() )
        {
            AllFontsFontProvider provider = AllFontsFontProvider.getInstance();
            List<FontFamily> families = provider.getAvailableFonts();
            // When the provider returns no family list, no message is added; otherwise the name
            // must equal a family name ignoring case, and the first match returns at once.
            if( families != null )
            {
                for( FontFamily family : families )
                {
                    if( name.equalsIgnoreCase( family.getName() ) )
                    {
                        return;
                    }
                }
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "fontmapping.unknown", name ), fontName ) );
            }

        }
    }

    @Override
    public @Nullable List<LocalizedKey> getSelectValues( @Nonnull String propertyKey, String searchString, ConfigStructureSettings settings )
    {
        // Only the text export font and the font mapping keys are answered; any other key returns
        // null.
        switch( propertyKey )
        {
            case "txt.fontname":
            case "fontmapping.ps.serif":
            case "fontmapping.ps.sansserif":
            case "fontmapping.ps.monospaced":
            case "fontmapping.rtf.serif":
            case "fontmapping.rtf.sansserif":
            case "fontmapping.rtf.monospaced":
            case "fontmapping.xls.serif":
            case "fontmapping.xls.sansserif":
            case "fontmapping.xls.monospaced":
            case "fontmapping.pdf.sansserifFontList":
            case "fontmapping.pdf.serifFontList":
            case "fontmapping.pdf.monospacedFontList":
                AllFontsFontProvider provider = AllFontsFontProvider.getInstance();
                List<FontFamily> families = provider.getAvailableFonts();
                List<LocalizedKey> keysList = new ArrayList<>();
                // The search is a case-insensitive substring match, so "ar" matches "Arial" and
                // "Garamond", and an empty search string matches every family.
                searchString = searchString.toLowerCase();
                if( families != null )
                {
                    for( FontFamily family : families )
                    {
                        if( family.getName().toLowerCase().contains( searchString ) )
                        {
                            // For the three PDF replacement lists, families for which
                            // isEmbeddedFont returns false are skipped even when their names
                            // match.
                            if( "fontmapping.pdf.sansserifFontList".equals( propertyKey )
                                || "fontmapping.pdf.serifFontList".equals( propertyKey )
                                || "fontmapping.pdf.monospacedFontList".equals( propertyKey ) )
                            {
                                if( !provider.isEmbeddedFont( family ) )
                                {
                                    // only embedded fonts are offered for PDF replacement
                                    continue;
                                }
                            }
                            // The family name is the stored key; the display name is the localized
                            // name when the family has one, otherwise null.
                            keysList.add( new LocalizedKey( family.getName(), family.hasLocalizedName() ? family.getLocalizedName() : null ) );
                        }
                    }
                }
                return keysList;
        }
        return null;
    }
}

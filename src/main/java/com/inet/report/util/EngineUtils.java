package com.inet.report.util;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportGenerator;
import com.inet.report.ReportUtils;
import com.inet.report.cache.EngineFactory;
import com.inet.report.prompt.Prompt;

import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Helpers to create engines for requests and to ask the environment of the engine.
 */
@InternalApi
public class EngineUtils {

    /**
     * The messages of the chart classes.
     */
    public static final I18nMessages CHART_MSG = new I18nMessages( "com.inet.report.chart.i18n.LanguageResources", EngineUtils.class );

    /**
     * Creates the engine for the parameters of a request and checks the parameters with the
     * properties checker.
     *
     * @param props the decoded request parameters
     * @param checker the checker of the parameters, can be null
     * @param factory the factory that creates the engine
     * @param req the request, handed to the checker; can be null
     * @return the engine with the report and the parameters applied
     * @throws ReportException if the engine can't be created or the checker rejects the parameters
     */
    public static Engine createEngine( Properties props, PropertiesChecker checker, EngineFactory factory, Object req ) throws ReportException {
        // The engine is created before the check because the checker receives the engine along
        // with the parameters.
        Engine engine = factory.createEngine( props );
        if( checker != null ) {
            // A rejecting checker throws, so no engine is returned; without a checker the
            // parameters are not checked.
            checker.checkProperties( engine, props, req );
        }
        return engine;
    }

    /**
     * Creates the report generator for the parameters of a request.
     *
     * @param props the decoded request parameters
     * @param checker the checker of the parameters, can be null
     * @param factory the factory that creates the engine
     * @param req the request, handed to the checker; can be null
     * @return the report generator
     * @throws ReportException if it can't be created or the checker rejects the parameters
     * @see #createEngine(Properties, PropertiesChecker, EngineFactory, Object)
     */
    public static ReportGenerator createReportGenerator( Properties props, PropertiesChecker checker, EngineFactory factory, Object req ) throws ReportException {
        // The engine itself is returned as the generator, with the same creation and the same
        // checks.
        return createEngine( props, checker, factory, req );
    }

    /**
     * The name of the product with the kind of the license, for the log.
     *
     * @param licenseInfo the current license
     * @return the name
     */
    public static String getClearReportsName( LicenseKeyInfo licenseInfo ) {
        String name = "Reporting";
        String kind = licenseInfo.getLicenseText();
        // A null or empty license text gives just "Reporting"; the text "X" gives "Reporting X".
        return kind == null || kind.isEmpty() ? name : name + " " + kind;
    }

    /**
     * Whether the engine runs in the report designer application.
     *
     * @return true in the designer
     */
    public static boolean isDesigner() {
        // The constant is on the left, so a null plugin id gives false instead of an exception.
        return "designer".equals( ServerPluginManager.getInstance().getCorePluginId() );
    }

    /**
     * Whether a report may be exported in a format.
     *
     * @param enabledFormats the formats that the report allows, null for all
     * @param exportFormat the format
     * @return true if the format is allowed
     */
    public static boolean isExportFormatEnabled( String[] enabledFormats, String exportFormat ) {
        // A null list or a null format allows the export.
        if( enabledFormats == null || exportFormat == null ) {
            return true;
        }
        for( String format : enabledFormats ) {
            // The comparison ignores case, so "PDF" in the list allows "pdf".
            if( format.equalsIgnoreCase( exportFormat ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the prompts of a report generator in a form that can be serialized and sent to a client.
     *
     * @param generator the engine or the engine bundle
     * @return the prompts of the main report and its subreports
     */
    public static @Nonnull Prompt[] createSerializablePrompts( @Nonnull ReportGenerator generator ) {
        return ReportUtils.createSerializablePrompts( generator );
    }
}

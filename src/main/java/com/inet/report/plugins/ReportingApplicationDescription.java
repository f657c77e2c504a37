package com.inet.report.plugins;

import com.inet.plugin.ApplicationDescription;
import com.inet.report.Engine;
import com.inet.report.util.ClearReportsUtils;
import com.inet.shared.utils.Version;

import javax.annotation.Nonnull;

/**
 * Describes the reporting server as application: its name, the version of the engine and the
 * configured support address.
 */
class ReportingApplicationDescription implements ApplicationDescription
{

    @Override
    @Nonnull
    public String getApplicationName()
    {
        return "Reporting Server";
    }

    @Override
    @Nonnull
    public Version getVersion()
    {
        // The version is parsed from the engine's version string, so the application reports the
        // same version as the engine.
        return new Version( Engine.getVersion() );
    }

    @Override
    @Nonnull
    public String getDefaultSupportAddress()
    {
        // The address is read at each call, not fixed here.
        return ClearReportsUtils.getSupportEmail();
    }
}

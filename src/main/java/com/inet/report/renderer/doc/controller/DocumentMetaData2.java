/*
 * Answers the document writers' metadata queries for one report run by reading them live from the
 * wrapped renderer. Its summary info gives title, author, keywords and thumbnail, its report
 * properties give the viewer switches, and its engine gives certificate, Factur-X and meta
 * properties. No value is cached, so each call reflects the renderer's state at that moment, which
 * matters for the group tree check while a report is still running.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.FacturXSettings;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;
import com.inet.report.ReportRenderer;
import com.inet.report.ReportUtils;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.renderer.doc.DocumentMetaData;

import java.net.URL;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * MetaData of the document renderer.
 */
public class DocumentMetaData2 implements DocumentMetaData
{

    /**
     * Source of most answers; the getters read through it on each call rather than keeping their
     * own copies.
     */
    private final ReportRenderer<?> renderer;

    private final String format;

    /**
     * Creates the meta data for the given renderer.
     * 
     * @param renderer the DocumentReportRenderer
     * @param format the format to render
     */
    public DocumentMetaData2( ReportRenderer<?> renderer, String format )
    {
        this.renderer = renderer;
        this.format = format;
    }

    @Override
    public byte[] getThumbnailData()
    {
        return renderer.getSummaryInfo().getThumbnailData();
    }

    @Override
    public String getTitle()
    {
        return renderer.getSummaryInfo().getReportTitle();
    }

    @Override
    public @Nonnull Locale getResourceLocale()
    {
        return renderer.locale;
    }

    @Override
    public Currency getCurrency()
    {
        return renderer.getCurrency();
    }

    @Override
    public String getAuthor()
    {
        return renderer.getSummaryInfo().getAuthor();
    }

    @Override
    public String getComments()
    {
        return renderer.getSummaryInfo().getComments();
    }

    @Override
    public @Nonnull Date getPrintTime()
    {
        return renderer.getPrintTime();
    }

    @Override
    public String getKeyWords()
    {
        return renderer.getSummaryInfo().getKeywords();
    }

    @Override
    public String getSubject()
    {
        return renderer.getSummaryInfo().getSubject();
    }

    @Override
    public String getTemplate()
    {
        return renderer.getSummaryInfo().getTemplate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGroupLevelsCount()
    {
        return renderer.getGroupCount();
    }

    @Override
    public CertificateInfo getCertificateInfo()
    {
        // Without a registered certificate factory there is no certificate to report, so null is
        // returned instead of failing.
        CertificateInfoFactory certificateFactory = RDC.getCertificateFactory();
        if( certificateFactory == null )
        {
            return null;
        }
        return certificateFactory.getCertificateInfo( renderer.getEngine() );
    }

    @Override
    public boolean isClipboardEnabled()
    {
        return renderer.getReportProperties().isClipboardEnabled();
    }

    @Override
    public boolean isGroupTreeVisible()
    {
        ReportProperties reportProperties = renderer.getReportProperties();
        // The property switch comes first: if the report disables the tree, none of the later
        // checks can turn it on.
        if( !reportProperties.isGroupTreeVisible() )
        {
            return false;
        }
        // If nested labels are used, we don't render group tree.
        if( reportProperties.getLabelWidth() != 0 && reportProperties.isFormatWithMultipleColumns() )
        {
            return false;
        }
        // An on-demand report counts as finished even while the renderer is still running.
        boolean isOnDemand = ReportUtils.isOnDemandReport( renderer );
        boolean isFinished = !renderer.isRunning() || isOnDemand;
        if( isFinished )
        {
            // When finished, the tree is shown only if it has more than 2
            // entries. A finished tree with fewer entries returns false.
            return renderer.getGroupTree().getLength() > 2;
        }
        else
        {
            // While the report is still running and is not on demand, the tree needs more than
            // three entries, so a tree of length 3 is shown after the run but not during it.
            return renderer.getGroupTree().getLength() > 3;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPrintingEnabled()
    {
        return renderer.getReportProperties().isPrintingEnabled();
    }

    @Override
    public @Nonnull String getCreator()
    {
        return Engine.getCreator();
    }

    @Override
    public String[] getEnabledFormats()
    {
        ReportProperties reportProperties = renderer.getReportProperties();
        if( !reportProperties.isExportEnabled() )
        {
            // Disabled export is reported as a one-element array holding a marker string rather
            // than as null or an empty array.
            return new String[]{ "export-not-enabled" };
        }
        else
        {
            return reportProperties.getEnabledFormats();
        }
    }

    @Override
    public URL getReportURL()
    {
        return renderer.getReportURL();
    }

    @Override
    public boolean isFormPrint()
    {
        return renderer.getReportProperties().isFormPrint();
    }

    @Override
    public @Nullable String getProperty( @Nonnull String key )
    {
        // The Factur-X level key is matched without regard to case and answered from the engine's
        // Factur-X settings; every other key goes straight to the engine's meta properties.
        if( "facturx-level".equalsIgnoreCase( key ) )
        {
            try
            {
                FacturXSettings facturXSettings = renderer.getEngine().getFacturXSettings();
                // Only a report with Factur-X fields gets a level; with no fields the lookup falls
                // through to the meta properties.
                if( !facturXSettings.getFields().isEmpty() )
                {
                    String profileName = facturXSettings.getProfile().propertyFileName;

                    // Two profile file names are respelled with a space, for example en16931
                    // becomes en 16931; any other name is returned unchanged.
                    switch( profileName )
                    {
                        case "en16931":
                            return "en 16931";
                        case "basicwl":
                            return "basic wl";
                        default:
                            return profileName;
                    }
                }
            }
            catch( ReportException ex )
            {
                // A failing settings lookup is logged, and the key then falls through to the meta
                // properties below.
                BaseUtils.error( ex );
            }
        }
        return renderer.getEngine().getMetaProperties().getProperty( key );
    }
}

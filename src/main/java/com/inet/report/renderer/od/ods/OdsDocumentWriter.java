/*
 * Adapts the generic document-writer lifecycle to ODS output by forwarding each step to an
 * OdsRenderContext, which owns the zip package and style caches, and to an OdsLayout, which
 * receives the rendered content. setOutput creates the context and capabilities, setUserProperties
 * reads the export options into the context and creates the layout, and setMetaData and
 * setPageLayout pass their data on. startDocument and endDocument then open and close the context
 * and layout in nested order, so the output and user properties must be set before the document
 * starts.
 */
package com.inet.report.renderer.od.ods;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.doc.AbstractDocumentWriter;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.WriterCapabilities;

import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * This class renders the document to an Ods file.
 */
public class OdsDocumentWriter extends AbstractDocumentWriter
{

    /**
     * Created in setUserProperties, so it is null until that call; startDocument, startPage,
     * endDocument and getLayout all use it.
     */
    private OdsLayout sheetLayout;

    /**
     * Created in setOutput; every other method forwards to it.
     */
    private OdsRenderContext document;

    private OdsWriterCapabilities capabilities;

    /** default for how text is distributed within the cells */
    private static final ConfigValue<String> cellDistributionDefault = new ConfigValue<>(
        ConfigKey.XLS_CELLDISTRIBUTION );

    /** default for the cell truncate property */
    private static final ConfigValue<Boolean> cellTruncateDefault = new ConfigValue<>( ConfigKey.XLS_CELLTRUNCATE );

    /**
     * @see com.inet.report.renderer.doc.AbstractDocumentWriter#setOutput(com.inet.report.output.DocumentOutput)
     */
    @Override
    public void setOutput( @Nonnull DocumentOutput output ) throws ReportException
    {
        super.setOutput( output );
        document = new OdsRenderContext( output );
        capabilities = new OdsWriterCapabilities();
    }

    /**
     * @see com.inet.report.renderer.doc.AbstractDocumentWriter#startDocument()
     */
    @Override
    public void startDocument() throws ReportException
    {
        super.startDocument();
        // The context writes the package header and creates its content writer before the layout
        // starts producing output.
        document.startDocument();
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "OdsDocumentWriter.startDocument" );
        }

        sheetLayout.startDocument();
    }

    /**
     * @see com.inet.report.renderer.doc.AbstractDocumentWriter#endDocument()
     */
    @Override
    public void endDocument() throws ReportException
    {
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "OdsDocumentWriter.endDocument" );
        }

        // The layout finishes first so its last output reaches the context before the context
        // writes all collected parts and closes the zip.
        sheetLayout.endDocument();
        document.endDocument();

        super.endDocument();
    }

    /**
     * @see com.inet.report.renderer.doc.AbstractDocumentWriter#setUserProperties(java.util.Properties)
     */
    @Override
    public void setUserProperties( final Properties properties )
    {
        super.setUserProperties( properties );

        // A null argument is replaced by an empty set so every option below falls back to its
        // default.
        Properties userProperties = properties == null ? new Properties() : properties;
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "OdsDocument.setUserProperties" );
            for( Map.Entry<?, ?> entry : userProperties.entrySet() )
            {
                BaseUtils.debug( entry.getKey() + "=" + entry.getValue() );
            }
        }
        // An absent value means 0; Integer.parseInt throws NumberFormatException for a non-numeric
        // value.
        int groupLevel = Integer.parseInt( userProperties.getProperty( "grouplevel", "0" ) );
        document.setGroupLevel( groupLevel );

        String cellTruncate = userProperties.getProperty( "celltruncate" );
        if( cellTruncate != null )
        {
            // Boolean.parseBoolean yields true only for "true" in any case, so a value such as
            // "yes" turns truncation off rather than using the configured default.
            document.setCellTruncate( Boolean.parseBoolean( cellTruncate ) );
        }
        else
        {
            document.setCellTruncate( cellTruncateDefault.get() );
        }

        boolean firstGroupAsSheet = Boolean
            .parseBoolean( userProperties.getProperty( "firstgroupassheets", "false" ) );
        document.setFirstGroupAsSheets( firstGroupAsSheet );

        // The name comes from the property or, if absent, the configured default and is resolved
        // with CellDistribution.valueOf.
        CellDistribution cellDistribution = CellDistribution
            .valueOf( userProperties.getProperty( "celldistribution", cellDistributionDefault.get() ) );

        // A new layout is built on each call, replacing any earlier one.
        sheetLayout = new OdsLayout( document, cellDistribution );
    }

    /**
     * @see com.inet.report.renderer.doc.AbstractDocumentWriter#setPageLayout(int, int, boolean, int, int, int, int)
     */
    @Override
    public void setPageLayout( int formatWidth, int formatHeight, boolean landscape, int marginTop, int marginLeft,
                               int marginBottom, int marginRight ) throws ReportException
    {
        super.setPageLayout( formatWidth, formatHeight, landscape, marginTop, marginLeft, marginBottom, marginRight );

        document.setPageLayout( formatWidth, formatHeight, landscape, marginTop, marginLeft, marginBottom, marginRight );
    }

    /**
     * @see com.inet.report.renderer.doc.AbstractDocumentWriter#setColumnWidths(int[])
     */
    @Override
    public void setColumnWidths( int[] columnWidths )
    {
        // Set the column widths only to the intern object.
        document.setColumnWidths( columnWidths );
    }

    /**
     * @see com.inet.report.renderer.doc.AbstractDocumentWriter#startPage()
     */
    @Override
    public void startPage() throws ReportException
    {
        super.startPage();
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "OdsDocumentWriter.startPage" );
        }
        sheetLayout.startPage();
    }

    /**
     * @see com.inet.report.renderer.doc.AbstractDocumentWriter#endPage()
     */
    @Override
    public void endPage() throws ReportException
    {
        // Unlike startPage, nothing is forwarded to the layout when a page ends.
        super.endPage();
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "OdsDocumentWriter.endPage" );
        }
    }

    @Override
    public @Nonnull Layout getLayout()
    {
        return sheetLayout;
    }

    @Override
    public @Nonnull WriterCapabilities getCapabilities()
    {
        return capabilities;
    }

    @Override
    public void setMetaData( @Nonnull DocumentMetaData metaData )
    {
        // The context derives its locale, currency, title, print time and default style from this
        // metadata.
        super.setMetaData( metaData );
        document.setMetaData( metaData );
    }

}

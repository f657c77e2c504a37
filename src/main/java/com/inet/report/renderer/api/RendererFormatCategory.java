package com.inet.report.renderer.api;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.report.plugins.ReportingServerPlugin;

import javax.annotation.Nonnull;

/**
 * Category for export formats. Category will grouped in export dialog.
 *
 *
 */
@JsonData
@InternalApi
public class RendererFormatCategory extends LocalizedKey implements Comparable<RendererFormatCategory>
{

    /**
     * Creates a new category with a format name. The format name must have translation informations in the
     * LanguageResource ( {@link ReportingServerPlugin#MSG}).
     *
     * @param key the format key
     */
    public RendererFormatCategory( @Nonnull String key )
    {
        // The display name is resolved once, at construction, from ReportingServerPlugin.MSG.
        super( key, ReportingServerPlugin.MSG.getMsg( key ) );
    }

    /**
     * @return the order for this category used in export dialog grouping
     */
    public int getOrder()
    {
        // Unknown keys get 0 and therefore sort before the four known categories.
        switch( getKey() )
        {
            case "renderer.category.doc":
                return 1;
            case "renderer.category.tab":
                return 2;
            case "renderer.category.dat":
                return 3;
            case "renderer.category.img":
                return 4;
            default:
                return 0;
        }
    }

    @Override
    public int compareTo( @Nonnull RendererFormatCategory o )
    {
        // Only the order is compared. Two different unknown keys compare as equal, so a sorted set
        // keeps just one of them.
        return Integer.compare( getOrder(), o.getOrder() );
    }
}

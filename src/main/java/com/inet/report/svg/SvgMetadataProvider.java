package com.inet.report.svg;

import com.inet.annotations.PublicApi;
import com.inet.report.Engine;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Provider definition for the svg metadata.
 */
@PublicApi
public interface SvgMetadataProvider
{

    /**
     * Collect all metadata for the report.
     * 
     * @param engine the engine
     * @return metadata entries for all graph
     */
    @Nonnull
    List<@Nonnull SvgMetadata> get( @Nonnull Engine engine );
}

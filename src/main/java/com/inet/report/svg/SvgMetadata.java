package com.inet.report.svg;

import com.inet.annotations.PublicApi;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One attribute or tag entry. Name and value are declared non-null; prefix and namespace may be
 * null when none is used.
 */
@PublicApi
public interface SvgMetadata
{
    /**
     * The prefix the namespace. Can be null if no prefix is defined.
     * 
     * @return optional prefix
     */
    @Nullable
    String getPrefix();

    /**
     * The attribute or tag name.
     * 
     * @return the name.
     */
    @Nonnull
    String getLocalName();

    /**
     * The namespace of the attribute. If not namespace is used it can be null.
     * 
     * @return optional namespace
     */
    @Nullable
    String getNamespaceUri();

    /**
     * The value of the attribute values or the content of a tag.
     * 
     * @return the value
     */
    @Nonnull
    String getValue();
}

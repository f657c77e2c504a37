/*
 * Maps each rendering role to the standard structure type written after /S/ and as the BDC tag.
 * Several roles share a tag, such as Div for SUBR, LINKED_CONTENT, SIGNATURE and GRAPHICS.
 */
package com.inet.report.renderer.pdf.model.structure;

import javax.annotation.Nonnull;

public enum StructType
{
    /**
     * ROOT also makes TaggedElement store the element as INDIRECT_FOOT.
     */
    ROOT( "Document" ),
    SUBR( "Div" ),
    SECT( "Sect" ),
    PARA( "P" ),
    IMAGE( "Figure" ),
    LINK( "Link" ),
    LINKED_CONTENT( "Div" ),
    FORM( "Form" ),
    CAPTION( "Caption" ),
    TEXT_BOX( "P" ),
    LIST( "L" ),
    LISTITEM( "LI" ),
    SIGNATURE( "Div" ),
    GRAPHICS( "Div" ),
    Table( "Table" ),
    TR( "TR" ),
    TH( "TH" ),
    TD( "TD" ),
    H1( "H1" ),
    H2( "H2" ),
    H3( "H3" ),
    H4( "H4" ),
    H5( "H5" ),
    H6( "H6" );

    @Nonnull
    private String tag;

    /**
     * @param tag the structure tag name
     */
    private StructType( @Nonnull String tag )
    {
        this.tag = tag;
    }

    /**
     * @return {@link #tag }
     */
    public @Nonnull String getTag()
    {
        return tag;
    }
}

/*
 * Table and heading tags, each mapped to the PDF structure type of the same name; writing one
 * opens that structure element in a structure writer.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.renderer.doc.StructureWriter;
import com.inet.report.renderer.pdf.model.structure.StructType;

import javax.annotation.Nonnull;

public enum HtmlTag implements ElementTag
{
    Table( StructType.Table ),
    TR( StructType.TR ),
    TD( StructType.TD ),
    H1( StructType.H1 ),
    H2( StructType.H2 ),
    H3( StructType.H3 ),
    H4( StructType.H4 ),
    H5( StructType.H5 ),
    H6( StructType.H6 );

    @Nonnull
    private StructType strutTag;

    private HtmlTag( @Nonnull StructType strutTag )
    {
        this.strutTag = strutTag;
    }

    @Override
    public void write( @Nonnull StructureWriter rl )
    {
        // Every constant passes the same null and two zero arguments.
        rl.startStructElement( strutTag, null, 0, 0 );
    }

}

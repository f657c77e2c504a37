/*
 * Writes the relationships part of one sheet's drawing. Each shape or image with a hyperlink gets
 * an external hyperlink relationship, and each distinct image number gets one image relationship
 * targeting ../media/imageN.png. setContents must run before the part is written, because it
 * stores both lists and gives linked shapes their relationship ids; writeContent only reads those
 * ids back.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Writes the relationships of a sheet drawing.
 */
class DrawingRelsWriter extends XmlPartWriter
{

    private ArrayList<XlsxShape> drawings;
    private ArrayList<ImageInfo> images;
    private boolean              hasLinks;

    DrawingRelsWriter( XmlWriter writer, int sheetIndex )
    {
        super( writer, "xl/drawings/_rels/drawing" + sheetIndex + ".xml.rels", "Relationships" );
    }

    /**
     * Write the relationship to the hyperlinks and the images.
     * 
     * @see com.inet.report.renderer.xlsx.XmlPartWriter#writeContent()
     */
    @Override
    protected void writeContent() throws ReportException
    {
        XmlWriter writer = getWriter();
        writer.writeAttribute( "xmlns", "http://schemas.openxmlformats.org/package/2006/relationships" );
        if( drawings != null ) {
            for( XlsxShape shape : drawings ) {
                if( shape.hasHyperlink() ) {
                    writer.writeEmptyElement( "Relationship" );
                    writer.writeAttribute( "Id", "rId" + shape.getRelId() );
                    writer.writeAttribute( "Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink" );
                    writer.writeAttribute( "Target", shape.getHyperlink() );
                    writer.writeAttribute( "TargetMode", "External" );
                }
            }
        }
        if( images != null ) {
            // Image numbers that already have an image relationship; several ImageInfo entries can
            // share one number. For example, the numbers 3, 5, 3 give image relationships for 3
            // and 5 only.
            Set<Integer> locals = new HashSet<Integer>();
            for( ImageInfo image : images ) {
                // The hyperlink relationship is written before the duplicate check, so an entry
                // whose image number repeats still gets its own link.
                if( image.hasHyperlink() ) {
                    writer.writeEmptyElement( "Relationship" );
                    writer.writeAttribute( "Id", "rId" + image.getRelId() );
                    writer.writeAttribute( "Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink" );
                    writer.writeAttribute( "Target", image.getHyperlink() );
                    writer.writeAttribute( "TargetMode", "External" );
                }
                Integer no = image.getImageNumber();
                if( locals.contains( no ) ) {
                    continue;
                }
                writer.writeEmptyElement( "Relationship" );
                // The id is derived from the image number, so image 4 becomes rId4 with the target
                // ../media/image4.png.
                writer.writeAttribute( "Id", "rId" + image.getImageNumber() );
                writer.writeAttribute( "Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image" );
                writer.writeAttribute( "Target", "../media/image" + (image.getImageNumber()) + ".png" );
                locals.add( no );
            }
        }
    }

    /**
     * Sets the shapes and images and assigns relationship ids to the shapes with hyperlinks.
     * 
     * @param drawings the shapes of the sheet
     * @param images the images
     */
    void setContents( ArrayList<XlsxShape> drawings, ArrayList<ImageInfo> images )
    {
        this.drawings = drawings;
        this.images = images;
        final XmlWriter writer = getWriter();
        // Without shapes only the lists are stored; images get no id here, since their ids come
        // from ImageInfo itself.
        if( drawings == null || drawings.isEmpty() ) {
            return;
        }
        for( XlsxShape shape : drawings ) {
            if( shape.hasHyperlink() ) {
                // Each linked shape takes the next value of writer.nextImageId(), which
                // writeContent later emits as "rId" plus that number.
                shape.setRelId( writer.nextImageId() );
                hasLinks = true;
            }
        }
    }
}

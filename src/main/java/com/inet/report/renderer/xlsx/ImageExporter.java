package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

import java.util.ArrayList;

/**
 * Adds images to the package.
 */
class ImageExporter
{

    private XmlWriter writer;

    /**
     * Exports the images into the package.
     * 
     * @param xmlWriter the writer to access the images definitions.
     */
    ImageExporter( XmlWriter xmlWriter )
    {
        writer = xmlWriter;
    }

    /**
     * Writes the images to the package, each image number only once.
     * 
     * @throws ReportException if exporting the images fails.
     */
    public void writeImages() throws ReportException
    {
        ArrayList<ImageInfo> images = writer.getImages();
        // Without an image list nothing is exported.
        if( images == null ) {
            return;
        }
        // Each image number is exported only once, even if several entries share it. This matches
        // the single media target per number in the drawing rels.
        ArrayList<Integer> alreadyWritten = new ArrayList<Integer>();
        for( ImageInfo image : images ) {
            Integer no = new Integer( image.getImageNumber() );
            if( alreadyWritten.contains( no ) ) {
                continue;
            }
            image.exportImage( image.getImage() );
            alreadyWritten.add( no );
        }
    }
}

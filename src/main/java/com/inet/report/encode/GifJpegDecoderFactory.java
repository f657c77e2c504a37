package com.inet.report.encode;

/**
 * The factory of the decoders for GIF, JPEG and PNG pictures.
 */
public class GifJpegDecoderFactory extends DecoderFactory {

    /**
     * Creates the factory with the magic numbers of GIF, JPEG and PNG.
     */
    public GifJpegDecoderFactory() {
        // Any one of the three magic numbers is enough. The extensions are separated by "|".
        super( GifJpegDecoder.class, DataType.IMAGE, "gif|jpg|jpeg|png", //
               new MagicCondition( "GIF8" ), OR, //
               new MagicCondition( "%FF%D8%FF" ), OR, //
               new MagicCondition( "%89PNG" ) );
    }
}

package com.inet.report.encode;

/**
 * The factory of the decoders for GIF, JPEG and PNG pictures, under the short name that the registration uses.
 */
public class e extends DecoderFactory {

    /**
     * Creates the factory with the magic numbers of GIF, JPEG and PNG.
     */
    public e() {
        super( GifJpegDecoder.class, DataType.IMAGE, "gif|jpg|jpeg|png", //
               new MagicCondition( "GIF8" ), OR, //
               new MagicCondition( "%FF%D8%FF" ), OR, //
               new MagicCondition( "%89PNG" ) );
    }
}

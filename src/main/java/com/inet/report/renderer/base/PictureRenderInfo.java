package com.inet.report.renderer.base;

import com.inet.report.AbstractPictureElement;
import com.inet.report.ParameterApplier;
import com.inet.report.Picture;
import com.inet.report.PictureHelper;
import com.inet.report.encode.Decoder;
import com.inet.report.encode.DecoderFactory;

/**
 * The picture renderer.
 */
public class PictureRenderInfo extends ElementRenderer<AbstractPictureElement> {

    /**
     * Creates a new instance.
     *
     * @param parentRenderer current renderer
     * @param element The represented picture element
     */
    public PictureRenderInfo(SectionRenderer parentRenderer, AbstractPictureElement element) {
        super(parentRenderer, element);
    }

    /**
     * the cached decoder
     */
    private Decoder decoder;

    /**
     * The flag if the field has data
     */
    private boolean hasEncodedData;

    /**
     * The path of the image file, kept for outputs that reference the image
     */
    private String imagePath;

    /**
     * @return The decoder
     */
    public Decoder getDecoder() {
        return decoder;
    }

    /**
     * @return the decoder for the picture, or null if the element is no picture
     */
    public Decoder loadDecoder() {
        // The element's inline image data takes precedence; the helper's decoder is used when
        // there is no data, the data cannot be decoded, or no decoder fits the bytes.
        if (getElement() instanceof Picture pic) {
            String encodedImageData = PictureHelper.getImageData(pic);
            // This method only records hasEncodedData and does not store the decoder it returns;
            // the caller has to pass it to setDecoder.
            hasEncodedData = encodedImageData != null && !encodedImageData.isEmpty();
            if (hasEncodedData) {
                byte[] data = PictureHelper.decodeImageData(encodedImageData);
                if (data == null) {
                    return PictureHelper.getDecoder(pic);
                }
                Decoder decoder = DecoderFactory.getDecoder(data, 0, data.length);
                if (decoder != null) {
                    return decoder;
                }
            }
            return PictureHelper.getDecoder(pic);
        }
        return null;
    }

    /**
     * @return the hasEncodedData
     */
    public boolean isHasEncodedData() {
        return hasEncodedData;
    }

    /**
     * @param decoder The decoder to set
     */
    public void setDecoder(Decoder decoder) {
        this.decoder = decoder;
    }

    /**
     * @param imagePath The path of the image file
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * This factor is not in px but must still be multiplied to get px
     *
     * @return factor for initial widths
     */
    public double getWidthRenderingFactor() {
        double decoderWidthFactor = 1;
        // Resolution scaling is applied only when a decoder is set and the engine enables it;
        // otherwise the factor is just the element's own scaling.
        if (decoder != null
            && ParameterApplier.getEngine(getElement()).isScaleImagesByResolution())
        {
            decoderWidthFactor = decoder.getResolutionScaleX();
        }
        return decoderWidthFactor * getElement().getWidthScalingFactor();
    }

    /**
     * This factor is not in px but must still be multiplied to get px
     *
     * @return factor for initial heights
     */
    public double getHeightRenderingFactor() {
        double decoderHeightFactor = 1;
        if (decoder != null
            && ParameterApplier.getEngine(getElement()).isScaleImagesByResolution())
        {
            decoderHeightFactor = decoder.getResolutionScaleY();
        }
        return decoderHeightFactor * getElement().getHeightScalingFactor();
    }

    /**
     * Loads the decoder of the picture and keeps it.
     * @return the decoder or null if the picture has no image
     */
    public Decoder createDecoder() {
        Decoder created = loadDecoder();
        setDecoder(created);
        return created;
    }

    /**
     * @return true if the image is cut or scaled to the size it is drawn in; false if the original image is stretched
     *         into the rectangle of the element
     */
    public boolean isStretchedIntoRectCache() {
        return getElement().getScalingOption() != 0;
    }
}

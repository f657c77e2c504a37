/*
 * Converts AWT images into PostScript image code written into memory streams, picking the form
 * from the language level taken from the document writer. The drawing entry points turn caller
 * coordinates into page positions from the writer's margins and the layout's insets and offsets,
 * store them in a shared bounds array, and pass them to writeImage. writeImage turns the image
 * into a BufferedImage and then either writes inline hex data behind a colorimage call (level 1,
 * or whenever borders are enabled), registers a reusable named image array in a side dictionary,
 * defines an ImageType 4 masked procedure, or hands large images to a separate encoder.
 * Per-color-model writers turn raster data into RGB hex and, at level 3, also choose a mask color
 * through the maskFound and maskColor fields, so the order of their calls matters.
 */
package com.inet.report.renderer.postscript;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.util.Arrays;
import java.util.HashMap;

class PostScriptImageWriter {
    /**
     * Read for each large level-3 image to decide whether PostScriptImageEncoder takes over the
     * output in writeImage.
     */
    private static final ConfigValue<Boolean> compressionEnabled = new ConfigValue<>(ConfigKey.USE_IMAGE_COMPRESSION);
    private PostScriptDocumentWriter renderContext;
    private BoxMetrics layout;
    /**
     * Stays 1 when the constructor gets no context; writeImage also forces it to 1 on its inline
     * path and restores it afterwards.
     */
    private int level = 1;
    /**
     * The stream every drawing entry point writes into, taken from the context's font stream.
     */
    private MemoryStream output;
    /**
     * Maps a trimmed image name, or the Image object when no usable name is given, to its
     * generated dictionary name, so a repeated image is defined only once.
     */
    private HashMap imageNameMap;
    private int imageCounter;
    /**
     * Collects the global image array definitions built by registerImage; it stays null until the
     * first registration.
     */
    private MemoryStream imageDictionary;
    /**
     * Passed wherever an ImageObserver is needed for width and height queries; any Component
     * implements ImageObserver.
     */
    private static final Component imageObserver = new Panel();
    static final byte[] imagePrefixBytes = "image_".getBytes();
    /**
     * Set by the color writers when they meet a fully transparent pixel or palette entry at level
     * 3; writeImage clears it before its level 2/3 work and reads it after the dry run.
     */
    private boolean maskFound;
    /**
     * Starts at 0; writeDirectColorData sets it to the first fully transparent pixel, while the
     * palette and component scans raise it until it matches none of the colors they collected. It
     * is not reset between images.
     */
    private int maskColor;
    /**
     * Reused by every draw call as x, y, width and height in page units and passed to writeImage
     * as dimensions, so its contents change with each call.
     */
    private int[] bounds = new int[4];

    /**
     * With a null context the object keeps null references to the context, layout and output, and
     * level keeps its default of 1.
     */
    PostScriptImageWriter(PostScriptDocumentWriter renderContext) {
        if (renderContext == null) {
            return;
        }
        this.renderContext = renderContext;
        // The cast requires the context's layout to be a BoxMetrics.
        this.layout = (BoxMetrics) renderContext.getLayout();
        this.level = renderContext.getLevel();
        this.output = renderContext.getFontStream();
    }

    /**
     * Grabs the image as default ARGB ints and flattens transparency into a packed array of three
     * RGB bytes per pixel, which drawImageData then writes as preloaded data. With hotspot set,
     * its color is the background that pixels are blended toward; without it, fully transparent
     * pixels turn white and all others keep their color bits unchanged.
     */
    boolean drawImageWithColor(Image image, int x, int y, int width, int height, Color hotspot) {
        int left = 0;
        int top = 0;
        int imageWidth = image.getWidth(imageObserver);
        int imageHeight = image.getHeight(imageObserver);
        // forceRGB true makes getPixels return ints in the default ARGB model, which the int array
        // cast below relies on.
        PixelGrabber pixelGrabber = new PixelGrabber(image, left, top, imageWidth, imageHeight, true);
        try {
            pixelGrabber.grabPixels();
        } catch (InterruptedException e) {
            BaseUtils.error("interrupted waiting for pixels!");
        }
        // Status bit 128 is ImageObserver.ABORT; like the other failures here it is only logged
        // and processing continues.
        if ((pixelGrabber.getStatus() & 128) != 0) {
            BaseUtils.error("image fetch aborted or errored");
        }
        // A size that is not yet known is reported as -1, so the grabber's size after grabbing is
        // used instead.
        if (imageWidth < 0 || imageHeight < 0) {
            imageWidth = pixelGrabber.getWidth();
            imageHeight = pixelGrabber.getHeight();
        }
        int[] pixels = (int[]) pixelGrabber.getPixels();
        // A mismatch is only logged; the loops below run over pixels.length.
        if (pixels.length != imageWidth * imageHeight) {
            BaseUtils.error("invalid image size " + pixels.length);
        }
        int red = 255;
        int green = 255;
        int blue = 255;
        byte[] rgb = new byte[imageWidth * imageHeight * 3];
        int pos = 0;
        if (hotspot != null) {
            red = hotspot.getRed();
            green = hotspot.getGreen();
            blue = hotspot.getBlue();
            for (int i = 0; i < pixels.length; i++) {
                // Alpha below 20 counts as transparent and 250 or above as opaque; anything in
                // between is blended toward the hotspot color by mixChannel.
                int alpha = (pixels[i] >> 24) & 255;
                if (alpha < 20) {
                    // nearly transparent: use the background color
                    rgb[pos++] = (byte) red;
                    rgb[pos++] = (byte) green;
                    rgb[pos++] = (byte) blue;
                } else {
                    int pixelRed = (pixels[i] >> 16) & 255;
                    int pixelGreen = (pixels[i] >> 8) & 255;
                    int pixelBlue = pixels[i] & 255;
                    if (alpha < 250) {
                        // For alpha 128, a white background and pixel red 0: (255 * 127 + 0 * 128)
                        // / 255 = 127.
                        rgb[pos++] = mixChannel(red, pixelRed, alpha);
                        rgb[pos++] = mixChannel(green, pixelGreen, alpha);
                        rgb[pos++] = mixChannel(blue, pixelBlue, alpha);
                    } else {
                        rgb[pos++] = (byte) pixelRed;
                        rgb[pos++] = (byte) pixelGreen;
                        rgb[pos++] = (byte) pixelBlue;
                    }
                }
            }
        } else {
            byte[] alphas = new byte[imageWidth * imageHeight];
            boolean partialAlpha = false;
            for (int i = 0; i < pixels.length; i++) {
                alphas[i] = (byte) ((pixels[i] >> 24) & 255);
                if (alphas[i] == 0) {
                    // fully transparent pixels become white
                    pixels[i] = -1;
                }
                // As a signed byte -1 is alpha 255, so this flags any pixel that is neither fully
                // transparent nor fully opaque.
                if (!partialAlpha && alphas[i] != 0 && alphas[i] != -1) {
                    partialAlpha = true;
                }
                rgb[pos++] = (byte) ((pixels[i] >> 16) & 255);
                rgb[pos++] = (byte) ((pixels[i] >> 8) & 255);
                rgb[pos++] = (byte) (pixels[i] & 255);
            }
            if (!partialAlpha) {
                alphas = null;
            }
        }
        // rgb is never null here, so drawImageData takes its direct path with borders enabled,
        // which sends writeImage down its inline level-1 form.
        return drawImageData(image, x, y, width, height, rgb);
    }

    /**
     * Integer weighted average of two channels with alpha out of 255; for inputs in 0..255 the
     * result stays in that range, so the byte cast keeps the value when read unsigned.
     */
    private byte mixChannel(int background, int foreground, int alpha) {
        return (byte) ((background * (255 - alpha) + foreground * alpha) / 255);
    }

    /**
     * Preloaded pixel data or a BufferedImage is written straight to the output in simple mode
     * with borders enabled; any other input goes to drawImage2. Returns false on every path.
     */
    boolean drawImageData(Image image, int x, int y, int width, int height, Object pixels) {
        if ((image instanceof BufferedImage) || pixels != null) {
            // The page x is the caller's x plus the context's left margin and the layout's left
            // inset and offset; the y sum also adds the layout's additional top offset.
            int leftMargin = x + this.renderContext.getLeftMargin() + this.layout.getLeftInset() + this.layout.getLeftOffset();
            int topMargin = y + this.renderContext.getTopMargin() + this.layout.getTopInset() + this.layout.getTopOffset() + this.layout.getAdditionalTopOffset();
            this.bounds[0] = leftMargin;
            this.bounds[1] = topMargin;
            this.bounds[2] = width;
            this.bounds[3] = height;
            writeImage(image, this.bounds, this.output, null, true, true, pixels);
            return false;
        }
        return drawImage2(image, x, y, width, height, true);
    }

    /**
     * With simpleMode false, the image origin is written followed by m, and writeImage wraps the
     * image in a saved graphics state with a translate and a scale to the target size.
     */
    boolean drawImage2(Image image, int x, int y, int width, int height, boolean simpleMode) {
        if (image instanceof BufferedImage) {
            int leftMargin = x + this.renderContext.getLeftMargin() + this.layout.getLeftInset() + this.layout.getLeftOffset();
            int topMargin = y + this.renderContext.getTopMargin() + this.layout.getTopInset() + this.layout.getTopOffset() + this.layout.getAdditionalTopOffset();
            this.bounds[0] = leftMargin;
            this.bounds[1] = topMargin;
            this.bounds[2] = width;
            this.bounds[3] = height;
            if (!simpleMode) {
                this.output.writeASCII(leftMargin + "  " + topMargin + " m\n");
            }
            writeImage(image, this.bounds, this.output, null, true, simpleMode, null);
        } else {
            // Other image kinds go to drawImageFallback, which relies on writeImage redrawing
            // them; any exception there drops the image with only a warning.
            try {
                drawImageFallback(image, x, y, width, height);
            } catch (Exception e) {
                BaseUtils.warning("Someone has passed us an image " + image + " which is not a BufferedImage. Image ignored.");
            }
        }
        return false;
    }

    /**
     * Behaves like the BufferedImage case of drawImage2 with simpleMode fixed to false, so the m
     * move and the translate are always written.
     */
    private boolean drawImageFallback(Image image, int x, int y, int width, int height) {
        boolean simpleMode = false;
        int leftMargin = x + this.renderContext.getLeftMargin() + this.layout.getLeftInset() + this.layout.getLeftOffset();
        int topMargin = y + this.renderContext.getTopMargin() + this.layout.getTopInset() + this.layout.getTopOffset() + this.layout.getAdditionalTopOffset();
        this.bounds[0] = leftMargin;
        this.bounds[1] = topMargin;
        this.bounds[2] = width;
        this.bounds[3] = height;
        this.output.writeASCII(leftMargin + "  " + topMargin + " m\n");
        writeImage(image, this.bounds, this.output, null, true, simpleMode, null);
        return false;
    }

    /**
     * Builds the image code in a local stream and copies it to result at the end; only the encoder
     * path writes to result directly and returns. Level 1 or bordersEnabled selects the inline
     * form, other cases the level 2/3 forms. simpleMode skips the gsave and translate, and on the
     * level 2/3 path it keeps the default scale of 15 units per source pixel.
     */
    void writeImage(Image img, int[] dimensions, MemoryStream result, String name, boolean bordersEnabled, boolean simpleMode, Object preloadedData) {
        MemoryStream memoryStream = new MemoryStream();
        BufferedImage bufferedImage = img instanceof BufferedImage ? (BufferedImage) img : null;
        // Non-BufferedImages and raster types the writers cannot read are redrawn at source size
        // into a new TYPE_INT_ARGB image (type 2).
        if (bufferedImage == null || requiresConversion(bufferedImage)) {
            bufferedImage = new BufferedImage(img.getWidth(imageObserver), img.getHeight(imageObserver), 2);
            bufferedImage.getGraphics().drawImage(img, 0, 0, bufferedImage.getWidth(), bufferedImage.getHeight(), null);
            bufferedImage.flush();
        }
        int width = bufferedImage.getWidth();
        int height = bufferedImage.getHeight();
        ColorModel colorModel = bufferedImage.getColorModel();
        Object pixelData;
        // Preloaded data is used only in simpleMode; otherwise the raster's own backing array is
        // read, which must be int or byte backed for the casts below.
        if (simpleMode && preloadedData != null) {
            pixelData = preloadedData;
        } else {
            DataBuffer dataBuffer = bufferedImage.getRaster().getDataBuffer();
            if (dataBuffer instanceof DataBufferInt) {
                pixelData = ((DataBufferInt) dataBuffer).getData();
            } else {
                pixelData = ((DataBufferByte) dataBuffer).getData();
            }
        }
        // Level 2/3 forms, reached only when borders are disabled.
        if (this.level != 1 && !bordersEnabled) {
            // Default scale is 15 units per source pixel, so a 40 by 20 image becomes 600 by 300;
            // non-simple mode later replaces this with the target size.
            int scaleX = width * 15;
            int scaleY = height * 15;
            if (!simpleMode) {
                PsStreamUtils.saveGraphicsState(memoryStream);
            }
            String imageName = "";
            String maskedImageProc = "";
            this.maskFound = false;
            // At level 3 the definition is first written into a scratch stream only so that the
            // writers set maskFound and maskColor before the real output form is chosen; the
            // scratch text is thrown away.
            if (this.level >= 3) {
                // dry run to detect whether a transparent mask color is needed
                MemoryStream scratchStream = new MemoryStream();
                writeImageDefinition(bufferedImage, colorModel, pixelData, "testdictionary", scratchStream, true);
                scratchStream.reset();
            }
            // Masked path: colliding opaque pixels are resolved first, then the data is written as
            // a reusable stream named datastream and an ImageType 4 procedure is defined over it,
            // using only the low 24 bits of maskColor.
            if (this.maskFound) {
                BufferedImage maskedImage = applyMaskColor(bufferedImage, colorModel, pixelData);
                if (maskedImage != null) {
                    bufferedImage = maskedImage;
                }
                String dataName = "datastream";
                // The definition reads its data from currentfile, so the hex must follow right
                // here, ahead of the procedure that paints it.
                writeImageDefinition(bufferedImage, colorModel, pixelData, dataName, memoryStream, true);
                maskedImageProc = writeMaskedImageData(width, height, this.maskColor & 16777215, dataName, memoryStream);
            } else {
                // Only images over 20000 pixels qualify, for example 200 by 150 = 30000; the
                // encoder writes straight to result and the method returns without copying the
                // local stream.
                if (this.level >= 3 && pixelData != null && compressionEnabled.get().booleanValue() && width * height > 20000) {
                    if (!simpleMode) {
                        scaleX = dimensions[2];
                        scaleY = dimensions[3];
                    }
                    PostScriptImageEncoder postScriptImageEncoder = new PostScriptImageEncoder(this.renderContext);
                    postScriptImageEncoder.writeImage(dimensions, img, colorModel, width, height, scaleX, scaleY, pixelData, result, simpleMode, false);
                    return;
                }
                // rowi is the index the read procedure below passes to get on the registered image
                // array.
                memoryStream.writeASCII("/rowi -1 def\n");
                // bordersEnabled is false on this path, so registerImage always caches the name
                // and a repeated image reuses its first definition.
                imageName = registerImage(width, height, !(colorModel instanceof IndexColorModel), preloadedData != null, colorModel, pixelData, bufferedImage, bordersEnabled, name);
                memoryStream.writeASCII(width + " " + height + " 8\n");
            }
            if (!simpleMode) {
                memoryStream.writeASCII(dimensions[0] + " " + dimensions[1] + " translate \n");
                scaleX = dimensions[2];
                scaleY = dimensions[3];
            }
            memoryStream.writeASCII(scaleX + " " + scaleY + " scale\n");
            if (this.maskFound) {
                memoryStream.writeASCII(maskedImageProc + "\n");
            } else {
                // The image matrix maps the unit square onto width by height source pixels; false
                // 3 colorimage reads one interleaved RGB source.
                memoryStream.writeASCII("[ " + width + " 0 0 " + height + " 0 0]\n");
                memoryStream.writeASCII(" { /rowi ++ " + imageName + " rowi get } \n");
                memoryStream.writeASCII("false 3 colorimage\n");
            }
            PsStreamUtils.restoreGraphicsState(memoryStream);
        } else {
            // Inline level-1 form: level is forced to 1 so each writer emits the readhexstring
            // procedure and per-byte hex, and it is restored on both exits.
            int savedLevel = this.level;
            this.level = 1;
            int scaleX = width * 15;
            int scaleY = height * 15;
            if (bordersEnabled) {
                scaleX = dimensions[2];
                scaleY = dimensions[3];
                // When ImageMaskWriter reports that it wrote the image, the state is restored and
                // the output is finished here; otherwise the plain inline form follows.
                if (new ImageMaskWriter().writeMaskedImage(dimensions, bordersEnabled, simpleMode, pixelData, colorModel, width, height, scaleX, scaleY, memoryStream)) {
                    PsStreamUtils.restoreGraphicsState(memoryStream);
                    memoryStream.writeTo(result);
                    this.level = savedLevel;
                    return;
                }
            }
            if (!simpleMode) {
                PsStreamUtils.saveGraphicsState(memoryStream);
            }
            // pix is a one-row buffer of three bytes per pixel, which readhexstring refills from
            // the hex data that follows colorimage.
            memoryStream.writeASCII("/pix " + (width * 3) + " string def \n");
            memoryStream.writeASCII(width + " " + height + " 8\n");
            if (!simpleMode) {
                memoryStream.writeASCII(dimensions[0] + " " + dimensions[1] + " translate \n");
                scaleX = dimensions[2];
                scaleY = dimensions[3];
            }
            memoryStream.writeASCII(scaleX + " " + scaleY + " scale\n");
            memoryStream.writeASCII("[ " + width + " 0 0 " + height + " 0 0]\n");
            // Preloaded RGB takes precedence over the color model; every writer gets simpleMode
            // false, so it writes the colorimage call ahead of its hex.
            if (preloadedData != null) {
                writeRgbData(pixelData, memoryStream, false);
            } else if (colorModel instanceof IndexColorModel) {
                writeIndexedColorData((IndexColorModel) colorModel, pixelData, width, height, memoryStream, false);
            } else if (colorModel instanceof DirectColorModel) {
                writeDirectColorData((DirectColorModel) colorModel, pixelData, memoryStream, false);
            } else {
                writeComponentColorData(bufferedImage.getType(), (ComponentColorModel) colorModel, pixelData, memoryStream, false);
            }
            PsStreamUtils.restoreGraphicsState(memoryStream);
            this.level = savedLevel;
        }
        memoryStream.writeTo(result);
    }

    /**
     * Types 0 (custom), 4, 8, 9 and 11 (INT_BGR, USHORT_565_RGB, USHORT_555_RGB and USHORT_GRAY)
     * have rasters the writers cannot read directly, so they are converted.
     */
    private static boolean requiresConversion(BufferedImage image) {
        switch (image.getType()) {
            case 0:
            case 4:
            case 8:
            case 9:
            case 11:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the dictionary name for an image and writes its data once as a global array
     * definition into imageDictionary. The lookup uses name when given, otherwise the Image
     * object; new names count up, so the first two images become image_1 and image_2. The
     * simpleMode parameter, which writeImage fills from bordersEnabled, only decides whether the
     * new name is cached.
     */
    private String registerImage(int width, int height, boolean trueColor, boolean preloaded, ColorModel colorModel, Object pixelData, BufferedImage image, boolean simpleMode, String name) {
        if (this.imageDictionary == null) {
            this.imageDictionary = new MemoryStream();
            this.imageCounter = 0;
            this.imageNameMap = new HashMap();
        }
        String str = null;
        if (name == null) {
            str = (String) this.imageNameMap.get(image);
        } else {
            str = (String) this.imageNameMap.get(name);
        }
        if (str != null) {
            return str;
        }
        String prefix = "image_";
        this.imageCounter++;
        String imageName = prefix + this.imageCounter;
        if (!simpleMode) {
            // The stored key is trimmed, and a blank name falls back to the Image as the key.
            if (name != null && name.trim().length() != 0) {
                this.imageNameMap.put(name.trim(), imageName);
            } else {
                this.imageNameMap.put(image, imageName);
            }
        }
        // The bytes are newline, slash, space, open bracket, space and newline, so the entry reads
        // "/image_N [" followed by the data, wrapped between global allocation on and off.
        this.imageDictionary.writeASCII(" true setglobal ");
        this.imageDictionary.writeByte(10);
        this.imageDictionary.writeByte(47);
        this.imageDictionary.writeASCII(imageName);
        this.imageDictionary.writeByte(32);
        this.imageDictionary.writeByte(91);
        this.imageDictionary.writeByte(32);
        this.imageDictionary.writeByte(10);
        // Preloaded RGB is written as it is; otherwise any non-index color model counts as true
        // color and picks the component or direct writer.
        if (preloaded) {
            writeRgbData(pixelData, this.imageDictionary, false);
        } else if (trueColor) {
            if (colorModel instanceof ComponentColorModel) {
                writeComponentColorData(image.getType(), (ComponentColorModel) colorModel, pixelData, this.imageDictionary, false);
            } else {
                writeDirectColorData((DirectColorModel) colorModel, pixelData, this.imageDictionary, false);
            }
        } else {
            writeIndexedColorData((IndexColorModel) colorModel, pixelData, width, height, this.imageDictionary, false);
        }
        this.imageDictionary.writeASCII(" ]  def ");
        this.imageDictionary.writeByte(10);
        this.imageDictionary.writeASCII(" false setglobal ");
        this.imageDictionary.writeByte(10);
        return imageName;
    }

    /**
     * Writes the RGB of int-packed pixels as hex. At level 2 or 3 outside simple mode all pixels
     * go into one hex string, and below level 3 pixels with alpha under 255 are blended. At level
     * 1 or in simple mode each byte is written on its own, and pixels with zero alpha bits become
     * the mask color at level 3 or white otherwise. Byte data writes only the trailing newline.
     */
    private void writeDirectColorData(DirectColorModel directColorModel, Object pixelData, MemoryStream resultStream, boolean simpleMode) {
        int alphaMask = directColorModel.getAlphaMask();
        int[] pixels = null;
        int length = 0;
        if (this.level == 1 && !simpleMode) {
            resultStream.writeASCII("{currentfile pix readhexstring pop}\n");
            resultStream.writeASCII("false 3 colorimage\n");
        }
        boolean isIntData = pixelData instanceof int[];
        if (isIntData) {
            pixels = (int[]) pixelData;
            length = pixels.length;
        }
        if (isIntData && this.level != 1 && !simpleMode) {
            byte[] rgb = new byte[3 * length];
            int pos = 0;
            for (int i = 0; i < length; i++) {
                int pixel = pixels[i];
                int alpha = (pixels[i] >> 24) & 255;
                if (this.level > 2 || alpha < 0 || alpha >= 255) {
                    rgb[pos++] = (byte) (pixel >> 16);
                    rgb[pos++] = (byte) (pixel >> 8);
                    rgb[pos++] = (byte) pixel;
                } else {
                    // Opacity is the transparent share, for example alpha 51 gives 1 - 51/255 =
                    // 0.8, which PostScriptColor.blendChannel applies to each channel.
                    double opacity = 1.0d - (directColorModel.getAlpha(pixel) / 255.0d);
                    rgb[pos++] = PostScriptColor.blendChannel(pixel >> 16, opacity);
                    rgb[pos++] = PostScriptColor.blendChannel(pixel >> 8, opacity);
                    rgb[pos++] = PostScriptColor.blendChannel(pixel, opacity);
                }
            }
            resultStream.writeASCII(PsStreamUtils.toHexString(rgb));
        } else {
            if (isIntData) {
                for (int i = 0; i < length; i++) {
                    int pixel = pixels[i];
                    // A model without an alpha mask treats every pixel as visible; otherwise the
                    // masked alpha bits decide.
                    if (alphaMask == 0 || (pixel & alphaMask) != 0) {
                        int alpha = (pixels[i] >> 24) & 255;
                        if (this.level > 2 || alpha <= 0 || alpha >= 255) {
                            resultStream.writeByteAsHexString((byte) (pixel >> 16));
                            resultStream.writeByteAsHexString((byte) (pixel >> 8));
                            resultStream.writeByteAsHexString((byte) pixel);
                        } else {
                            double opacity = 1.0d - (directColorModel.getAlpha(pixel) / 255.0d);
                            resultStream.writeByteAsHexString(PostScriptColor.blendChannel(pixel >> 16, opacity));
                            resultStream.writeByteAsHexString(PostScriptColor.blendChannel(pixel >> 8, opacity));
                            resultStream.writeByteAsHexString(PostScriptColor.blendChannel(pixel, opacity));
                        }
                    } else if (this.level == 3) {
                        // first fully transparent pixel defines the mask color
                        if (!this.maskFound) {
                            this.maskFound = true;
                            this.maskColor = pixel;
                        }
                        resultStream.writeByteAsHexString((byte) (pixel >> 16));
                        resultStream.writeByteAsHexString((byte) (pixel >> 8));
                        resultStream.writeByteAsHexString((byte) pixel);
                    } else {
                        // -1 has all bits set, so each channel byte is FF, which is white.
                        int white = -1;
                        resultStream.writeByteAsHexString((byte) (white >> 16));
                        resultStream.writeByteAsHexString((byte) (white >> 8));
                        resultStream.writeByteAsHexString((byte) white);
                    }
                }
            }
        }
        resultStream.writeASCII("\n");
    }

    /**
     * Expands index-model pixels to RGB hex. At level 3 it first checks the palette for
     * transparent entries and picks a mask color no palette entry uses; packed byte rasters are
     * then unpacked row by row, with transparent entries replaced by that mask color or blended.
     */
    private void writeIndexedColorData(IndexColorModel indexColorModel, Object pixelData, int width, int height, MemoryStream resultStream, boolean simpleMode) {
        try {
            // Skipped once a mask is already found, so a mask color chosen in the dry run is kept
            // for the real output.
            if (this.level >= 3 && !this.maskFound) {
                int[] palette = new int[indexColorModel.getMapSize()];
                for (int i = 0; i < palette.length; i++) {
                    int rgb = indexColorModel.getRGB(i);
                    // A zero top byte is alpha 0, a fully transparent palette entry.
                    if ((rgb & (-16777216)) == 0) {
                        this.maskFound = true;
                    }
                    palette[i] = rgb & 16777215;
                }
                if (this.maskFound) {
                    // pick a mask color that is not used by the palette
                    Arrays.sort(palette);
                    // For example, with maskColor 0 and palette colors 0x000000 and 0x000001, the
                    // loop ends at 2.
                    while (Arrays.binarySearch(palette, this.maskColor) >= 0) {
                        this.maskColor++;
                    }
                }
            }
            if (this.level == 1 && !simpleMode) {
                resultStream.writeASCII("{currentfile pix readhexstring pop}\n");
                resultStream.writeASCII("false 3 colorimage\n");
            }
            // At level 2/3 outside simple mode the low 24 bits of each int are written directly,
            // while the per-byte branch looks each value up in the palette.
            if (pixelData instanceof int[] pixels) {
                int length = pixels.length;
                if (this.level != 1 && !simpleMode) {
                    byte[] rgbBytes = new byte[3 * length];
                    int pos = 0;
                    for (int i = 0; i < length; i++) {
                        int pixel = pixels[i];
                        rgbBytes[pos++] = (byte) (pixel >> 16);
                        rgbBytes[pos++] = (byte) (pixel >> 8);
                        rgbBytes[pos++] = (byte) pixel;
                    }
                    resultStream.writeASCII(PsStreamUtils.toHexString(rgbBytes));
                } else {
                    for (int i = 0; i < pixels.length; i++) {
                        int rgb = indexColorModel.getRGB(pixels[i]);
                        resultStream.writeByteAsHexString((byte) (rgb >> 16));
                        resultStream.writeByteAsHexString((byte) (rgb >> 8));
                        resultStream.writeByteAsHexString((byte) rgb);
                    }
                }
            } else {
                // Packed bytes are expanded into width times height pixels of three bytes each.
                byte[] packed = (byte[]) pixelData;
                int length = packed.length;
                int pixelSize = indexColorModel.getPixelSize();
                byte[] rgbBytes = new byte[3 * width * height];
                int pos = 0;
                int column = 0;
                for (int i = 0; i < length; i++) {
                    byte b = packed[i];
                    // unpack the pixels stored in this byte; a row ends on a byte boundary
                    for (int shift = 8; shift > 0; shift -= pixelSize) {
                        // Pixels are unpacked high bits first. For example, with pixelSize 4,
                        // shift 8 gives b >> 4 and shift 4 gives b >> 0. getRGB is given the
                        // shifted byte with the higher bits masked off.
                        int rgb = indexColorModel.getRGB(((b & 255) >> shift - pixelSize) & ((1 << pixelSize) - 1));
                        // alpha is the unsigned top byte; a transparent entry becomes the opaque
                        // mask color when a mask is in use, and otherwise falls into the blend
                        // below with opacity 1.
                        int alpha = rgb >>> 24;
                        if (alpha == 0 && this.maskFound) {
                            rgb = this.maskColor;
                            alpha = 255;
                        }
                        if (alpha != 255) {
                            double opacity = 1.0d - (alpha / 255.0d);
                            rgbBytes[pos++] = PostScriptColor.blendChannel(rgb >> 16, opacity);
                            rgbBytes[pos++] = PostScriptColor.blendChannel(rgb >> 8, opacity);
                            rgbBytes[pos++] = PostScriptColor.blendChannel(rgb, opacity);
                        } else {
                            rgbBytes[pos++] = (byte) (rgb >> 16);
                            rgbBytes[pos++] = (byte) (rgb >> 8);
                            rgbBytes[pos++] = (byte) rgb;
                        }
                        // Reaching the row width abandons the rest of the byte; with 1 bit per
                        // pixel and width 3, each row uses one byte and its low five bits are
                        // skipped.
                        if (++column == width) {
                            column = 0;
                            break;
                        }
                    }
                }
                if (this.level != 1 && !simpleMode) {
                    resultStream.writeASCII(PsStreamUtils.toHexString(rgbBytes));
                } else {
                    for (int i = 0; i < rgbBytes.length; i++) {
                        resultStream.writeByteAsHexString(rgbBytes[i]);
                    }
                }
            }
            resultStream.writeASCII("\n");
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }
        resultStream.writeASCII("\n");
    }

    /**
     * Reads 4-byte pixels stored alpha first and red last, notes whether any has alpha 0, and
     * gathers the colors of the other scanned pixels into a sorted array without duplicates. It
     * then raises maskColor past every gathered color.
     */
    private void scanMaskColors(byte[] colorData) {
        int length = colorData.length - 4;
        int[] usedColors = new int[0];
        for (int i = 0; i < length; i += 4) {
            if (colorData[i] == 0) {
                this.maskFound = true;
            } else {
                int color = ((colorData[i + 3] & 255) << 16) | ((colorData[i + 2] & 255) << 8) | (colorData[i + 1] & 255);
                int binarySearch = Arrays.binarySearch(usedColors, color);
                // For example, with usedColors [5, 9] and color 7, the search returns -2, so
                // insertAt is 1 and the array becomes [5, 7, 9].
                if (binarySearch < 0) {
                    // insert keeping the array sorted
                    int insertAt = (-binarySearch) - 1;
                    int[] grown = new int[usedColors.length + 1];
                    System.arraycopy(usedColors, 0, grown, 0, insertAt);
                    System.arraycopy(usedColors, insertAt, grown, insertAt + 1, usedColors.length - insertAt);
                    grown[insertAt] = color;
                    usedColors = grown;
                }
            }
        }
        // Binary search works because the insertion above keeps usedColors sorted.
        while (Arrays.binarySearch(usedColors, this.maskColor) >= 0) {
            this.maskColor++;
        }
    }

    /**
     * Turns byte-backed component rasters into RGB hex. The image type sets the bytes per pixel
     * and whether the first byte is alpha; alpha pixels are blended or, at level 3, transparent
     * ones take the mask color. Output is one hex string at level 2/3 outside simple mode,
     * otherwise per-byte hex.
     */
    private void writeComponentColorData(int imageType, ComponentColorModel componentColorModel, Object pixelData, MemoryStream resultStream, boolean simpleMode) {
        int bytesPerPixel;
        boolean hasAlpha = false;
        // Type numbers are BufferedImage constants: 5 is 3-byte BGR and 10 is byte gray, and every
        // type not listed counts as 4 bytes with alpha first.
        switch (imageType) {
            case 5:
                bytesPerPixel = 3;
                break;
            case 8:
            case 11:
                bytesPerPixel = 4;
                break;
            case 9:
                bytesPerPixel = 4;
                break;
            case 10:
                bytesPerPixel = 1;
                break;
            default:
                bytesPerPixel = 4;
                hasAlpha = true;
                break;
        }
        if (this.level == 1 && !simpleMode) {
            resultStream.writeASCII("{currentfile pix readhexstring pop}\n");
            resultStream.writeASCII("false 3 colorimage\n");
        }
        boolean isByteData = pixelData instanceof byte[];
        if (isByteData) {
            byte[] source = (byte[]) pixelData;
            int length = source.length;
            // Only 4-byte data with alpha at level 3 picks a mask color here.
            if (hasAlpha && bytesPerPixel == 4 && this.level == 3) {
                scanMaskColors(source);
            }
            // Output holds three bytes per input pixel, so 40 input bytes at 4 per pixel give 30
            // RGB bytes.
            byte[] rgb = new byte[(length / bytesPerPixel) * 3];
            int pos = 0;
            if (bytesPerPixel == 4) {
                // Each pixel is alpha, blue, green, red, so red is read at offset 3; the bound
                // keeps i + 3 inside the array.
                for (int i = 0; i < length - 3; i += bytesPerPixel) {
                    byte alpha = source[i];
                    // Partial alpha takes this branch when hasAlpha is set, and so does zero alpha
                    // unless a level-3 mask color is in use, which takes the mask-color branch
                    // below.
                    if (hasAlpha && alpha != -1 && !(alpha == 0 && this.maskFound && this.level == 3)) {
                        // Alpha byte -128 reads as 128, so opacity is 1 - 128/255, about 0.498.
                        double opacity = 1.0d - ((alpha & 255) / 255.0d);
                        rgb[pos++] = PostScriptColor.blendChannel(source[i + 3], opacity);
                        rgb[pos++] = PostScriptColor.blendChannel(source[i + 2], opacity);
                        rgb[pos++] = PostScriptColor.blendChannel(source[i + 1], opacity);
                    } else if (alpha == 0 && this.maskFound) {
                        rgb[pos++] = (byte) (this.maskColor >> 16);
                        rgb[pos++] = (byte) (this.maskColor >> 8);
                        rgb[pos++] = (byte) this.maskColor;
                    } else {
                        rgb[pos++] = source[i + 3];
                        rgb[pos++] = source[i + 2];
                        rgb[pos++] = source[i + 1];
                    }
                }
            } else if (bytesPerPixel == 1) {
                for (int i = 0; i < length; i++) {
                    rgb[pos++] = source[i];
                    rgb[pos++] = source[i];
                    rgb[pos++] = source[i];
                }
            } else {
                // 3-byte pixels are stored blue, green, red and are written back in reverse order.
                for (int i = 0; i < length; i += bytesPerPixel) {
                    rgb[pos++] = source[i + 2];
                    rgb[pos++] = source[i + 1];
                    rgb[pos++] = source[i];
                }
            }
            if (this.level != 1 && !simpleMode) {
                resultStream.writeASCII(PsStreamUtils.toHexString(rgb));
            } else {
                for (int i = 0; i < rgb.length; i++) {
                    resultStream.writeByteAsHexString(rgb[i]);
                }
            }
        }
        resultStream.writeASCII("\n");
    }

    /**
     * Writes already interleaved RGB bytes as hex: one string at level 2/3 outside simple mode,
     * otherwise byte by byte. Each step reads three bytes, so the length must be a multiple of
     * three; non-byte data writes only the newline. Returns null in every case.
     */
    private MemoryStream writeRgbData(Object imageData, MemoryStream resultStream, boolean simpleMode) {
        if (this.level == 1 && !simpleMode) {
            resultStream.writeASCII("{currentfile pix readhexstring pop}\n");
            resultStream.writeASCII("false 3 colorimage\n");
        }
        if (imageData instanceof byte[] source) {
            int length = source.length;
            if (this.level != 1 && !simpleMode) {
                byte[] rgb = new byte[length];
                int pos = 0;
                for (int i = 0; i < length; i += 3) {
                    rgb[pos++] = source[i];
                    rgb[pos++] = source[i + 1];
                    rgb[pos++] = source[i + 2];
                }
                resultStream.writeASCII(PsStreamUtils.toHexString(rgb));
            } else {
                for (int i = 0; i < length; i += 3) {
                    resultStream.writeByteAsHexString(source[i]);
                    resultStream.writeByteAsHexString(source[i + 1]);
                    resultStream.writeByteAsHexString(source[i + 2]);
                }
            }
        }
        resultStream.writeASCII("\n");
        return null;
    }

    /**
     * Null until registerImage first runs; after that it holds every image_N definition built so
     * far.
     */
    protected MemoryStream getImageDictionary() {
        return this.imageDictionary;
    }

    /**
     * Writes pixel data that is read from currentfile through ASCIIHexDecode and
     * ReusableStreamDecode, so the named stream can be read again, then binds that stream to name.
     * For types other than 8, 9 and 11 the model and data are re-read from the image, which picks
     * up pixels that applyMaskColor changed.
     */
    private void writeImageDefinition(BufferedImage bufferedImage, ColorModel colorModel, Object pixelData, String name, MemoryStream resultStream, boolean simpleMode) {
        resultStream.writeASCII("currentfile /ASCIIHexDecode filter /ReusableStreamDecode filter\n");
        Object data = pixelData;
        ColorModel model = colorModel;
        if (bufferedImage.getType() != 9 && bufferedImage.getType() != 8 && bufferedImage.getType() != 11) {
            model = bufferedImage.getColorModel();
            DataBuffer dataBuffer = bufferedImage.getRaster().getDataBuffer();
            if (dataBuffer instanceof DataBufferInt) {
                data = ((DataBufferInt) dataBuffer).getData();
            } else {
                data = ((DataBufferByte) dataBuffer).getData();
            }
        }
        if (model instanceof IndexColorModel) {
            writeIndexedColorData((IndexColorModel) model, data, bufferedImage.getWidth(), bufferedImage.getHeight(), resultStream, simpleMode);
        } else if (model instanceof DirectColorModel) {
            writeDirectColorData((DirectColorModel) model, data, resultStream, simpleMode);
        } else {
            writeComponentColorData(bufferedImage.getType(), (ComponentColorModel) model, data, resultStream, simpleMode);
        }
        // The > character ends ASCIIHexDecode data, and exch def stores the filter left on the
        // stack under name.
        resultStream.writeASCII(" >\n");
        resultStream.writeASCII(" /" + name + " exch def\n");
    }

    /**
     * Only int-backed images are changed and returned; for byte-backed ones it returns null, and
     * the caller keeps the image it had.
     */
    private BufferedImage applyMaskColor(BufferedImage image, ColorModel colorModel, Object pixelData) {
        // The collision value is maskColor with alpha forced to 255, so 0x000010 becomes
        // 0xFF000010.
        int opaqueMask = this.maskColor | (-16777216);
        DataBuffer dataBuffer = image.getRaster().getDataBuffer();
        if (dataBuffer instanceof DataBufferInt) {
            int[] data = replaceMaskValue(opaqueMask, ((DataBufferInt) dataBuffer).getData());
            // The changed array is written back through setRGB over the full image.
            image.setRGB(0, 0, image.getWidth(), image.getHeight(), data, 0, image.getWidth());
            return image;
        }
        return null;
    }

    /**
     * If any pixel equals maskValue, it picks a new value counting up from 1 and skipping values
     * met during one pass over the pixels, rewrites the pixels equal to maskColor with it, and
     * makes it the new maskColor. Otherwise the pixels come back unchanged.
     */
    private int[] replaceMaskValue(int maskValue, Object pixelData) {
        int[] pixels = (int[]) pixelData;
        int replacement = 0;
        int index = 0;
        while (index < pixels.length) {
            if (pixels[index] != maskValue) {
                index++;
                continue;
            }
            // an opaque pixel already uses the mask color: choose another one
            replacement++;
            for (int i = 0; i < pixels.length; i++) {
                if (pixels[i] == replacement) {
                    replacement++;
                }
            }
            for (int i = 0; i < pixels.length; i++) {
                // Only pixels whose whole int equals maskColor, alpha bits included, are
                // rewritten.
                if (pixels[i] == this.maskColor) {
                    pixels[i] = replacement;
                }
            }
            this.maskColor = replacement;
            break;
        }
        return pixels;
    }

    /**
     * Defines a procedure named imageData that paints an ImageType 4 image from the named stream,
     * leaving unpainted the samples whose RGB equals the mask color, and returns that name for
     * writeImage to call after scaling. Width and height are doubles, so they print with a decimal
     * such as 120.0.
     */
    private String writeMaskedImageData(double width, double height, int maskColor, String imageName, MemoryStream resultStream) {
        byte red = (byte) (maskColor >> 16);
        byte green = (byte) (maskColor >> 8);
        byte blue = (byte) maskColor;
        resultStream.writeASCII("/imageData {\n");
        resultStream.writeASCII("q\n");
        resultStream.writeASCII(" /DeviceRGB setcolorspace\n");
        resultStream.writeASCII("  << /ImageType 4\n");
        // For example, mask color 0x102030 gives MaskColor [16 32 48].
        resultStream.writeASCII("     /MaskColor [" + (red & 255) + " " + (green & 255) + " " + (blue & 255) + "]\n");
        resultStream.writeASCII("     /Width " + width + "\n");
        resultStream.writeASCII("     /Height " + height + "\n");
        resultStream.writeASCII("     /BitsPerComponent 8\n");
        // Maps each 8-bit sample to the range 0 to 1 for each RGB channel.
        resultStream.writeASCII("     /Decode [0 1 0 1 0 1]\n");
        resultStream.writeASCII("     /ImageMatrix [ " + width + " 0 0 " + height + " 0 0 ]\n");
        resultStream.writeASCII("     /DataSource " + imageName + "\n");
        resultStream.writeASCII("  >> image\n");
        resultStream.writeASCII("Q } def\n");
        return "imageData";
    }
}

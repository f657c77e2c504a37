/*
 * Turns colors into RGB fill commands for PostScript output. An instance writes to one stream and
 * remembers the last color set. The static helpers take ints whose lowest byte is red, then green,
 * then blue, and are also used by AdornmentRenderer. A level 3 shading pattern can be written
 * through a document writer's font stream.
 */
package com.inet.report.renderer.postscript;

import com.inet.lib.util.ColorUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Color;

/**
 * This manages color for the {@link PostScriptDocumentWriter}.
 */
class PostScriptColor {

    private MemoryStream stream;

    /**
     * Starts as black. It is replaced on every setColor, even with null or a transparent color,
     * although those write nothing.
     */
    private Color currentColor = Color.BLACK;

    PostScriptColor( MemoryStream stream ) {
        this.stream = stream;
    }

    /**
     * Averages each component, which must be in the range 0 to 1 as new Color(float, float, float)
     * requires. Example: red (1,0,0) and blue (0,0,1) give (0.5, 0, 0.5).
     */
    void setAverageColor( float[] c1, float[] c2 ) {
        float r = (c1[0] + c2[0]) / 2;
        float g = (c1[1] + c2[1]) / 2;
        float b = (c1[2] + c2[2]) / 2;
        setColor(new Color(r, g, b));
    }

    void setColor( Color color ) {
        if (color != null && color.getAlpha() != 0) {
            // Swaps red and blue so that getRGB returns red in the lowest byte, the order
            // writeRgbColor reads. The rebuilt Color is opaque.
            color = new Color((color.getBlue() & 0xff) << 16 | (color.getGreen() & 0xff) << 8 | color.getRed() & 0xff);
        }
        currentColor = color;
        int cshColor = -1;
        if (color != null) {
            if (color.getAlpha() != 0) {
                cshColor = color.getRGB();
                writeRgbColor(stream, cshColor);
            }
        }
    }

    protected Color getCurrentColor() {
        return currentColor;
    }

    protected static void writeShadingPattern( float[] c0, float[] c1, double x0, double y0, double x1, double y1,
                                               PostScriptDocumentWriter writer, boolean reset ) {
        if (writer == null) {
            return;
        }

        // Only level 3 or higher gets an axial shading; lower levels write nothing. The
        // coordinates and colors are written in Java's default number format.
        if (writer.getLevel() >= 3) {
            MemoryStream stream = writer.getFontStream();

            stream.writeASCII("<< /PatternType 2\n");
            stream.writeASCII("   /Shading\n");
            stream.writeASCII("   << /ShadingType 2\n");
            stream.writeASCII("      /ColorSpace /DeviceRGB\n");
            stream.writeASCII("      /Coords [" + x0 + " " + y0 + " " + x1 + " " + y1 + "]\n");
            stream.writeASCII("      /Function\n");
            stream.writeASCII("      << /FunctionType 2\n");
            stream.writeASCII("         /Domain [0 1]\n");
            stream.writeASCII("         /Range [0 1 0 1 0 1]\n");
            stream.writeASCII("         /C0 [" + c0[0] + " " + c0[1] + " " + c0[2] + "]\n");
            stream.writeASCII("         /C1 [" + c1[0] + " " + c1[1] + " " + c1[2] + "]\n");
            stream.writeASCII("         /N 1\n");
            stream.writeASCII("      >>\n");
            stream.writeASCII("      /Extend [true true]\n");
            stream.writeASCII("   >>\n");
            stream.writeASCII(">>\n");
            stream.writeASCII("matrix makepattern setpattern\n");
        }
    }

    /**
     * A color that is not fully opaque is first blended over backColor.
     */
    static final void writeFillColor( MemoryStream stream, int backColor, int foreColor ) {
        if (ColorUtils.getAlpha(foreColor) != 255) {
            foreColor = ColorUtils.getOpaqueColor(backColor, foreColor);
        }
        writeRgbColor(stream, foreColor);
    }

    static final void writeRgbColor( MemoryStream stream, int rgb ) {
        // Example: 0x0000FF is written as 1.0 0.0 0.0, which is red.
        PsStreamUtils.writeDoubleTriple(stream, (rgb & 0x000000ff) / 255.0, ((rgb >> 8) & 0x000000ff) / 255.0, ((rgb >> 16) & 0x000000ff)
            / 255.0, " rg ");
    }

    /**
     * Blends the lowest byte of the given value towards 255.<br>
     * result = c + (255 - c) * factor<br>
     *
     * @param src the value whose lowest byte is blended.
     * @param dst the blend factor, 0 keeps the channel and 1 gives 255.
     * @return the blended channel value.
     */
    static final byte blendChannel( int src, double dst ) {
        // Example: c=100 with factor 0.5 gives 177. The byte cast makes that -79, so read the
        // result with & 0xff to get the 0 to 255 value back.
        int a_dst = (src & 0xff);
        int a_src = (255 - a_dst);
        return (byte)(a_dst + (a_src * dst));
    }
}

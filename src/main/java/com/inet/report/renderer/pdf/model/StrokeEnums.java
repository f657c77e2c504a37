package com.inet.report.renderer.pdf.model;

import com.inet.lib.util.ColorUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;

import javax.annotation.Nonnull;

/**
 * Wraps a MemoryStream for stroke operation to enable a tree structure.
 * This is helpful to write an indentation.
 * 
 */
public class StrokeEnums extends PdfObject {

    /**
     * Enum containing the different line cap styles for stroke lines
     */
    public static enum CapStyle {
        /**
         * The stroke is squared off at the exact end point. There is no projection beyond the end of the path
         */
        BUTT_CAP(0),
        /**
         * The stroke projects beyond the end of the path. The result is a semicircular arc with a diameter equal to the line width and centered on the endpoint.
         */
        ROUND_CAP(1),
        /**
         * The stroke projects beyond the end of the path. It will be squared off. The length of the projection is half of the line width.
         */
        SQUARE_CAP(2);

        /**
         * PDF operand written before the J operator.
         */
        private int value;

        CapStyle(int value) {
            this.value = value;
        }
    }

    /**
     * Enum values for the line join style of a stroke outline. The join style specifies the shape to be used at the corners of paths when they are stroked.
     */
    public static enum JoinStyle {
        /**
         * The outer edges of the strokes for the two segments are extended until they meet at an angle
         */
        MITER(0),
        /**
         * The corners of the path are connected by arcs centered at the join point and with a diameter equal to the line width.
         */
        ROUND(1),
        /**
         * The corners of the path are connected by straight line segments, which fill the notch between the segments.
         */
        BEVEL(2);

        /**
         * PDF operand written before the j operator.
         */
        private int value;

        JoinStyle(int value) {
            this.value = value;
        }
    }

    /**
     * Read once when the class loads, so setting the property later has no effect. When true,
     * operators are indented by save depth and writeComment output is kept.
     */
    private static final boolean humanReadable = "true".equals(System.getProperty("pdf.humanreadable", ""));

    @Nonnull
    private final MemoryStream stream = new MemoryStream();

    private int indentLevel = 0;

    private StrokeEnums parent = null;

    public void setParent(StrokeEnums parent) {
        this.parent = parent;
    }

    /**
     * Initialize
     */
    public StrokeEnums(PdfContext ctx, ObjectType.StorageType storageType) {
        super(ctx, storageType);
    }

    /**
     * Get the stream
     */
    public @Nonnull MemoryStream getStream() {
        return stream;
    }

    @Override
    protected byte[] buildContent() {
        return stream.toByteArray();
    }

    /**
     * Sets the stroke color
     * 
     * @param color The color as int to set
     */
    public void setStrokeColor(int color) {
        writeIndent();
        writeColor(color);
        stream.writeASCII("RG"); //  Set the stoke colour: Define the colour space (Gs/RGB..) and then the current value.  RGB
        stream.write('\n');
    }

    /**
     * Sets the fill color
     * 
     * @param color The color as int to set
     */
    public void setFillColor(int color) {
        writeIndent();
        writeColor(color);
        stream.writeASCII("rg"); //  Set the fill colour: Define the colour space (Gs/RGB..) and then the current value. RGB
        stream.write('\n');
    }

    /**
     * Writes the red, green and blue components of the color.
     */
    private void writeColor(int color) {
        // Each 0..255 channel is scaled to 0..1, so 255 gives 1 and 128 about 0.502. The trailing
        // space lets the operator follow directly.
        stream.writeDoubleAsString((ColorUtils.getRed(color) / 255.), 6);
        stream.write(' ');
        stream.writeDoubleAsString((ColorUtils.getGreen(color) / 255.), 6);
        stream.write(' ');
        stream.writeDoubleAsString((ColorUtils.getBlue(color) / 255.), 6);
        stream.write(' ');
    }

    /**
     * Write the line width
     * 
     * @param width the width
     */
    public void setLineWidth(double width) {
        writeIndent();
        stream.writeDoubleAsString(width, 6);
        stream.write(' ');
        stream.write('w');
        stream.write('\n');
    }

    /**
     * re-sets the Dash to no Dash. It remove the dash array
     */
    public void resetDash() {
        writeIndent();
        // An empty dash array with phase 0 gives a solid line.
        stream.writeASCII("[] 0");
        stream.write(' ');
        stream.write('d');
        stream.write('\n');
    }

    /**
     * Set the Dash to given values. 
     * The array empty will set the dash to no Dash
     * 
     * @param dashPhase offset where the dash begins in the stroke parts. In general it is the half dash length.
     * @param dash represents the length of the stroke part and void part.
     * Even index are the stroke length which get printed. Odd index are void length.
     * In case the array length is odd, it is repeated from the beginning.
     * The array must be positive.
     */
    public void setDash(float dashPhase, float... dash) {
        writeIndent();
        stream.writeASCII("[");
        // A null array writes "[] " like an empty one, so the line becomes solid.
        if (dash != null) {
            for (int i = 0; i < dash.length; i++) {
                stream.writeFloatAsString(dash[i]);
                stream.write(' ');
            }
        }
        stream.writeASCII("] ");
        stream.writeFloatAsString(dashPhase);
        stream.write(' ');
        stream.write('d');
        stream.write('\n');
    }

    /**
     * Set the line cap style
     * 
     * @param capStyle the line cap style
     */
    public void setLineCap(CapStyle capStyle) {
        writeIndent();
        stream.writeIntAsString(capStyle.value);
        stream.write(' ');
        stream.write('J');
        stream.write('\n');
    }

    /**
     * Set the line join style
     * 
     * @param joinStyle the line join style
     */
    public void setLineJoin(JoinStyle joinStyle) {
        writeIndent();
        stream.writeIntAsString(joinStyle.value);
        stream.write(' ');
        stream.write('j');
        stream.write('\n');
    }

    /**
     * Sets the line cap of the initial graphics state: butt cap.
     */
    public void setDefaultCap() {
        setLineCap(CapStyle.BUTT_CAP);
    }

    /**
     * Sets the line join of the initial graphics state: miter join.
     */
    public void setDefaultJoin() {
        setLineJoin(JoinStyle.MITER);
    }

    /**
     * Sets the miter limit of the initial graphics state: 10.
     */
    public void setDefaultMiterLimit() {
        writeIndent();
        stream.writeASCII("10 M");
        stream.write('\n');
    }

    /**
     * Sets the dash of the initial graphics state: a solid line.
     */
    public void setDefaultDash() {
        resetDash();
    }

    /**
     * Sets the line width of the initial graphics state: 1.
     */
    public void setDefaultWidth() {
        setLineWidth(1);
    }

    /**
     * Sets the flatness of the initial graphics state: 0, the default of the output device.
     */
    public void setDefaultFlatness() {
        writeIndent();
        stream.writeASCII("0 i");
        stream.write('\n');
    }

    /**
     * Write the X and y coordinates of a point
     * 
     * @param x coordinate
     * @param y coordinate
     */
    private void writePoint(double x, double y) {
        stream.writeDoubleAsString(x, 6);
        stream.write(' ');
        stream.writeDoubleAsString(y, 6);
        stream.write(' ');
    }

    /**
     * Move the current point to a new point and make the new point to the current point
     * 
     * @param x X-coord of the new current point
     * @param y Y-coord of the new current point
     */
    public void moveTo(double x, double y) {
        writeIndent();
        writePoint(x, y);
        stream.write('m');
        stream.write('\n');
    }

    /**
     * Append a line from the current point to the new point. The new point will be the current point
     * 
     * @param x X-coord of the new current point
     * @param y Y-coord of the new current point
     */
    public void lineTo(double x, double y) {
        writeIndent();
        writePoint(x, y);
        stream.write('l');
        stream.write('\n');
    }

    /**
     * Append a curve from the current point with 3 control points. The new point will be the current point (end point of the curve)
     * 
     * @param firstX X-coord of the first control point of the curve
     * @param firstY Y-coord of the first control point of the curve
     * @param secondX X-coord of the second control point of the curve
     * @param secondY Y-coord of the second control point of the curve
     * @param endX End point X-coord of the curve and also the new current point
     * @param endY End point Y-coord of the curve and also the new current point
     */
    public void curveTo(double firstX, double firstY, double secondX, double secondY, double endX, double endY) {
        writeIndent();
        writePoint(firstX, firstY);
        writePoint(secondX, secondY);
        writePoint(endX, endY);
        stream.write('c');
        stream.write('\n');
    }

    /**
     * Appends a new rectangle to the current path.
     * Same as a moveTo followed by three times lineTo and a closePath.
     * 
     * @param x X_coord of the rectangle
     * @param y Y_coord of the rectangle
     * @param dx Width of the rectangle
     * @param dy Height of the rectangle
     */
    public void appendRect(double x, double y, double dx, double dy) {
        writeIndent();
        writePoint(x, y);
        // The re operator takes width and height as its second pair, not the opposite corner.
        writePoint(dx, dy);
        stream.writeASCII("re");
        stream.write('\n');
    }

    /**
     * Close the path with an line if the last point is not the same as the initial point.
     */
    public void closePath() {
        writeIndent();
        stream.write('h');
        stream.write('\n');
    }

    /**
     * Paint the path with the stroke colour.
     */
    public void stroke() {
        writeIndent();
        stream.write('S');
        stream.write('\n');
    }

    /**
     * fill the path with the fill color.
     */
    public void fill(boolean close) {
        writeIndent();
        // close == true writes f*, which fills by the even-odd rule; it does not close the path.
        stream.write('f');
        if (close) {
            stream.write('*');
        }
        stream.write('\n');
    }

    /**
     * Set the current path as clip region
     */
    public void clip() {
        writeIndent();
        // W only marks the path for clipping; it takes effect with the next painting operator,
        // often endPath.
        stream.write('W');
        stream.write('\n');
    }

    /**
     * End the current path without any painting.
     */
    public void endPath() {
        writeIndent();
        stream.write('n');
        stream.write('\n');
    }

    /**
     * Write the comment in the stream.
     * @param comment the comment text
     */

    public final void writeComment(String comment) {
        if (humanReadable) {
            // Split at line breaks because a PDF comment ends at the line end; text after a raw
            // newline would be read as content.
            String[] comments = comment.split("\n");
            for (String c : comments) {
                writeIndent();
                stream.write('%');
                //we remove all non printable characters
                for (int i = 0; i < c.length(); i++) {
                    char chr = c.charAt(i);
                    // Control and non-ASCII characters become '_' so the stream stays plain ASCII.
                    if (chr < 32 || chr > 127) {
                        stream.write('_');
                    } else {
                        stream.write(chr);
                    }
                }
                stream.write('\n');
            }
        }
    }

    /**
     * Draw in PDF an XObject
     * 
     * @param resName Name of the XObject
     */
    public void drawXObject(String resName) {
        writeIndent();
        stream.write('/');
        stream.writeASCII(resName);
        stream.write(' ');
        stream.writeASCII("Do");
        stream.write('\n');
    }

    /**
     * Set a new transformation matrix.
     * 
     * @param m00 The element m00 of the matrix.
     * @param m10 The element m10 of the matrix.
     * @param m01 The element m01 of the matrix.
     * @param m11 The element m11 of the matrix.
     * @param m02 The element m02 of the matrix.
     * @param m12 The element m12 of the matrix.
     */
    public void concatMatrix(double m00, double m10, double m01, double m11, double m02, double m12) {
        // The six values are the PDF operands a b c d e f; a translation by (10, 20) is "1 0 0 1
        // 10 20 cm".
        writeIndent();
        stream.writeDoubleAsString(m00, 6);
        stream.write(' ');
        stream.writeDoubleAsString(m10, 6);
        stream.write(' ');
        stream.writeDoubleAsString(m01, 6);
        stream.write(' ');
        stream.writeDoubleAsString(m11, 6);
        stream.write(' ');
        stream.writeDoubleAsString(m02, 6);
        stream.write(' ');
        stream.writeDoubleAsString(m12, 6);
        stream.write(' ');
        stream.writeASCII("cm");
        stream.write('\n');
    }

    /**
     * Set a new transformation matrix.
     * 
     * @param transform The matrix to set.
     */
    public void concatTransform(AffineTransform transform) {
        // AffineTransform maps to a = scaleX, b = shearY, c = shearX, d = scaleY, e and f =
        // translation.
        concatMatrix(transform.getScaleX(), transform.getShearY(), transform.getShearX(), transform.getScaleY(), transform.getTranslateX(), transform.getTranslateY());
    }

    /**
     * Push the current gstate to the stack;
     */
    public void saveState() {
        writeIndent();
        stream.write('q');
        stream.write('\n');
        // indentLevel counts open q operators so restoreAllStates can close them; it also sets the
        // indent depth.
        indentLevel++;
    }

    /**
     * Restore the current gstate from the stack.
     */
    public void restoreState() {
        // Calls without an open q write nothing, so Q never outnumbers q and indentLevel stays at
        // zero or above.
        if (indentLevel > 0) {
            indentLevel--;
            writeIndent();
            stream.write('Q');
            stream.write('\n');
        }
    }

    /**
     * method to control the stack of state changes in a page.
     * Individuall State must be to closed before.
     * So all states must be closed by {@link #restoreState()}.
     */
    public void restoreAllStates() {
        if (indentLevel < 0) {
            throw new IllegalArgumentException("An unexpected state: It contain to much close operation:" + new String(stream.getBuffer()));
        }
        // These Q lines are written without indentation; afterwards the count is back to zero.
        for (int i = 0; i < indentLevel; i++) {
            stream.write('Q');
            stream.write('\n');
        }
        indentLevel = 0;
    }

    /**
     * Sets the gstate to the current stream
     * @param gsname the name of the gstate
     */
    public void setExtGState(String gsname) {
        writeIndent();
        stream.write('/');
        stream.writeASCII(gsname);
        stream.writeASCII(" gs");
        stream.write('\n');
    }

    /**
     * Begins a text object. This must be added before adding text operations.
     * The text matrix and the text line matrix are both set to the identity matrix.
     */
    public void beginText() {
        writeIndent();
        stream.writeASCII("BT");
        stream.write('\n');
    }

    /**
     * Sets the text font
     * 
     * @param resName Resource Name of the font (must be added to the resource dict
     * @param fontSize Fontsize in twips
     */

    public void setFont(String resName, int fontSize) {
        writeIndent();
        stream.write('/');
        stream.writeASCII(resName);
        stream.write(' ');
        // fontSize is in twips, 20 per point, so 240 gives a 12-point font.
        stream.writeTwipsAsPoints(fontSize);
        stream.write(' ');
        stream.writeASCII("Tf");
        stream.write('\n');
    }

    /**
     * Set the render mode of the text operator
     * 
     * @param renderMode The render mode.
     */
    public void setTextRenderMode(int renderMode) {
        writeIndent();
        stream.writeIntAsString(renderMode);
        stream.write(' ');
        stream.writeASCII("Tr");
        stream.write('\n');
    }

    /**
     * Ends a Text, this must be added after text operations
     */
    public void endText() {
        writeIndent();
        stream.writeASCII("ET");
        stream.write('\n');
    }

    /**
     * Shows the given Text
     * 
     * @param source text to show
     */
    public void showText(String source, BaseFont baseFont) {
        writeIndent();
        // Must sit between beginText and endText; baseFont writes the string operand that Tj
        // consumes.
        baseFont.writeGlyphs(source, stream);
        stream.writeASCII(" Tj\n");
    }

    /**
     * Set Text only matrix. This will set the offset and scald the text
     * 
     * @param m00 The element m00 of the matrix.
     * @param m10 The element m10 of the matrix.
     * @param m01 The element m01 of the matrix.
     * @param m11 The element m11 of the matrix.
     * @param m02 The element m02 of the matrix.
     * @param m12 The element m12 of the matrix.
     */
    public void setTextMatrix(double m00, double m10, double m01, double m11, double m02, double m12) {
        writeIndent();
        stream.writeDoubleAsString(m00, 6);
        stream.write(' ');
        stream.writeDoubleAsString(m10, 6);
        stream.write(' ');
        stream.writeDoubleAsString(m01, 6);
        stream.write(' ');
        stream.writeDoubleAsString(m11, 6);
        stream.write(' ');
        stream.writeDoubleAsString(m02, 6);
        stream.write(' ');
        stream.writeDoubleAsString(m12, 6);
        stream.write(' ');
        stream.writeASCII("Tm");
        stream.write('\n');
    }

    /**
     * Set Text only matrix. This will set the offset and scald the text
     * 
     * @param transform the matrix to set.
     */
    public void setTextMatrixFromTransform(AffineTransform transform) {
        setTextMatrix(transform.getScaleX(), transform.getShearY(), transform.getShearX(), transform.getScaleY(), transform.getTranslateX(), transform.getTranslateY());
    }

    /**
     * Change the text space
     * 
     * @param pointWise The text space in points
     */
    public void setCharSpacing(double pointWise) {
        writeIndent();
        stream.writeDoubleAsString(pointWise, 6);
        stream.write(' ');
        stream.writeASCII("Tc");
        stream.write('\n');
    }

    /**
     * Appends the path from the given shape to the current path.
     * 
     * @param shape rectangle or shape to create a path from
     * @return true if the path uses the even-odd winding rule.
     */
    public boolean appendShape(Shape shape) {
        PathIterator pi = shape.getPathIterator(null);
        double[] coords = new double[6]; // see doc: "6 elements as needed by SEG_CUBICTO"

        double lastx = 0;
        double lasty = 0;
        // An empty shape still yields a one-point closed path, so a following paint or clip
        // operator has a path to act on.
        if (pi.isDone()) {
            // an empty path is written as a single closed point
            moveTo(0, 0);
            closePath();
        }
        while (!pi.isDone()) {
            int segmentType = pi.currentSegment(coords);
            // coords are always absolute to the origin in user space
            double x = coords[0];
            double y = coords[1];
            switch (segmentType) {
                case PathIterator.SEG_CLOSE:
                    closePath();
                    break;
                case PathIterator.SEG_CUBICTO:
                    curveTo(x, y, coords[2], coords[3], coords[4], coords[5]);
                    lastx = coords[4];
                    lasty = coords[5];
                    break;
                case PathIterator.SEG_LINETO:
                    lineTo(x, y);
                    lastx = x;
                    lasty = y;
                    break;
                case PathIterator.SEG_MOVETO:
                    moveTo(x, y);
                    lastx = x;
                    lasty = y;
                    break;
                // Quadratic to cubic: each cubic control point lies two thirds of the way from an
                // end point to the quadratic control point. From (0,0) via (3,3) to (6,0) this
                // gives controls (2,2) and (4,2). This is why lastx and lasty follow every
                // segment.
                case PathIterator.SEG_QUADTO:
                    curveTo(
                        (lastx + x * 2.) / 3.,
                        (lasty + y * 2.) / 3.,
                        (coords[2] + x * 2.) / 3.,
                        (coords[3] + y * 2.) / 3.,
                        coords[2],
                        coords[3]);
                    lastx = coords[2];
                    lasty = coords[3];
                    break;
                default:
                    throw new IllegalArgumentException("SegmentType:" + segmentType);

            }
            pi.next();
        }
        // Only the winding rule is returned; this method writes no painting operator, so the
        // caller picks it.
        return pi.getWindingRule() == PathIterator.WIND_EVEN_ODD;
    }

    /**
     * Set the current Pattern both for the graphic color and text color.
     * 
     * @param pattern the pattern name to use already add added as pattern to the resource dict.
     */
    public void setPatternColor(String pattern) {
        writeIndent();
        // Sets the pattern for stroking (CS/SCN) and non-stroking (cs/scn) painting alike.
        stream.writeASCII("/Pattern CS /");
        stream.writeASCII(pattern);
        stream.writeASCII(" SCN\n");

        writeIndent();
        stream.writeASCII("/Pattern cs /");
        stream.writeASCII(pattern);
        stream.writeASCII(" scn\n");
    }

    private final void writeIndent() {
        // Indentation only in human-readable mode; otherwise the output does not depend on
        // nesting.
        if (humanReadable) {
            for (int i = 0; i < indentLevel; i++) {
                stream.write(' ');
                stream.write(' ');
            }
        }
    }

    public void writeTo(StrokeEnums section) {
        // Appends this stream's bytes to the section's stream; the section's indentLevel is
        // unchanged, so q and Q written here are not counted there.
        stream.writeTo(section.stream);
    }

    /**
     * add Marked Content to this stream
     */
    public void beginMarkedContent() {
        writeIndent();
        // Must be closed by endMarkedContent; indentLevel does not track this pair.
        stream.writeASCII("/Tx BMC");
        stream.write('\n');
    }

    /**
     * end Marked Content to this stream
     */
    public void endMarkedContent() {
        writeIndent();
        stream.writeASCII("EMC");
        stream.write('\n');

    }
}

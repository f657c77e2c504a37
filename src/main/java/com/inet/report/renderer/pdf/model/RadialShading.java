package com.inet.report.renderer.pdf.model;

import com.inet.shared.utils.MemoryStream;

/**
 * Type 3 PDF shading: colors blend between the circle at (startX, startY) with startRadius and the
 * circle at (endX, endY) with endRadius.
 */
public class RadialShading extends PdfStructure {

    private double startX;
    
    private double startY;
    
    private double endX;
    
    private double endY;
    
    private double domainStart = 0;
    
    private double domainEnd = 1.0;
    
    private ColorStop function;
    
    private double startRadius;
    
    private double endRadius;

    /**
     * Each radius follows its center here, the same order as the /Coords entry.
     */
    public RadialShading(PdfContext ctx, double startX, double startY, double startRadius, double endX, double endY, double endRadius, ColorStop function2) {
        super(ctx, ObjectType.StorageType.DIRECT);
        this.startX = startX;
        this.startY = startY;
        this.startRadius = startRadius;
        this.endX = endX;
        this.endY = endY;
        this.endRadius = endRadius;
        this.function = function2;
    }

    @Override
    protected void writeDictBody(MemoryStream s) {
        s.writeASCII("  /ShadingType 3\n");
        s.writeASCII("  /ColorSpace /DeviceRGB\n");

        s.writeASCII("  /Coords [ ");
        // (x0, y0) is the origin of the first circles center, r0 is the radius of the inner circle. (x1, y1) is the origin of the second circles center, r1 is the radius of the outer circle.
        s.writeDoubleAsString(startX, 6);
        s.write(' ');
        s.writeDoubleAsString(startY, 6);
        s.write(' ');
        s.writeDoubleAsString(startRadius, 6);
        s.write(' ');
        s.writeDoubleAsString(endX, 6);
        s.write(' ');
        s.writeDoubleAsString(endY, 6);
        s.write(' ');
        s.writeDoubleAsString(endRadius, 6);
        s.write(' ');

        s.writeASCII(" ]\n");
        // The domain fields are never reassigned, so the function is always sampled over 0 to 1.
        s.writeASCII("  /Domain [");
        s.writeDoubleAsString(domainStart, 6);
        s.write(' ');
        s.writeDoubleAsString(domainEnd, 6); // "0 1" should be the default
        s.write(' ');
        s.writeASCII("] \n");

        // Beyond both circles the end colors keep being painted instead of leaving that area
        // blank.
        s.writeASCII("  /Extend [ true true ]\n"); // extend the border

        // (optional) The function(s) that generate the colours. Multiple functions may be combined into a single 1 or 3-component colour. The value of each function is expected to be clamped to either the range [0.0..1.0] for 1 component, or [0.0..1.0] X 3 for 3 components.
        s.writeASCII("  /Function ");
        function.writeTo(s);
    }

}

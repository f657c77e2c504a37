/*
 * Keeps track of the drawing settings of a GraphicsPDF context that were last written to its PDF
 * content stream, so each draw call emits only the operators needed to bring the stream in line
 * with the context. Callers flag changes with markClipChanged, markTransformChanged,
 * setPaintChanged and setStrokeChanged, and then call applyState before drawing; applyState
 * compares the flagged values with the cached ones. A changed transform, a changed clip or a
 * changed shared state counter restores the saved graphics state and saves it again, then rewrites
 * the transform and clip and forces paint and stroke to be rewritten, because a PDF restore
 * discards them. Paints become solid colors, shading patterns or image patterns, or fall back to a
 * rasterized image pattern, and each is paired with an extended graphics state that carries the
 * blending mode and alpha.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.renderer.pdf.model.AxialShading;
import com.inet.report.renderer.pdf.model.ColorStop;
import com.inet.report.renderer.pdf.model.CyclicFunction;
import com.inet.report.renderer.pdf.model.ImagePattern;
import com.inet.report.renderer.pdf.model.PdfImage;
import com.inet.report.renderer.pdf.model.RadialShading;
import com.inet.report.renderer.pdf.model.ShadingPattern;
import com.inet.report.renderer.pdf.model.StitchingFunction;
import com.inet.report.renderer.pdf.model.StrokeEnums;
import com.inet.report.renderer.pdf.model.TwoColorFunction;
import com.inet.shared.utils.BlendComposite;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Objects;

/**
 * Stores {@link java.awt.Graphics2D} settings to prevent unneeded repetitions.
 */
class GraphicsStateTracker
{
    /**
     * Transform last concatenated after a state save. It starts as the identity and is shared by
     * reference with trackers made by copyFor, so it is replaced and never modified in place.
     */
    private AffineTransform lastTransform = new AffineTransform();

    /**
     * Clip last written after a state save, or null when the current saved state has no clip.
     */
    private Shape clip;

    /**
     * Cap, join, width, dash array and dash phase mirror the stroke values last written;
     * resetState sets cap, join, width and dash array to 0, 0, 1 and an empty array after each
     * save, matching what the stream is assumed to hold then.
     */
    private int capStyle;

    private int joinStyle;

    private double lineWidth;

    private float[] dashArray;

    private float dashPhase;

    private Paint paint;

    private Composite composite;

    /**
     * Copy of lastTransform taken when a non-color pattern was built; such patterns carry that
     * transform, so a non-color paint is written again once lastTransform no longer equals it.
     */
    private Object paintTransform;

    /**
     * True after the last paint went through PaintImageRasterizer; that pattern depends on the
     * drawn rectangle and clip, so it must be rebuilt on every call.
     */
    private boolean fallbackPaintUsed;

    /**
     * Dirty flags raised by the mark and set methods; applyState and applyPaint lower them once
     * the value has been compared and, if needed, written.
     */
    private boolean clipChanged;

    private boolean transformChanged;

    private boolean paintChanged;

    private boolean strokeChanged;

    /**
     * Value of the context's stateCounter at this tracker's last save; when the counter has moved
     * on, for example after another save on the same counter, applyState restores and saves again.
     */
    private int stateId = -1;

    private GraphicsPDF graphics;

    /**
     * Creates a new tracker for the given {@link GraphicsPDF} context. This one tracks the state of the
     * given context so that only necessary changes (compared to the last state) must be applied when
     * {@link #applyState(GraphicsPDF, int, Rectangle2D, Shape)} is called.
     *
     * @param graphics the context to track
     */
    GraphicsStateTracker( GraphicsPDF graphics )
    {
        // Forces the first applyState to compare the context transform with the identity in
        // lastTransform.
        transformChanged = true;
        this.graphics = graphics;
        resetState();
    }

    /**
     * Sets the cached values to the defaults assumed right after a save: black paint, source-over
     * composite, no clip and default stroke values. dashPhase and lastTransform are left
     * untouched.
     */
    private void resetState()
    {
        paint = Color.BLACK;
        composite = AlphaComposite.SrcOver;
        clip = null;
        capStyle = 0;
        dashArray = new float[0];
        joinStyle = 0;
        lineWidth = 1;
    }

    /**
     * @return {@link GraphicsPDF} this tracks states for
     */
    public GraphicsPDF getGraphics()
    {
        return graphics;
    }

    /**
     * @return last known {@link Paint}, this is not reflecting the paint being tracked, but the last paint
     *         applied from a call to {@link #applyState(GraphicsPDF, int, Rectangle2D, Shape)}.
     */
    public Paint getPaint()
    {
        return paint;
    }

    /**
     * Brings the stream in line with context g before a draw. Bit value 1 of requiredChanges
     * writes the paint and bit value 2 writes the stroke, so 3 writes both; rect and clip are only
     * passed on to applyPaint for rasterized paints. A context other than the tracked one marks
     * every setting as changed.
     */
    void applyState( GraphicsPDF g, int requiredChanges, Rectangle2D rect, Shape clip )
    {
        if (graphics != g )
        {
            this.graphics = g;
            clipChanged = true;
            transformChanged = true;
            paintChanged = true;
            strokeChanged = true;
        }
        AffineTransform transform = null;
        Shape clipShape = null;
        if( clipChanged )
        {
            // Clips count as equal only when they cover the same area. Two different shapes with
            // equal bounds therefore trigger a new clip.
            clipShape = g.getClip();
            if( this.clip != null && clipShape != null )
            {
                // Clips count as equal only when they cover the same area. Two different shapes
                // with equal bounds therefore trigger a new clip.
                clipChanged = !new Area( this.clip ).equals( new Area( clipShape ) );
            }
            else
            {
                // Reached when at least one clip is null; two nulls count as unchanged, while a
                // null and a shape count as changed.
                clipChanged = !Objects.equals( this.clip, clipShape );
            }
        }
        if( transformChanged )
        {
            // The flag is recomputed, so marking the transform changed without an actual change
            // writes nothing.
            transform = g.getInternalTransform();
            transformChanged = !Objects.equals( this.lastTransform, transform );
        }

        // Restoring first drops the old transform and clip, since a clip can only be narrowed
        // inside a saved state; incrementing stateCounter marks this save as the latest, so any
        // tracker holding an older stateId restores and saves again on its next call.
        if( transformChanged || clipChanged || stateId != graphics.stateCounter.get() )
        {
            // When only the transform or the counter triggered this, the clip was never fetched;
            // it is read here so it is written again after the restore.
            if ( clipShape == null )
            {
                clipShape = g.getClip();
            }
            graphics.getStream().restoreState();
            graphics.stateRestored = true;
            stateId = graphics.stateCounter.incrementAndGet();
            graphics.getStream().saveState();
            resetState();
            // The restore also discarded the paint and stroke settings, so both are forced to be
            // written on the next paint or stroke request.
            strokeChanged = true;
            paintChanged = true;
            // transform stays null when only the clip or counter triggered the save; the cached
            // transform is then written again unchanged.
            this.lastTransform = ( transform == null ) ? this.lastTransform : new AffineTransform( transform );
            graphics.getStream().concatTransform( this.lastTransform );
            this.clip = clipShape;
            if( this.clip != null )
            {
                // Appends the clip path, makes it the clipping path and ends the path without
                // painting it.
                graphics.getStream().appendShape( this.clip );
                graphics.getStream().clip();
                graphics.getStream().endPath();
            }
            clipChanged = false;
            transformChanged = false;
        }
        // bit 1: paint, bit 2: stroke
        if( ( requiredChanges & 1 ) != 0 )
        {
            applyPaint( g, rect, clip );
        }
        // Stroke is written only when both requested and flagged; after a save strokeChanged is
        // true and the reset defaults make every differing field be written.
        if( ( requiredChanges & 2 ) != 0 && strokeChanged )
        {
            Stroke stroke = graphics.getStroke();
            if( stroke instanceof BasicStroke strk )
            {
                // Each attribute is compared with its cached value; after a reset the width is 1,
                // so a stroke of width 1 writes no width operator.
                if( lineWidth != strk.getLineWidth() )
                {
                    lineWidth = strk.getLineWidth();
                    graphics.getStream().setLineWidth( this.lineWidth );
                }
                if( capStyle != strk.getEndCap() )
                {
                    capStyle = strk.getEndCap();
                    // Only the three BasicStroke cap constants are mapped; the cached capStyle is
                    // updated even when no case matches.
                    switch( capStyle )
                    {
                        case BasicStroke.CAP_BUTT:
                            graphics.getStream().setLineCap( StrokeEnums.CapStyle.BUTT_CAP );
                            break;
                        case BasicStroke.CAP_ROUND:
                            graphics.getStream().setLineCap( StrokeEnums.CapStyle.ROUND_CAP );
                            break;
                        case BasicStroke.CAP_SQUARE:
                            graphics.getStream().setLineCap( StrokeEnums.CapStyle.SQUARE_CAP );
                            break;
                    }
                }
                if( joinStyle != strk.getLineJoin() )
                {
                    joinStyle = strk.getLineJoin();
                    switch( strk.getLineJoin() )
                    {
                        case BasicStroke.JOIN_MITER:
                            graphics.getStream().setLineJoin( StrokeEnums.JoinStyle.MITER );
                            break;
                        case BasicStroke.JOIN_ROUND:
                            graphics.getStream().setLineJoin( StrokeEnums.JoinStyle.ROUND );
                            break;
                        case BasicStroke.JOIN_BEVEL:
                            graphics.getStream().setLineJoin( StrokeEnums.JoinStyle.BEVEL );
                            break;
                    }
                }
                float[] pattern = strk.getDashArray();
                // Dash array and phase are written together, since the dash operator sets both at
                // once.
                if( !Arrays.equals( dashArray, pattern ) || dashPhase != strk.getDashPhase() )
                {
                    dashArray = pattern;
                    dashPhase = strk.getDashPhase();
                    graphics.getStream().setDash( dashPhase, dashArray );
                }
            }
            // TODO other strokes
        }
    }

    /**
     * Writes the context paint and composite as a fill and stroke color or a pattern plus an
     * extended graphics state. It returns early when nothing relevant changed, and rect and clip
     * only shape a rasterized fallback paint.
     */
    void applyPaint( GraphicsPDF g, Rectangle2D rect, Shape clip )
    {
        Paint paint = null;
        Composite composite = null;
        if( paintChanged )
        {
            paint = g.getPaint();
            composite = g.getComposite();
            // Paint and composite are compared as a pair; a change in either one rewrites both.
            paintChanged = !Objects.equals( this.paint, paint ) ||  !Objects.equals( this.composite, composite );
        }
        // Skips writing when paint and composite are unchanged, the last paint was not rasterized,
        // and the paint is a Color or a pattern built under the current transform.
        if( !paintChanged &&
            !fallbackPaintUsed && // do not optimize fallback images
            ( (this.paint instanceof Color ) || lastTransform.equals( paintTransform ) ) )
        {
            paintChanged = false;
            return;
        }

        if( paint == null )
        {
            paint = g.getPaint();
        }
        if( composite == null )
        {
            composite = g.getComposite();
        }
        int alpha;
        // Every composite is normalized to a BlendComposite. An AlphaComposite keeps its alpha cut
        // to 1/255 steps, for example 0.5 becomes 127 and 127/255; a composite of any other kind
        // becomes opaque normal blending.
        if( composite instanceof AlphaComposite ac )
        {
            alpha = (int)( 255f * ac.getAlpha() );
            composite = BlendComposite.getInstance( BlendComposite.BlendingMode.NORMAL, alpha / 255f );
        }
        else if( composite instanceof BlendComposite bc )
        {
            alpha = (int)( 255f * bc.getAlpha() );
        }
        else
        {
            alpha = 255;
            composite = BlendComposite.getInstance( BlendComposite.BlendingMode.NORMAL, 1f );
        }
        this.fallbackPaintUsed = false;
        if( paint instanceof Color c )
        {
            // Color alpha and composite alpha are multiplied: color alpha 128 with composite alpha
            // 127 gives 128 * 127 / 255 = 63, and the composite is derived to 63/255.
            int a = c.getAlpha() * alpha / 255;
            if( ( (BlendComposite)composite ).getAlpha() != (a / 255f) )
            {
                composite = ( (BlendComposite)composite ).derive( a / 255f );
            }
            // Packs the color with red in the lowest byte, green in the middle and blue in the
            // highest byte.
            int color = ( c.getBlue() << 16 | c.getGreen() << 8 | c.getRed() );
            graphics.getStream().setStrokeColor( color );
            graphics.getStream().setFillColor( color );
        }
        else
        {
            String fillImagePattern = null;
            ShadingPattern shadingPattern;
            AxialShading axial;
            RadialShading radial;
            // Records the transform the pattern is built under, for the early exit check above.
            this.paintTransform = new AffineTransform( lastTransform );
            if( paint instanceof GradientPaint )
            {
                TwoColorFunction func;
                GradientPaint gp = (GradientPaint)paint;
                func = new TwoColorFunction( graphics.getPage().getDocument(), gp.getColor1(), gp.getColor2() );
                Point2D start = gp.getPoint1();
                Point2D end = gp.getPoint2();
                warnIfNotOpaque( gp.getColor1(), gp.getColor2() );
                // For a cyclic gradient the axis is stretched 32 axis lengths each way and moved
                // by half an axis length, with domain -32 to 32 over a repeating function. For
                // start (0,0) and end (10,0): addMin is 320, addTMPx is 5, giving an axis from
                // -315 to 335.
                if ( gp.isCyclic() )
                {
                    CyclicFunction cyclicFunction = new CyclicFunction( graphics.getPage().getDocument(), func, 32 );
                    final double fillRepeats = 32;
                    final double addMin = ( end.getX() - start.getX() ) * fillRepeats;
                    final double addMax = ( end.getY() - start.getY() ) * fillRepeats;
                    final double shift = 0.5;
                    final double addTMPx = ( end.getX() - start.getX() ) * shift;
                    final double addTMPy = ( end.getY() - start.getY() ) * shift;
                    axial = new AxialShading( graphics.getPage().getDocument(), start.getX() - addMin + addTMPx, start.getY() - addMax + addTMPy, end.getX() + addMin + addTMPx,
                            end.getY() + addMax + addTMPy, cyclicFunction );
                    axial.setDomain( -fillRepeats, +fillRepeats );
                    shadingPattern = new ShadingPattern( graphics.getPage().getDocument(), lastTransform, axial );
                }
                else
                {
                    axial = new AxialShading( graphics.getPage().getDocument(), start.getX(), start.getY(), end.getX(), end.getY(), func );
                    shadingPattern = new ShadingPattern( graphics.getPage().getDocument(), lastTransform, axial );
                }
                fillImagePattern = graphics.getPage().addPattern( shadingPattern );
            }
            else if( paint instanceof LinearGradientPaint )
            {
                LinearGradientPaint lgp = (LinearGradientPaint)paint;
                float[] fractions = lgp.getFractions();
                Point2D start = lgp.getStartPoint();
                Point2D end = lgp.getEndPoint();
                Color[] clrs = lgp.getColors();
                warnIfNotOpaque( clrs );
                // n fractions give n - 1 two-color segments stitched at n - 2 inner bounds;
                // fractions 0, 0.5, 1 give two segments and bounds [0.5].
                ColorStop[] functions = new ColorStop[fractions.length - 1];
                float[] bounds = new float[fractions.length - 2];
                for( int i = 1; i < fractions.length; i++ )
                {
                    if( i != fractions.length - 1 )
                    {
                        bounds[i - 1] = fractions[i];
                    }

                    functions[i - 1] = new TwoColorFunction( graphics.getPage().getDocument(), clrs[i - 1], clrs[i] );
                }
                StitchingFunction func = new StitchingFunction( graphics.getPage().getDocument(), functions, bounds );
                axial = new AxialShading( graphics.getPage().getDocument(), start.getX(), start.getY(), end.getX(), end.getY(), func );
                shadingPattern = new ShadingPattern( graphics.getPage().getDocument(), lastTransform, axial );
                fillImagePattern = graphics.getPage().addPattern( shadingPattern );
            }

            else if( paint instanceof RadialGradientPaint )
            {
                RadialGradientPaint rgp = (RadialGradientPaint)paint;
                float[] gradFractions = rgp.getFractions();
                Color[] gradColors = rgp.getColors();
                warnIfNotOpaque( gradColors );
                ColorStop[] functions = new ColorStop[gradFractions.length - 1];

                float[] bounds = new float[gradFractions.length - 2];
                for( int i = 1; i < gradFractions.length; i++ )
                {
                    if( i != gradFractions.length - 1 )
                    {
                        bounds[i - 1] = gradFractions[i];
                    }

                    functions[i - 1] = new TwoColorFunction( graphics.getPage().getDocument(), gradColors[i - 1], gradColors[i] );
                }
                StitchingFunction func = new StitchingFunction( graphics.getPage().getDocument(), functions, bounds );
                Point2D point = rgp.getCenterPoint();
                // A focus point apart from the center is only reported, and any exception is
                // swallowed; the shading uses the center for both circles, from radius 0 to the
                // paint radius.
                if ( !rgp.getCenterPoint().equals( rgp.getFocusPoint() ) )
                {
                    try
                    {
                        GraphicsPDF.notSupported( "Radial gradient with centerPoint != focusPaint are not supported" );
                    }
                    catch( Exception ignore )
                    {
                    }
                }
                radial = new RadialShading( graphics.getPage().getDocument(), point.getX(), point.getY(), 0, point.getX(), point.getY(), rgp.getRadius(), func );
                shadingPattern = new ShadingPattern( graphics.getPage().getDocument(), lastTransform, radial );
                fillImagePattern = graphics.getPage().addPattern( shadingPattern );
            }
            else if( paint instanceof TexturePaint )
            {
                TexturePaint tp = (TexturePaint)paint;
                PdfImage pdfimage = new PdfImage( graphics.getPage().getDocument(), tp.getImage() );
                graphics.getPage().addXObject( pdfimage );
                Rectangle2D anchorRect = tp.getAnchorRect();
                // The anchor rectangle is mapped through the current transform; the pattern tile
                // takes the size of its bounding box and is moved to that box's corner.
                Rectangle2D anchorRectTransformed = lastTransform.createTransformedShape( anchorRect ).getBounds2D();
                AffineTransform anchorTransform = AffineTransform.getTranslateInstance(
                        anchorRectTransformed.getX(), anchorRectTransformed.getY() );
                ImagePattern pdfPattern = new ImagePattern( graphics.getPage().getDocument(), pdfimage, anchorRectTransformed.getWidth(), anchorRectTransformed.getHeight(), anchorTransform );
                fillImagePattern = graphics.getPage().addPattern( pdfPattern );
            }
            else
            {
                // TODO only convert used space to an image the part of the image that is visible
                PaintImageRasterizer paintImageRasterizer = new PaintImageRasterizer( paint, graphics.getPage(), graphics.getPage().getDocument() );
                // Any other paint is drawn into an image covering rect or clip; null comes back
                // when nothing can be rasterized, and then no pattern color is set.
                fillImagePattern = paintImageRasterizer.rasterize( rect, lastTransform, clip );
                this.fallbackPaintUsed = true; // do not cache fallback paint so this is repainted for each graphics call for now
            }
            if( fillImagePattern != null )
            {
                graphics.getStream().setPatternColor( fillImagePattern );
            }
        }
        // The cast holds because every branch above left a BlendComposite in composite.
        BlendComposite blendComposite = (BlendComposite)composite;
        // With transparency turned off in the document config, the graphics state is written at
        // alpha 1 while the cached composite keeps its alpha.
        if( graphics.getPage().getDocument().getConfig().isNoTransparency() )
        {
            blendComposite = blendComposite.derive( 1 );
        }
        String alphaName = graphics.getPage().addGraphicsState( graphics.getPage().getDocument(), blendComposite );
        graphics.getStream().setExtGState( alphaName );
        // Cached values are compared against the context on the next applyPaint.
        this.paint = paint;
        this.composite = composite;
        this.paintChanged = false;
    }

    /**
     * Reports each color with alpha other than 255 through notSupported and swallows any exception
     * it throws, so drawing continues.
     */
    private static void warnIfNotOpaque( Color... clrs )
    {
        for( Color color : clrs )
        {
            if( color.getAlpha() != 255 ) // TODO use shading color model to encode opacity
            {
                try
                {
                    GraphicsPDF.notSupported( "Gradients with alpha transparency are not supported " + color );
                }
                catch( Exception ignore )
                {
                }
            }
        }
    }

    /**
     * Only flags the clip; the next applyState compares it and writes it only if its area differs.
     */
    void markClipChanged()
    {
        this.clipChanged = true;
    }

    void markTransformChanged()
    {
        this.transformChanged = true;
    }

    /**
     * The next applyPaint compares paint and composite again; an equal pair writes nothing unless
     * the early exit conditions fail.
     */
    void setPaintChanged()
    {
        this.paintChanged = true;
    }

    void setStrokeChanged()
    {
        this.strokeChanged = true;
    }

    /**
     * Creates a tracker for another context with every cached value and flag copied; stateId is
     * copied too, so the copy restores and saves only when its flags or the counter of cg demand
     * it. Transform, clip, dash array and paint objects are shared by reference.
     */
    public GraphicsStateTracker copyFor( GraphicsPDF cg )
    {
        GraphicsStateTracker copy = new GraphicsStateTracker( cg );
        copy.lastTransform = this.lastTransform;
        copy.clip = this.clip;
        copy.capStyle = this.capStyle;
        copy.joinStyle = this.joinStyle;
        copy.lineWidth = this.lineWidth;
        copy.dashArray = this.dashArray;
        copy.dashPhase = this.dashPhase;
        copy.paint = this.paint;
        copy.composite = this.composite;
        copy.paintTransform = this.paintTransform;
        copy.fallbackPaintUsed = this.fallbackPaintUsed;
        copy.clipChanged = this.clipChanged;
        copy.transformChanged = this.transformChanged;
        copy.paintChanged = this.paintChanged;
        copy.strokeChanged = this.strokeChanged;
        copy.stateId = this.stateId;
        return copy;
    }
}

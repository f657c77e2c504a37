/*
 * Describes one ODS graphic style and writes it as a style:graphic-properties element whose
 * attributes depend on the GraphicType: stroke settings for DRAW, fill settings for the fill
 * kinds, and fixed text-box settings for TEXT. Each constructor fills only the fields its kind
 * needs and leaves the rest at their defaults. equals and hashCode cover every field, so styles
 * built the same way compare equal and can be interned through OdsRenderContext, which also
 * interns the DashStyle used for dotted and dashed lines. The name comes later from an index,
 * giving names such as gr0 and gr1.
 */
package com.inet.report.renderer.od.ods;

import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.lib.util.ColorUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.opendocument.ColorBlend;
import com.inet.report.renderer.od.ods.OdsBorder.BorderLineStyle;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * The <code>GraphicStyle</code> class is a graphic style for strokes, fills and text shapes.
 *
 */
class GraphicStyle extends NamedStyle {
    /**
     * Selects which branch of writeContent produces the attributes; all kinds share the same
     * fields, and fields a kind does not use are still compared in equals.
     */
    enum GraphicType {
        DRAW, FILL_SOLID, FILL_GRADIENT, FILL_BITMAP, FILL_IMAGE, TEXT
    }

    private float lineWidth = 0.01f;

    private int color = 0;

    private GraphicType type = GraphicType.DRAW;

    private String fillName;

    /**
     * Fill opacity in percent; the stroke constructor sets it to 0, the other constructors keep
     * 100.
     */
    private float opacity = 100f;

    /**
     * Stroke opacity in percent; writeContent emits it only when it is below 100.
     */
    private float strokeOpacity = 100f;

    /**
     * Set to false by the colour, fill-name and type-only constructors, which makes writeContent
     * emit draw:stroke none.
     */
    private boolean stroked = true;

    /**
     * Null for solid lines; otherwise the interned dash style whose name is referenced from
     * draw:stroke-dash.
     */
    private DashStyle dashStyle;

    GraphicStyle(OdsRenderContext document, GraphicType type, BorderLineStyle lineStyle, float lineWidth, int color) {
        super(document, "graphic");
        this.type = type;
        // Only dotted and dashed lines get a dash style; interning it makes equal dash patterns
        // share one object and one name, so equal input gives equal graphic styles.
        if (lineStyle == BorderLineStyle.DOTTED || lineStyle == BorderLineStyle.DASHED) {
            dashStyle = document.createBorder(lineStyle, lineWidth);
            dashStyle = document.intern(dashStyle);
        } else {
            dashStyle = null;
        }
        this.lineWidth = lineWidth;
        // Keeps only the RGB bits for the hex colour; the alpha is turned into strokeOpacity
        // below, scaled from 0–255 to percent, so an alpha of 255 gives 100 and 128 gives about
        // 50.2.
        this.color = color & 0x00ffffff;
        this.opacity = 0;
        this.strokeOpacity = 100f * ColorUtils.getAlpha(color) / 255;
    }

    GraphicStyle(OdsRenderContext document, GraphicType type, float lineWidth, int color) {
        this(document, type, BorderLineStyle.SINGLE, lineWidth, color);
    }

    /**
     * Used for solid fills and text; the colour is stored unmasked, and for FILL_SOLID a value of
     * -1 is written as draw:fill none instead of a colour.
     */
    GraphicStyle(OdsRenderContext document, GraphicType type, int color) {
        super(document, "graphic");
        this.type = type;
        this.color = color;
        this.stroked = false;
    }

    /**
     * Used for gradient and bitmap fills, where fillName is the name of the separately written
     * fill definition that the attributes point to.
     */
    GraphicStyle(OdsRenderContext document, GraphicType type, String fillName) {
        super(document, "graphic");
        this.type = type;
        this.fillName = fillName;
        this.stroked = false;
    }

    GraphicStyle(OdsRenderContext document, GraphicType type) {
        super(document, "graphic");
        this.type = type;
        this.stroked = false;
    }

    @Override
    void applyIndex(int index) {
        setName("gr" + index);
    }

    @Override
    void writeContent(@Nonnull FastXmlUtf8Writer mainWriter) throws ReportException, IOException {
        super.writeContent(mainWriter);

        mainWriter.writeStartElement("style:graphic-properties");

        // Unstroked styles switch the outline off before the type-specific attributes follow.
        if (!stroked) {
            mainWriter.writeAttribute("draw:stroke", "none");
        }

        switch (type) {
            case DRAW:
                mainWriter.writeAttribute("svg:stroke-width", ColorBlend.formatScaledCmFloat(lineWidth));
                mainWriter.writeAttribute("svg:stroke-color", ColorBlend.toHexColor(color));
                mainWriter.writeAttribute("draw:opacity", ColorBlend.formatPercent(opacity));
                if (strokeOpacity < 100) {
                    mainWriter.writeAttribute("svg:stroke-opacity", ColorBlend.formatPercent(strokeOpacity));
                }
                // A dashed stroke needs both attributes: the stroke mode and the name of the dash
                // definition.
                if (dashStyle != null) {
                    mainWriter.writeAttribute("draw:stroke", "dash");
                    mainWriter.writeAttribute("draw:stroke-dash", dashStyle.getName());
                }
                mainWriter.writeAttribute("draw:textarea-horizontal-align", "left");
                mainWriter.writeAttribute("draw:textarea-vertical-align", "top");
                break;

            case FILL_SOLID:
                if (color != -1) {
                    mainWriter.writeAttribute("draw:fill-color", ColorBlend.toHexColor(color));
                } else {
                    mainWriter.writeAttribute("draw:fill", "none");
                }
                break;

            case FILL_GRADIENT:
                mainWriter.writeAttribute("draw:fill", "gradient");
                mainWriter.writeAttribute("draw:fill-gradient-name", fillName);
                break;

            case FILL_BITMAP:
                mainWriter.writeAttribute("draw:fill", "bitmap");
                mainWriter.writeAttribute("draw:fill-image-name", fillName);

                break;

            // Image fills write a fixed neutral set: no fill, standard colour mode, zero
            // luminance, contrast and colour shifts, full gamma and image opacity, an empty clip
            // and no mirroring.
            case FILL_IMAGE:
                mainWriter.writeAttribute("draw:fill", "none");
                mainWriter.writeAttribute("draw:color-mode", "standard");
                mainWriter.writeAttribute("draw:luminance", "0%");
                mainWriter.writeAttribute("draw:contrast", "0%");
                mainWriter.writeAttribute("draw:gamma", "100%");
                mainWriter.writeAttribute("draw:red", "0%");
                mainWriter.writeAttribute("draw:green", "0%");
                mainWriter.writeAttribute("draw:blue", "0%");
                mainWriter.writeAttribute("fo:clip", "rect(0cm, 0cm, 0cm, 0cm)");
                mainWriter.writeAttribute("draw:image-opacity", "100%");
                mainWriter.writeAttribute("style:mirror", "none");
                break;

            case TEXT:
                mainWriter.writeAttribute("svg:stroke-color", ColorBlend.toHexColor(color));
                mainWriter.writeAttribute("draw:auto-grow-height", "false");
                mainWriter.writeAttribute("draw:auto-grow-width", "false");
                mainWriter.writeAttribute("draw:fill", "none");
                break;

            default:
                break;
        }
        mainWriter.writeEndElement();
    }

    /**
     * The line width takes part in equals and hashCode, so set it before the style is interned.
     */
    void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * Takes a percentage; like the line width it is part of equals and hashCode.
     */
    void setStrokeOpacity(float opacity) {
        this.strokeOpacity = opacity;
    }

    /**
     * Combines every field that equals compares; floats go through floatToIntBits so the hash
     * agrees with the bitwise float comparison in equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + color;
        result = prime * result + (stroked ? 1231 : 1237);
        result = prime * result + Float.floatToIntBits(opacity);
        result = prime * result + ((fillName == null) ? 0 : fillName.hashCode());
        result = prime * result + ((dashStyle == null) ? 0 : dashStyle.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + Float.floatToIntBits(strokeOpacity);
        result = prime * result + Float.floatToIntBits(lineWidth);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        GraphicStyle other = (GraphicStyle)obj;
        if (color != other.color) {
            return false;
        }
        if (stroked != other.stroked) {
            return false;
        }
        if (Float.floatToIntBits(opacity) != Float.floatToIntBits(other.opacity)) {
            return false;
        }
        if (fillName == null) {
            if (other.fillName != null) {
                return false;
            }
        } else if (!fillName.equals(other.fillName)) {
            return false;
        }
        if (dashStyle == null) {
            if (other.dashStyle != null) {
                return false;
            }
        } else if (!dashStyle.equals(other.dashStyle)) {
            return false;
        }
        if (type != other.type) {
            return false;
        }
        if (Float.floatToIntBits(strokeOpacity) != Float.floatToIntBits(other.strokeOpacity)) {
            return false;
        }
        if (Float.floatToIntBits(lineWidth) != Float.floatToIntBits(other.lineWidth)) {
            return false;
        }
        return true;
    }

}

package com.inet.report.renderer.postscript;

import com.inet.lib.util.ColorUtils;
import com.inet.report.renderer.doc.Adornment;
import com.inet.shared.utils.MemoryStream;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

/**
 * Provides abilities to paint the border of a shape.
 */
class AdornmentRenderer {

    /**
     * Supplies the margin and padding values added to every coordinate; set once in the
     * constructor.
     */
    private BoxMetrics margins;

    AdornmentRenderer( BoxMetrics margins ) {
        this.margins = margins;
    }

    /**
     * Later output paints over earlier output, so the background is written first and the border
     * last. The shadow origin x2 adds both paddings and the left margin. Example: x=100,
     * neededWidth=500, paddings of 30 each and marginLeft=10 give x2=670.
     */
    protected void drawAdornment( int x, int y, int w, int h, int neededWidth, int neededHeight, Adornment a,
                                  int backColor, boolean checkStyle, MemoryStream stream ) {
        int x2 = x + neededWidth + margins.getPaddingLeft() + margins.getPaddingRight() + margins.getMarginLeft();
        int y2 = y + neededHeight + margins.getPaddingTop() + margins.getPaddingBottom() + margins.getMarginTop();
        int borderColor = a.getBorderColor();

        // Per-side mode. The background is pulled left and up by the left and top insets and
        // widened by the summed insets, so it reaches under the border lines drawn outside the
        // box.
        if (checkStyle) {
            int[] offsets = computeBorderInsets(a);
            if (ColorUtils.getAlpha(a.getBackColor()) != 0) {
                fillBackground(x + margins.getMarginLeft() - offsets[0], y + margins.getMarginTop() - offsets[2],
                    w + offsets[1], h + offsets[3], neededWidth, neededHeight, a, stream);
            }
            if (a.isShadow()) {
                int right = 0;
                int bottom = 0;
                // A double right or bottom side sticks out further, so the shadow is lengthened by
                // 45 on that side to stay clear of it.
                if (a.getRightStyle() == 2) {
                    right = 45;
                }
                if (a.getBottomStyle() == 2) {
                    bottom = 45;
                }
                drawSolidShadow(x2 - offsets[0], y2 - offsets[2], w + offsets[1] + right, h + offsets[3] + bottom, 20,
                    borderColor, backColor, stream);
            }
            drawBorderSides(x + margins.getMarginLeft(), y + margins.getMarginTop(), w, h, neededWidth, neededHeight,
                offsets, a, backColor, stream);
        } else {
            // Single-style mode. For a double line (style 2), x_off insets both the background and
            // the inner second stroke. Example: lineWidth=20 gives lw=10 and x_off=50, so the
            // inner stroke sits 40 in on each side and is 80 smaller in each dimension.
            int lineWidth = a.getLineWidth();
            int x_off = 0;
            int lw = 0;
            int style = a.getLineStyle(true);
            if (style == 2) {
                if (lineWidth >= 15) {
                    lw = lineWidth / 2;
                }
                x_off = (lw + 2 * lineWidth);
            }
            // Half the line width is taken off the height, and this reduced height is used for the
            // fill, the shadow and the strokes alike.
            int newH = h - lineWidth / 2;
            // A partly transparent background with a known page color (not -1) is blended to an
            // opaque color. This changes the Adornment itself, so anything that reads it later
            // sees the blended color.
            if (ColorUtils.getAlpha(a.getBackColor()) != 0
                && ColorUtils.getAlpha(a.getBackColor()) != 0xff
                && backColor != -1) {
                a.setBackColor(ColorUtils.getOpaqueColor(backColor, a.getBackColor()));
            }
            fillBackground(x + x_off + margins.getMarginLeft(), y + x_off + margins.getMarginTop(), w - 2 * x_off,
                newH - 2 * x_off, neededWidth, neededHeight, a, stream);
            if (a.isShadow()) {
                int roundingW = a.getRoundingWidth();
                int roundingH = a.getRoundingHeight();
                // A rounded shadow is drawn only when both corner radii are positive; any other
                // value gives the straight shadow.
                if (roundingW > 0 && roundingH > 0) {
                    drawRoundedShadow(x2, y2, w, newH, neededWidth + margins.getPaddingLeft(),
                        neededHeight + margins.getPaddingBottom(), roundingW, roundingH, lineWidth,
                        borderColor, stream);
                } else {
                    drawSolidShadow(x2, y2, w, newH, lineWidth, borderColor, backColor, stream);
                }
            }
            strokeBorder(x + margins.getMarginLeft(), y + margins.getMarginTop(), w, newH, neededWidth, neededHeight,
                a, stream);
            // Second, inner stroke of a double line, inset by x_off - lw on every side.
            if (style == 2) {
                strokeBorder(x + margins.getMarginLeft() + x_off - lw, y + margins.getMarginTop() + x_off - lw, w - 2
                    * (x_off - lw), newH - 2 * (x_off - lw), neededWidth, neededHeight, a, stream);
            }
        }
    }

    /**
     * Returns {left, left+right, top, top+bottom}, counting 35 for each side whose style is
     * positive, whatever that style is. Example: only the left and right sides styled gives {35,
     * 70, 0, 0}. Indexes 1 and 3 hold the total growth in width and height.
     */
    private int[] computeBorderInsets( Adornment a ) {
        int[] offset = new int[4];
        if (a.getLeftStyle() > 0) {
            offset[0] = offset[1] = offset[0] + 35;
        }
        if (a.getRightStyle() > 0) {
            offset[1] += 35;
        }
        if (a.getTopStyle() > 0) {
            offset[3] = offset[2] = offset[2] + 35;
        }
        if (a.getBottomStyle() > 0) {
            offset[3] += 35;
        }
        return offset;
    }

    /**
     * The fill starts after the needed size and both paddings. The rounded shape takes corner
     * coordinates (x2+w, y2+h), while the plain rectangle takes a width and height.
     */
    protected void fillBackground( int x, int y, int w, int h, int neededWidth, int neededHeight, Adornment a,
                                   MemoryStream stream ) {
        int x2 = x + neededWidth + margins.getPaddingLeft() + margins.getPaddingRight();
        int y2 = y + neededHeight + margins.getPaddingBottom() + margins.getPaddingTop();
        int roundingW = a.getRoundingWidth();
        int roundingH = a.getRoundingHeight();
        PsPath path;
        if (roundingW > 0 && roundingH > 0) {
            path = PsShapes.roundedRect(x2, y2, x2 + w, y2 + h, null, roundingW, roundingH);
        } else {
            path = PsShapes.rect(x2, y2, w, h);
        }
        PsShapes.fillPath(stream, path, 1, a.getBackColor());
    }

    /**
     * With a line width of 20 or more, the path is moved in by half the width so the centred
     * stroke does not reach outside the box. Example: lineWidth=30 insets by 15, and the plain
     * rectangle becomes w-30 wide and h-15 high. Below 20 there is no inset, but the rectangle
     * width still drops by lineWidth.
     */
    protected void strokeBorder( int x, int y, int w, int h, int neededWidth, int neededHeight, Adornment a,
                                 MemoryStream stream ) {
        int color = a.getBorderColor();
        int x2 = x + neededWidth + margins.getPaddingLeft() + margins.getPaddingRight();
        int y2 = y + neededHeight + margins.getPaddingBottom() + margins.getPaddingTop();
        int y_off = 0;
        int x_off = 0;
        int lineWidth = a.getLineWidth();
        if (lineWidth >= 20) {
            x_off = lineWidth / 2;
            y_off = lineWidth / 2;
        }

        PsPath path = null;
        int roundingW = a.getRoundingWidth();
        int roundingH = a.getRoundingHeight();
        if (roundingW > 0 && roundingH > 0) {
            path =
                PsShapes.roundedRect(x2 + x_off, y2 + y_off, x2 + w - x_off, y2 + h - y_off, null, roundingW,
                    roundingH);
        } else {
            path = PsShapes.rect(x2 + x_off, y2 + y_off, w - lineWidth, h - y_off);
        }

        strokePath(stream, path, color, a, true);
    }

    /**
     * Draws the sides in the order top, right, bottom, left with a fixed line width of 20, ending
     * each side with an S. A double side is two strokes: one pushed outward by borderWidth (40)
     * and one on the box edge. Where a neighbouring side is also double, the ends are lengthened
     * by singleGap (10) so the lines meet at the corner.
     */
    private void drawBorderSides( int x, int y, int w, int h, int neededWidth, int neededHeight, int[] boxOffset,
                                  Adornment a, int backColor, MemoryStream stream ) {
        // Nothing is drawn when no side is styled or the border color is fully transparent.
        if (boxOffset[0] + boxOffset[1] + boxOffset[2] + boxOffset[3] == 0) {
            return;
        }
        int borderColor = a.getBorderColor();
        if (ColorUtils.getAlpha(borderColor) == 0) {
            return;
        }
        int[] borderWidth = computeBorderWidths(a);

        double lw = 20.0;
        int singleGap = (int)(lw / 2.0);

        // The origin is the box start after the needed size and padding, pulled back by the left
        // and top insets from computeBorderInsets.
        int x2 = x + neededWidth + margins.getPaddingLeft() + margins.getPaddingRight() - boxOffset[0];
        int y2 = y + neededHeight + margins.getPaddingBottom() + margins.getPaddingTop() - boxOffset[2];
        // horizontal line(top)
        stream.writeByte('n');
        stream.writeByte('\n');
        // A partly transparent border color is blended over backColor before it is written.
        PostScriptColor.writeFillColor(stream, backColor, borderColor);
        setLineWidth(stream, lw);
        int topStyle = a.getTopStyle();
        if (topStyle > 0) {
            // Double top: the outer line runs at y2-40 from x2-40 to past the right edge, then the
            // inner line runs at y2.
            if (topStyle == 2) {
                writeOperator(stream, "[ ] 0 d");
                PsStreamUtils.writeDoublePair(stream, (double)(x2 - borderWidth[0]), (double)(y2 - borderWidth[2]), " m\n");

                if (a.getRightStyle() == 2) {
                    PsStreamUtils.writeDoublePair(stream, (double)(x2 + w + boxOffset[1] + borderWidth[1] + singleGap),
                        (double)(y2 - borderWidth[2]), " l\n");
                } else {
                    PsStreamUtils.writeDoublePair(stream, (double)(x2 + w + boxOffset[1] + borderWidth[1]),
                        (double)(y2 - borderWidth[2]), " l\n");
                }
                stream.writeASCII("S\n");

                if (a.getLeftStyle() == 2) {
                    stream.writeASCII((x2 - singleGap) + " " + y2 + " m ");
                } else {
                    stream.writeASCII((x2 - borderWidth[0]) + " " + y2 + " m ");
                }
                if (a.getRightStyle() == 2) {
                    stream.writeASCII((x2 + w + boxOffset[1] + singleGap) + " " + "" + y2 + " l\n");
                } else {
                    stream.writeASCII((x2 + w + boxOffset[1]) + " " + y2 + " l\n");
                }
            } else {
                // Single or dashed top: one line at y2 that spans both corner widths.
                writeOperator(stream, getDashPattern(topStyle));
                PsStreamUtils.writeDoublePair(stream, (double)(x2 - borderWidth[0]), (double)y2, " m ");
                PsStreamUtils.writeDoublePair(stream, (double)(x2 + w + boxOffset[1] + borderWidth[1]), (double)y2, " l\n");
            }
            stream.writeASCII("S\n");
        }
        // vertical line(right)
        int rightStyle = a.getRightStyle();
        if (rightStyle > 0) {
            if (rightStyle == 2) {
                writeOperator(stream, "[ ] 0 d");
                if (a.getTopStyle() == 2) {
                    stream.writeASCII((x2 + w + boxOffset[1] + borderWidth[1]) + " " + (y2 - borderWidth[2]) + " m ");
                } else {
                    stream.writeASCII((x2 + w + boxOffset[1] + borderWidth[1]) + " " + (y2 - borderWidth[2]) + " m ");
                }

                if (a.getBottomStyle() == 2) {
                    stream.writeASCII((x2 + w + boxOffset[1] + borderWidth[1]) + " "
                        + (y2 + h + boxOffset[3] + borderWidth[3] + singleGap) + " l\n");
                } else {
                    stream.writeASCII((x2 + w + boxOffset[1] + borderWidth[1]) + " " + (y2 + h + boxOffset[3]) + " l\n");
                }
                stream.writeASCII("S\n");
                if (a.getBottomStyle() == 2) {
                    stream.writeASCII((x2 + w + boxOffset[1]) + " " + (y2 + h + boxOffset[3]) + " m\n");
                } else {
                    stream.writeASCII((x2 + w + boxOffset[1]) + " " + (y2 + h + boxOffset[3]) + " m\n");
                }
                stream.writeASCII((x2 + w + boxOffset[1]) + " " + y2 + " l \n");
            } else {
                writeOperator(stream, getDashPattern(rightStyle));
                stream.writeASCII((x2 + w + boxOffset[1]) + " " + (y2 - borderWidth[2]) + " m ");
                stream.writeASCII((x2 + w + boxOffset[1]) + " " + (y2 + h + boxOffset[3] + borderWidth[3]) + " l\n");
            }
            stream.writeASCII("S\n");
        }
        //  horizontal line(bottom)
        int bottomStyle = a.getBottomStyle();
        if (bottomStyle > 0) {
            if (bottomStyle == 2) {
                writeOperator(stream, "[ ] 0 d");
                stream.writeASCII((x2 + w + boxOffset[1] + borderWidth[1]) + " "
                    + (y2 + h + boxOffset[3] + borderWidth[3]) + " m \n");
                stream.writeASCII((x2 - borderWidth[0]) + " " + (y2 + h + boxOffset[3] + borderWidth[3]) + " l\n");
                stream.writeASCII("S\n");

                if (a.getLeftStyle() == 2) {
                    stream.writeASCII((x2 - singleGap) + " " + (y2 + h + boxOffset[3]) + " m ");
                } else {
                    stream.writeASCII((x2 - borderWidth[0]) + " " + (y2 + h + boxOffset[3]) + " m\n");
                }
                if (a.getRightStyle() == 2) {
                    stream.writeASCII((x2 + w + boxOffset[1] + singleGap) + " " + (y2 + h + boxOffset[3]) + " l\n");
                } else {
                    stream.writeASCII((x2 + w + boxOffset[1] + borderWidth[1]) + " " + (y2 + h + boxOffset[3]) + " l\n");
                }
            } else {
                writeOperator(stream, getDashPattern(bottomStyle));
                stream.writeASCII((x2 - borderWidth[0]) + " " + (y2 + h + boxOffset[3]) + " m\n");
                stream.writeASCII((x2 + w + boxOffset[1] + borderWidth[1]) + " " + (y2 + h + boxOffset[3]) + " l\n");
            }
            stream.writeASCII("S\n");
        }
        //  vertical line(left)
        int leftStyle = a.getLeftStyle();
        // Double left: the outer line at x2 - borderWidth[0], then the inner line at x2 from the
        // top edge down to the bottom edge.
        if (leftStyle > 0) {
            if (leftStyle == 2) {
                writeOperator(stream, "[ ] 0 d");
                if (a.getBottomStyle() == 2) {
                    stream.writeASCII((x2 - borderWidth[0]) + " "
                        + (y2 + h + boxOffset[3] + borderWidth[3] + singleGap) + " m\n");
                } else {
                    stream.writeASCII((x2 - borderWidth[0]) + " " + (y2 + h + boxOffset[3]) + " m\n");
                }

                if (a.getTopStyle() == 2) {
                    stream.writeASCII((x2 - borderWidth[0]) + " " + (y2 - borderWidth[2] - singleGap) + " l\n");
                } else {
                    stream.writeASCII((x2 - borderWidth[0]) + " " + y2 + " l\n");
                }
                stream.writeASCII("S\n");

                stream.writeASCII(x2 + " " + y2 + " m\n");
                stream.writeASCII(x2 + " " + (y2 + h + boxOffset[3]) + " l\n");
            } else {
                // Single or dashed left line at x2, lengthened by the top and bottom widths so it
                // covers both corners.
                writeOperator(stream, getDashPattern(leftStyle));
                stream.writeASCII(x2 + " " + (y2 - borderWidth[2]) + " m ");
                stream.writeASCII(x2 + " " + (y2 + h + boxOffset[3] + borderWidth[3]) + " l\n");
            }
            stream.writeASCII("S\n");
        }
    }

    /**
     * Maps each side's style to its drawn width: 0 stays 0, 2 becomes 40, any other positive style
     * becomes 10, and a negative style is left as it is. Order is {left, right, top, bottom}.
     */
    private int[] computeBorderWidths( Adornment a ) {
        int lw = 20;
        int singleGap = lw / 2;
        int doubleGap = 2 * lw;
        int[] borderWidth = new int[4];
        borderWidth[0] = a.getLeftStyle();
        if (borderWidth[0] > 0) {
            borderWidth[0] = (borderWidth[0] == 2 ? doubleGap : singleGap);
        }
        borderWidth[1] = a.getRightStyle();
        if (borderWidth[1] > 0) {
            borderWidth[1] = (borderWidth[1] == 2 ? doubleGap : singleGap);
        }
        borderWidth[2] = a.getTopStyle();
        if (borderWidth[2] > 0) {
            borderWidth[2] = (borderWidth[2] == 2 ? doubleGap : singleGap);
        }
        borderWidth[3] = a.getBottomStyle();
        if (borderWidth[3] > 0) {
            borderWidth[3] = (borderWidth[3] == 2 ? doubleGap : singleGap);
        }
        return borderWidth;
    }

    /**
     * Draws an L-shaped shadow as two 75-wide strokes: a vertical one 30 right of the box from
     * y+40 to y+h+75, then a horizontal one back from x+w+65 to x+40. h2 only sets the height of
     * the horizontal line. Example: h2=20 puts it at y+h+42.5. Nothing is drawn when the border is
     * fully transparent.
     */
    private void drawSolidShadow( int x, int y, int w, int h, int h2, int border, int backColor, MemoryStream stream ) {
        if (ColorUtils.getAlpha(border) == 0) {
            return;
        }
        PostScriptColor.writeFillColor(stream, backColor, ColorUtils.getShadowColor(border));
        setLineWidth(stream, 75.0);
        writeOperator(stream, "[ ] 0 d");

        double x_off = 30.0;
        stream.writeASCII("n\n");
        PsStreamUtils.writeDoublePair(stream, x + w + x_off, y + 40.0f, " m ");
        PsStreamUtils.writeDoublePair(stream, x + w + x_off, y + h + 80.0f - 5.0f, " l\n");
        double lineY = y + h + (h2 - 15.0f) / 2.0f + 40.0f;
        PsStreamUtils.writeDoublePair(stream, x + w + x_off - 5.0 + 40.0, lineY, " m\n");
        PsStreamUtils.writeDoublePair(stream, x + 40.0f, lineY, " l\n");
        stream.writeASCII("S\n");
    }

    /**
     * Builds the shadow as the area between two rounded rectangles, scaled down by 15 and
     * truncated to whole numbers. The outer one is shifted by 4 and enlarged by the line width;
     * removing the inner box leaves a crescent along the lower right. Example: lineWidth=45 gives
     * lw=3 and an inset of 1, so the outer rectangle starts 4 further right and is w2+1 wide.
     */
    private void drawRoundedShadow( int x, int y, int w, int h, int offsetX, int offsetY, int roundingW, int roundingH,
                                    int lineWidth, int borderColor, MemoryStream stream ) {
        // scale from twips to points
        int x2 = (int)(x / 15.0f);
        int y2 = (int)(y / 15.0f);
        int w2 = (int)(w / 15.0f);
        int h2 = (int)(h / 15.0f);
        int offX = (int)(offsetX / 15.0f);
        int offY = (int)(offsetY / 15.0f);
        int arcW = (int)(roundingW / 15.0f);
        int arcH = (int)(roundingH / 15.0f);
        int lw = (int)(lineWidth / 15.0f);
        int insetX = 0;
        int insetY = 0;
        if (lw >= 2) {
            insetX = lw / 2;
            insetY = insetX;
        }
        RoundRectangle2D.Float inner =
            new RoundRectangle2D.Float(x2, y2, w2, h2, arcW + lw, arcH + lw);
        int shift = 4;
        RoundRectangle2D.Float outer =
            new RoundRectangle2D.Float(x2 + insetX - lw / 2 + shift, y2 + insetY - lw / 2 + shift, w2 - 2
                * insetX + lw, h2 - 2 * insetY + lw, arcW + lw + shift, arcH + lw + shift);
        Area area = new Area(outer);
        area.subtract(new Area(inner));
        // With shift=4, the path is moved by offX-55 and offY-40.
        PsPath path = PsShapes.areaToPath(area, offX - (shift / 2 * 20 + 15), offY - shift / 2 * 20, true);
        PsShapes.fillPath(stream, path, 1, ColorUtils.getShadowColor(borderColor));
    }

    /**
     * Writes nothing when the style is 0, the color is -1 or the style has no dash pattern. A line
     * width of 0 is drawn as 15. Passing -1 as the page color means a partly transparent color is
     * blended against -1.
     */
    static void strokePath( MemoryStream stream, PsPath path, int color, Adornment adornment, boolean canBeHairline ) {
        int lineStyle = adornment.getLineStyle(canBeHairline);
        if (lineStyle == 0 || color == -1) {
            return;
        }
        String dashPattern = getDashPattern(lineStyle);
        if (dashPattern == null) {
            return;
        }
        PostScriptColor.writeFillColor(stream, -1, color);

        int lw = adornment.getLineWidth();
        if (lw == 0) {
            lw = 15;
        }
        setLineWidth(stream, lw);
        writeOperator(stream, dashPattern);
        PsShapes.writePath(stream, path);
        stream.writeASCII("S\n");
    }

    /**
     * Strokes the specified path.
     *
     * @param stream the stream.
     * @param path the path.
     * @param color the color.
     * @param lineWidth the line width.
     * @param pattern the pattern.
     * @param offset the offset.
     */
    static void strokeDashedPath( MemoryStream stream, PsPath path, Color color, double lineWidth, float[] pattern,
                                  float offset ) {
        // A null or fully transparent color writes no color, so the stroke uses whatever color was
        // set before. A conversion result of -1 is written as 0.
        if (color != null && color.getAlpha() != 0) {
            int cshColor = ColorUtils.toCcColor(color);
            if (cshColor == -1) {
                cshColor = 0;
            }
            PostScriptColor.writeFillColor(stream, -1, cshColor);
        }
        // A zero width would be too thin to see, so 5.0 is used instead.
        if (lineWidth == 0) {
            lineWidth = 5.0;
        }
        setLineWidth(stream, lineWidth);

        // A null pattern strokes a solid line.
        if (pattern == null) {
            writeOperator(stream, "[ ] 0 d");
        } else {
            writeOperator(stream, dashPattern(pattern, offset));
        }
        PsShapes.writePath(stream, path);
        stream.writeASCII("S");
        stream.write('\n');
    }

    private static void setLineWidth( MemoryStream stream, double lw ) {
        stream.writeDoubleAsString(lw, 1, true);
        stream.writeASCII("  w");
        stream.write('\n');
    }

    /**
     * Divides each value by 0.05, which is the same as multiplying by 20. Example: {3, 2} with
     * offset 1 gives about [60 40] 20 d. Entries after the second are ignored, and an empty array
     * gives a solid line.
     */
    private static String dashPattern( float[] pattern, float offset ) {
        if (pattern.length > 0) {
            if (pattern.length == 1) {
                return "[" + (pattern[0] / 0.05) + "] " + (offset / 0.05) + " d";
            }
            return "[" + (pattern[0] / 0.05) + " " + (pattern[1] / 0.05) + "] " + (offset / 0.05) + " d";
        } else {
            return "[ ] 0 d";
        }
    }

    /**
     * Every operator line ends with a space and a newline, so the next token starts on a fresh
     * line.
     */
    private static void writeOperator( MemoryStream stream, String op ) {
        stream.writeASCII(op);
        stream.write(' ');
        stream.write('\n');
    }

    /**
     * Styles 1 and 2 are both solid; a double line gets its two strokes from the callers. Style 3
     * gives long dashes, style 4 short ones, and any other style gives null, which strokePath
     * treats as nothing to draw.
     */
    private static String getDashPattern( int pattern ) {
        switch (pattern) {
            case 0:
                return null;
            case 1:
                return "[ ] 0 d"; // straight;
            case 2:
                return "[ ] 0 d"; // double line will be handled by drawing two lines
            case 3:
                return "[100.0 100.0] 0 d";
            case 4:
                return "[30.0 30.0] 0 d";
            default:
                return null;
        }
    }
}

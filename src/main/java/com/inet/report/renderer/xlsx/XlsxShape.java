/*
 * Holds one drawing object of a worksheet drawing, which is a preset shape, a picture or a text
 * box, and writes it as a DrawingML anchor. A shape is built from pixel bounds and an adornment,
 * given its kind by setType and bound to a table's row and column blocks by bindGrid. It may then
 * be grown by growHeight or made semi-transparent by applyCellOverlap, and it is finally written
 * by writeAnchor. writeAnchor stores the writer, moves the working origin to the start cell and
 * turns pixel bounds into EMU strings. For a two-cell anchor it also computes cell offsets before
 * it writes pic, sp or grouped sp content with shared shape properties. The helper writers rely on
 * the writer and EMU fields set there, so they only work when called from writeAnchor.
 */
package com.inet.report.renderer.xlsx;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;

import java.awt.Rectangle;
import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * SpreadsheetML 2007+ - Shape
 */
class XlsxShape
{
    /**
     * Lists the geometry presets plus image and text, which are not geometries; setType turns
     * those two into flags.
     */
    public enum ShapeType
    {
        defaultType, line, rect, frame, roundRect, ellipse, image, text
    }

    /**
     * Holds the preset geometry name written into a:prstGeom. setType keeps it in step with type
     * and writes frames as "rect".
     */
    private String geometry = ShapeType.rect.name();

    private XmlWriter writer;

    /**
     * Stored by bindGrid and read later by growHeight to recompute toRow.
     */
    private XlsxTable grid;

    private boolean absoluteAnchor;
    private int[] insets; // x,y,width,height cache
    /**
     * Row and column indices come from bindGrid, and the EMU offsets come from computeOffsets.
     * toCol and toRow start at 1 until the shape is bound.
     */
    private int fromCol;
    private int toCol = 1;
    private int fromColOff;
    private int toColOff;
    private int fromRow;
    private int toRow = 1;
    private int fromRowOff;
    private int toRowOff;

    /**
     * Bounds passed to the constructor. getBounds, overlapsPrevious and matchesShape compare them,
     * and only growHeight changes originHeight.
     */
    private int originX;
    private int originWidth;
    private int originY;
    private int originHeight;

    /**
     * Working bounds in pixels, used for the EMU position and size. updateFromCell may move left
     * and top to the start cell.
     */
    private int left;
    private int top;
    private int width;
    private int height;

    /**
     * EMU strings computed by writeAnchor and reused by writeGroup for the group transform.
     */
    private String posX;
    private String posY;
    private String size_x;
    private String size_y;

    private int borderColor = -1; // invisible
    private int backColor = -1; // invisible
    private int alpha = 255; // fully visible

    private boolean shadow = false;
    /**
     * Only the first entry is set and read. It holds the adornment's line style, where 2 means a
     * double line.
     */
    private int[] borderStyles = new int[4];

    private Adornment adornment;

    private String hyperlink;
    private String tooltip;
    private int relId = -1; // relationship id of the hyperlink, only used if greater than 0

    /**
     * Set through setType, which maps image and text to frame while it sets picture or textBox.
     */
    private ShapeType type = ShapeType.frame;
    private boolean textBox;
    private boolean picture;
    private boolean inGroup;

    private ImageInfo image;
    private TextBodyWriter group;
    /**
     * Written as the drawing object's id and as the suffix of its name. It stays -1 unless
     * setShapeId is called.
     */
    private int shapeId = -1;

    /**
     * A shape made this way uses an absolute anchor, so writeAnchor writes only its position and
     * extent.
     */
    XlsxShape( XmlWriter writer ) {
        this.writer = writer;

        absoluteAnchor = true;
    }

    /**
     * Splits the adornment's back color into RGB and alpha, and keeps a shadow only when the
     * border color is visible. Without an adornment, the border and fill stay invisible.
     */
    XlsxShape( int x, int y, int width, int height, Adornment adornment, String hyperlink, String hyperlinkDisplay ) {
        this.adornment = adornment;
        this.hyperlink = hyperlink;
        this.tooltip = hyperlinkDisplay;

        originX = x;
        originY = y;
        originWidth = width;
        originHeight = height;

        left = x;
        top = y;
        this.width = width;
        this.height = height;

        if( adornment != null ) {
            borderColor = adornment.getBorderColor();
            backColor = adornment.getBackColor();
            alpha = ColorUtils.getAlpha( backColor );
            backColor = backColor & 0x00ffffff;
            shadow = adornment.isShadow() && borderColor != -1;
            borderStyles[0] = adornment.getLineStyle( width != 0 );
        }

        textBox = false;
        picture = false;
        inGroup = false;
    }

    /**
     * Must run after bindGrid, because it resolves cells from fromRow and fromCol. It stores the
     * writer in the field so the helper writers below use the same stream.
     */
    protected void writeAnchor( XmlWriter writer, int index ) throws ReportException {
        this.writer = writer;

        updateFromCell( index );

        int dxy = 0;

        // double border line, not for pictures and text boxes
        if( borderStyles[0] == 2 && !picture && !textBox ) {
            // The adornment is non-null here, because borderStyles[0] is only set when one was
            // given. A double border moves the shape in by dxy, which is half the line width for
            // lines and twice it otherwise. A rect at 100 with line width 4 and width 50 gets posX
            // (100+8)*635 = 68580 and cx (50-8)*635 = 26670.
            int lineWidth = adornment.getLineWidth();
            if( type == ShapeType.line ) {
                dxy = lineWidth / 2;
            } else {
                dxy = lineWidth * 2;
            }
        }

        // in EMU units (1 px = 635 EMU)
        posX = String.valueOf( (long)( ( left + dxy ) * 635 ) );
        posY = String.valueOf( (long)( ( top + dxy ) * 635 ) );
        size_x = String.valueOf( (long)( ( width - dxy ) * 635 ) );
        // A zero width or height is written as "0" whatever dxy is.
        if( width == 0 ) {
            size_x = "0";
        }
        size_y = String.valueOf( (long)( ( height - dxy ) * 635 ) );
        if( height == 0 ) {
            size_y = "0";
        }

        // The absolute anchor carries only pos and ext and no shape content.
        if( absoluteAnchor ) {
            writer.startElement( "xdr:absoluteAnchor" );
            writer.emptyElement( "xdr:pos" );
            writer.attribute( "x", posX );
            writer.attribute( "y", posY );
            writer.emptyElement( "xdr:ext" );
            writer.attribute( "cx", size_x );
            writer.attribute( "cy", size_y );
        } else {
            computeOffsets( index );

            writer.startElement( "xdr:twoCellAnchor" );
            writer.startElement( "xdr:from" );
            writer.startElement( "xdr:col" );
            writer.writeInt( fromCol );
            writer.endElement();
            writer.startElement( "xdr:colOff" );
            writer.writeInt( fromColOff );
            writer.endElement();
            writer.startElement( "xdr:row" );
            writer.writeInt( fromRow );
            writer.endElement();
            writer.startElement( "xdr:rowOff" );
            writer.writeInt( fromRowOff );
            writer.endElement();
            writer.endElement();
            writer.startElement( "xdr:to" );
            writer.startElement( "xdr:col" );
            writer.writeInt( toCol );
            writer.endElement();
            writer.startElement( "xdr:colOff" );
            writer.writeInt( toColOff );
            writer.endElement();
            writer.startElement( "xdr:row" );
            writer.writeInt( toRow );
            writer.endElement();
            writer.startElement( "xdr:rowOff" );
            writer.writeInt( toRowOff );
            writer.endElement();
            writer.endElement();
            // A picture without image data gets no pic element; it is written as a plain shape
            // instead.
            if( picture && image != null ) {
                writer.startElement( "xdr:pic" );
                writePicture();
            }
            // A text box nested in a paragraph is wrapped in a group shape whose transform matches
            // the shape's own position and size.
            if( textBox ) {
                if( group.getInParagraph() ) {
                    writer.startElement( "xdr:grpSp" );
                    writeGroup();
                }
                writer.startElement( "xdr:sp" );
                writeTextBox();
            }
            // Any object that is neither a picture with image data nor a text box becomes a plain
            // sp.
            if( ( !picture || image == null ) && !textBox ) {
                writer.startElement( "xdr:sp" );
                writeShape();
            }

            /*
             * spPr properties
             */
            writer.startElement( "xdr:spPr" );
            writer.startElement( "a:xfrm" );
            writer.emptyElement( "a:off" );
            writer.attribute( "x", posX );
            writer.attribute( "y", posY );

            writer.emptyElement( "a:ext" );
            writer.attribute( "cx", size_x );
            writer.attribute( "cy", size_y );
            writer.endElement(); // xfrm
            writer.startElement( "a:prstGeom" );
            writer.attribute( "prst", geometry );
            writer.emptyElement( "a:avLst" );
            writer.endElement(); // prstGeom

            // Fill, outline and shadow come from ShapeStyles, so an alpha lowered by
            // applyCellOverlap shows up here.
            ShapeStyles.writeFill( backColor, alpha, writer );
            ShapeStyles.writeLine( borderStyles[0], borderColor, adornment, writer );
            if( shadow ) {
                ShapeStyles.writeOuterShadow( borderColor, writer );
            }
            /*
             * end spPr
             */
            writer.endElement();

            if( textBox ) {
                // The text body gets the right and bottom pixel edges of the working bounds.
                group.writeBody( left + width, top + height );
            }

            writer.endElement(); // xdr:sp / xdr:pic

            // xdr:clientData doesn't hold additional attributes/properties --> close tag
            writer.emptyElement( "xdr:clientData" );
        }

        writer.endElement(); // anchor
    }

    /**
     * Must follow the constructor, because choosing a line clears the shadow that the constructor
     * set. image and text set the picture or textBox flag and fall back to frame, and frame is
     * written with the rect preset.
     */
    public void setType( ShapeType type ) {
        switch( type ) {
            case line:
                shadow = false; // lines have no shadow
                this.type = type;
                break;
            case rect:
            case roundRect:
            case ellipse:
                this.type = type;
                break;
            case image: // not a geometry, insignificant value
                picture = true;
                this.type = ShapeType.frame;
                break;
            case text: // not a geometry, insignificant value
                textBox = true;
                this.type = ShapeType.frame;
                break;
            case frame:
            default:
                this.type = ShapeType.frame;
                break;
        }

        geometry = this.type.name();

        if( this.type == ShapeType.frame ) {
            geometry = ShapeType.rect.name();
        }
    }

    /**
     * Uses the constructor bounds, which growHeight may have lengthened, not the working bounds
     * moved by updateFromCell.
     */
    public Rectangle getBounds() {
        return new Rectangle( originX, originY, originWidth, originHeight );
    }

    /**
     * Tests the last shape in the list against the earlier ones, newest first, and returns false
     * at the first one that starts above yAfter. Only non-transparent rect, ellipse and roundRect
     * shapes count, so frames, lines, pictures and text boxes never report an overlap. With fewer
     * than two shapes there is nothing to compare.
     */
    static boolean overlapsPrevious( @Nonnull final ArrayList<XlsxShape> shapes, int yAfter ) {
        int count = shapes.size();
        if( count < 2 ) {
            return false;
        }

        Rectangle thisBounds = shapes.get( count - 1 ).getBounds();
        for( int i = count - 2; i >= 0; i-- ) {
            XlsxShape toCompare = shapes.get( i );
            if( toCompare.originY < yAfter ) {
                return false;
            }
            if( toCompare.alpha != 0 && ( toCompare.type == ShapeType.rect || toCompare.type == ShapeType.ellipse || toCompare.type == ShapeType.roundRect ) && thisBounds.intersects( toCompare.getBounds() ) ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check that the shape does not overlap grid table cells.
     * 
     * @param grid the grid for the shape
     * @return true, if alpha color was changed
     */
    boolean applyCellOverlap( XlsxTable grid ) {
        // Already transparent shapes and a missing grid are left unchanged, and only ellipse, rect
        // and roundRect are checked.
        if( alpha == 0 ) {
            return false;
        }
        if( grid == null ) {
            return false;
        }

        switch( type ) {
            case ellipse:
            case rect:
            case roundRect:
                // Uses the indices from bindGrid. The end row is clamped to the block count and
                // never falls below the start row.
                int rowStart = fromRow;
                int rowEnd = toRow;
                if( rowEnd > grid.getBlocks().size() ) {
                    rowEnd = grid.getBlocks().size();
                }
                if( rowEnd < rowStart ) {
                    rowEnd = rowStart;
                }
                int colStart = fromCol;
                int colEnd = toCol;
                // The merge-cell test gets the row range shifted down by one and the end column
                // included.
                Rectangle coveredRect = new Rectangle( colStart, rowStart + 1, colEnd - colStart + 1, rowEnd - rowStart + 1 );
                // check possible merge cells overlaping
                if( grid.overlapsMergeCell( coveredRect ) ) {
                    // Alpha 90 of 255 is written by ShapeStyles as 35000, a 35% opaque fill.
                    alpha = 90; // semi-transparent rect color
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "XlsxShape design error: box-cell overlapping -> transparent color" );
                    }
                    return true;
                }
                // check cells overlaping
                for( int row = rowStart; row < rowEnd; row++ ) {
                    for( int col = colStart; col < colEnd; col++ ) {
                        LayoutBox cell = grid.getBlockCell( row, col );
                        if( cell != null ) {
                            CellFormat cf = cell.getCellValue();
                            if( cf != null && cf.getValueType() != -1 ) {
                                alpha = 90; // semi-transparent rect color
                                if( BaseUtils.isDebug() ) {
                                    BaseUtils.debug( "XlsxShape design error: box-cell overlapping -> transparent color" );
                                }
                                return true;
                            }
                        }
                    }
                }
                break;
            case defaultType:
            case frame:
            case image:
            case line:
            case text:
            default:
                break;
        }

        return false;
    }

    public Adornment getAdornment() {
        return adornment;
    }

    public void setInGroup( boolean inGroup ) {
        this.inGroup = inGroup;
    }

    /**
     * Matches a new box that starts exactly where this one ends and has the same x and width, so a
     * box at y 100 with height 20 matches one at y 120. Both adornments must be null, or they must
     * share back color and line style; if one is null and the other is set, they never match.
     */
    public boolean matchesShape( int originX, int originY, int originWidth, Adornment adornment ) {
        // looking for new box at same x-location and width and previous box-bottom to same y-location -> grow previous box height
        if( this.originX != originX || this.originY + this.height != originY || this.originWidth != originWidth ) {
            return false;
        }

        if( this.adornment != null && adornment != null ) {
            return this.adornment.getBackColor() == adornment.getBackColor() && this.adornment.getLineStyle( false ) == adornment.getLineStyle( false );
        }

        return this.adornment == null && adornment == null;
    }

    public void setShapeId( int shapeId ) {
        this.shapeId = shapeId;
    }

    public void setRelId( int relId ) {
        this.relId = relId;
    }

    public int getRelId() {
        return relId;
    }

    /**
     * A link that is blank after trimming counts as none.
     */
    boolean hasHyperlink() {
        return hyperlink != null && hyperlink.trim().length() != 0;
    }

    public String getHyperlink() {
        return hyperlink;
    }

    /**
     * Writes a:hlinkClick when there is a link or a tooltip. The tooltip uses the trimmed display
     * text and falls back to the trimmed link. r:id is "rId" plus relId, for example "rId3", only
     * when a link exists and relId is positive; otherwise it is written empty.
     */
    private void writeHyperlink() throws ReportException {
        if( !hasHyperlink() && ( tooltip == null || tooltip.trim().length() == 0 ) ) {
            return;
        }

        writer.emptyElement( "a:hlinkClick" );
        writer.attribute( "xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships" );

        // title shown in rich tooltip
        if( tooltip != null && tooltip.trim().length() != 0 ) {
            writer.attribute( "tooltip", tooltip.trim() );
        } else if( hasHyperlink() ) {
            writer.attribute( "tooltip", hyperlink.trim() );
        }

        if( hasHyperlink() && relId > 0 ) {
            // link to a file as it is in the relationships
            writer.attribute( "r:id", "rId" + relId );
        } else {
            writer.attribute( "r:id", "" );
        }
    }

    public void setImage( ImageInfo image ) {
        this.image = image;
    }

    public void setGroup( TextBodyWriter group ) {
        this.group = group;
    }

    /*
     * xdr:pic properties
     */
    void writePicture() throws ReportException {
        // Name and id come from the image index, with id = index + 1, so index 0 gives "picture 0"
        // with id 1.
        writer.startElement( "xdr:nvPicPr" );
        writer.startElement( "xdr:cNvPr" );
        writer.attribute( "descr", "Image" );
        writer.attribute( "name", "picture " + image.getIndex() );
        writer.attribute( "id", String.valueOf( image.getIndex() + 1 ) );
        writeHyperlink();
        // Because link and tooltip are cleared once written, later hasHyperlink calls on this
        // shape return false.
        hyperlink = null;
        tooltip = null;
        writer.endElement();
        writer.startElement( "xdr:cNvPicPr" );
        writer.emptyElement( "a:picLocks" );
        writer.attribute( "noChangeAspect", "1" );
        writer.endElement();
        writer.endElement();//nvPicPr
        writer.startElement( "xdr:blipFill" );
        writer.emptyElement( "a:blip" );
        writer.attribute( "cstate", "print" );
        writer.attribute( "xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships" );
        writer.attribute( "r:embed", "rId" + image.getRelationId() );
        // The source rectangle is written only for an image in a paragraph group whose visible
        // bounds differ from its full bounds. Each inset is a share of the full size in
        // thousandths of a percent, and only the left, right and bottom sides that meet their
        // conditions are written.
        if( !image.getFullBounds().equals( image.getVisibleBounds() ) && group != null && group.getInParagraph() ) {
            Rectangle b0 = image.getFullBounds();
            Rectangle b1 = image.getVisibleBounds();
            // only when nested in a paragraph
            if( b1.x < b0.x || b1.width > b0.width || b1.height > b0.height ) {
                // insets in 1/1000 percent of the full size of the image
                writer.emptyElement( "a:srcRect" );

                if( b1.x < b0.x ) {
                    // Multiplying before dividing keeps integer precision: a visible x 20 pixels
                    // left of the full x, with full width 200, gives -20*100000/200 = -10000.
                    int srcRectLeft = ((b1.x - b0.x) * 100 * 1000) / b0.width;
                    writer.attribute( "l", String.valueOf( srcRectLeft ) );
                }

                if( b1.width > b0.width ) {
                    int srcRectRight = ((b0.width - b1.width - (b1.x - b0.x)) * 100 * 1000) / b0.width;
                    writer.attribute( "r", String.valueOf( srcRectRight ) );
                }

                if( b1.height > b0.height ) {
                    int srcRectBottom = ((b0.height - b1.height - (b1.y - b0.y)) * 100 * 1000) / b0.height;
                    writer.attribute( "b", String.valueOf( srcRectBottom ) );
                }
            }
        }
        writer.startElement( "a:stretch" );
        writer.emptyElement( "a:fillRect" );

        Rectangle b0 = image.getFullBounds();
        Rectangle b1 = image.getVisibleBounds();

        // Without a group, differing bounds become fillRect insets, but only positive values are
        // written. Full bounds (0,0,200,100) and visible bounds (20,0,160,100) give l=10000 and
        // r=(200-160-20)*100000/200=10000, while t and b are 0 and skipped. The full width and
        // height must be non-zero here.
        if( !b0.equals( b1 ) && group == null ) {
            // insets in 1/1000 percent of the full size of the image
            int fillLeft = ((b1.x - b0.x) * 100 * 1000) / b0.width;
            int fillRight = ((b0.width - b1.width - (b1.x - b0.x)) * 100 * 1000) / b0.width;

            int fillTop = ((b1.y - b0.y) * 100 * 1000) / b0.height;
            int fillBottom = ((b0.height - b1.height - (b1.y - b0.y)) * 100 * 1000) / b0.height;

            if( fillLeft > 0 ) {
                writer.attribute( "l", String.valueOf( fillLeft ) );
            }
            if( fillRight > 0 ) {
                writer.attribute( "r", String.valueOf( fillRight ) );
            }
            if( fillTop > 0 ) {
                writer.attribute( "t", String.valueOf( fillTop ) );
            }
            if( fillBottom > 0 ) {
                writer.attribute( "b", String.valueOf( fillBottom ) );
            }
        }
        // Closes a:stretch and then xdr:blipFill.
        writer.endElement();
        writer.endElement();
    }

    /**
     * Adds textlink and macro to the sp element the caller opened, then writes the non-visual
     * properties. The name joins the geometry preset with shapeId, for example "rect 5".
     */
    private void writeShape() throws ReportException {
        writer.attribute( "textlink", "" );
        writer.attribute( "macro", "" );
        writer.startElement( "xdr:nvSpPr" );

        writer.startElement( "xdr:cNvPr" );
        writer.attribute( "name", geometry + " " + shapeId );
        writer.attribute( "id", String.valueOf( shapeId ) );
        writeHyperlink();
        writer.endElement(); // cNvPr

        writer.emptyElement( "xdr:cNvSpPr" );

        writer.endElement(); // nvSpPr
    }

    /**
     * Takes a fresh group id from the layout behind the writer's context. The child offset and
     * extent equal the group's own, so children keep their coordinates unscaled.
     */
    private void writeGroup() throws ReportException {
        writer.startElement( "xdr:nvGrpSpPr" );
        writer.emptyElement( "xdr:cNvPr" );
        int groupId = ( (XlsxStyledLayout)writer.getContext().getLayout() ).nextGroupId();
        writer.attribute( "name", "group " + groupId );
        writer.attribute( "id", String.valueOf( groupId ) );
        writer.emptyElement( "xdr:cNvGrpSpPr" );
        writer.endElement();
        writer.startElement( "xdr:grpSpPr" );
        writer.startElement( "a:xfrm" );
        writer.emptyElement( "a:off" );
        writer.attribute( "x", posX );
        writer.attribute( "y", posY );
        writer.emptyElement( "a:ext" );
        writer.attribute( "cx", size_x );
        writer.attribute( "cy", size_y );
        writer.emptyElement( "a:chOff" );
        writer.attribute( "x", posX );
        writer.attribute( "y", posY );
        writer.emptyElement( "a:chExt" );
        writer.attribute( "cx", size_x );
        writer.attribute( "cy", size_y );
        writer.endElement();
        writer.endElement();
    }

    /**
     * Works like writeShape, but the name is "text box" plus shapeId and the element is flagged
     * with txBox="1".
     */
    private void writeTextBox() throws ReportException {
        writer.attribute( "textlink", "" );
        writer.attribute( "macro", "" );
        writer.startElement( "xdr:nvSpPr" );

        writer.startElement( "xdr:cNvPr" );
        writer.attribute( "name", "text box " + shapeId );
        writer.attribute( "id", String.valueOf( shapeId ) );
        writeHyperlink();
        writer.endElement(); // cNvPr

        writer.emptyElement( "xdr:cNvSpPr" );
        writer.attribute( "txBox", "1" );

        writer.endElement(); // nvSpPr
    }

    /**
     * XlsxShape can be changed after the associated grid - update the cell from/to positions
     * 
     * @param index the 1-based index of the table
     */
    private void updateFromCell( int index ) {
        // A missing table or start cell leaves left and top as they are. Otherwise they move to
        // the start cell's column position and owner y, which writeAnchor then turns into EMU.
        XlsxTable grid = writer.getTable( index - 1 );
        if( grid == null ) {
            return;
        }
        final LayoutBox cell = grid.getBlockCell( fromRow, fromCol );
        if( cell == null ) {
            return;
        }
        left = cell.getColumn();
        top = cell.getOwnerY();
    }

    /**
     * Copies the first four values as x, y, width and height. A null array keeps any earlier
     * insets, and a non-null array must hold at least four entries.
     */
    public void setInsets( int[] bounds ) {
        if( bounds == null ) {
            return;
        }

        insets = new int[4];
        insets[0] = bounds[0];
        insets[1] = bounds[1];
        insets[2] = bounds[2];
        insets[3] = bounds[3];
    }

    /**
     * @param cellHeightDiff the height difference to add to the shape
     */
    void growHeight( int cellHeightDiff ) {
        // Only grouped shapes with insets grow, and bindGrid must have run so that the stored grid
        // is set. Insets at y 100 with height 40 and a diff of 10 become height 50, toRow is then
        // looked up at 150, and the working height follows the new origin height.
        if( !inGroup || insets == null ) {
            return;
        }

        insets[3] = insets[3] + cellHeightDiff; // update from new body height including diff
        originHeight = originHeight + cellHeightDiff;
        height = originHeight;
        toRow = grid.findBlockIndex( insets[1] + insets[3] );
    }

    /**
     * Bind row&col boundaries to the XlsxTable.
     * 
     * @param table the table to bind to
     */
    void bindGrid( @Nonnull XlsxTable table ) {
        this.grid = table;

        int x0, y0, x1, y1;

        // Insets, when present, replace the shape bounds. The fallback takes x from left and width
        // but takes y from originY and originHeight.
        if( insets != null ) {
            x0 = insets[0];
            y0 = insets[1];
            x1 = x0 + insets[2];
            y1 = y0 + insets[3];
        } else {
            x0 = left;
            y0 = originY;
            x1 = x0 + width;
            y1 = y0 + originHeight;
        }

        // Rows come from the block index of each y edge, and columns come from the column floor of
        // each x edge.
        fromRow = table.findBlockIndex( y0 );
        toRow = table.findBlockIndex( y1 );

        fromCol = table.getColumnFloor( x0 );
        toCol = table.getColumnFloor( x1 );
    }

    /**
     * Compute the Excel position and width using row/col index and offsets.
     * 
     * @param index the 1-based index of the table
     */
    private void computeOffsets( int index ) {
        // called from writeAnchor(), but not used for absoluteAnchor
        if( absoluteAnchor ) {
            return;
        }

        // Uses the same 1-based table index as updateFromCell.
        XlsxTable grid = writer.getTable( index - 1 );
        if( grid == null ) {
            return;
        }

        int rowStart = fromRow;
        int rowEnd = toRow;
        int rowCount = grid.getBlocks().size();

        // Row indices past the last block are clamped to it and written back to the fields, so
        // with 5 blocks a fromRow of 7 becomes 4. The end row is kept at or after the start row.
        if( rowStart >= rowCount ) {
            rowStart = rowCount - 1;
            fromRow = rowStart;
        }
        if( rowEnd >= rowCount ) {
            rowEnd = rowCount - 1;
            toRow = rowEnd;
        }
        if( rowEnd < rowStart ) {
            rowEnd = rowStart;
            toRow = rowStart;
        }

        int colStart = fromCol;
        int colEnd = toCol;

        if( insets != null ) {
            int x0 = insets[0];
            int y0 = insets[1];
            int x1 = insets[0] + insets[2];
            int y1 = insets[1] + insets[3];

            // Picture offsets are the absolute pixel distances between each inset edge and the
            // position of the start or end cell, times 635.
            if( picture ) {
                LayoutBox startCell = grid.getBlockCell( rowStart, colStart );
                LayoutBox endCell = grid.getBlockCell( rowEnd, colEnd );
                int fromColumnOffset = Math.abs( startCell.getColumn() - x0 ) * 635;
                int fromRowOffset = Math.abs( startCell.getOwnerY() - y0 ) * 635;
                int toColumnOffset = Math.abs( endCell.getColumn() - x1 ) * 635;
                int toRowOffset = Math.abs( endCell.getOwnerY() - y1 ) * 635;
                fromColOff = fromColumnOffset;
                toColOff = toColumnOffset;
                fromRowOff = fromRowOffset;
                toRowOff = toRowOffset;
            }
        }

        // Only the end offsets are set for shapes. The start offsets keep their earlier values,
        // which are zero unless a picture set them above.
        if( type == ShapeType.rect || type == ShapeType.line || type == ShapeType.roundRect || type == ShapeType.frame || type == ShapeType.ellipse ) {
            LayoutBox startCell = grid.getBlockCell( rowStart, colStart );
            LayoutBox endCell = grid.getBlockCell( rowEnd, colEnd );
            int toColumnOffset = 0;
            int toRowOffset = 0;
            // special empty line handling
            if( ( type != ShapeType.line || type == ShapeType.line && height == 0 ) //
                    && colStart == colEnd ) {
                toColumnOffset = ( originX + originWidth - startCell.getColumn() ) * 635;
            }
            // A flat line over several columns gets an end offset only when its right edge passes
            // the start of the end column.
            if( type == ShapeType.line && height == 0 && colStart != colEnd ) {
                int x1 = originX + originWidth;
                if( x1 > endCell.getColumn() ) {
                    toColumnOffset = ( x1 - endCell.getColumn() ) * 635;
                }
            }
            // special empty line handling
            if( rowStart == rowEnd && startCell != null && endCell != null ) {
                toRowOffset = ( originY + originHeight - startCell.getOwnerY() ) * 635;
            }
            // special empty line handling
            if( type == ShapeType.line || type == ShapeType.rect || type == ShapeType.roundRect || type == ShapeType.ellipse ) {
                // By operator precedence, this zeroes the row offset for any zero height, but for
                // zero width only when toRow is before the last block.
                if( height == 0 || width == 0 && toRow < grid.getBlocks().size() - 1 ) {
                    toRowOffset = 0;
                }
                // A zero-width shape over several rows gets an end offset only when its bottom
                // edge passes the end cell's owner y.
                if( width == 0 && rowStart != rowEnd ) {
                    if( endCell != null ) {
                        int y1 = originY + originHeight;
                        if( y1 > endCell.getOwnerY() ) {
                            toRowOffset = ( y1 - endCell.getOwnerY() ) * 635;
                        }
                    }
                }
            }
            // Insets replace both end offsets with the distance from the end cell to the inset's
            // right and bottom edges.
            if( endCell != null && insets != null ) {
                toColumnOffset = Math.abs( endCell.getColumn() - ( insets[0] + insets[2] ) ) * 635;
                toRowOffset = Math.abs( endCell.getOwnerY() - ( insets[1] + insets[3] ) ) * 635;
            }
            toColOff = toColumnOffset;
            toRowOff = toRowOffset;
        }
    }
}

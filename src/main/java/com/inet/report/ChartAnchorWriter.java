package com.inet.report;

import com.inet.shared.utils.MemoryStream;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

/**
 * This class writes groups of anchors to excel.<br>
 * Note: Anchor in this context are an EscherRecords in the BiffRecord MsoDrawing.
 */
public class ChartAnchorWriter implements Serializable {

    private int[] columnWidths;

    private int pictureCount;

    private Vector<ShapeAnchor> anchors;

    private int lastLayer = -1; // last layer of all anchors (pictures) added

    private int anchorIndex = -1; // index in MsoDrawing of all escher records

    private int drawingId;

    /**
     * Creates a writer for the anchors of one drawing.
     * 
     * @param drawingId the id of the drawing
     * @param columnWidths the widths of the columns, used to calculate the fractions of the anchors
     */
    ChartAnchorWriter(int drawingId, int[] columnWidths) {
        this.drawingId = drawingId;
        this.columnWidths = columnWidths;
        anchors = new Vector<ShapeAnchor>();
    }

    /**
     * Sets the position of the anchor with the given index.
     * 
     * @param index index of the anchor
     * @param startColumn the first column
     * @param endColumn the last column
     * @param startRow the first row
     * @param endRow the last row
     * @param startColumnOffset offset within the first row
     * @param startRowOffset offset within the last row
     * @param startColumnFraction offset within the first column
     * @param endColumnFraction offset within the last column
     */
    void setAnchorBounds( int index, int startColumn, int endColumn, int startRow, int endRow, int startColumnOffset,
            int startRowOffset, int startColumnFraction, int endColumnFraction ) {
        // Throws if no anchor has been added at this index yet, so call it only after the matching
        // addPicture or addEmptyAnchor.
        anchors.elementAt( index ).setBounds( startColumn, endColumn, startRow, endRow, startColumnOffset,
                startRowOffset, startColumnFraction, endColumnFraction );
    }

    /**
     * Writes the drawing with all anchors to the given buffer.
     * 
     * @param buffer the buffer to write to
     */
    void write( MemoryStream buffer ) {
        // The record length is patched here once all shapes up to the first client data record are
        // written.
        int drawingStart = buffer.size(); // start of the current MSODRAWING record
        int recordId = 0;
        // Record type and length are written little endian; the length word starts as zero and is
        // replaced later.
        buffer.writeInversShort( 236 ); // MSODRAWING 0x00EC
        buffer.writeInversShort( recordId );

        // Sums the extra MSODRAWING headers and the client data records written from the property
        // stream, so they can be taken out of the container lengths.
        int n = 0; // length of the records which do not belong to the escher containers

        int recordStart = buffer.size(); // keep starting position to fill length field
        EscherRecord dgContainer = new EscherRecord( EscherRecord.EscherRecordType.DgContainer, 0 );
        dgContainer.write( buffer );

        // write DgRecord
        EscherRecord dg = new EscherRecord( EscherRecord.EscherRecordType.Dg, drawingId + 1, 8 );
        dg.write( buffer );
        // The drawing record counts every anchor, empty ones included, and stores the last layer
        // set by addPicture, or -1 if no picture was added.
        buffer.writeInverseInt( pictureCount );
        buffer.writeInverseInt( lastLayer );

        // write SpGrContainer structure, establishes all following records as 1 large parent group
        int spStart = buffer.size(); // keep starting position to fill length field
        EscherRecord spContainer = new EscherRecord( EscherRecord.EscherRecordType.SpGrContainer, 0 );
        spContainer.write( buffer );

        MemoryStream propertyStream = new MemoryStream();
        int spFlags = 0;
        boolean spFlagAdded = false;
        // Each shape that wrote client data ends the current MSODRAWING record, because its
        // follow-up record is written between that record and the next one.
        for( int i = 0, anz = anchors.size(); i < anz; i++ ) {
            // check if a client data record was written after the previous shape
            if( spFlagAdded ) {
                // the following shape starts a new MSODRAWING record
                drawingStart = buffer.size();
                buffer.writeInversShort( 236 );
                buffer.writeInversShort( recordId );
                // The 4 header bytes of the new MSODRAWING record sit inside the escher containers
                // in the buffer but are not part of them.
                n += 4;
            }

            int shapeStart = buffer.size(); // keep starting position to fill length field
            ShapeAnchor pic = anchors.elementAt( i );

            EscherRecord sp = new EscherRecord( EscherRecord.EscherRecordType.SpContainer, 0 );
            sp.write( buffer );

            // An empty anchor gets a 16 byte zero filled SpGr record and flags 0. It writes no
            // properties, client anchor or client data.
            if( pic.isEmpty ) {
                // add an empty SpGr record as a filler without properties and clientAnchors
                // (for empty anchors or anchors for objects which are drawn somewhere else)
                EscherRecord spGr = new EscherRecord( EscherRecord.EscherRecordType.SpGr, 16 ); // 4 dw
                spGr.write( buffer );
                for( int j = 0; j < 16; j++ ) {
                    buffer.write( 0 );
                }
                spFlags = 0; // clear this flag or we can skip the normal spFlags 
            } else {
                spFlags = 0x4b;
            }

            // add basic SpFlags property for the shape
            EscherRecord sp2 = new EscherRecord( EscherRecord.EscherRecordType.Sp, spFlags, 8 );
            sp2.write( buffer );

            // add the other properties
            spFlagAdded = pic.writeShape( buffer, propertyStream );

            // fill the length of the SpContainer header
            buffer.replaceDWord( buffer.size() - 8 - shapeStart, shapeStart + 4 );

            // Only shapes that wrote client data close an MSODRAWING record; the length excludes
            // the 4 byte record header.
            if( spFlagAdded ) {
                // fill the length of the current MSODRAWING header
                buffer.replaceWord( buffer.size() - 4 - drawingStart, drawingStart + 2 );
            }
            // add the property stream itself to the buffer and clear it
            n += propertyStream.size();
            // The follow-up record is written after the MSODRAWING record it belongs to is closed,
            // and counts toward n so the container lengths leave it out.
            propertyStream.writeTo( buffer );
            propertyStream.reset();
        }

        // fill the length of the DgContainer header
        int dataLength = buffer.size() - recordStart - 8 - n;

        // The DgContainer length excludes its own 8 byte header and the n bytes that are not
        // escher data.
        buffer.replaceDWord( dataLength, recordStart + 4 );
        // fill the length of SpgrContainer header
        buffer.replaceDWord( dataLength - spStart + recordStart, spStart + 4 );
    }

    /**
     * Returns the record identifier (position index) of the first image which is part of this object group.
     * 
     * @return MsoDrawing identifier of this object, -1 if nothing was added
     */
    int getAnchorIndex() {
        // Stays -1 until setAnchorIndex is called.
        return anchorIndex;
    }

    /**
     * Set the record identifier (position index) of the first image which is part of this object group.
     * 
     * @param index the MsoDrawing identifier of this object
     */
    void setAnchorIndex( int index ) {
        anchorIndex = index;
    }

    /**
     * Returns the drawing id of the ChartAnchorWriter.
     * 
     * @return drawing id
     */
    int getDrawingId() {
        return drawingId;
    }

    /**
     * Inner class to describe the properties and the position of an Excel object.
     */
    private class ShapeAnchor {

        private ShapeAnchor( int shapeId, int pictureIndex, int layer ) {
            this( shapeId, pictureIndex, layer, false );
        }

        private ShapeAnchor( int shapeId, int pictureIndex, int layer, boolean isEmpty ) {
            this.shapeId = shapeId;
            this.pictureIndex = pictureIndex;
            this.layer = layer;
            this.isEmpty = isEmpty;
        }

        /**
         * Negative offsets borrow from the previous row or column. For example, a start column
         * fraction of -100 in column 3 with width 948 moves to column 2 with 848.
         */
        private void setBounds( int startColumn, int endColumn, int startRow, int endRow, int startColumnOffset,
                int startRowOffset, int startColumnWidth, int endColumnWidth ) {
            this.startColumn = startColumn;
            this.startRow = startRow;

            // add excel cell property dimensions to the positions - so the pic is rendered at the correct offsets
            int length;
            // Only borrows when a previous row exists; otherwise the offset keeps its earlier
            // value, which is 0 for a new anchor.
            if( startColumnOffset < 0 ) {
                if( startRow > 0 ) {
                    startRow--;
                    this.startRow = startRow;
                    this.startColumnOffset = startColumnOffset + 256;
                    if( this.startColumnOffset < 0 ) {
                        this.startColumnOffset = 0; // we don't allow negative values
                    }
                }
            } else {
                this.startColumnOffset = startColumnOffset;
            }
            if( startRowOffset < 0 ) {
                // Only borrows while the end row stays after the start row. Once startRow has been
                // decremented this compares against the new value.
                if( endRow > startRow ) {
                    endRow--;
                    this.startRowOffset = startRowOffset + 256;
                    if( this.startRowOffset < 0 ) {
                        this.startRowOffset = 0; // we don't allow negative values
                    }
                }
            } else {
                this.startRowOffset = startRowOffset;
            }

            // the column fraction value is calculated first with is the column width
            length = columnWidth( startColumn );
            if( startColumnWidth < 0 && startColumn > 0 ) {
                startColumn--;
                this.startColumn = startColumn;
                length = columnWidth( startColumn );
                startColumnWidth = length + startColumnWidth;
            }
            // The fraction is scaled to 1024 units of the column width and rounded. For example,
            // 474 of 948 gives (485376 + 474) / 948 = 512.
            if( startColumnWidth > 0 ) {
                this.startColumnFraction = startColumnWidth * 1024;
                this.startColumnFraction = (startColumnFraction + (length / 2)) / length;
            }

            length = columnWidth( endColumn );
            // The end column never borrows back past the start column. A fraction of zero or less
            // leaves the field unchanged.
            if( endColumnWidth < 0 && endColumn > startColumn ) {
                endColumn--;
                length = columnWidth( endColumn );
                endColumnWidth = length + endColumnWidth;
            }
            if( endColumnWidth > 0 ) {
                this.endColumnFraction = endColumnWidth * 1024;
                this.endColumnFraction = (endColumnFraction + (length / 2)) / length;
            }

            this.endColumn = endColumn;
            this.endRow = endRow;
        }

        private void addProperty( EscherProperty property ) {
            // The list is created lazily. writeShape treats null as zero properties, but it is
            // only called for pictures, and those always get properties.
            if( properties == null ) {
                properties = new Vector<EscherProperty>();
            }

            // the properties need to be ordered by their id
            boolean found = false;
            int id = property.getPropertyId();
            for( int i = 0; i < properties.size(); i++ ) {
                if( id < (properties.elementAt( i )).getPropertyId() ) {
                    properties.insertElementAt( property, i );
                    found = true;
                    break;
                }
            }
            if( !found ) {
                properties.addElement( property );
            }
        }

        /**
         * Writes the shape and returns true if a client data record was written to the property stream.
         */
        private boolean writeShape( MemoryStream buffer, MemoryStream propertyStream ) {
            buffer.writeInverseInt( layer );
            // Empty anchors return here before writing any properties or client data, so the
            // caller does not start a new MSODRAWING record.
            buffer.writeInverseInt( isEmpty ? 5 : 0x0a00 ); // flag: 2560 = image|has_anchor

            // write properties
            int count = properties != null ? properties.size() : 0;

            // if this shape is empty we add the element without properties and clientAnchors 
            if( isEmpty ) {
                return false;
            }

            int recordStart = buffer.size();
            // The OPT instance carries the property count. Its length is patched after the simple
            // and complex parts are written.
            EscherRecord opt = new EscherRecord( EscherRecord.EscherRecordType.OPT, count, 0 );
            opt.write( buffer );
            MemoryStream complex = null;
            for( int i = 0; i < properties.size(); i++ ) {
                EscherProperty property = properties.elementAt( i );
                if( property.isComplex() ) {
                    if( complex == null ) {
                        complex = new MemoryStream();
                    }
                }
                // Complex data is collected separately and appended after all fixed property
                // entries.
                property.write( buffer, complex );
            }
            if( complex != null ) {
                complex.writeTo( buffer );
            }

            // fill the length of OPT record header
            int length = buffer.size() - recordStart - 8;
            buffer.replaceDWord( length, recordStart + 4 );

            // write the ClientAnchor escher record as child of the SpContainer
            EscherRecord ca = new EscherRecord( EscherRecord.EscherRecordType.ClientAnchor, 18 );
            ca.write( buffer );

            buffer.writeInversShort( anchorType );
            buffer.writeInversShort( startColumn );
            buffer.writeInversShort( startColumnFraction );
            buffer.writeInversShort( startRow );
            buffer.writeInversShort( startColumnOffset );
            buffer.writeInversShort( endColumn );
            buffer.writeInversShort( endColumnFraction );
            buffer.writeInversShort( endRow );
            buffer.writeInversShort( startRowOffset );

            // ********** write BiffRecord for ClientData
            EscherRecord cd = new EscherRecord( EscherRecord.EscherRecordType.ClientData, 0 );
            cd.write( buffer );

            // ********** write the record which follows the client data of the shape
            propertyStream.writeInversShort( 0x005d );
            propertyStream.writeInversShort( 0x0026 );

            propertyStream.writeInversShort( 0x0015 );
            propertyStream.writeInversShort( 0x0012 );
            propertyStream.writeInversShort( 0x0008 );
            propertyStream.writeInversShort( shapeId ); // value of the shapeId

            // object flags
            propertyStream.writeInversShort( 0x6011 );
            for( int i = 0; i < 12; i++ ) {
                propertyStream.write( 0 );
            }
            propertyStream.writeInversShort( 0x0007 );
            propertyStream.writeInversShort( 0x0002 );
            propertyStream.writeInversShort( 0xffff );

            propertyStream.writeInversShort( 0x0008 );
            propertyStream.writeInversShort( 0x0002 );
            propertyStream.writeInversShort( 0x01 );
            propertyStream.writeInversShort( 0x00 );
            propertyStream.writeInversShort( 0x00 );

            return true;
        }

        /**
         * Set to 0 for empty anchors.
         */
        private int shapeId;

        private int startColumn;

        private int startColumnOffset;

        private int endColumn;

        private int startColumnFraction;

        private int endColumnFraction;

        private int startRow;

        private int startRowOffset;

        private int endRow;

        private int anchorType = 2;

        private int layer;

        /**
         * Set to -1 for empty anchors. For pictures the PIB property stores this value plus 1.
         */
        private int pictureIndex;

        Vector<EscherProperty> properties;

        private boolean isEmpty; // flag to indicate that this anchor has no shape

    }

    /**
     * Returns the number of anchors (picture inserts) within this group.
     * 
     * @return number of inserted pictures
     */
    int getAnchorCount() {
        return anchors.size();
    }

    /**
     * Add a picture within a layer within this group.
     * 
     * @param shapeId shapeId of the shape
     * @param pictureIndex picture index for the picture
     * @param layer new layer value (position) of the picture
     * @param additionalProperties ArrayList of EscherProperty to add to picture in excel
     */
    void addPicture( int shapeId, int pictureIndex, int layer, ArrayList<EscherProperty> additionalProperties ) {
        ShapeAnchor anchor = new ShapeAnchor( shapeId, pictureIndex, layer );
        anchors.add( anchor );

        // Later pictures overwrite the layer, so the drawing record carries the layer of the last
        // picture added.
        lastLayer = layer;
        pictureCount++;

        // add the escher property of the image to the anchor
        EscherProperty property = new EscherProperty( EscherProperty.EscherPropertyType.PIB, anchor.pictureIndex + 1, null );
        anchor.addProperty( property );

        // we also add the picture or object name as property - this allows to name the picture in the resulting excel file
        String name = "picture" + (anchor.pictureIndex + 1) + "_" + drawingId;
        byte[] chars = TextEncoding.toBytes( name );
        anchor.addProperty( new EscherProperty( EscherProperty.EscherPropertyType.PIBNAME, chars.length, chars ) );

        // add any additional property to the shape
        if( additionalProperties != null ) {
            for( int i = 0; i < additionalProperties.size(); i++ ) {
                anchor.addProperty( additionalProperties.get( i ) );
            }
        }
    }

    /**
     * Add an empty anchor with an empty shape at the position of the given layer within this group.
     * 
     * @param layer new layer value (position)
     */
    void addEmptyAnchor( int layer ) {
        // Empty anchors count toward pictureCount but do not change lastLayer.
        ShapeAnchor anchor = new ShapeAnchor( 0, -1, layer, true );
        anchors.add( anchor );
        pictureCount++;
    }

    /*
     * Returns the width of the column with the given index stored in the export.
     */
    private int columnWidth( int column ) {
        // Expects a non-negative column; a negative index would throw.
        if( column < columnWidths.length ) {
            return columnWidths[column];
        }
        return 948; // default width for columns without a stored width
    }
}

package com.inet.report.renderer.od.ods;

import com.inet.lib.io.DiskBufferedOutputStream;
import com.inet.lib.io.FastXmlUtf8Writer;
import com.inet.report.ReportException;
import com.inet.report.renderer.od.base.XmlPart;
import com.inet.report.util.zip.ZipArchiveOutput;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Writes content.xml. The sheets are written into a buffer while the report is rendered, because the automatic styles
 * that the cells use must come before the body and are known only at the end. {@link #write()} then writes the styles
 * and copies the buffered body.
 */
class OdsContentWriter extends XmlPart
{

    private final OdsRenderContext context;

    /**
     * Sheets are written here while rendering and later copied into content.xml by writeContent.
     * finishContent flushes and closes this buffer.
     */
    private final DiskBufferedOutputStream bodyBuffer = new DiskBufferedOutputStream();

    private final FastXmlUtf8Writer bodyWriter = new FastXmlUtf8Writer( bodyBuffer );

    /**
     * Holds every sheet name in use. uniqueName adds to it, and renaming an empty sheet removes
     * the old name first.
     */
    private final Set<String> sheetNames = new HashSet<>();

    private boolean sheetOpen;

    private String sheetName;

    private int sheetRows;

    private int openRowGroups;

    private boolean showGridlines;

    private List<?> masterStyles = Collections.emptyList();

    private List<?> textStyles = Collections.emptyList();

    private List<?> cellStyles = Collections.emptyList();

    private List<?> columnStyles = Collections.emptyList();

    private List<?> rowStyles = Collections.emptyList();

    private List<?> fontFaces = Collections.emptyList();

    private List<?> graphicStyles = Collections.emptyList();

    private List<?> shapeStyles = Collections.emptyList();

    private List<?> tableNodes = Collections.emptyList();

    /**
     * Creates the writer of content.xml.
     *
     * @param zip the archive
     * @param context the render context
     */
    OdsContentWriter( @Nonnull ZipArchiveOutput zip, OdsRenderContext context )
    {
        super( zip, "content.xml", "office:document-content" );
        this.context = context;
    }

    /**
     * Starts the body of the document.
     *
     * @throws IOException if writing fails
     */
    void startContent() throws IOException
    {
        // Only resets state. Nothing is written until rows are added.
        sheetOpen = false;
        sheetRows = 0;
    }

    /**
     * Ends the last sheet and the body.
     *
     * @throws IOException if writing fails
     */
    void finishContent() throws IOException
    {
        if( !sheetOpen )
        {
            // a spreadsheet needs at least one table
            startSheet( context.getTitle() );
        }
        // If the sheet has no rows, endSheet writes a filler row first.
        endSheet();
        // The writer must be flushed before the buffer is closed, or XML still held in the writer
        // would be missing from the copied body.
        bodyWriter.flush();
        bodyBuffer.close();
    }

    /**
     * Returns the writer of the sheet body.
     *
     * @return the writer
     */
    FastXmlUtf8Writer getBodyWriter()
    {
        return bodyWriter;
    }

    /**
     * Starts a new sheet. If the current sheet has no rows yet then it is only renamed.
     *
     * @param name the wanted name of the sheet
     * @throws IOException if writing fails
     */
    void startSheet( String name ) throws IOException
    {
        if( sheetOpen )
        {
            if( sheetRows == 0 )
            {
                // the empty sheet is not written yet, only its name changes
                sheetNames.remove( sheetName );
                sheetName = uniqueName( name );
                return;
            }
            // A sheet that already has rows is closed before the new one starts.
            endSheet();
        }
        sheetName = uniqueName( name );
        sheetOpen = true;
        sheetRows = 0;
    }

    /**
     * Returns the name of the current sheet.
     *
     * @return the name
     */
    String getSheetName()
    {
        return sheetName;
    }

    /**
     * Returns the number of rows that are written into the current sheet.
     *
     * @return the row count
     */
    int getSheetRows()
    {
        return sheetRows;
    }

    /**
     * Writes the start of the current sheet before its first row.
     *
     * @param rowCount the count of rows that follow
     * @throws IOException if writing fails
     */
    void addRows( int rowCount ) throws IOException
    {
        // The table start tag and column elements are written only for the first rows of a sheet;
        // later calls only count rows. A rowCount of 0 writes nothing and keeps the sheet
        // unstarted.
        if( sheetRows == 0 && rowCount > 0 )
        {
            bodyWriter.writeStartElement( "table:table" );
            bodyWriter.writeAttribute( "table:name", sheetName );
            // Interning returns the shared instance, so equal table styles are defined only once
            // in automatic-styles.
            TableNode tableStyle = context.intern( context.newCellBuilder() );
            bodyWriter.writeAttribute( "table:style-name", tableStyle.getName() );
            int[] columnWidths = context.getColumnWidths();
            // With no column widths, no table-column elements are written.
            if( columnWidths != null )
            {
                for( int width : columnWidths )
                {
                    bodyWriter.writeStartElement( "table:table-column" );
                    bodyWriter.writeAttribute( "table:style-name", context.getColumnStyle( width ).getName() );
                    bodyWriter.writeAttribute( "table:default-cell-style-name", "Default" );
                    bodyWriter.writeEndElement();
                }
            }
        }
        sheetRows += rowCount;
    }

    /**
     * Opens a group of rows for the outline of the sheet.
     *
     * @throws IOException if writing fails
     */
    void startRowGroup() throws IOException
    {
        bodyWriter.writeStartElement( "table:table-row-group" );
        openRowGroups++;
    }

    /**
     * Closes a group of rows. Nothing happens if no group is open.
     *
     * @throws IOException if writing fails
     */
    void endRowGroup() throws IOException
    {
        // The counter blocks extra closes, which would otherwise end the table element instead of
        // a group.
        if( openRowGroups > 0 )
        {
            bodyWriter.writeEndElement();
            openRowGroups--;
        }
    }

    private void endSheet() throws IOException
    {
        if( !sheetOpen )
        {
            return;
        }
        if( sheetRows == 0 )
        {
            // an empty sheet still needs a row
            addRows( 1 );
            bodyWriter.writeStartElement( "table:table-row" );
            bodyWriter.writeEmptyElement( "table:table-cell" );
            bodyWriter.writeEndElement();
        }
        // Row groups still open are closed first, so the end tag below matches table:table.
        while( openRowGroups > 0 )
        {
            endRowGroup();
        }
        bodyWriter.writeEndElement(); // table:table
        sheetOpen = false;
    }

    private String uniqueName( String name )
    {
        // A null or blank name falls back to "Table". Other names are trimmed.
        String base = name == null || name.trim().isEmpty() ? "Table" : name.trim();
        // characters that are not allowed in a sheet name
        base = base.replaceAll( "[\\[\\]\\*\\?:/\\\\']", "_" );
        // The name is cut to 31 characters before any number suffix is added.
        if( base.length() > 31 )
        {
            base = base.substring( 0, 31 );
        }
        String result = base;
        // Set.add returns false for a taken name. The loop then tries "Name (2)", "Name (3)" and
        // so on, and the free name it finds is already recorded.
        for( int i = 2; !sheetNames.add( result ); i++ )
        {
            result = base + " (" + i + ")";
        }
        return result;
    }

    /**
     * Writes a sheet row with a single text cell.
     *
     * @param text the text
     * @param node the table style of the sheet
     * @param columnWidths the widths of the columns
     * @return the written cell
     * @throws ReportException if writing fails
     * @throws IOException if writing fails
     */
    PendingCell createCell( String text, TableNode node, int[] columnWidths ) throws ReportException, IOException
    {
        // A cell written before any sheet exists opens a sheet named after the report title.
        if( !sheetOpen )
        {
            startSheet( context.getTitle() );
        }
        // Counts the row before writing it. On the first row this writes the table start tag and
        // the columns ahead of the row element.
        addRows( 1 );
        PendingCell cell = new PendingCell( context, context.intern( context.createPageStyle( context.getDefaultStyle() ) ), text,
                                            columnWidths == null ? 1 : Math.max( 1, columnWidths.length ) );
        bodyWriter.writeStartElement( "table:table-row" );
        cell.writeElement( bodyWriter );
        bodyWriter.writeEndElement();
        return cell;
    }

    void setShowGridlines( boolean showGridlines )
    {
        this.showGridlines = showGridlines;
    }

    void setMasterStyles( List<?> masterStyles )
    {
        this.masterStyles = masterStyles;
    }

    void setTextStyles( List<?> textStyles )
    {
        this.textStyles = textStyles;
    }

    void setCellStyles( List<?> cellStyles )
    {
        this.cellStyles = cellStyles;
    }

    void setColumnStyles( List<?> columnStyles )
    {
        this.columnStyles = columnStyles;
    }

    void setRowStyles( List<?> rowStyles )
    {
        this.rowStyles = rowStyles;
    }

    void setFontFaces( List<?> fontFaces )
    {
        this.fontFaces = fontFaces;
    }

    void setGraphicStyles( List<?> graphicStyles )
    {
        this.graphicStyles = graphicStyles;
    }

    void setShapeStyles( List<?> shapeStyles )
    {
        this.shapeStyles = shapeStyles;
    }

    void setTableNodes( List<?> tableNodes )
    {
        this.tableNodes = tableNodes;
    }

    @Override
    protected void writeContent( @Nonnull FastXmlUtf8Writer writer, @Nonnull DiskBufferedOutputStream out ) throws ReportException, IOException
    {
        // Namespace declarations must be attributes of the root start tag, before any child
        // element is written.
        writer.writeAttribute( "xmlns:office", "urn:oasis:names:tc:opendocument:xmlns:office:1.0" );
        writer.writeAttribute( "xmlns:style", "urn:oasis:names:tc:opendocument:xmlns:style:1.0" );
        writer.writeAttribute( "xmlns:text", "urn:oasis:names:tc:opendocument:xmlns:text:1.0" );
        writer.writeAttribute( "xmlns:table", "urn:oasis:names:tc:opendocument:xmlns:table:1.0" );
        writer.writeAttribute( "xmlns:draw", "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0" );
        writer.writeAttribute( "xmlns:fo", "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0" );
        writer.writeAttribute( "xmlns:xlink", "http://www.w3.org/1999/xlink" );
        writer.writeAttribute( "xmlns:number", "urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0" );
        writer.writeAttribute( "xmlns:svg", "urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0" );
        writer.writeAttribute( "xmlns:presentation", "urn:oasis:names:tc:opendocument:xmlns:presentation:1.0" );
        writer.writeAttribute( "xmlns:script", "urn:oasis:names:tc:opendocument:xmlns:script:1.0" );
        writer.writeAttribute( "xmlns:dc", "http://purl.org/dc/elements/1.1/" );
        writer.writeAttribute( "office:version", "1.4" );

        // Font faces come before the automatic styles and the body, which is the order the
        // OpenDocument schema requires in content.xml.
        writer.writeStartElement( "office:font-face-decls" );
        // Every element must be an OdsStyle, or the cast throws ClassCastException.
        for( Object fontFace : fontFaces )
        {
            ( (OdsStyle)fontFace ).writeDeclaration( writer );
        }
        writer.writeEndElement();

        writer.writeStartElement( "office:automatic-styles" );
        // Each list must be set before this runs, or it stays empty and its styles are missing
        // from the document.
        writeStyles( writer, tableNodes );
        writeStyles( writer, columnStyles );
        writeStyles( writer, rowStyles );
        writeStyles( writer, masterStyles );
        writeStyles( writer, cellStyles );
        writeStyles( writer, textStyles );
        writeStyles( writer, graphicStyles );
        writeStyles( writer, shapeStyles );
        writer.writeEndElement();

        writer.writeStartElement( "office:body" );
        writer.writeStartElement( "office:spreadsheet" );
        // close the start tag before the buffered sheets are copied behind it
        writer.writeCharacters( "" );
        // Flushes so the writer's bytes reach out before the buffered body is appended to the same
        // stream. Without this, the body would land ahead of the header.
        writer.flush();
        // finishContent must run first, or the last table element is still open in the copy.
        bodyBuffer.writeTo( out );
        writer.writeEndElement(); // office:spreadsheet
        writer.writeEndElement(); // office:body
    }

    private static void writeStyles( @Nonnull FastXmlUtf8Writer writer, List<?> styles ) throws ReportException, IOException
    {
        // Every element must be an OdsStyle, or the cast throws ClassCastException.
        for( Object style : styles )
        {
            ( (OdsStyle)style ).writeDefinition( writer );
        }
    }
}

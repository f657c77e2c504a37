/*
 * Builds the numbering part of a Word document, which defines the list formats that paragraphs
 * refer to by numId. Callers take numIds from nextNumId, then pass each list's levels to
 * writeAbstractNum. That method writes an abstract definition at once under its own sequential id
 * and records the pairing with the numId. finish then writes one w:num per recorded pairing,
 * sorted by numId and placed after all abstract definitions, and closes the root and the writer.
 * indentForLevel is public and static, so code outside an instance can use the same left-indent
 * formula.
 */
package com.inet.report.renderer.docx.files;

import com.inet.lib.io.UTF8StreamWriter;
import com.inet.report.renderer.docx.models.ListLevel;
import com.inet.report.renderer.docx.models.ListStyle;
import com.inet.report.util.zip.ZipArchiveOutput;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates the word/numbering.xml file.
 */
public class NumberingWriter {

    /**
     * Receives the whole part; it is opened in the constructor and closed only by finish.
     */
    private UTF8StreamWriter writer;

    /**
     * Last abstract id handed out; starting at -1 makes the first abstractNumId 0.
     */
    private int lastAbstractNumId = -1;

    /**
     * Pre-incremented by nextNumId, so numIds start at 1 and rise by one per call, independently
     * of the abstract ids.
     */
    private int numIdCounter = 0;

    /**
     * Pairings collected by writeAbstractNum and written as w:num elements only in finish, after
     * every abstract definition.
     */
    private List<NumEntry> nums = new ArrayList<>();

    /**
     * Writes the XML declaration and the opening root tag with its namespaces immediately, so
     * abstract definitions can be streamed right after it.
     */
    private NumberingWriter(OutputStream stream) throws IOException {
        this.writer = new UTF8StreamWriter(stream);

        writer.write( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" );
        writer.write( "<w:numbering " );
        writer.write( "xmlns:wpc=\"http://schemas.microsoft.com/office/word/2010/wordprocessingCanvas\" "
                      + "xmlns:cx=\"http://schemas.microsoft.com/office/drawing/2014/chartex\" "
                      + "xmlns:cx1=\"http://schemas.microsoft.com/office/drawing/2015/9/8/chartex\" "
                      + "xmlns:cx2=\"http://schemas.microsoft.com/office/drawing/2015/10/21/chartex\" "
                      + "xmlns:cx3=\"http://schemas.microsoft.com/office/drawing/2016/5/9/chartex\" "
                      + "xmlns:cx4=\"http://schemas.microsoft.com/office/drawing/2016/5/10/chartex\" "
                      + "xmlns:cx5=\"http://schemas.microsoft.com/office/drawing/2016/5/11/chartex\" "
                      + "xmlns:cx6=\"http://schemas.microsoft.com/office/drawing/2016/5/12/chartex\" "
                      + "xmlns:cx7=\"http://schemas.microsoft.com/office/drawing/2016/5/13/chartex\" "
                      + "xmlns:cx8=\"http://schemas.microsoft.com/office/drawing/2016/5/14/chartex\" "
                      + "xmlns:mc=\"http://schemas.openxmlformats.org/markup-compatibility/2006\" "
                      + "xmlns:aink=\"http://schemas.microsoft.com/office/drawing/2016/ink\" "
                      + "xmlns:am3d=\"http://schemas.microsoft.com/office/drawing/2017/model3d\" "
                      + "xmlns:o=\"urn:schemas-microsoft-com:office:office\" "
                      + "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" "
                      + "xmlns:m=\"http://schemas.openxmlformats.org/officeDocument/2006/math\" "
                      + "xmlns:v=\"urn:schemas-microsoft-com:vml\" "
                      + "xmlns:wp14=\"http://schemas.microsoft.com/office/word/2010/wordprocessingDrawing\" "
                      + "xmlns:wp=\"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing\" "
                      + "xmlns:w10=\"urn:schemas-microsoft-com:office:word\" "
                      + "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" "
                      + "xmlns:w14=\"http://schemas.microsoft.com/office/word/2010/wordml\" "
                      + "xmlns:w15=\"http://schemas.microsoft.com/office/word/2012/wordml\" "
                      + "xmlns:w16cex=\"http://schemas.microsoft.com/office/word/2018/wordml/cex\" "
                      + "xmlns:w16cid=\"http://schemas.microsoft.com/office/word/2016/wordml/cid\" "
                      + "xmlns:w16=\"http://schemas.microsoft.com/office/word/2018/wordml\" "
                      + "xmlns:w16sdtdh=\"http://schemas.microsoft.com/office/word/2020/wordml/sdtdatahash\" "
                      + "xmlns:w16se=\"http://schemas.microsoft.com/office/word/2015/wordml/symex\" "
                      + "xmlns:wpg=\"http://schemas.microsoft.com/office/word/2010/wordprocessingGroup\" "
                      + "xmlns:wpi=\"http://schemas.microsoft.com/office/word/2010/wordprocessingInk\" "
                      + "xmlns:wne=\"http://schemas.microsoft.com/office/word/2006/wordml\" "
                      + "xmlns:wps=\"http://schemas.microsoft.com/office/word/2010/wordprocessingShape\" "
                        + "mc:Ignorable=\"w14 w15 w16se w16cid w16 w16cex w16sdtdh wp14\">"
        );
    }

    /**
     * Creates a new NumberingWriter.
     *
     * @param archive the ZIP archive used for output
     * @return a new NumberingWriter
     * @throws IOException there was an output error
     */
    public static NumberingWriter create( ZipArchiveOutput archive ) throws IOException {
        return new NumberingWriter( archive.createEntry( "word/numbering.xml" ) );
    }

    /**
     * Returns the indentation for a list level.
     *
     * @param level the list level
     * @return the indentation
     */
    public static int indentForLevel( int level ) {
        // Grows by 360 per level starting at 720: level 0 gives 720 and level 2 gives 1440.
        // Negative levels are not checked, so level -2 gives 0.
        return 720 + 360 * level;
    }

    /**
     * Returns the next numId for numbering.xml.
     *
     * @return the next numId for numbering.xml
     */
    public int nextNumId() {
        // Only the counter changes and nothing is written; a numId appears in the part only once
        // writeAbstractNum records it.
        return ++numIdCounter;
    }

    /**
     * Writes a list.
     *
     * @param numId the numId for the list
     * @param levels the list levels
     * @throws IOException there was an output error
     */
    public void writeAbstractNum( int numId, List<ListLevel> levels ) throws IOException {
        // An empty level list writes nothing, records no pairing and consumes no abstract id, so
        // the given numId gets no w:num element.
        if( levels.isEmpty() ) {
            return;
        }
        // Abstract ids follow call order, independently of numId: the third non-empty call gets
        // abstractNumId 2, whatever numId it carries.
        Integer abstractId = ++lastAbstractNumId;
        writer.write( "<w:abstractNum w:abstractNumId=\"" );
        writer.write( String.valueOf( abstractId.intValue() ) );
        writer.write( "\">" );
        // One level is declared as singleLevel; two or more are declared as hybridMultilevel.
        if( levels.size() == 1 ) {
            writer.write( "<w:multiLevelType w:val=\"singleLevel\"/>" );
        } else {
            writer.write( "<w:multiLevelType w:val=\"hybridMultilevel\"/>" );
        }
        // Levels are written in list order, and each level's own getLevel value becomes w:ilvl, so
        // both the order and the level numbers come from the caller.
        for( ListLevel level : levels ) {
            ListStyle style = level.getStyle();
            writer.write( "<w:lvl w:ilvl=\"" );
            writer.write( String.valueOf( level.getLevel() ) );
            writer.write( "\">" );

            writer.write( "<w:start w:val=\"" );
            writer.write( String.valueOf( level.getStart() ) );
            writer.write( "\"/>" );

            writer.write( "<w:numFmt w:val=\"" );
            writer.write( style.getNumberFormat() );
            writer.write( "\"/>" );

            // Numbered levels show the counter of their own level followed by a dot: level 0 gives
            // %1. and level 1 gives %2.
            if( style.isNumbered() ) {
                writer.write( "<w:lvlText w:val=\"%" + ( level.getLevel() + 1 ) + ".\"/>" );
            } else {
                writer.write( "<w:lvlText w:val=\"" );
                // Bullet levels use a filled square for SQUARE, a hollow circle for CIRCLE and a
                // filled circle for any other unnumbered style.
                if( style == ListStyle.SQUARE ) {
                    writer.write( "\u25A0" );
                } else if( style == ListStyle.CIRCLE ) {
                    writer.write( "\u25CB" );
                } else {
                    writer.write( "\u25CF" );
                }
                writer.write( "\"/>" );
            }

            writer.write( "<w:lvlJc w:val=\"start\"/>" );

            writer.write( "<w:pPr>" );
            // The left indent comes from indentForLevel, with a 360 hanging indent, so the marker
            // starts 360 left of the text: at level 1 the text sits at 1080 and the marker at 720.
            writer.write( "<w:ind w:left=\"" );
            writer.write( String.valueOf( indentForLevel( level.getLevel() ) ) );
            writer.write( "\" w:hanging=\"360\"/>" );
            writer.write( "</w:pPr>" );

            writer.write( "</w:lvl>" );
        }
        writer.write( "</w:abstractNum>" );

        // Pairs the caller's numId with the fresh abstract id, for finish to write later.
        nums.add(new NumEntry(numId, abstractId.intValue()));
    }

    /**
     * Writes the end of the document.
     *
     * @throws IOException there was an output error
     */
    public void finish() throws IOException {
        // Sort the entries by ascending numId
        Collections.sort(nums, (a, b) -> Integer.compare(a.numId, b.numId));

        // The sort is stable, so two entries with the same numId stay in the order they were
        // recorded, and both are written.
        for(NumEntry entry : nums) {
            // Write concrete list for numbering.xml
            writer.write( "<w:num " );

            writer.write( "w:numId=\"" );
            writer.write( String.valueOf( entry.numId ) );
            writer.write( "\">" );

            writer.write( "<w:abstractNumId w:val=\"" );
            writer.write( String.valueOf( entry.abstractNumId ) );
            writer.write( "\"/>" );

            writer.write( "</w:num>" );
        }

        // Closes the root after every w:num and then closes the writer, so no writeAbstractNum
        // call can follow.
        writer.write( "</w:numbering>" );
        writer.close();
    }

    /**
     * Links one caller numId to the abstract definition it uses.
     */
    private static class NumEntry {

        final int numId;

        final int abstractNumId;

        public NumEntry(int numId, int abstractNumId) {
            this.numId = numId;
            this.abstractNumId = abstractNumId;
        }
    }
}

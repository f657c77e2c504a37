package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.font.layout.FontContext;
import com.inet.report.layout.ChunkLine;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.xml.sax.Attributes;

/**
 * A paragraph of a Text element, made of TextParts and FieldParts.
 */
@PublicApi
public class Paragraph extends Element implements ParagraphProperties {

    /**
     * The parts in display order. Null or zero-length when there are none. Every insert, remove
     * and move between paragraphs builds a new array instead of resizing this one.
     */
    AbstractFontElement[] parts;

    /** true, if this paragraph holds field parts */
    boolean mm;

    /** the lines of this paragraph from the last layout, null if the paragraph was not laid out */
    private transient ArrayList<ChunkLine> layoutLines;

    /** the text of a paragraph that is written without parts, null if the paragraph has parts */
    String mp;
    Text text;
    private ArrayList partList;

    private int leftIndent, firstLineIndent, rightIndent;
    /**
     * The default pair means relative spacing with factor 1.0. The setters keep the two fields in
     * step: while lineSpacingAbsolute is not LINE_SPACING_RELATIVE, lineSpacingRelative holds
     * LINE_SPACING_ABSOLUTE.
     */
    private int lineSpacingAbsolute = LINE_SPACING_RELATIVE;
    private double lineSpacingRelative = 1.0;

    private FormulaField firstLineIndentFormula, leftIndentFormula, lineSpacingAbsoluteFormula, lineSpacingRelativeFormula, rightIndentFormula;

    /**
     * Creator for internal use.
     */
    Paragraph( Text text ) {
        super( 58, text.report ); // paragraph element type
        this.text = text;
    }

    /**
     * Get the parent of the paragraph.
     *
     * @return	the parent
     */
    public Text getText() {
        return text;
    }

    private static final com.inet.report.list.PropertyMap defaults;

    static {
        defaults = new com.inet.report.list.PropertyMap();
        defaults.put( 1003, Integer.valueOf( 0 ) );
    }

    /**
     * Add a new TextPart at the end of this paragraphs TextParts.
     *
     * @param text the parts text
     * @return the new TextPart
     * @see Paragraph#insertTextPart
     */
    @Nonnull
    public TextPart addTextPart( String text )
    {
        return insertTextPart( getPartCount(), text );
    }

    /**
     * Insert a new TextPart at the given index.
     *
     * @param index the new parts index
     * @param text the parts text
     * @return the new TextPart
     * @see Paragraph#insertTextPart
     */
    @Nonnull
    public TextPart insertTextPart( int index, String text )
    {
        TextPart part = new TextPart( this, report );
        if( text == null )
        {
            // A null text is stored as "", so a part created here never holds null text.
            text = "";
        }
        part.bookmark = text;
        insertPart( index, part );
        return part;
    }

    /**
     * Add a new FieldPart at the end of this paragraphs TextParts.
     *
     * @param field the parts field
     * @return the new FieldPart
     * @see Paragraph#insertFieldPart
     */
    @Nonnull
    public FieldPart addFieldPart( Field field )
    {
        return insertFieldPart( getPartCount(), field );
    }

    /**
     * Insert a new FieldPart at the given index.
     *
     * @param index the new parts index
     * @param field the parts field
     * @return the new FieldPart
     * @see Paragraph#insertFieldPart
     */
    @Nonnull
    public FieldPart insertFieldPart( int index, Field field )
    {
        FieldPart part = new FieldPart( this, report );
        part.setField( field );
        part.loadDefaultFormat();
        mm = true;
        text.mm = true;
        insertPart( index, part );
        // Runs only after the part is in the array. removePart makes the same call with the
        // removed field after that part has left the array.
        Fields.notifyFieldRefresh( report, field, 2 );
        return part;
    }

    /**
     * Add a TextPart or a FieldPart to this paragraph.
     *
     * @param item the part
     * @see Paragraph#removePart
     */
    private final void insertPart( int index, AbstractFontElement item )
    {
        // On an empty paragraph the index is not checked, and any value puts the part at 0.
        // Otherwise the index must lie in 0..getPartCount(), or System.arraycopy throws
        // IndexOutOfBoundsException.
        if( parts == null || parts.length < 1 )
        {
            parts = new AbstractFontElement[1];
            parts[0] = item;
        }
        else
        {
            AbstractFontElement[] tempArray = new AbstractFontElement[parts.length + 1];
            System.arraycopy( parts, 0, tempArray, 0, index );
            System.arraycopy( parts, index, tempArray, index + 1, parts.length - index );
            tempArray[index] = item;
            parts = tempArray;
        }
    }

    /**
     * Get a part by one of the paragraph's index.
     *
     * @param index the index of the part to get.
     *
     * @return	the part at the given index.
     */
    public Element getPart( int index )
    {
        return parts[index];
    }

    /**
     * Get the number of this paragraphs parts.
     *
     * @return the number of this paragraphs parts
     */
    public int getPartCount()
    {
        return ( parts == null ? 0 : parts.length );
    }

    /**
     * Remove the part at the given index
     *
     * @param index the part's index in this paragraph
     * @see Paragraph#insertTextPart
     * @see Paragraph#insertFieldPart
     */
    public void removePart( int index )
    {
        // A paragraph without parts rejects every index. The exception message is the index
        // itself.
        if( parts == null || index < 0 || index >= parts.length )
        {
            throw new IndexOutOfBoundsException( String.valueOf( index ) );
        }
        AbstractFontElement removing = parts[index];
        // The references of a FieldPart are reset while it is still in the array.
        if( removing instanceof FieldPart )
        {
            ( (FieldPart)removing ).resetReferences();
        }
        // Removing the last part leaves a zero-length array, not null. insertPart and getPartCount
        // treat both alike.
        AbstractFontElement temp[] = new AbstractFontElement[parts.length - 1];
        System.arraycopy( parts, 0, temp, 0, index );
        System.arraycopy( parts, index + 1, temp, index, temp.length - index );
        parts = temp;
        if( removing instanceof FieldPart )
        {
            Fields.notifyFieldRefresh( report, ( (FieldPart)removing ).getField(), 2 );
        }
    }

    /**
     * Move TextParts and FieldParts from this paragraph to another paragraph.
     *
     * @param offset TextPart or FieldPart index to start moving, 0 based.
     * @param target target paragraph to move the TextParts and FieldParts to. This paragraph may be this paragraph too.
     * @param targetOffset the index of the target to start moving the TextParts to
     * @param length the number of parts to move
     *
     * @throws IndexOutOfBoundsException if one of the offset or length parameters was invalid
     */
    public void moveParts( int offset, Paragraph target, int targetOffset, int length ) throws IndexOutOfBoundsException, IllegalArgumentException
    {
        // A zero length, or an offset equal to this paragraph's part count, returns at once, with
        // no bounds check and no engine comparison.
        if( length != 0 && offset != parts.length )
        {
            // Parts may only move between paragraphs whose report is the same object. Otherwise
            // IllegalArgumentException is thrown before anything changes.
            if( report == target.report )
            {
                if( offset < 0 || offset > parts.length )
                {
                    throw new IndexOutOfBoundsException( String.valueOf( offset ) );
                }
                if( offset + length > parts.length || length < 0 )
                {
                    throw new IndexOutOfBoundsException( "length: " + length );
                }
                if( target == this )
                {
                    // A targetOffset from offset through offset + length leaves the order
                    // unchanged and just returns.
                    if( targetOffset < offset || offset + length < targetOffset )
                    {
                        AbstractFontElement[] moving = new AbstractFontElement[length];
                        System.arraycopy( parts, offset, moving, 0, length );
                        if( targetOffset > offset )
                        {
                            System.arraycopy( parts, offset + length, parts, offset, targetOffset - offset - length );
                            System.arraycopy( moving, 0, parts, targetOffset - length, length );
                        }
                        else
                        {
                            // Shifts the parts between targetOffset and offset up by length.
                            // Example: [A,B,C,D,E], offset 3, length 2, targetOffset 1 gives
                            // [A,D,E,B,C].
                            System.arraycopy( parts, targetOffset, parts, targetOffset + length, offset - targetOffset );
                            System.arraycopy( moving, 0, parts, targetOffset, length );
                        }
                    }
                    // Moving within one paragraph never changes parent links or references.
                    return;
                }
                else
                {
                    // targetOffset must lie in 0..target part count. On an empty target only 0
                    // fits, because the moved block is copied to targetOffset in an array of
                    // exactly length slots.
                    int leftLength = ( target.parts == null ? 0 : target.parts.length );
                    AbstractFontElement[] newThisParts = new AbstractFontElement[parts.length - length];
                    AbstractFontElement[] newLeftParts = new AbstractFontElement[leftLength + length];
                    System.arraycopy( parts, 0, newThisParts, 0, offset );
                    System.arraycopy( parts, offset + length, newThisParts, offset, newThisParts.length - offset );
                    System.arraycopy( parts, offset, newLeftParts, targetOffset, length );
                    if( leftLength > 0 )
                    {
                        System.arraycopy( target.parts, 0, newLeftParts, 0, targetOffset );
                        System.arraycopy( target.parts, targetOffset, newLeftParts, targetOffset + length, leftLength - targetOffset );
                    }
                    // A paragraph counts as attached when indexOf() finds it in its text's
                    // paragraph array.
                    boolean oldTargetIsAttached = ( target.indexOf() >= 0 );
                    boolean oldThisIsAttached = ( indexOf() >= 0 );
                    parts = newThisParts;
                    target.parts = newLeftParts;
                    // Every part now in the target gets its qR and jC set from the target, not
                    // only the moved ones.
                    for( AbstractFontElement part : newLeftParts )
                    {
                        if( part instanceof TextPart )
                        {
                            TextPart textPart = (TextPart)part;
                            textPart.parentParagraph = target;
                            textPart.container = target.container;
                        }
                        else
                        {
                            // Parts are only ever created as TextPart or FieldPart, so anything
                            // that is not a TextPart is cast to FieldPart.
                            FieldPart fieldPart = (FieldPart)part;
                            fieldPart.qR = target;
                            fieldPart.container = target.container;
                            // A FieldPart moving from a detached paragraph into an attached one
                            // gets its references set. The reverse move resets them, and nothing
                            // changes when both paragraphs have the same state.
                            if( !oldThisIsAttached && oldTargetIsAttached )
                            {
                                fieldPart.setReferences();
                            }
                            if( oldThisIsAttached && !oldTargetIsAttached )
                            {
                                fieldPart.resetReferences();
                            }
                        }
                    }
                }
            }
            else
            {
                throw new IllegalArgumentException( "Paragraphs come from different Engines." );
            }
        }
    }

    /**
     * used to make output readable
     */
    public String paramString()
    {
        return super.paramString() + "\n@ index " + indexOf() + " of " + text.paramString();
    }

    /**
     * Returns the position of this paragraph in the text's paragraph list.
     *
     * @return	the position of this paragraph in the text's paragraph list, or -1 if it is not linked to the text.
     */
    @Override
    public int indexOf()
    {
        // Matches by identity. Returns -1 when there is no text, the text has no paragraph array,
        // or this instance is not in that array.
        if( text == null )
        {
            return -1;
        }
        if( text.paragraphs == null )
        {
            return -1;
        }
        for( int i = 0; i < text.paragraphs.length; i++ )
        {
            if( text.paragraphs[i] == this )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Save this element to a XML-File.
     *
     * @param indent	the indentation in the XML file, 0 indicates no indentation.
     */
    @Override
    void writeContent( PrintWriter writer, int indent )
    {
        String Indent = BaseUtils.getIndent( indent );
        indent++;
        // The count attribute is the part count, written as 0 when there are no parts.
        writer.print( Indent + "<Element" + ReportXmlWriter.attribute( "type", getTypeAsString() ) + ReportXmlWriter.attribute( "count", parts == null ? ReportXmlWriter.intToString( 0 ) : ReportXmlWriter.intToString( parts.length ) ) + ">\n" );
        writeCommonProperties( writer, indent, Element.defaultProperties );
        writeStringProperties( writer, indent );
        if( mp != null )
        {
            writer.print( Indent + ReportXmlWriter.toXmlText( mp ) + "\n" );
        }
        if( parts != null )
        {
            for( int i = 0; i < parts.length; i++ )
            {
                // Parts are written in array order. Any part that is neither a TextPart nor a
                // FieldPart is not written.
                if( parts[i] instanceof TextPart )
                {
                    ( (TextPart)parts[i] ).writeContent( writer, indent );
                }
                else if( parts[i] instanceof FieldPart )
                {
                    ( (FieldPart)parts[i] ).writeContent( writer, indent );
                }
            }
        }
        writer.print( Indent + "</Element>\n" );
    }

    @Override
    void appendStringProperties( StringBuilder buf, int indent )
    {
        ParagraphPropertiesAccessor.appendProperties( this, buf, indent );
    }

    /**
     * link all elements of the report to this class
     */
    @Override
    public void setReferences()
    {
        super.setReferences();
        // Passes the call on to every part, so FieldParts inside the paragraph are linked as well.
        if( parts != null && parts.length > 0 )
        {
            for( int i = 0; i < parts.length; i++ )
            {
                parts[i].setReferences();
            }
        }
    }

    /**
     * remove all back references in this report.
     */
    @Override
    public void resetReferences()
    {
        super.resetReferences();
        if( parts != null && parts.length > 0 )
        {
            for( int i = 0; i < parts.length; i++ )
            {
                parts[i].resetReferences();
            }
        }
    }

    /**
     * used only while loading a report from file
     */
    void setPartList( ArrayList list )
    {
        partList = list;
    }

    /**
     * used only for loading the report from disk
     */
    final ArrayList getPartList()
    {
        return partList;
    }

    /**
     * Get the distance in twips from left border to the first line in this paragraph.
     *
     * @return 	the distance in twips from left border to the first line in this paragraph.
     * @see		com.inet.report.ParagraphProperties
     */
    @Override
    public int getFirstLineIndent()
    {
        return firstLineIndent;
    }

    /**
     * Set the distance in twips from left border to the first line in this paragraph.
     *
     * @param indent 	the distance in twips from left border to the first line in this paragraph.
     * @see		com.inet.report.ParagraphProperties
     */
    @Override
    public void setFirstLineIndent( int indent )
    {
        ParagraphPropertiesAccessor.checkIndent( "indent", indent );
        this.firstLineIndent = indent;
    }

    /**
     * Get the distance in twips from left to the left border of normal paragraph lines
     *
     * @return 	the distance in twips from left as int
     * @see		com.inet.report.ParagraphProperties
     */
    @Override
    public int getLeftIndent()
    {
        return leftIndent;
    }

    /**
     * Set the distance in twips from left to the left border of normal paragraph lines
     *
     * @param value 	the distance in twips from left as int
     * @see		com.inet.report.ParagraphProperties
     */
    @Override
    public void setLeftIndent( int value )
    {
        ParagraphPropertiesAccessor.checkIndent( "value", value );
        this.leftIndent = value;
    }

    /**
     * Get the distance in twips from left to the right border of normal paragraph lines
     *
     * @return 	the distance in twips from left as int
     * @see		com.inet.report.ParagraphProperties
     */
    @Override
    public int getRightIndent()
    {
        return rightIndent;
    }

    /**
     * Set the distance in twips from left to the right border of normal paragraph lines
     *
     * @param value 	the distance in twips from left as int
     * @see		com.inet.report.ParagraphProperties
     */
    @Override
    public void setRightIndent( int value )
    {
        ParagraphPropertiesAccessor.checkIndent( "value", value );
        this.rightIndent = value;
    }

    /**
     * set a fixed line spacing for this paragraph if value is above 0 the paragraph's line spacing is fixed to the given size.
     *
     * @param value 	the paragraph's height in twips
     */
    @Override
    public void setLineSpacingAbsolute( int value )
    {
        ParagraphPropertiesAccessor.checkLineSpacingAbsolute( value );
        this.lineSpacingAbsolute = value;
        // Only LINE_SPACING_RELATIVE switches back to relative mode, with the factor reset to 1.
        // Any other value, including 0 or a negative value, selects absolute mode.
        if( value == LINE_SPACING_RELATIVE )
        {
            this.lineSpacingRelative = 1;
        }
        else
        {
            this.lineSpacingRelative = LINE_SPACING_ABSOLUTE;
        }
    }

    /**
     * get the paragraph's line spacing. If value is above 0 the paragraph's line spacing is fixed to the given size. The default return value is LINE_SPACING_RELATIVE
     *
     * @return 	the paragraph's absolute line spacing size in twips
     */
    @Override
    public int getLineSpacingAbsolute()
    {
        return lineSpacingAbsolute;
    }

    /**
     * set the line spacing of the paragraphs relative to the font height
     *
     * @param value double line spacing factor, should be above 1.0, may be smaller than 1
     */
    @Override
    public void setLineSpacingRelative( double value )
    {
        ParagraphPropertiesAccessor.checkLineSpacingRelative( value );
        // The tolerance check is needed because LINE_SPACING_ABSOLUTE is -Double.MAX_VALUE. That
        // value cannot select absolute mode here; it becomes factor 1.
        if( Math.abs( value - LINE_SPACING_ABSOLUTE ) < 0.001 )
        {
            // LINE_SPACING_ABSOLUTE means not set, fall back to the default factor
            value = 1;
        }
        this.lineSpacingRelative = value;
        // Every call leaves relative mode active, whatever value was given.
        this.lineSpacingAbsolute = LINE_SPACING_RELATIVE;
    }

    /**
     * get the line spacing of the paragraphs relative to the font height
     *
     * @return double line spacing factor, usually above 1.0, may be smaller than 1
     */
    @Override
    public double getLineSpacingRelative()
    {
        return lineSpacingRelative;
    }

    /**
     * this method merges text parts with identical formatting and removes empty text parts if the paragraph contains more than one part.
     *
     * @param removePromptFields if true PromptFields will be replaced with TextParts
     */
    public void normalize( boolean removePromptFields )
    {
        if( removePromptFields )
        {
            replacePromptFields();
        }
        // x advances only when nothing was removed or merged. This lets a merged part be compared
        // again with its new neighbour. Example: three equally formatted text parts "a","b","c"
        // become one part "abc".
        for( int x = 0; x < getPartCount(); )
        {
            if( getPart( x ).getType() == 59 ) // text part
            {
                String curText = ( (TextPart)getPart( x ) ).getText();
                // An empty text part is removed only while the paragraph has more parts, so a
                // paragraph never ends up empty this way.
                if( getPartCount() > 1 && ( curText == null || curText.equals( "" ) ) )
                {
                    removePart( x );
                }
                else
                {
                    if( x < getPartCount() - 1 && getPart( x + 1 ).getType() == 59 )
                    {
                        TextPart curPart = (TextPart)getPart( x );
                        TextPart nextPart = (TextPart)getPart( x + 1 );
                        // Field parts and differently formatted neighbours are never merged. A
                        // next part whose text is null also blocks the merge.
                        if( com.inet.report.renderer.TextPartUtils.hasSameFormat( curPart, nextPart ) && nextPart.getText() != null )
                        {
                            curPart.setText( curPart.getText() + nextPart.getText() );
                            removePart( x + 1 );
                        }
                        else
                        {
                            x++;
                        }
                    }
                    else
                    {
                        x++;
                    }
                }
            }
            else
            {
                x++;
            }
        }
    }

    private void replacePromptFields()
    {
        // Each replacement removes and inserts at the same index, so the count stays the same and
        // i can simply advance.
        for( int i = 0; i < getPartCount(); i++ )
        {
            if( getPart( i ).getType() == 60 ) // field part
            {
                FieldPart field = (FieldPart)getPart( i );
                Field content = field.getField();
                if( content instanceof PromptField )
                {
                    // The value is computed before removal. The font settings are then read from
                    // the removed FieldPart.
                    String value = field.formatFieldValue( report, ( (PromptField)content ).getValue() );
                    removePart( i );
                    TextPart newPart = insertTextPart( i, value );
                    FontContext context = field.getFontContext();
                    if( context != null )
                    {
                        newPart.applyFontContext( context );
                    }
                    else
                    {
                        // as fallback if context is not existing copy all properties
                        newPart.setBold( field.isBold() );
                        newPart.setFontColor( field.getFontColor() );
                        newPart.setFontColorFormula( field.getFontColorFormula() );
                        newPart.setFontName( field.getFontName() );
                        newPart.setFontNameFormula( field.getFontNameFormula() );
                        newPart.setFontSizeFormula( field.getFontSizeFormula() );
                        newPart.setFontSizeTwips( field.getFontSizeTwips() );
                        newPart.setFontStyle( field.getFontStyle() );
                        newPart.setFontStyleFormula( field.getFontStyleFormula() );
                        newPart.setItalic( field.isItalic() );
                        newPart.setStrikeout( field.isStrikeout() );
                        newPart.setStrikeoutFormula( field.getStrikeoutFormula() );
                        newPart.setUnderline( field.isUnderline() );
                        newPart.setUnderlineFormula( field.getUnderlineFormula() );
                    }
                }
            }
        }
    }

    /**
     * Set a String property.
     *
     * @param property the report/element's property
     * @param value the property's value as string
     */
    @Override
    void applyStringProperty( int property, String value )
    {
        switch( property )
        {
            case 1062:
                setFirstLineIndent( Integer.parseInt( value ) );
                break;
            case 1063:
                setLeftIndent( Integer.parseInt( value ) );
                break;
            case 1064:
                setRightIndent( Integer.parseInt( value ) );
                break;
            case 121212:
                setLineSpacingRelative( Double.parseDouble( value ) );
                break;
            case 121213:
                setLineSpacingAbsolute( Integer.parseInt( value ) );
                break;
        }
        // super.applyStringProperty runs for every property, including the five handled above.
        super.applyStringProperty( property, value );
    }

    /**
     * Set a dynamic property.
     *
     * @param field the formula to evaluate at export time.
     */
    @Override
    void setFormulaField( FormulaField field )
    {
        switch( field.propertyToken )
        {
            case 1062:
                setFirstLineIndentFormula( field );
                break;
            case 1063:
                setLeftIndentFormula( field );
                break;
            case 1064:
                setRightIndentFormula( field );
                break;
            case 121212:
                setLineSpacingRelativeFormula( field );
                break;
            case 121213:
                setLineSpacingAbsoluteFormula( field );
                break;
            default:
                // Unlike r, the property codes handled above are not passed on to the superclass.
                super.setFormulaField( field );
                break;
        }
    }

    @Override
    public FormulaField getFirstLineIndentFormula()
    {
        return firstLineIndentFormula;
    }

    @Override
    public FormulaField getLeftIndentFormula()
    {
        return leftIndentFormula;
    }

    @Override
    public FormulaField getLineSpacingAbsoluteFormula()
    {
        return lineSpacingAbsoluteFormula;
    }

    @Override
    public FormulaField getLineSpacingRelativeFormula()
    {
        return lineSpacingRelativeFormula;
    }

    @Override
    public FormulaField getRightIndentFormula()
    {
        return rightIndentFormula;
    }

    @Override
    public void setFirstLineIndentFormula( FormulaField field )
    {
        firstLineIndentFormula = field;
    }

    @Override
    public void setLeftIndentFormula( FormulaField field )
    {
        leftIndentFormula = field;
    }

    @Override
    public void setLineSpacingAbsoluteFormula( FormulaField field )
    {
        lineSpacingAbsoluteFormula = field;
    }

    @Override
    public void setLineSpacingRelativeFormula( FormulaField field )
    {
        lineSpacingRelativeFormula = field;
    }

    @Override
    public void setRightIndentFormula( FormulaField field )
    {
        rightIndentFormula = field;
    }

    @Override
    public NodeParser parseElement( XMLTag localName, String tag, Attributes attributes, Map<String, Object> parserObjects ) throws FatalParserException {
        if (localName != null) {
            switch (localName) {
                case CommonProperties:
                case BorderProperties:
                case HyperlinkProperties:
                    return super.parseElement(localName, tag, attributes, parserObjects);
                case StringProperties:
                    String value = attributes.getValue("value");
                    ParagraphPropertiesAccessor.applyAttribute(this, tag, value);
                    return null;
                default:
                    break;
            }
        }
        // Each nested Element of type TextPart or FieldPart is appended in document order and
        // becomes the parser for its own content. A TextPart starts with empty text. Other types
        // and other tags return null.
        if (tag.equals("Element")) {
                String type = attributes.getValue("type");
                if (type != null)
                {
                    if (type.equals("TextPart"))
                    {
                        TextPart part = new TextPart(this, report);
                        part.setText("");
                        insertPart(getPartCount(), part);
                        return part;
                    }
                    else if (type.equals("FieldPart"))
                    {
                        FieldPart part = new FieldPart(this, report);
                        part.loadDefaultFormat();
                        insertPart(getPartCount(), part);
                        return part;
                    }
                }
        }
        return null;
    }

    @Override
    public void parseText( String content, Map<String, Object> parserObjects ) {
    }

    @Override
    public List<? extends ReportComponent> getSubComponents() {
        // The list is a fixed-size view of the current array. Later inserts or removals create a
        // new array, so the view does not reflect them.
        return parts == null ? Collections.emptyList() : Arrays.asList(parts);
    }

    /**
     * Returns the lines of this paragraph from the last layout.
     *
     * @return the lines or null if the paragraph was not laid out
     */
    ArrayList<ChunkLine> getLayoutLines()
    {
        return layoutLines;
    }

    /**
     * Sets the lines of this paragraph from a layout.
     *
     * @param lines the lines
     */
    void setLayoutLines( ArrayList<ChunkLine> lines )
    {
        layoutLines = lines;
    }

    /**
     * Sets the layout data of this paragraph; null removes the lines of the last layout, so that the paragraph is
     * laid out again.
     *
     * @param lines the lines or null
     */
    void setLayoutData( ArrayList<ChunkLine> lines )
    {
        layoutLines = lines;
    }
}

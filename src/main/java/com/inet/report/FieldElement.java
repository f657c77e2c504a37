package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.layout.Layouter;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.xml.sax.Attributes;

/**
 * An element that shows the value of a field: a database field, a formula, a prompt, a summary or a special field.
 * The value is formatted with the format properties of the element; a text value can be interpreted as HTML, RTF
 * or Markdown.
 */
@PublicApi
public class FieldElement extends AbstractValueElement implements BorderProperties, HyperlinkProperties, TextProperties,
                ParagraphProperties, TextInterpretationProperties {

    private static final long serialVersionUID = 1L;

    private int glyphOrientation;

    private FormulaField glyphOrientationFormula;

    private int textRotation;

    private FormulaField textRotationFormula;

    private int firstLineIndent;

    private FormulaField firstLineIndentFormula;

    private int leftIndent;

    private FormulaField leftIndentFormula;

    private int rightIndent;

    private FormulaField rightIndentFormula;

    /**
     * LINE_SPACING_RELATIVE here means relative spacing is in use; lineSpacingRelative then holds
     * the factor, starting at 1.0.
     */
    private int lineSpacingAbsolute = LINE_SPACING_RELATIVE;

    private FormulaField lineSpacingAbsoluteFormula;

    private double lineSpacingRelative = 1.0;

    private FormulaField lineSpacingRelativeFormula;

    private int textInterpretation = PLAIN_TEXT;

    private FormulaField textInterpretationFormula;

    private String baseUrl;

    private FormulaField baseUrlFormula;

    /** the layout of an interpreted text while rendering */
    private transient Layouter textLayout;

    /**
     * The attributes of the text and paragraph properties in the report file.
     */
    enum FieldAttribute {
        /** a property that is not known */
        DefaultAttribute,
        /** the first line indent */
        FirstLineIndent,
        /** the left indent */
        LeftIndent,
        /** the right indent */
        RightIndent,
        /** the absolute line spacing */
        LineSpacingAbsolute,
        /** the relative line spacing */
        LineSpacingRelative,
        /** the text interpretation */
        TextInterpretation,
        /** the base URL of an interpreted text */
        BaseUrl
    }

    /**
     * Creates a field element.
     * @param renderer the renderer of the report
     * @param section the section of the element
     */
    FieldElement( RendererBase renderer, Section section ) {
        // The renderer is cast, so it must be a ReportRenderer; another RendererBase fails with
        // ClassCastException.
        super( FIELD, (ReportRenderer)renderer, section );
    }

    /**
     * Sets the default properties of a new element that depend on its field.
     */
    void initDefaults() {
        ensureInitialized();
        // A string field does not grow by default; without a field only the loaded defaults apply.
        if( field != null && field.getValueType() == Field.STRING ) {
            canGrow = false;
        }
        if( field != null && field.type == Field.SPECIAL_FIELD ) {
            // the defaults keep the places that setField chose for a special field
            setNDecimalPlaces( 0 );
        }
    }

    /**
     * Prepares a new element before its properties are read from the report file.
     */
    void initForParsing() {
        // the file leaves out the values that equal the defaults, so they are loaded first
        reserved = false;
        ensureInitialized();
    }

    /**
     * Sets the defaults of an element in a cross tab cell.
     */
    void applyCrossTabDefaults() {
        // The cross tab values follow initDefaults so they win over any value set there.
        initDefaults();
        horAlign = 3;
        // The font size is given in twips: 180 twips are 9 points.
        setFontSizeTwips( 180 );
    }

    /**
     * Loads the format defaults again after the field was changed.
     */
    void updateField() {
        // Without a field nothing is reset.
        if( field != null ) {
            reserved = false;
            ensureInitialized();
        }
    }

    /**
     * Returns the layout of an interpreted text.
     * @return the layout or null
     */
    @Nullable
    Layouter getTextLayout() {
        return textLayout;
    }

    /**
     * Sets the layout of an interpreted text.
     * @param textLayout the layout
     */
    void setTextLayout( @Nullable Layouter textLayout ) {
        this.textLayout = textLayout;
    }

    /**
     * Evaluates the relative line spacing for the current record.
     * @param renderer the renderer
     * @return the line spacing factor
     */
    double evalLineSpacing( ReportRenderer<?> renderer ) {
        return ParagraphPropertiesAccessor.getLineSpacingRelative( this );
    }

    /**
     * Evaluates the first line indent for the current record.
     * @param renderer the renderer
     * @return the indent in twips
     */
    int evalIndent( ReportRenderer<?> renderer ) {
        return ParagraphPropertiesAccessor.getFirstLineIndent( this );
    }

    // ---- text properties ----

    @Override
    public void setGlyphOrientation( int glyphOrientation ) throws IllegalArgumentException {
        // If the check throws, the old orientation stays.
        TextPropertiesHelper.checkGlyphOrientation( glyphOrientation );
        this.glyphOrientation = glyphOrientation;
    }

    @Override
    public int getGlyphOrientation() {
        return glyphOrientation;
    }

    @Override
    public void setTextRotation( int textRotation ) {
        // If the check throws, the old rotation stays.
        TextPropertiesHelper.checkTextRotation( textRotation );
        this.textRotation = textRotation;
    }

    @Override
    public int getTextRotation() {
        return textRotation;
    }

    @Override
    public FormulaField getTextRotationFormula() {
        return PropertyConstants.setPropertyDefault( textRotationFormula, Integer.valueOf( textRotation ) );
    }

    @Override
    public void setTextRotationFormula( FormulaField formula ) {
        // The token 1009 must match the case in setFormulaField, which assigns formulas by this
        // token when they are read back.
        textRotationFormula = initPropertyFormula( formula, 1009, "text rotation" );
    }

    @Override
    public FormulaField getGlyphOrientationFormula() {
        return PropertyConstants.setPropertyDefault( glyphOrientationFormula, Integer.valueOf( glyphOrientation ) );
    }

    @Override
    public void setGlyphOrientationFormula( FormulaField formula ) {
        // The token 1110 pairs with the glyph orientation case in setFormulaField.
        glyphOrientationFormula = initPropertyFormula( formula, 1110, "glyph orientation" );
    }

    // ---- paragraph properties ----

    @Override
    public int getFirstLineIndent() {
        return firstLineIndent;
    }

    @Override
    public void setFirstLineIndent( int indent ) {
        firstLineIndent = indent;
    }

    @Override
    public FormulaField getFirstLineIndentFormula() {
        return PropertyConstants.setPropertyDefault( firstLineIndentFormula, Integer.valueOf( firstLineIndent ) );
    }

    @Override
    public void setFirstLineIndentFormula( FormulaField formula ) {
        firstLineIndentFormula = initPropertyFormula( formula, 1062, "first line indent" );
    }

    @Override
    public int getLeftIndent() {
        return leftIndent;
    }

    @Override
    public void setLeftIndent( int indent ) {
        leftIndent = indent;
    }

    @Override
    public FormulaField getLeftIndentFormula() {
        return PropertyConstants.setPropertyDefault( leftIndentFormula, Integer.valueOf( leftIndent ) );
    }

    @Override
    public void setLeftIndentFormula( FormulaField formula ) {
        leftIndentFormula = initPropertyFormula( formula, 1063, "left indent" );
    }

    @Override
    public int getRightIndent() {
        return rightIndent;
    }

    @Override
    public void setRightIndent( int indent ) {
        rightIndent = indent;
    }

    @Override
    public FormulaField getRightIndentFormula() {
        return PropertyConstants.setPropertyDefault( rightIndentFormula, Integer.valueOf( rightIndent ) );
    }

    @Override
    public void setRightIndentFormula( FormulaField formula ) {
        rightIndentFormula = initPropertyFormula( formula, 1064, "right indent" );
    }

    @Override
    public void setLineSpacingAbsolute( int twips ) {
        lineSpacingAbsolute = twips;
        // Only one spacing mode is active: a real absolute value stores LINE_SPACING_ABSOLUTE as
        // the relative marker, and passing LINE_SPACING_RELATIVE resets the factor to 1.
        lineSpacingRelative = twips == LINE_SPACING_RELATIVE ? 1 : LINE_SPACING_ABSOLUTE;
    }

    @Override
    public int getLineSpacingAbsolute() {
        return lineSpacingAbsolute;
    }

    @Override
    public FormulaField getLineSpacingAbsoluteFormula() {
        return PropertyConstants.setPropertyDefault( lineSpacingAbsoluteFormula, Integer.valueOf( lineSpacingAbsolute ) );
    }

    @Override
    public void setLineSpacingAbsoluteFormula( FormulaField formula ) {
        // The two line spacing tokens, 121213 and 121212, must not be swapped with each other in
        // setFormulaField.
        lineSpacingAbsoluteFormula = initPropertyFormula( formula, 121213, "line spacing absolute" );
    }

    @Override
    public void setLineSpacingRelative( double factor ) {
        // The marker LINE_SPACING_ABSOLUTE, within 0.001, is read as factor 1; e.g. 1.5 stays 1.5,
        // and absolute spacing is switched off.
        lineSpacingRelative = Math.abs( factor - LINE_SPACING_ABSOLUTE ) < 0.001 ? 1 : factor;
        lineSpacingAbsolute = LINE_SPACING_RELATIVE;
    }

    @Override
    public double getLineSpacingRelative() {
        return lineSpacingRelative;
    }

    @Override
    public FormulaField getLineSpacingRelativeFormula() {
        return PropertyConstants.setPropertyDefault( lineSpacingRelativeFormula, Double.valueOf( lineSpacingRelative ) );
    }

    @Override
    public void setLineSpacingRelativeFormula( FormulaField formula ) {
        lineSpacingRelativeFormula = initPropertyFormula( formula, 121212, "line spacing relative" );
    }

    // ---- text interpretation ----

    @Override
    public int getTextInterpretation() {
        return textInterpretation;
    }

    @Override
    public void setTextInterpretation( int textInterpretation ) {
        // Both bounds are inclusive; every value from PLAIN_TEXT to MARKDOWN_COWORK is accepted.
        if( textInterpretation < PLAIN_TEXT || textInterpretation > MARKDOWN_COWORK ) {
            throw ValueExceptions.createIllegalValueException( "textInterpretation", textInterpretation, null );
        }
        this.textInterpretation = textInterpretation;
    }

    @Override
    public FormulaField getTextInterpretationFormula() {
        return PropertyConstants.setPropertyDefault( textInterpretationFormula, Integer.valueOf( textInterpretation ) );
    }

    @Override
    public void setTextInterpretationFormula( FormulaField formula ) {
        textInterpretationFormula = initPropertyFormula( formula, 1111, "text interpretation" );
    }

    @Override
    public void setBaseUrl( String baseUrl ) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public void setBaseUrlFormula( FormulaField formula ) {
        baseUrlFormula = initPropertyFormula( formula, 1112, "base url" );
    }

    @Override
    public FormulaField getBaseUrlFormula() {
        return PropertyConstants.setPropertyDefault( baseUrlFormula, baseUrl );
    }

    // ---- formulas ----

    @Override
    void setFormulaField( FormulaField formula ) {
        // Formulas read from the report file arrive here by property token; unknown tokens go to
        // the super class.
        switch( formula.propertyToken ) {
            case 1009:
                textRotationFormula = formula;
                break;
            case 1110:
                glyphOrientationFormula = formula;
                break;
            case 1062:
                firstLineIndentFormula = formula;
                break;
            case 1063:
                leftIndentFormula = formula;
                break;
            case 1064:
                rightIndentFormula = formula;
                break;
            case 121212:
                lineSpacingRelativeFormula = formula;
                break;
            case 121213:
                lineSpacingAbsoluteFormula = formula;
                break;
            case 1111:
                textInterpretationFormula = formula;
                break;
            case 1112:
                baseUrlFormula = formula;
                break;
            default:
                super.setFormulaField( formula );
        }
    }

    @Override
    public List<FormulaField> getPropertyFormulas() {
        // The list from the super class is extended in place, so it must be modifiable; the order
        // of the additions is fixed.
        List<FormulaField> list = super.getPropertyFormulas();
        list.add( getTextRotationFormula() );
        list.add( getGlyphOrientationFormula() );
        list.add( getFirstLineIndentFormula() );
        list.add( getLeftIndentFormula() );
        list.add( getRightIndentFormula() );
        list.add( getLineSpacingRelativeFormula() );
        list.add( getLineSpacingAbsoluteFormula() );
        list.add( getTextInterpretationFormula() );
        list.add( getBaseUrlFormula() );
        return list;
    }

    /**
     * A field element has no sub components.
     * @return null
     */
    @Override
    public List<? extends ReportComponent> getSubComponents() {
        // Callers get null, not an empty list.
        return null;
    }

    // ---- report file ----

    /**
     * Writes this element, as element of a cross tab header.
     * @param writer the output
     * @param indent the indent level
     */
    void writeTo( PrintWriter writer, int indent ) {
        writeContent( writer, indent );
    }

    @Override
    void writeContent( PrintWriter writer, int indent ) {
        String indentString = BaseUtils.getIndent( indent );
        int level = indent + 1;
        writer.print( indentString + "<" + XMLTag.Element.name() + ReportXmlWriter.attribute( "type", ElementType.FieldElement.name() )
                      + getPositionAndSizeXml() + ">\n" );
        writeCommonProperties( writer, level, Element.defaultProperties );
        writeBorderProperties( writer, level, Element.defaultProperties );
        writeHyperlinkProperties( writer, level );
        writeXml( writer, level );
        writeFormatProperties( writer, level );
        // Paragraph values are collected first so that the TextProperties element is written only
        // when one of them differs from its default.
        StringBuilder b = new StringBuilder();
        // The text properties go straight to the writer, ahead of the buffered paragraph values.
        TextPropertiesHelper.writeProperties( this, writer, level );
        int inner = level + 1;
        if( firstLineIndent != 0 ) {
            ReportXmlWriter.appendValueElement( b, inner, FieldAttribute.FirstLineIndent.name(), ReportXmlWriter.intToString( firstLineIndent ) );
        }
        if( leftIndent != 0 ) {
            ReportXmlWriter.appendValueElement( b, inner, FieldAttribute.LeftIndent.name(), ReportXmlWriter.intToString( leftIndent ) );
        }
        if( rightIndent != 0 ) {
            ReportXmlWriter.appendValueElement( b, inner, FieldAttribute.RightIndent.name(), ReportXmlWriter.intToString( rightIndent ) );
        }
        // At most one spacing is written: absolute wins, and relative is written only when it is
        // not 1.0.
        if( lineSpacingAbsolute != LINE_SPACING_RELATIVE ) {
            ReportXmlWriter.appendValueElement( b, inner, FieldAttribute.LineSpacingAbsolute.name(), ReportXmlWriter.intToString( lineSpacingAbsolute ) );
        } else if( lineSpacingRelative != 1.0 ) {
            ReportXmlWriter.appendValueElement( b, inner, FieldAttribute.LineSpacingRelative.name(), ReportXmlWriter.doubleToString( lineSpacingRelative ) );
        }
        if( textInterpretation != PLAIN_TEXT ) {
            ReportXmlWriter.appendValueElement( b, inner, FieldAttribute.TextInterpretation.name(), ReportXmlWriter.intToString( textInterpretation ) );
        }
        // A null base URL is left out.
        if( baseUrl != null ) {
            ReportXmlWriter.appendValueElement( b, inner, FieldAttribute.BaseUrl.name(), baseUrl );
        }
        // The fields are used, not the getters, so only formulas that were set are written.
        appendFormula( b, inner, firstLineIndentFormula, "first line indent" );
        appendFormula( b, inner, leftIndentFormula, "left indent" );
        appendFormula( b, inner, rightIndentFormula, "right indent" );
        appendFormula( b, inner, lineSpacingAbsoluteFormula, "line spacing absolute" );
        appendFormula( b, inner, lineSpacingRelativeFormula, "line spacing relative" );
        appendFormula( b, inner, textInterpretationFormula, "text interpretation" );
        appendFormula( b, inner, baseUrlFormula, "base url" );
        if( b.length() > 0 ) {
            writer.print( BaseUtils.getIndent( level ) + "<" + XMLTag.TextProperties.name() + ">\n" );
            writer.print( b );
            writer.print( BaseUtils.getIndent( level ) + "</" + XMLTag.TextProperties.name() + ">\n" );
        }
        if( field != null && field.groupTree ) {
            // the group name field of a cross tab header is written with its group
            field.writeXml( writer, level );
        } else if( field != null ) {
            // Any other field is written as a reference, which parseElement reads back through
            // XMLTag.Reference.
            StringBuilder ref = new StringBuilder();
            ReportXmlWriter.appendFieldReference( ref, level, field, "field" );
            writer.print( ref );
        }
        writer.print( indentString + "</" + XMLTag.Element.name() + ">\n" );
    }

    /**
     * Appends a property formula if it is set.
     * @param b the output
     * @param indent the indent level
     * @param formula the formula or null
     * @param name the name of the property
     */
    private static void appendFormula( StringBuilder b, int indent, FormulaField formula, String name ) {
        if( formula != null ) {
            formula.appendPropertyXml( b, indent, name );
        }
    }

    @Override
    public NodeParser parseElement( XMLTag group, String tag, Attributes atts, Map<String, Object> parserMap ) throws FatalParserException {
        XMLTag tagValue = XMLTag.getValueOf( tag );
        if( tagValue == XMLTag.Reference ) {
            Field ref = Fields.readFieldRef( atts, report );
            // A reference that cannot be resolved leaves the field unchanged.
            if( ref != null ) {
                setField( ref );
            }
            return null;
        }
        if( tagValue == XMLTag.Field && field != null && field.getGroup() != null ) {
            // the group of a cross tab header reads its field and properties
            return field.getGroup();
        }
        // Property formulas inside TextProperties go to the super class.
        if( group == XMLTag.TextProperties && tagValue != XMLTag.PropertyFormula ) {
            String value = atts.getValue( "value" );
            // A value element without a value is ignored.
            if( value == null ) {
                return null;
            }
            FieldAttribute attribute;
            try {
                // The tag is matched against the FieldAttribute names that writeContent writes, so
                // renaming a constant breaks reading report files already written.
                attribute = FieldAttribute.valueOf( tag );
            } catch( IllegalArgumentException e ) {
                // Tags that are not paragraph attributes are handed to TextPropertiesHelper.
                attribute = FieldAttribute.DefaultAttribute;
            }
            switch( attribute ) {
                case FirstLineIndent:
                    // A value that is not a number throws NumberFormatException.
                    firstLineIndent = Integer.parseInt( value );
                    break;
                case LeftIndent:
                    leftIndent = Integer.parseInt( value );
                    break;
                case RightIndent:
                    rightIndent = Integer.parseInt( value );
                    break;
                case LineSpacingAbsolute:
                    // The line spacing goes through the setters so the other spacing mode is reset
                    // as well.
                    setLineSpacingAbsolute( Integer.parseInt( value ) );
                    break;
                case LineSpacingRelative:
                    setLineSpacingRelative( Double.parseDouble( value ) );
                    break;
                case TextInterpretation:
                    textInterpretation = Integer.parseInt( value );
                    break;
                case BaseUrl:
                    baseUrl = value;
                    break;
                default:
                    return TextPropertiesHelper.parseAttribute( this, tag, atts );
            }
            return null;
        }
        return super.parseElement( group, tag, atts, parserMap );
    }
}

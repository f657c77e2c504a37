package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.list.PropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.util.ReportSourceUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * A header of a crosstab table.
 */
@PublicApi
public class CrossTabHeader implements NodeParser, Serializable {

    /**
     * Owns one row or column header of a crosstab. A header always has its own group. A null group
     * field marks the grand total header, and a field element exists only when a group field was
     * given or one was parsed or set later.
     */
    private final CrossTab table;

    private final CrossTabHeaderList headers;

    /** the group for the col/row */
    private final Group group;

    /**
     * Null for a header built without a group field, such as the grand total or an empty header.
     * getDisplayElement then falls back to the first text.
     */
    private FieldElement fieldElement;

    // this list may contain null, if no text then all next texts must be null
    private final List<@Nonnull Text> texts = new ArrayList<>();

    /** is the whole crosstab calculation hidden? */
    private boolean suppressTotal;

    private FormulaField suppressTotalFormula;

    /** flag indicates that this group and all parallel groups are hidden */
    private boolean suppressGroupLabel;

    /** Expression, defines the underlying condition to suppress the group name. */
    private FormulaField suppressGroupLabelFormula;

    /**
     * The background Color of the Element
     */
    private int backColor = -1;

    /**
     * Formula that evaluates the color of the background for this crosstab header.
     */
    private FormulaField backColorFormula;

    private int x, y, width, height;

    /**
     * Created on first request and then reused until clearLayoutElement drops it.
     */
    @Deprecated
    private Element layoutElement;

    /**
     * The passed field goes into the group, while the field element shows the group's name field.
     * The field element and its change listener are only set up when a field is given.
     */
    CrossTabHeader( CrossTab crossTab, CrossTabHeaderList headerList, Field group ) {
        this.table = crossTab;
        this.headers = headerList;
        this.group = new GroupImpl( crossTab.engine, crossTab );
        new GroupField( crossTab.engine, this.group ).groupTree = true;
        if( group != null ) {
            this.fieldElement = new FieldElement( crossTab.engine, crossTab.section );
            this.fieldElement.inCrossTab = true;
            this.fieldElement.setField( this.group.getGroupNameField() );
            this.group.setField( group );
            this.fieldElement.addPropertyChangeListener( crossTab.getChangeListener() );
        }
    }

    /**
     * Return true if this header belongs to the row part of the table.
     * 
     * @return if this header belongs to the row part of the table
     */
    public boolean isRow() {
        return this.headers.isRow();
    }

    /**
     * Get the cell in the table that should be drawn in the UI. In Layout it is the Text in the corner, in the CrossTab
     * body normall fieldElement.
     * 
     * @return the cell
     */
    @Nonnull
    Element getDisplayElement() {
        // A header without a field element can only show its text.
        if( fieldElement == null ) {
            return getText();
        }
        // The field element is shown when labels are indented or for the innermost (last) header.
        // Every outer header shows its text instead.
        if( headers.getIndentLabel() || headers.get( headers.size() - 1 ) == this ) {
            return fieldElement;
        }
        return getText();
    }

    /**
     * Get the x position of the element (in twips)
     * 
     * @return the x position of the element (in twips)
     */
    public int getX() {
        return x;
    }

    /**
     * Get the y position of the element (in twips)
     * 
     * @return the y position of the element (in twips)
     */
    public int getY() {
        return y;
    }

    /**
     * Get the width of the element (in twips)
     * 
     * @return the width of the element (in twips)
     */
    public int getWidth() {
        return width;
    }

    /**
     * Get the height of the element (in twips)
     * 
     * @return the height of the element (in twips)
     */
    public int getHeight() {
        return height;
    }

    void setX( int x ) {
        this.x = x;
    }

    void setY( int y ) {
        this.y = y;
    }

    void setWidth( int width ) {
        this.width = width;
    }

    void setHeight( int height ) {
        this.height = height;
    }

    /**
     * Expects at least four values in the order x, y, width, height, all in twips. Fewer values
     * throw ArrayIndexOutOfBoundsException.
     */
    void setBounds( int... bounds ) {
        this.x = bounds[0];
        this.y = bounds[1];
        this.width = bounds[2];
        this.height = bounds[3];
    }

    /**
     * Returns the cross tab of this header.
     * 
     * @return the cross tab
     */
    CrossTab getCrossTab() {
        return table;
    }

    /**
     * Get the layout Element that represent this header.
     * 
     * @return the Element that represent this header
     */
    @Deprecated
    Element getLayoutElement() {
        if( layoutElement == null ) {
            // The element type is fixed by the axis at the first call. Rows get a
            // CrossTabRowElement, columns a CrossTabHeaderElement.
            if( isRow() ) {
                layoutElement = new CrossTabRowElement( this, table.engine, table.section );
            } else {
                layoutElement = new CrossTabHeaderElement( this, table.engine, table.section, table );
            }
        }
        return layoutElement;
    }

    /**
     * Clear reference to layout Element.
     */
    @Deprecated
    void clearLayoutElement() {
        layoutElement = null;
    }

    /**
     * Set a new fieldElement for this header.
     * 
     * @param newValue the new fieldElement, never null
     */
    void setFieldElement( @Nonnull FieldElement newValue ) {
        // Marks the new element's field as a group-tree field and registers the crosstab change
        // listener, so size changes of the element reach the table.
        fieldElement = newValue;
        Field field = fieldElement.getField();
        if( field != null ) {
            field.groupTree = true;
        }
        fieldElement.addPropertyChangeListener( table.getChangeListener() );
    }

    /**
     * Set a Text element for the given index. Index 0 means the name of the group and all other means total for a
     * summary field.
     * 
     * @param index the index of the text element
     * @param text the text element for the given index
     */
    void setText( int index, @Nonnull Text text ) {
        List<Text> ts = texts;
        // Pads with nulls up to index, then appends or replaces. For example, with size 1,
        // setText(3, t) adds null at 1 and 2 and appends t at 3, while setText(0, t) replaces
        // entry 0.
        int size = ts.size();
        for( ; size < index; size++ ) {
            ts.add( null );
        }
        if( index >= size ) {
            ts.add( text );
        } else {
            ts.set( index, text );
        }

        // The listener is added on every call, including replacements.
        text.addPropertyChangeListener( table.getChangeListener() );
    }

    /**
     * Creates a new total Text.
     * 
     * @return a new total Text
     */
    private @Nonnull Text createTotalText() {
        Text text = new Text( table.engine, table.section );
        text.inCrossTab = true;
        // The label comes from the engine's locale, not from the report data.
        text.addParagraph().addTextPart( Msg.getMsg( table.engine.locale, "CTTotalText" ) );
        return text;
    }

    /**
     * Should this part of the crosstab be suppressed.
     * 
     * @return should this part of the crosstab be suppressed.
     */
    public boolean getSuppressTotal() {
        return suppressTotal;
    }

    /**
     * Get the formula that evaluates if this part of the crosstab should be suppressed.
     * 
     * @return the formula
     */
    public @Nullable FormulaField getSuppressTotalFormula() {
        return PropertyConstants.setPropertyDefault( suppressTotalFormula, getSuppressTotal() );
    }

    /**
     * Set if this part of the crosstab should be suppressed.
     * 
     * @param newValue if this part of the crosstab should be suppressed
     */
    public void setSuppressTotal( boolean newValue ) {
        this.suppressTotal = newValue;
    }

    /**
     * Set the formula that evaluates if this part of the crosstab should be suppressed.
     * 
     * @param newFormula the formula
     */
    public void setSuppressTotalFormula( FormulaField newFormula ) {
        // The previous formula is reset before it is replaced. Token 452 and the name
        // "suppressGroupTotal" must match parsePropertyAttributes and writeProperties, or the
        // formula is lost on a save and load round trip.
        FormulaField.resetField( this.suppressTotalFormula );
        this.suppressTotalFormula = Element.preparePropertyFormula( newFormula, 452, "suppressGroupTotal", null );
    }

    /**
     * Set if this group and all its parallel groups (in the header tree) are hidden.
     * 
     * @param newValue if this group and all its parallel groups are hidden
     */
    public void setSuppressGroupLabel( boolean newValue ) {
        this.suppressGroupLabel = newValue;
    }

    /**
     * Set the Expression, defines the underlying condition to suppress the group name.
     * 
     * @param newFormula a formula the defines the underlying condition to suppress the group name
     */
    public void setSuppressGroupLabelFormula( FormulaField newFormula ) {
        // Token 451 and "suppressGroupLabel" must match the parser case and the name written in
        // writeProperties.
        FormulaField.resetField( this.suppressGroupLabelFormula );
        this.suppressGroupLabelFormula = Element.preparePropertyFormula( newFormula, 451, "suppressGroupLabel", null );
    }

    /**
     * Return if this group and all its parallel groups (in the header tree) are hidden.
     * 
     * @return if this group and all its parallel groups are hidden
     */
    public boolean getSuppressGroupLabel() {
        return suppressGroupLabel;
    }

    /**
     * Return the formula that defines the underlying condition to suppress the group name.
     * 
     * @return the formula
     */
    public @Nullable FormulaField getSuppressGroupLabelFormula() {
        return PropertyConstants.setPropertyDefault( suppressGroupLabelFormula, getSuppressGroupLabel() );
    }

    /**
     * Get the group that is contained in this header cell.
     * 
     * @return the field or null, if this is the grand total header
     */
    public @Nullable Group getGroup() {
        // The group object is never null here. A null field is what reports this header as the
        // grand total.
        if( group.getField() == null ) {
            return null;
        }
        return group;
    }

    /**
     * Get the group that is contained in this header cell.
     * 
     * @return the field or null, if this is the grand total header
     */
    public @Nullable Field getField() {
        return group.getField();
    }

    /**
     * Set the field that hold the values for this group.
     * 
     * @param field hold the values for this group
     */
    public void setField( Field field ) {
        group.setField( field );
    }

    /**
     * Get the text for of this column/row
     * 
     * @return text for of this column/row
     */
    public @Nonnull Text getText() {
        return getText( 0 );
    }

    /**
     * Get the nth total text for this column/row.
     * 
     * @param sumIdx the index the summary
     * @return total text for this summary
     */
    public @Nonnull Text getText( int sumIdx ) {
        List<Text> ts = texts;
        int textSize = ts.size();

        // the header group has no text so lazy create a text for this summary header this should make the creation and
        // comparation with old reports easyer
        if( sumIdx >= textSize && sumIdx < getSummaryLabelCount() ) {
            // fill the text list,
            while( sumIdx >= ts.size() ) {
                // Goes through setText so each created total text also gets the change listener.
                // For example, with a label count of 3 and one stored text, getText(2) creates
                // texts at 1 and 2.
                setText( ts.size(), createTotalText() );
            }
        }

        // An index at or above both the list size and getSummaryLabelCount() is not filled and
        // throws IndexOutOfBoundsException.
        return ts.get( sumIdx );
    }

    /**
     * Gets the number of labels ( aTextBlock defines how many totals are shown in one group )
     * 
     * @return the number
     */
    int getSummaryLabelCount() {
        // More than one label exists only with separate labels per summary value and when the
        // header's axis is not the summary direction. For example, a row header with vertical
        // summaries and 3 summary fields gives 3 labels. With 0 summary fields it still gives 1.
        CrossTabOptions options = table.getOptions();
        if( options.getSeparateLabelPerSummaryValue() ) {
            boolean horizontalSummary = options.getSummaryHorizontal();
            if( headers.isRow() != horizontalSummary ) {
                return Math.max( 1, table.getBody().getSummaryFieldsCount() );
            }
        }
        return 1;
    }

    /**
     * Get the element that represent the header name.
     * 
     * @return the element that represent the header name
     */
    public @Nullable FieldElement getFieldElement() {
        // This getter refreshes the element's field before returning it.
        if( fieldElement != null ) {
            fieldElement.updateField();
        }
        return fieldElement;
    }

    /**
     * Set new background Color for the Element.
     *
     * @param backgroundColor backgroundColor of the Element.
     */
    public void setBackColor( int backgroundColor ) {
        this.backColor = backgroundColor;
    }

    /**
     * Get the Background Color.
     *
     * @return the background color
     */
    public int getBackColor() {
        return backColor;
    }

    /**
     * Set new Formula for the color of the background.
     *
     * @param formula that evaluates the color of the background.
     */
    public void setBackColorFormula( FormulaField formula ) {
        FormulaField.resetField( this.backColorFormula );
        // Token 1073 and "background color" must match the parser case and writeBorderProperties.
        this.backColorFormula = Element.preparePropertyFormula( formula, 1073, "background color", null );
    }

    /**
     * Get the Formula that evaluates the color of the background.
     *
     * @return the formula
     */
    public @Nullable FormulaField getBackColorFormula() {
        return PropertyConstants.setPropertyDefault( backColorFormula, getBackColor() );
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // Methods for NodeParser interface:

    @Override
    public boolean isDOMParser() {
        return false;
    }

    @Override
    public void parseDOM( Node node, Map<String, Object> parsers ) throws FatalParserException {
        // nothing to do
    }

    @Override
    public NodeParser parseElement( XMLTag xmlTag, String qName, Attributes attributes, Map<String, Object> parsers )
            throws FatalParserException {
        // ignore further child in properties
        if( xmlTag != null ) {
            // Property container tags are checked first. Border, row and column property tags are
            // handled by parsePropertyAttributes, Common and Hyperlink properties get no parser,
            // and any other tag falls through to the qName dispatch below.
            switch( xmlTag ) {
                case CommonProperties:
                    return null;
                case BorderProperties:
                case CrossTabRowProperties:
                case CrossTabColumnProperties:
                    // handle properties as parser
                    return parsePropertyAttributes( qName, attributes );
                case HyperlinkProperties:
                    return null;
                default:
            }
        }

        XMLTag valueOf = XMLTag.getValueOf( qName );
        switch( valueOf ) {
            case Element:
                // Bounds are read before the type check, so they are taken even for element types
                // that are not handled here.
                int[] bounds = ReportSourceUtils.parsePositions( attributes );
                String type = attributes.getValue( "type" );
                // An Element tag without a type attribute creates nothing.
                if( type != null ) {
                    Element.ElementType elementType = Element.ElementType.defaultElementType;
                    try {
                        // An unknown type name is logged and treated as defaultElementType instead
                        // of aborting the parse.
                        elementType = Element.ElementType.valueOf( type );
                    } catch( IllegalArgumentException e ) {
                        BaseUtils.printStackTrace( e );
                    }
                    switch( elementType ) {
                        case Text:
                            Text newText = new Text( table.engine, table.section );
                            applyBounds( newText, bounds );
                            // Texts are appended in document order, so the first Text becomes
                            // index 0 (the group name) and the following ones become the summary
                            // totals. writeTo writes them in the same order.
                            setText( texts.size(), newText );
                            return newText;
                        case FieldElement:
                            try {
                                // with group field we don't have the field for group
                                fieldElement = new FieldElement( table.engine, table.section );
                                // The placeholder field is tied to this header's group.
                                // parseEndElement replaces it with the group name field once the
                                // element closes.
                                Field field = new Fields.UnknownField();
                                fieldElement.setField( field );
                                field.setGroup( group );
                                applyBounds( fieldElement, bounds );
                                fieldElement.updateField();
                                fieldElement.addPropertyChangeListener( table.getChangeListener() );
                                return fieldElement;
                            } catch( Exception ex ) {
                                // A failure while building the field element is only logged, and
                                // no parser is returned for this element.
                                BaseUtils.printStackTrace( ex );
                            }
                    }
                }
                break;
        }
        return null;
    }

    /**
     * Each bound is clamped to at least 0. For example, {-15, 40, 800, -1} becomes x 0, y 40,
     * width 800, height 0. Needs at least four entries.
     */
    private void applyBounds( Element e, int[] bounds ) {
        // values can be negative, so ensure
        e.setX( Math.max( bounds[0], 0 ) );
        e.setY( Math.max( bounds[1], 0 ) );
        e.setWidth( Math.max( bounds[2], 0 ) );
        e.setHeight( Math.max( bounds[3], 0 ) );
        e.inCrossTab = true;
    }

    @Override
    public void parseEndElement( XMLTag xmlTag, String qName, Map<String, Object> parsers ) throws FatalParserException {
        // Runs at the end of every Element tag. Any field left on the field element, such as the
        // UnknownField placeholder, is swapped for the group's name field.
        if( XMLTag.getValueOf( qName ) == XMLTag.Element && fieldElement != null && fieldElement.field != null ) {
            fieldElement.setField( group.getGroupNameField() );
        }
    }

    @Override
    public void parseText( String textString, Map<String, Object> parsers ) {
        // nothing to do
    }

    private NodeParser parsePropertyAttributes( String qName, Attributes attributes ) {
        String propertyValue = attributes.getValue( "value" );
        // parse only known attributes at the moment
        CrossTab.CrossTabAttribute borderAttribute;
        // Only attribute names known to CrossTabAttribute are read. Unknown names become
        // DefaultAttribute and fall through to the default branch.
        try {
            borderAttribute = CrossTab.CrossTabAttribute.valueOf( qName );
        } catch( IllegalArgumentException iae ) {
            // ok other attributes are not interesting
            borderAttribute = CrossTab.CrossTabAttribute.DefaultAttribute;
        }

        // The formula is created empty and returned as the parser for its own content. Without a
        // propertyType, or with a token other than 451, 452 or 1073, it is parsed but not attached
        // to this header.
        if( borderAttribute == CrossTab.CrossTabAttribute.PropertyFormula ) {
            FormulaField formulaField = new FormulaField( table.engine );
            formulaField.setFormulaType( 3 );
            formulaField.valueType = -1;
            String type = attributes.getValue( "propertyType" );
            if( type != null ) {
                switch( PropertyConstants.toToken( type ) ) {
                    case 451:
                        setSuppressGroupLabelFormula( formulaField );
                        break;
                    case 452:
                        setSuppressTotalFormula( formulaField );
                        break;
                    case 1073:
                        setBackColorFormula( formulaField );
                        break;
                    default:
                        break;
                }
            }
            return formulaField;
        }

        // Plain properties need a "value" attribute. Without it the tag is skipped.
        if( propertyValue == null ) {
            return null; // no attribute of interest
        }

        // all properties of this element
        switch( borderAttribute ) {
            // Boolean.parseBoolean yields true only for "true" in any letter case. Every other
            // value, including a misspelling, gives false.
            case SuppressGroupLabel:
                suppressGroupLabel = Boolean.parseBoolean( propertyValue );
                break;
            case SuppressSubTotal:
                suppressTotal = Boolean.parseBoolean( propertyValue );
                break;
            case BackgroundColor:
                // A value that is not an integer throws NumberFormatException out of the parser.
                backColor = Integer.parseInt( propertyValue );
                break;
            default:
                break;
        }
        return null; // pass parsing down to children
    }

    // ///////////////////////////////////////////////////////////////////////////////////
    // Methods for parsing happen after reading of whole report:

    void setReferences() {
        if( fieldElement != null ) {
            fieldElement.setReferences();
        }
        for( Text elem: texts ) {
            elem.setReferences();
        }
        group.setReferences();
    }

    void resetReferences() {
        if( fieldElement != null ) {
            // If no group field was read, it is recovered from the field inside the field
            // element's GroupField. If that inner field is also missing, an UnknownField is used
            // and a parser warning is added to the engine.
            if( group.getField() == null ) {
                // group for the col/row was not set
                Field field = fieldElement.getField();
                if( field instanceof GroupField ) {
                    Field newField = field.getField();
                    if( newField == null ) {
                        newField = new Fields.UnknownField();
                        ReportException ex = ReportExceptionFactory.createReportException( //
                                ReportErrorCode.Parser_Misc_Warning, "Crosstab column/row field not readed." );
                        table.engine.addWarning( ex );
                    }
                    group.setField( newField );
                }
            }
            fieldElement.resetReferences();
        }
        for( Text elem: texts ) {
            elem.resetReferences();
        }
        group.resetReferences();
    }

    /**
     * Add all formulas of this header to the given list.
     * 
     * @param list list witch to add all formulas
     */
    void collectFormulas( @Nonnull List<FormulaField> list ) {
        // The getters may return null, so the list can receive null entries and callers must allow
        // for them.
        list.add( getBackColorFormula() );
        list.add( getSuppressTotalFormula() );
        list.add( getSuppressGroupLabelFormula() );

        if( group != null ) {
            list.add( group.getGroupNameFormula() );
            list.add( group.getGroupDirectionFormula() );

            SpecifiedOrder specifiedOrder = group.getSpecifiedOrder();
            // Each formula of a specified order is collected, one per order entry.
            if( specifiedOrder != null && specifiedOrder.getCount() > 0 ) {
                for( int i = 0; i < specifiedOrder.getCount(); i++ ) {
                    list.add( specifiedOrder.getFormulaField( i ) );
                }
            }
        }
    }

    private void writeProperties( PrintWriter writer, int depth ) {
        String indent = BaseUtils.getIndent( depth );
        depth++;
        StringBuilder data = new StringBuilder();
        // Element Properties
        ReportXmlWriter.appendValueElement( data, depth, CrossTab.CrossTabAttribute.SuppressGroupLabel.name(),
                                            ReportXmlWriter.booleanToString( suppressGroupLabel ) );
        // Attribute names and formula names here must match what parsePropertyAttributes reads
        // back.
        if( suppressGroupLabelFormula != null ) {
            suppressGroupLabelFormula.writePropertyFormula( data, depth, "suppressGroupLabel" );
        }
        ReportXmlWriter.appendValueElement( data, depth, CrossTab.CrossTabAttribute.SuppressSubTotal.name(),
                                            ReportXmlWriter.booleanToString( suppressTotal ) );
        if( suppressTotalFormula != null ) {
            suppressTotalFormula.writePropertyFormula( data, depth, "suppressGroupTotal" );
        }

        if( data.length() > 0 ) {
            // The tag name depends on the axis. It must be one of the tags parseElement routes to
            // parsePropertyAttributes.
            String tag = isRow() ? "CrossTabRowProperties" : "CrossTabColumnProperties";
            writer.print( indent + "<" + tag + ">\n" );
            writer.print( data );
            writer.print( indent + "</" + tag + ">\n" );
        }
    }

    //
    // Codegenerator
    //

    private String getTypeAsString() {
        return isRow() ? "CrosstabRow" : "CrosstabColumn";
    }

    /**
     * Write the border properties of this Element. This includes the Background Color.
     * 
     * @param writer the writer to write to
     * @param depth the current depth
     * @param elementTypeSpecificProperties the specific element type properties
     */
    private void writeBorderProperties( PrintWriter writer, int depth, PropertyMap elementTypeSpecificProperties ) {
        String indent = BaseUtils.getIndent( depth );
        depth++;
        StringBuilder data = new StringBuilder();
        // The color is only written when it differs from the default in the given property map. A
        // set formula is always written.
        if( !elementTypeSpecificProperties.isDefaultValue( 1073, getBackColor() ) ) {
            ReportXmlWriter.appendValueElement( data, depth, Element.BorderAttribute.BackgroundColor.name(),
                                                ReportXmlWriter.intToString( getBackColor() ) );
        }
        if( backColorFormula != null ) {
            backColorFormula.writePropertyFormula( data, depth, "background color" );
        }
        // The whole BorderProperties block is omitted when nothing was appended.
        if( data.length() > 0 ) {
            writer.print( indent + "<BorderProperties>\n" );
            writer.print( data.toString() );
            writer.print( indent + "</BorderProperties>\n" );
        }
    }

    /**
     * Turns the header from a row into a column or back: the widths and heights of its texts and its field
     * element are swapped.
     */
    void swapOrientation() {
        for( Text text : texts ) {
            int w = text.getWidth();
            text.setWidth( text.getHeight() );
            text.setHeight( w );
        }
        if( fieldElement != null ) {
            int w = fieldElement.getWidth();
            fieldElement.setWidth( fieldElement.getHeight() );
            fieldElement.setHeight( w );
        }
    }

    /**
     * Inserts a label text.
     *
     * @param index the index of the text
     * @param text the text
     */
    void addText( int index, @Nonnull Text text ) {
        texts.add( index, text );
    }

    /**
     * Keeps the label texts with the given indexes, in the given order.
     *
     * @param fieldIndexes the indexes of the texts
     */
    void setFieldIndexes( int... fieldIndexes ) {
        List<Text> old = new ArrayList<>( texts );
        texts.clear();
        for( int index : fieldIndexes ) {
            if( index >= 0 && index < old.size() ) {
                texts.add( old.get( index ) );
            }
        }
    }

    /**
     * Writes the bounds, the properties, the label texts and the field element. The child order
     * and text order must stay readable by parseElement.
     */
    void writeTo( PrintWriter writer, int depth ) {
        String indent = BaseUtils.getIndent( depth );
        depth++;
        writer.print( indent + "<Element" + ReportXmlWriter.attribute( "type", getTypeAsString() )
                + ReportXmlWriter.attribute( "x_position", ReportXmlWriter.intToString( getX() ) )
                + ReportXmlWriter.attribute( "y_position", ReportXmlWriter.intToString( getY() ) )
                + ReportXmlWriter.attribute( "width", ReportXmlWriter.intToString( getWidth() ) )
                + ReportXmlWriter.attribute( "height", ReportXmlWriter.intToString( getHeight() ) ) + ">\n" );
        writeProperties( writer, depth );
        writeBorderProperties( writer, depth, CrossTab.defaultProperties );

        // Summary text elements
        int textCount = getSummaryLabelCount();
        // Missing or null entries up to getSummaryLabelCount() are created as total texts, as getText
        // does. Texts beyond that count are not written.
        for( int i = 0; i < textCount; i++ ) {
            Text text = i < texts.size() ? texts.get( i ) : null;
            if( text == null ) {
                text = createTotalText();
                setText( i, text );
            }
            text.writeContent( writer, depth );
        }
        if( fieldElement != null ) {
            fieldElement.writeTo( writer, depth + 1 );
        }

        writer.print( indent + "</Element>\n" );
    }
}

package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.list.IntStack;
import com.inet.lib.list.StringIntMap;
import com.inet.report.list.PropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Any element of a section.
 * <p>
 * This can be a line, a picture, a box, a text field or a database field.<br>
 * You can position the element inside the section.
 * <p>
 */
@PublicApi
public abstract class Element extends ReportComponent implements GeneralProperties, BorderProperties, Cloneable
{
    /**Defines element type constant for element of class {@link Text}. */
    public static final int TEXT = 35;

    /**Defines element type constant for element of class {@link FieldElement}. */
    public static final int FIELD = 36;

    /**Defines element type constant for element of class {@link Line}. */
    public static final int LINE = 37;

    /**Defines element type constant for element of class {@link Box}. */
    public static final int BOX = 38;

    /**Defines element type constant for element of class {@link Chart}. */
    public static final int CHART = 42;

    /**Defines element type constant for element of class {@link Picture}. */
    public static final int PICTURE = 46;

    /**Defines element type constant for element of class {@link Subreport}. */
    public static final int SUBREPORT = 39;

    /**Defines element type constant for element of class {@link BlobField}. */
    public static final int DATABASE_PICTURE = 48;

    /**Defines element type constant for element of class {@link Crosstab}. */
    public static final int CROSSTAB = 49;

    /**
     * Defines element type constant for element of class {@link CrosstabSection}, {@link CrosstabColumn}
     * and {@link CrosstabRow}
     */
    public static final int CROSSTABSECTION = 69;

    /**Defines element type constant for element of class {@link Paragraph}. */
    public static final int PARAGRAPH = 58;

    /**Defines element type constant for element of class {@link TextPart}. */
    public static final int TEXTPART = 59;

    /**Defines element type constant for element of class {@link FieldPart}. */
    public static final int FIELDPART = 60;

    /**Defines element type constant for element of class {@link JavaBean}. */
    public static final int JAVABEAN = 68;

    /**Defines element type constant for element of class {@link SignatureForm}. */
    public static final int SIGNATURE = 70;

    /**Defines element type constant for element of class {@link FormField}. */
    public static final int FORMFIELD = 71;

    /**Defines element type constant for element of class {@link InteractiveSorting}. */
    public static final int INTERACTIVE_SORTING = 72;

    /** index of this element, set to -2 on construction */
    int index;

    /** = Field to display or null */
    Field field;

    transient Object renderCache;
    transient Object layoutCache;

    /**
     * is this element inside a cross tab
     */
    boolean inCrossTab;

    /** = parent element */
    Element parentElement = null;

    boolean reserved;

    Section section; // the containing section
    transient ArrayList<RDC.ElementRemoveListener> removeListeners;

    /**
     * Transient rendering state of this element.
     */
    transient PageBreakInfo styleState;

    /** = Object needs recalculation */
    transient boolean dirty;

    /** formula of the suppress if duplicated property */
    FormulaField suppressIfDuplicatedFormula;

    /** suppress if duplicated property */
    boolean suppressIfDuplicated;

    /** formula of the horizontal alignment */
    FormulaField horAlignFormula;

    /** horizontal alignment */
    int horAlign;

    /** vertical alignment */
    private int verAlign = 1;

    /** formula of the vertical alignment */
    private FormulaField verAlignFormula;

    /** formula of the can grow property */
    FormulaField canGrowFormula;

    /** can grow property */
    boolean canGrow;

    /** maximum grow count */
    int canGrowCount;

    /**
     * This is the property default map that lets you check the default values for your field types.
     */
    static final PropertyMap defaultProperties = new PropertyMap();
    static
    {
        defaultProperties.put( 1006, Boolean.FALSE );
        defaultProperties.put( 1007, Boolean.TRUE );
        defaultProperties.put( 1073, new Integer( -1 ) );
        defaultProperties.put( 1806, Integer.valueOf( 1 ) );
    }

    /** formula of the close border on page break property */
    FormulaField closeBorderOnPageBreakFormula;

    /** close border on page break property */
    boolean closeBorderOnPageBreak = true;

    /** formula of the tool tip text */
    FormulaField toolTipsTextFormula;

    /** tool tip text */
    String toolTipsText;

    /** minimum size */
    int sizeMin;

    /** maximum size */
    int sizeMax;

    /** formula of the hyperlink URL */
    FormulaField hyperlinkUrlFormula;

    /** hyperlink URL */
    String hyperlinkUrl = "";

    /**
     * This is the property default map that lets you check the default values for your property types.
     */
    private static final PropertyMap defaultUrls = new PropertyMap();
    static
    {
        defaultUrls.put( 1098, "" );
    }

    /** text formula */
    FormulaField textFormula = null;

    int crossTabIndex;

    /**
     * Formula to define a manual format that will be used instead of the default format string of the element (if available).
     */
    FormulaField manualFormatFormula = null;

    /**
     * This is the property default map that lets you check the default values for your number types.
     */
    static final PropertyMap defaultNumberProperties = new PropertyMap();
    static
    {
        defaultNumberProperties.put( 121212, new Double( 1.0 ) );
        defaultNumberProperties.put( 121213, new Integer( Integer.MIN_VALUE ) );
    }

    boolean autoSize;

    int rotationAngle;

    int styleName; // = Stores the style

    String bookmark;

    int zPosition; // = Z-Position

    int groupIndex = -1;

    String groupName = "";

    int leftLineStyle; // Border style left

    /** formula of the left border style */
    FormulaField leftLineStyleFormula = null;

    int rightLineStyle; // Right lines...

    /** formula of the right border style */
    FormulaField rightLineStyleFormula = null;

    int topLineStyle; // Top lines...

    /** formula of the top border style */
    FormulaField topLineStyleFormula = null;

    int bottomLineStyle; // Bottom lines...

    /** formula of the bottom border style */
    FormulaField bottomLineStyleFormula = null;

    boolean dropShadow; // if true, a drop shadow will be painted

    boolean tightHorizontal;

    boolean printable;

    int foreColor; // = variable for setForeColor

    FormulaField foreColorFormula = null;

    int defaultHeight = 20; // default height

    FormulaField tightHorizontalFormula = null;

    /** formula of the drop shadow property */
    FormulaField dropShadowFormula = null;

    transient IntStack listStackCache = null;

    transient IntStack bulletValueStack = null;

    /**
     * Creates an element of the given type inside the given section.
     *
     */
    Element( int elementType, RendererBase rep, Section sect )
    {
        super( elementType, rep );
        // -2 marks an element whose index has not been assigned yet.
        index = -2;
        section = sect;
    }

    /**
     * Creates an element of the given type without a section.
     */
    protected Element( int elementType, RendererBase rep )
    {
        this( elementType, rep, null );
    }

    /**
     * Copy this element
     *
     * @return a copy of this element
     * @throws ReportException If something went wrong.
     */
    public Object copy() throws ReportException
    {
        // Each group field's array position is stored in cachedIndex before serialising, so that
        // content written by writeContent can refer to groups by their current index.
        if( report.groupFields != null )
        {
            GroupField[] groups = report.groupFields;
            for( int i = 0; i < groups.length; i++ )
            {
                groups[i].cachedIndex = i;
            }
        }
        // The copy is the element's UTF-8 XML content returned as a byte array, not an Element
        // instance. For the base class writeContent writes nothing, so the array is empty.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        UTF8StreamWriter out = new UTF8StreamWriter( b );
        PrintWriter writer = new PrintWriter( out );
        writeContent( writer, 0 );
        // Flushing is required: without it, buffered characters would still be in the writers when
        // the byte array is taken.
        writer.flush();
        return b.toByteArray();
    }

    /**
     * Subclasses overwrite this method to write their content into the output stream.
     *
     * @param writer where to write to
     * @param indent indent level
     */
    void writeContent( PrintWriter writer, int indent )
    {
        // the base class does not have content
    }

    /**
     * Evaluates the keep together property of this element.
     *
     * @return false for elements in footer sections, otherwise the evaluated keep together value
     */
    @Override
    boolean evaluateVisibility( ReportRenderer rep )
    {
        // Elements in sections of type 25 or 26 always report false. For every other section,
        // including when no section is set, the keep together formula or flag decides.
        if( section != null && ( section.type == 25 || section.type == 26 ) )
        {
            return false;
        }
        return FormulaEvaluator.evalBooleanProperty( keepTogetherFormula, keepTogether, field );
    }

    /**
     * Returns a String describing the contents of this element.
     *
     * @return a String describing the contents of this element.
     */
    @Override
    public String paramString()
    {
        return "Element type: " + getTypeAsString() + " @(" + x + "," + y + "):" + width + "x" + height;
    }

    /**
     * Returns the {@link com.inet.report.Field} object used in this element. May return null.
     *
     * @return See method description.
     */
    public Field getField()
    {
        return field;
    }

    /**
     * Sets the field object. Only usable for {@link com.inet.report.Element#FIELD} type. Always use the a new field
     * object (copy) for every element.
     *
     * @param newField The field to set
     */
    public void setField( Field newField )
    {
        // The old field is unregistered before the new one is registered, so the element is held
        // by at most one field at a time. Passing the same field again removes the registration
        // and then adds it back.
        if( field != null )
        {
            field.removeReferenceHolder( this );
        }
        field = newField;
        if( field != null )
        {
            field.addReferenceHolder( this );
        }
    }

    /**
     * Returns the parent.
     *
     * @return See method description.
     */
    public Object getParent()
    {
        return section;
    }

    /**
     * Returns the engine associated with this element.
     *
     * @return See method description.
     */
    public Engine getEngine()
    {
        return report.getEngine();
    }

    /**
     * Returns the z-index of this element. The index determines the z-order of all elements. Elements with a lower
     * z-order will be visible below other elements.
     *
     * @return The z-index of this element.
     */
    @Override
    public int indexOf()
    {
        // This requires a section: for an element without one, this throws NullPointerException.
        return section.getElementList().indexOf( this );
    }

    /**
     * Sets the z-index for this element.
     *
     * @param index new z-index of this element
     * @throws ReportException if the section cannot move the element
     * @see Section#getElementCount
     */
    public void setIndex( int index ) throws ReportException
    {
        // The move is delegated to the section, which also needs to be non-null.
        section.setElementIndex( this, index );
    }

    /**
     * Gets a String representation of the element type.
     *
     * @return String representation of the element type
     */
    public String getTypeAsString()
    {
        // Codes 50, 51 and 52 have no named constant here but must keep the same names as in
        // registerTypeNames so that type names read back correctly. SIGNATURE, FORMFIELD and
        // CROSSTABSECTION fall to "unknown".
        switch( type )
        {
            case LINE:
                return "Line";
            case BOX:
                return "Box";
            case TEXT:
                return "Text";
            case FIELD:
                return "FieldElement";
            case PICTURE:
                return "Picture";
            case DATABASE_PICTURE:
                return "BlobField";
            case SUBREPORT:
                return "Subreport";
            case CHART:
                return "Diagram";
            case CROSSTAB:
                return "Crosstab";
            case 50:
                return "CrosstabCell";
            case 51:
                return "CrosstabRow";
            case 52:
                return "CrosstabColumn";
            case JAVABEAN:
                return "JavaBean";
            case PARAGRAPH:
                return "Paragraph";
            case TEXTPART:
                return "TextPart";
            case FIELDPART:
                return "FieldPart";
            case INTERACTIVE_SORTING:
                return ElementType.InteractiveSorting.name();
            default:
                return "unknown";
        }
    }

    /**
     * Append all needed attributes for x,y,w,h
     *
     * @return the position and size attributes
     */
    String getPositionAndSizeXml()
    {
        return ReportXmlWriter.attribute( "x_position", ReportXmlWriter.intToString( x ) ) +
                ReportXmlWriter.attribute( "y_position", ReportXmlWriter.intToString( y ) ) +
                ReportXmlWriter.attribute( "width", ReportXmlWriter.intToString( width ) ) +
                ReportXmlWriter.attribute( "height", ReportXmlWriter.intToString( height ) );
    }

    /**
     * Writes the horizontal alignment if it is not the default.
     *
     * @param writer for output
     * @param indent indent value
     */
    void writeHorAlignment( PrintWriter writer, int indent )
    {
        StringBuilder b = new StringBuilder();
        writeHorAlignment( b, indent, defaultProperties );
        writer.print( b );
    }

    void writeHorAlignment( StringBuilder b, int indent, PropertyMap defaultProperties )
    {
        if( !defaultProperties.isDefaultInt( 1003, horAlign ) )
        {
            ReportXmlWriter.appendValueElement( b, indent, ElementAttribute.HorizontalAlign.name(),
                                                ReportXmlWriter.intToString( horAlign ) );
        }
    }

    /**
     * Writes string properties.
     *
     * @param writer for output
     * @param indent indent value
     */
    void writeStringProperties( PrintWriter writer, int indent )
    {
        String indentString = BaseUtils.getIndent( indent );
        indent++;
        StringBuilder b = new StringBuilder();
        appendStringProperties( b, indent );
        if( b.length() > 0 )
        {
            writer.print( indentString + "<StringProperties>\n" );
            // The wrapper is written only when a subclass appended content.
            writer.print( b.toString() );
            writer.print( indentString + "</StringProperties>\n" );
        }
    }

    /**
     * Writes out additional string information into the given StringBuilder. This StringBuilder will be wrapped into
     * properties start and end tags. This method allows subclasses to add additional string properties.
     *
     * @param b output
     * @param indent indent value
     */
    void appendStringProperties( StringBuilder b, int indent )
    {
    }

    void applyCommonProperty( int key, String value )
    {
        // Add here support for more but not all format properties.
        switch( key )
        {
            case 1007:
                closeBorderOnPageBreak = Boolean.valueOf( value ).booleanValue();
                break;
            case 1073:
                setBackColor( Integer.parseInt( value ) );
                break;
            case 1076:
                dropShadow = Boolean.valueOf( value ).booleanValue();
                break;
            case 1103:
                // One stored size value sets both the minimum and the maximum.
                sizeMin = sizeMax = Integer.parseInt( value );
                break;
        }
    }

    void applyStringProperty( int key, String value )
    {
        // Add here support for more but not all format properties.
        switch( key )
        {
            case 1098:
                hyperlinkUrl = value;
                break;
            default:
        }
    }

    void applyIntProperty( int key, String value )
    {
        // Add here support for more but not all format properties.
        switch( key )
        {
            case 1001:
                suppress = Boolean.valueOf( value ).booleanValue();
                break;
            case 1002:
                suppressIfDuplicated = Boolean.valueOf( value ).booleanValue();
                break;
            case 1003:
                horAlign = Integer.parseInt( value );
                break;
            case 1004:
                canGrow = Boolean.valueOf( value ).booleanValue();
                break;
            case 1005:
                canGrowCount = Integer.parseInt( value );
                break;
            case 1006:
                keepTogether = Boolean.valueOf( value ).booleanValue();
                break;
            case 1007:
                closeBorderOnPageBreak = Boolean.valueOf( value ).booleanValue();
                break;
            case 1008:
                // A null or empty value keeps the previous tool tip instead of clearing it.
                if( value != null && value.length() > 0 )
                {
                    toolTipsText = value;
                }
                break;
            case 1009:
                if( this instanceof TextProperties )
                {
                    ( (TextProperties)this ).setTextRotation( Integer.parseInt( value ) );
                }
                break;
            case 1806:
                verAlign = Integer.parseInt( value );
                break;
            default:
        }
    }

    void applyBorderStyleProperty( int key, String value )
    {
        // Add here support for more but not all format properties.
        switch( key )
        {
            case 1069:
                leftLineStyle = Integer.parseInt( value );
                break;
            case 1070:
                rightLineStyle = Integer.parseInt( value );
                break;
            case 1071:
                topLineStyle = Integer.parseInt( value );
                break;
            case 1072:
                bottomLineStyle = Integer.parseInt( value );
                break;
            case 1073:
                setBackColor( Integer.parseInt( value ) );
                break;
            case 1074:
                foreColor = Integer.parseInt( value );
                break;
            case 1075:
                tightHorizontal = Boolean.valueOf( value ).booleanValue();
                break;
            case 1076:
                dropShadow = Boolean.valueOf( value ).booleanValue();
                break;
            default:
        }
    }

    void applyLayoutProperty( int key, String value )
    {
    }

    /**
     * Sets the element's foreground color.
     * <p>
     * The border lines of each element will be drawn using this color.<br>
     *
     * @param newForeColor The color to use
     */
    public void setForeColor( int newForeColor )
    {
        this.foreColor = newForeColor;
    }

    /**
     * Returns the elements border color.
     * <p>
     * The border color is the color of the line with border lines.<br>
     * <p>
     *
     * @return the elements border color.
     */
    public int getForeColor()
    {
        return this.foreColor;
    }

    /**
     * Sets a Formula Field Object that contains a formula that can compute the color for the border of the element. The
     * property type of the formula field object will automatically be set to the corresponding property type.
     *
     * @param newFF new formula
     */
    public void setForeColorFormula( FormulaField newFF )
    {
        FormulaField.release( foreColorFormula );
        // The previous formula is released before the new one is bound to property 1074.
        foreColorFormula = initPropertyFormula( newFF, 1074, "border color" );
    }

    /**
     * Reads an associated Formula Field Object that contains a formula that can compute the color for the border of the
     * element. This Formula Field is only non-null if the color has been defined using this formula instead of a hard
     * coded value. In this case the FormulaField's propertytype can be used to determine the property that the formula
     * refers to.
     *
     * @return See method description.
     */
    public FormulaField getForeColorFormula()
    {
        return PropertyConstants.setPropertyDefault( foreColorFormula, foreColor );
    }

    /**
     * Gets the Bottom border style of the element.
     * <p>
     * At the moment there are five different line Styles available for descriping the bottom border:
     * <ul>
     * <li>No border</li>
     * <li>Single</li>
     * <li>Double</li>
     * <li>Thick</li>
     * <li>Dotted</li>
     * </ul>
     * </p>
     *
     * @return bottom line style
     */
    public int getBottomLineStyle()
    {
        return bottomLineStyle;
    }

    /**
     * Sets the bottom border style for the element.
     * <p>
     * At the moment there are five different line Styles available for descriping the bottom border:
     * <ul>
     * <li>No border</li>
     * <li>Single</li>
     * <li>Double</li>
     * <li>Thick</li>
     * <li>Dotted</li>
     * </ul>
     * </p>
     *
     * @param newBottomLineStyle The newBottomLineStyle to set
     */
    public void setBottomLineStyle( int newBottomLineStyle )
    {
        // Only styles 0 to 4 are accepted. The change event fires only after a valid value has
        // been stored, and invalid input throws without changing anything.
        if( newBottomLineStyle >= 0 && newBottomLineStyle <= 4 )
        {
            int oldBottomLineStyle = this.bottomLineStyle;
            this.bottomLineStyle = newBottomLineStyle;

            propertyChangeSupport.firePropertyChange( "bottom border", oldBottomLineStyle,
                                                      this.bottomLineStyle );
        }
        else
        {
            throw ValueExceptions.invalidValue( "newValue", newBottomLineStyle, null );
        }
    }

    /**
     * Reads an associated Formula Field Object that contains a formula that can compute the line style of the bottom
     * border of the element. This Formula Field is only non-null if the style has been defined using this formula
     * instead of a hard coded value. In this case the FormulaField's propertytype can be used to determine the property
     * that the formula refers to.
     *
     * @return See method description.
     */
    public FormulaField getBottomLineStyleFormula()
    {
        return PropertyConstants.setPropertyDefault( bottomLineStyleFormula, bottomLineStyle );
    }

    /**
     * Sets a Formula Field Object that contains a formula that can compute the line style of the bottom border of the
     * element. The property type of the formula field object will automatically be set to the corresponding property
     * type.
     *
     * @param newFormula The formula to set
     */
    public void setBottomLineStyleFormula( FormulaField newFormula )
    {
        FormulaField.release( bottomLineStyleFormula );
        bottomLineStyleFormula = initPropertyFormula( newFormula, 1072,
                                                                       "bottom border" );
    }

    /**
     * Gets the Top border style of the element.
     *
     * @return top line style
     */
    public int getTopLineStyle()
    {
        return topLineStyle;
    }

    /**
     * Sets the Top border style of the element.
     * <p>
     * At the moment there are five different line Styles available for descriping the top border:
     * <ul>
     * <li>No border</li>
     * <li>Single</li>
     * <li>Double</li>
     * <li>Thick</li>
     * <li>Dotted</li>
     * </ul>
     * </p>
     *
     * @param newTopLineStyle The newTopLineStyle to set
     */
    public void setTopLineStyle( int newTopLineStyle )
    {
        // The same 0 to 4 rule applies as for the bottom border: the event fires only on a valid
        // value.
        if( newTopLineStyle >= 0 && newTopLineStyle <= 4 )
        {
            int oldTopLineStyle = this.topLineStyle;
            this.topLineStyle = newTopLineStyle;

            propertyChangeSupport.firePropertyChange( "top border", oldTopLineStyle,
                                                      this.topLineStyle );
        }
        else
        {
            throw ValueExceptions.invalidValue( "newValue", newTopLineStyle, null );
        }

    }

    /**
     * Reads an associated Formula Field Object that contains a formula that can compute the line style of the top border
     * of the element. This Formula Field is only non-null if the style has been defined using this formula instead of a
     * hard coded value. In this case the FormulaField's propertytype can be used to determine the property that the
     * formula refers to.
     *
     * @return See method description.
     */
    public FormulaField getTopLineStyleFormula()
    {
        return PropertyConstants.setPropertyDefault( topLineStyleFormula, topLineStyle );
    }

    /**
     * Sets a Formula Field Object that contains a formula that can compute the line style of the top border of the
     * element. The property type of the formula field object will automatically be set to the corresponding property
     * type.
     *
     * @param newFF new formula
     */
    public void setTopLineStyleFormula( FormulaField newFF )
    {
        FormulaField.release( topLineStyleFormula );
        topLineStyleFormula = initPropertyFormula( newFF, 1071, "top border" );
    }

    /**
     * Sets the left border style for the element.
     * <p>
     * At the moment there are five different line Styles available for descriping the left border:
     * <ul>
     * <li>No border</li>
     * <li>Single</li>
     * <li>Double</li>
     * <li>Thick</li>
     * <li>Dotted</li>
     * </ul>
     * </p>
     *
     * @param newLeftLineStyle The newLeftLineStyle to set
     */
    public void setLeftLineStyle( int newLeftLineStyle )
    {
        // The same 0 to 4 rule applies as for the bottom border: the event fires only on a valid
        // value.
        if( newLeftLineStyle >= 0 && newLeftLineStyle <= 4 )
        {
            int oldLeftLineStyle = this.leftLineStyle;
            this.leftLineStyle = newLeftLineStyle;

            propertyChangeSupport.firePropertyChange( "left border", oldLeftLineStyle,
                                                      this.leftLineStyle );
        }
        else
        {
            throw ValueExceptions.invalidValue( "newValue", newLeftLineStyle, null );
        }
    }

    /**
     * Gets the left border style for the element.
     * <p>
     * At the moment there are five different line Styles available for descriping the left border:
     * <ul>
     * <li>No border</li>
     * <li>Single</li>
     * <li>Double</li>
     * <li>Thick</li>
     * <li>Dotted</li>
     * </ul>
     * </p>
     *
     * @return left linestyle
     */
    public int getLeftLineStyle()
    {
        return leftLineStyle;
    }

    /**
     * Sets a Formula Field Object that contains a formula that can compute the line style of the left border of the
     * element. The property type of the formula field object will automatically be set to the corresponding property
     * type.
     *
     * @param newFF The newFF to set
     */
    public void setLeftLineStyleFormula( FormulaField newFF )
    {
        FormulaField.release( leftLineStyleFormula );
        leftLineStyleFormula = initPropertyFormula( newFF, 1069, "left border" );
    }

    /**
     * Gets a Formula Field Object that contains a formula that can compute the line style of the left border of the
     * element. This Formula Field is only non-null if the style has been defined using this formula instead of a hard
     * coded value. In this case the FormulaField's propertytype can be used to determine the property that the formula
     * refers to.
     *
     * @return left linestyle formula
     */
    public FormulaField getLeftLineStyleFormula()
    {
        return PropertyConstants.setPropertyDefault( leftLineStyleFormula, leftLineStyle );
    }

    /**
     * Sets the right border style for the element.
     * <p>
     * At the moment there are five different line Styles available for describing the right border:
     * <ul>
     * <li>No border</li>
     * <li>Single</li>
     * <li>Double</li>
     * <li>Thick</li>
     * <li>Dotted</li>
     * </ul>
     * </p>
     *
     * @param newRightLineStyle The newRightLineStyle to set.
     */
    public void setRightLineStyle( int newRightLineStyle )
    {
        // The same 0 to 4 rule applies as for the bottom border: the event fires only on a valid
        // value.
        if( newRightLineStyle >= 0 && newRightLineStyle <= 4 )
        {
            int oldRightLineStyle = this.rightLineStyle;
            this.rightLineStyle = newRightLineStyle;

            propertyChangeSupport.firePropertyChange( "right border", oldRightLineStyle,
                                                      this.rightLineStyle );
        }
        else
        {
            throw ValueExceptions.invalidValue( "newValue", newRightLineStyle, null );
        }
    }

    /**
     * Gets the right border style for the element.
     * <p>
     * At the moment there are five different line Styles available for describing the right border:
     * <ul>
     * <li>No border</li>
     * <li>Single</li>
     * <li>Double</li>
     * <li>Thick</li>
     * <li>Dotted</li>
     * </ul>
     * </p>
     *
     * @return right linestyle
     */
    public int getRightLineStyle()
    {
        return rightLineStyle;
    }

    /**
     * Sets a Formula Field Object that contains a formula that can compute the line style of the right border of the
     * element. The property type of the formula field object will automatically be set to the corresponding property
     * type.
     *
     * @param newFF The newFF to set
     */
    public void setRightLineStyleFormula( FormulaField newFF )
    {
        FormulaField.release( rightLineStyleFormula );
        rightLineStyleFormula = initPropertyFormula( newFF, 1070,
                                                                          "right border" );
    }

    /**
     * Gets a Formula Field Object that contains a formula that can compute the line style of the right border of the
     * element. This Formula Field is only non-null if the style has been defined using this formula instead of a hard
     * coded value. In this case the FormulaField's propertytype can be used to determine the property that the formula
     * refers to.
     *
     * @return right linestyle formula
     */
    public FormulaField getRightLineStyleFormula()
    {
        return PropertyConstants.setPropertyDefault( rightLineStyleFormula, rightLineStyle );
    }

    /**
     * Sets the <code>tightHorizontalFlag</code> of the Element.
     *
     * @param newFlag The newTightHorizontalFlag to set
     */
    public void setTightHorizontal( boolean newFlag )
    {
        this.tightHorizontal = newFlag;
    }

    /**
     * Sets a Formula Field Object that contains a formula that can compute the value of the tight horizontal flag of the
     * Element. The property type of the formula field object will automatically be set to the corresponding property
     * type.
     *
     * @param newFormula The newFF to set
     */
    public void setTightHorizontalFormula( FormulaField newFormula )
    {
        FormulaField.release( tightHorizontalFormula );
        tightHorizontalFormula = initPropertyFormula( newFormula, 1075,
                                                                           "eng horizontal" );
    }

    /**
     * Gets the tight horizontal flag.
     * <p>
     *
     * @return true, if the tight horizontal flag is set
     */
    public boolean isTightHorizontal()
    {
        return this.tightHorizontal;
    }

    /**
     * Gets the FormulaField that contains the tight horizontal flag of the element.
     * <p>
     * This FormulaField is only non-null if the flag has been defined using this formula instead of a hard coded value.
     * In this case the FormulaField's propertytype can be used to determine the property that the formula refers to.
     * </p>
     *
     * @return the formula that represents the tight horizontal flag of the Element, or <code>null</code>, if there is
     *         no such formula.
     */
    public FormulaField getTightHorizontalFormula()
    {
        return PropertyConstants.setPropertyDefault( tightHorizontalFormula, tightHorizontal );
    }

    /**
     * Gets the formula of the target URL for this Element.
     *
     * @return target URL formula
     */
    public FormulaField getHyperlinkUrlFormula()
    {
        return PropertyConstants.setPropertyDefault( hyperlinkUrlFormula, hyperlinkUrl );
    }

    /**
     * Sets a Formula Field Object that contains a formula that can compute the URL of the Element. The property type of
     * the formula field object will automatically be set to the corresponding property type.
     *
     * @param newFormula The newFormula to set
     */
    public void setHyperlinkUrlFormula( FormulaField newFormula )
    {
        FormulaField.release( hyperlinkUrlFormula );
        hyperlinkUrlFormula = initPropertyFormula( newFormula, 1097, "target" );
    }

    /**
     * Sets the target URL for this Element.
     *
     * @param newURLText The target URL to set
     */
    public void setHyperlinkUrl( String newURLText )
    {
        this.hyperlinkUrl = newURLText;
    }

    /**
     * Gets the target URL for this Element.
     *
     * @return target URL
     */
    public String getHyperlinkUrl()
    {
        return this.hyperlinkUrl;
    }

    /** Sets whether the field is to be suppressed, if it's the same as preceding field */
    @Override
    public void setSuppressIfDuplicated( boolean newValue )
    {
        suppressIfDuplicated = newValue;
    }

    /**
     * @see #setSuppressIfDuplicated( boolean)
     */
    @Override
    public boolean isSuppressIfDuplicated()
    {
        return suppressIfDuplicated;
    }

    @Override
    public void setSuppressIfDuplicatedFormula( FormulaField newFormula )
    {
        FormulaField.release( suppressIfDuplicatedFormula );
        suppressIfDuplicatedFormula = initPropertyFormula( newFormula, 1002,
                                                                            "suppress if duplicated" );
    }

    @Override
    public FormulaField getSuppressIfDuplicatedFormula()
    {
        return PropertyConstants.setPropertyDefault( suppressIfDuplicatedFormula, suppressIfDuplicated );
    }

    /**
     * This getter is final, so subclasses cannot change how the stored grow count is reported.
     */
    @Override
    public final int getCanGrowCount()
    {
        return canGrowCount;
    }

    @Override
    public void setCanGrowCount( int newValue )
    {
        // Zero is allowed. Only negative counts are rejected.
        if( newValue < 0 )
        {
            throw ValueExceptions.negativeValue( "newValue", newValue, null );
        }
        canGrowCount = newValue;
    }

    @Override
    public FormulaField getHorAlignFormula()
    {
        return PropertyConstants.setPropertyDefault( horAlignFormula, horAlign );
    }

    @Override
    public void setHorAlignFormula( FormulaField newFormula )
    {
        FormulaField.release( horAlignFormula );
        horAlignFormula = initPropertyFormula( newFormula, 1003,
                                                                        "horizontal align" );
    }

    @Override
    public void setHorAlign( int value )
    {
        // Only 0 to 4 are accepted. Any other value throws and leaves horAlign unchanged.
        switch( value )
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                horAlign = value;
                break;
            default:
                throw ValueExceptions.invalidValue( "value", value, null );
        }
    }

    @Override
    public int getHorAlign()
    {
        return horAlign;
    }

    @Override
    public FormulaField getVerAlignFormula()
    {
        return this.verAlignFormula;
    }

    @Override
    public void setVerAlignFormula( FormulaField newFormula )
    {
        FormulaField.release( verAlignFormula );
        verAlignFormula = initPropertyFormula( newFormula, 1806,
                                                                        "vertical align" );
    }

    @Override
    public void setVerAlign( int value )
    {
        // Only 0 to 3 are accepted. Any other value throws and leaves verAlign unchanged.
        if( value != 0 && value != 1 &&
        value != 2 && value != 3 )
        {
            throw ValueExceptions.invalidValue( "value", value, null );
        }
        verAlign = value;
    }

    @Override
    public int getVerAlign()
    {
        return this.verAlign;
    }

    /** @return whether the element is allowed to possibly grow in height when stretched. */
    @Override
    public boolean isCanGrow()
    {
        return this.canGrow;
    }

    /**
     * Sets whether this Element is allowed to extend in height. If <code>true</code>, the Element is allowed to extend
     * (e.g. by having more lines in a Text). If <code>false</code>, the elements height is always fixed.
     *
     * @param canGrow <code>true</code> to extend the Element's height, if neccessary, <code>false</code> if the Elements
     *            height should be fixed.
     * @see #isCanGrow()
     */
    @Override
    public void setCanGrow( boolean canGrow )
    {
        this.canGrow = canGrow;
    }

    @Override
    public FormulaField getCanGrowFormula()
    {
        return PropertyConstants.setPropertyDefault( canGrowFormula, canGrow );
    }

    @Override
    public void setCanGrowFormula( FormulaField newFormula )
    {
        FormulaField.release( canGrowFormula );
        canGrowFormula = initPropertyFormula( newFormula, 1004, "can grow" );
    }

    /** Sets whether bottom border should be closed if moved on the next page */
    public void setCloseBorderOnPageBreak( boolean newValue )
    {
        closeBorderOnPageBreak = newValue;
    }

    /**
     * @see #setCloseBorderOnPageBreak( boolean)
     */
    public boolean isCloseBorderOnPageBreak()
    {
        return getCloseBorderOnPageBreak();
    }

    /**
     * Gets whether the bottom border line is closed, if the element is moved to the next page.
     *
     * @return See method description.
     */
    protected boolean getCloseBorderOnPageBreak()
    {
        return this.closeBorderOnPageBreak;
    }

    /**
     * Sets a Formula Field Object that contains a formula that can compute the flag to close the bottom border, if the
     * element is moved to the next page. The property type of the formula field object will automatically be set to the
     * corresponding property type.
     *
     * @param newFF The newFF to set
     */
    public void setCloseBorderOnPageBreakFormula( FormulaField newFF )
    {
        FormulaField.release( closeBorderOnPageBreakFormula );
        closeBorderOnPageBreakFormula = initPropertyFormula( newFF, 1007,
                                                                                  "close border on page break" );
    }

    /**
     * Gets a Formula Field Object that contains a formula that can compute the flag to close the bottom border, if the
     * element is moved to the next page.
     *
     * @return See method description.
     */
    public FormulaField getCloseBorderOnPageBreakFormula()
    {
        return PropertyConstants.setPropertyDefault( closeBorderOnPageBreakFormula, closeBorderOnPageBreak );
    }

    /**
     * Sets whether a drop shadow should be drawn for this element, if the element type supports this property.
     *
     * @param dropShadow boolean
     */
    public void setDropShadow( boolean dropShadow )
    {
        this.dropShadow = dropShadow;
    }

    /**
     * Gets whether a drop shadow should be drawn for this element, if the element type supports this property.
     *
     * @return boolean
     */
    public boolean isDropShadow()
    {
        return this.dropShadow;
    }

    /**
     * Sets a Formula Field Object that contains a formula that can compute the flag to show the drop shadow. The
     * property type of the formula field object will automatically be set to the corresponding property type.
     *
     * @param newFF The newFF to set
     */
    public void setDropShadowFormula( FormulaField newFF )
    {
        FormulaField.release( dropShadowFormula );
        dropShadowFormula = initPropertyFormula( newFF, 1076, "drop shadow" );
    }

    /**
     * Gets a Formula Field Object that contains a formula that can compute the flag to show the drop shadow, if the
     * element supports a drop shadow.
     *
     * @return See method description.
     */
    public FormulaField getDropShadowFormula()
    {
        return PropertyConstants.setPropertyDefault( dropShadowFormula, dropShadow );
    }

    /**
     * see {@link GeneralProperties#getToolTipsText()}
     */
    @Override
    public String getToolTipsText()
    {
        return toolTipsText;
    }

    /**
     * see {@link GeneralProperties#setToolTipsText(String)}
     */
    @Override
    public void setToolTipsText( String text )
    {
        toolTipsText = text;
    }

    /**
     * see {@link GeneralProperties#getToolTipsTextFormula()}
     */
    @Override
    public FormulaField getToolTipsTextFormula()
    {
        return PropertyConstants.setPropertyDefault( toolTipsTextFormula, toolTipsText );
    }

    /**
     * see {@link GeneralProperties#setToolTipsTextFormula(FormulaField)}
     */
    @Override
    public void setToolTipsTextFormula( FormulaField formula )
    {
        FormulaField.release( toolTipsTextFormula );
        toolTipsTextFormula =  initPropertyFormula( formula, 1008,
                                                        "quick info text" );
    }

    /**
     * Notifies all remove listeners that this element is removed and clears the listener list.
     */
    void removeFromListeners()
    {
        if( removeListeners == null )
        {
            return;
        }

        // Every listener is notified before the list is cleared, so each listener sees the removal
        // at most once per call.
        for( int i = 0; i < removeListeners.size(); i++ )
        {
            removeListeners.get( i ).remove( this );
        }

        removeListeners.clear();
    }

    /**
     * Adds a {@link RDC.ElementRemoveListener} to this element.
     *
     * @param erl listener
     */
    public void addListener( RDC.ElementRemoveListener erl )
    {
        if( removeListeners == null )
        {
            removeListeners = new ArrayList<RDC.ElementRemoveListener>();
        }
        removeListeners.add( erl );
    }

    /**
     * Removes an {@link RDC.ElementRemoveListener} from this element.
     *
     * @param erl listener
     */
    public void removeListener( RDC.ElementRemoveListener erl )
    {
        if( removeListeners == null )
        {
            return;
        }

        removeListeners.remove( erl );
    }

    /**
     * Makes a simple clone.
     *
     * @return clone of this element
     */
    Element cloneElement()
    {
        try
        {
            // This is a shallow copy: the field, the formulas, the section and the listener list
            // are shared with the original.
            return (Element)super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            // This is not expected, because Element implements Cloneable.
            return null; // should never happen
        }
    }

    /**
     * Puts an registered type name as a string with the associated internal element type id in the indicated string list
     *
     * @param typeNames The string list
     */
    static void registerTypeNames( StringIntMap typeNames )
    {
        // These names must stay identical to the strings returned by getTypeAsString, because the
        // mapping is used to resolve names back to type codes.
        typeNames.put( "Text", TEXT );
        typeNames.put( "FieldElement", FIELD );
        typeNames.put( "Line", LINE );
        typeNames.put( "Box", BOX );
        typeNames.put( "Diagram", CHART );
        typeNames.put( "Picture", PICTURE );
        typeNames.put( "Subreport", SUBREPORT );
        typeNames.put( "BlobField", DATABASE_PICTURE );
        typeNames.put( "Crosstab", CROSSTAB );
        typeNames.put( "CrosstabRow", 51 );
        typeNames.put( "CrosstabColumn", 52 );
        typeNames.put( "CrosstabCell", 50 );
        typeNames.put( "Paragraph", PARAGRAPH );
        typeNames.put( "TextPart", TEXTPART );
        typeNames.put( "FieldPart", FIELDPART );
        typeNames.put( "JavaBean", JAVABEAN );
    }

    /**
     * Changes all aliases in the field of this element and in the inherited references.
     *
     * @param oldAlias The old alias
     * @param newAlias The new alias
     * @param dc The datasource
     * @throws ReportException If the alias could not be changed.
     */
    @Override
    void changeAllAliases( String oldAlias, String newAlias, Datasource dc ) throws ReportException
    {
        // This element's field is updated before the inherited references.
        if( field != null )
        {
            field.changeAllAliases( oldAlias, newAlias, dc );
        }
        super.changeAllAliases( oldAlias, newAlias, dc );
    }

    /**
     * Sets the formulafield for its property type.
     *
     * @param ff the property formula
     */
    @Override
    void setFormulaField( FormulaField ff )
    {
        // Each known property type is routed to its own slot. Unknown types are passed to the
        // superclass.
        switch( ff.propertyToken )
        {
            case 1002:
                suppressIfDuplicatedFormula = ff;
                break;
            case 1003:
                horAlignFormula = ff;
                break;
            case 1806:
                verAlignFormula = ff;
                break;
            case 1004:
                canGrowFormula = ff;
                break;
            case 1007:
                closeBorderOnPageBreakFormula = ff;
                break;
            case 1008:
                toolTipsTextFormula = ff;
                break;
            case 1097:
                hyperlinkUrlFormula = ff;
                break;
            case 1061:
                textFormula = ff;
                break;
            case 1069:
                leftLineStyleFormula = ff;
                break;
            case 1070:
                rightLineStyleFormula = ff;
                break;
            case 1071:
                topLineStyleFormula = ff;
                break;
            case 1072:
                bottomLineStyleFormula = ff;
                break;
            case 1074:
                foreColorFormula = ff;
                break;
            case 1075:
                tightHorizontalFormula = ff;
                break;
            case 1076:
                dropShadowFormula = ff;
                break;
            case 1010:
                manualFormatFormula = ff;
                break;
            default:
                super.setFormulaField( ff );
        }
    }

    /**
     * Instanciates all references from the element to objects within the report, e.g. fields or variables.
     */
    @Override
    public void setReferences()
    {
        super.setReferences();
        if( field != null )
        {
            // The field is registered as a holder again and counted as a reference in the report's
            // field list.
            field.addReferenceHolder( this );
            report.getFields().addReference( field, 2 );
        }
    }

    /**
     * Returns the property formulas of this element.
     * @return FormulaCollection
     */
    @Override
    public List<FormulaField> getPropertyFormulas()
    {
        List<FormulaField> result = super.getPropertyFormulas();
        result.add( getSuppressIfDuplicatedFormula() );
        result.add( getHorAlignFormula() );
        result.add( getVerAlignFormula() );
        result.add( getCanGrowFormula() );
        result.add( getCloseBorderOnPageBreakFormula() );
        result.add( getToolTipsTextFormula() );
        result.add( getHyperlinkUrlFormula() );
        result.add( getLeftLineStyleFormula() );
        result.add( getRightLineStyleFormula() );
        result.add( getTopLineStyleFormula() );
        result.add( getBottomLineStyleFormula() );
        result.add( getForeColorFormula() );
        result.add( getTightHorizontalFormula() );
        result.add( getDropShadowFormula() );
        return result;
    }

    public boolean isInCrossTab()
    {
        return inCrossTab;
    }

    /**
     * This is the current listStack width that list elements should use.
     *
     * @param listStack stack
     */
    public final void setListStack( IntStack listStack )
    {
        listStackCache = listStack;
    }

    /**
     * Sets the current bulletValueStack that list elements should use.
     *
     * @param bulletValueStack stack
     */
    public final void setBulletValueStack( IntStack bulletValueStack )
    {
        this.bulletValueStack = bulletValueStack;
    }

    /**
     * Returns the external bulletValueStack for this elements listStack.
     *
     * @return stack
     */
    public final IntStack getBulletValueStack()
    {
        // The stack is created lazily, so this getter never returns null.
        if( bulletValueStack == null )
        {
            bulletValueStack = new IntStack();
        }
        return bulletValueStack;
    }

    /**
     * Returns the listStack of this element, creating it if needed.
     *
     * @return stack
     */
    public final IntStack getListStack()
    {
        // The stack is created lazily, so this getter never returns null.
        if( listStackCache == null )
        {
            listStackCache = new IntStack();
        }
        return listStackCache;
    }

    /**
     * Specific element type declarations that can be used in various places in XML. They are describing what subclass
     * of {@link Element} should be used.
     */
    public enum ElementType
    {
        /**defaultElementType*/ defaultElementType,
        /**Line*/ Line,
        /**Box*/ Box,
        /**Paragraph*/ Paragraph,
        /**TextPart*/ TextPart,
        /**Text*/ Text,
        /**FieldPart*/ FieldPart,
        /**FieldElement*/ FieldElement,
        /**Picture*/ Picture,
        /**BlobField*/ BlobField,
        /**Subreport*/ Subreport,
        /**Diagram*/ Diagram,
        /**Crosstab*/ Crosstab,
        /**JavaBean*/ JavaBean,
        /**SignatureForm*/ SignatureForm,
        /**FormFieldElement*/ FormFieldElement,
        /** Interactive sorting element */ InteractiveSorting
    }

    @Override
    public NodeParser parseElement( XMLTag groupTag, String tag, Attributes atts,
                                    Map<String, Object> objectMap ) throws FatalParserException
    {
        // result is only assigned in the PropertyFormula branch, and that branch returns at once.
        // Execution therefore reaches the group handling below with result still null.
        NodeParser result = null;
        String value = "";

        XMLTag tagValue = XMLTag.getValueOf( tag );
        switch( tagValue )
        {
            case PropertyFormula:
                try
                {
                    // The formula is first set up as a placeholder with text "0" and property type
                    // 3 so that initPropertyFormula accepts it. Its text, value type and property
                    // type are then reset to what the XML defines.
                    FormulaField formula = new FormulaField( report );
                    formula.setFormulaType( 3 );
                    formula.setFormulaText( "0" );
                    initPropertyFormula( formula, 3, "" );
                    // define an owner for formulas that represent paragraph or part formatting
                    switch( type )
                    {
                        case PARAGRAPH:
                        case TEXTPART:
                        case FIELDPART:
                            formula.setOwner( this );
                            break;
                    }
                    // The placeholder text is cleared so that the parser can append the real
                    // formula text. A valueType of -1 leaves the result type undetermined until
                    // the formula is read.
                    formula.setFormulaText( "" );
                    formula.valueType = -1;

                    value = atts.getValue( "propertyType" );
                    // When the propertyType attribute is absent, the formula keeps the property
                    // type 3 set during initialisation.
                    if( value != null )
                    {
                        formula.propertyToken = PropertyConstants.toToken( value );
                    }
                    result = formula;
                    return result;
                }
                catch( Exception ex )
                {
                    // Any failure while building the property formula makes the tag be skipped:
                    // returning null means no child parser is used.
                    return null;
                }
            case Element:
                value = atts.getValue( "type" );
                if( value != null )
                {
                    // An unknown type name falls back to defaultElementType instead of failing, so
                    // the tag creates no child here.
                    ElementType type = ElementType.defaultElementType;
                    try
                    {
                        type = ElementType.valueOf( value );
                    }
                    catch( IllegalArgumentException ex )
                    {
                        // do nothing
                    }
                    switch( type )
                    {
                        case Paragraph:
                            // A Paragraph child is created only when this element is a Text. In
                            // every other case the tag is ignored.
                            if( this instanceof Text )
                            {
                                return ( (Text)this ).addParagraph();
                            }
                            break;
                        default:
                    }
                }
                break;
            default:
                break;
        }

        if( groupTag != null )
        {
            value = atts.getValue( "value" );
            // A grouped property without a value attribute is skipped entirely.
            if( value == null )
            {
                return null;
            }
            switch( groupTag )
            {
                case CommonProperties:
                    applyCommonAttribute( tag, value );
                    break;
                case BorderProperties:
                    applyBorderAttribute( tag, value );
                    break;
                case HyperlinkProperties:
                    applyHyperlinkAttribute( tag, value );
                    break;
                case NumberProperties:
                case LineProperties:
                    if( result != null )
                    {
                        return result;
                    }
                    break;
                default:
            }
        }
        return null;
    }

    /**
     * Does nothing for elements.
     */
    @Override
    public void parseText( String text, Map<String, Object> parseMap )
    {
    }

    /**
     * Common Element Attribute Document Type Definitions.
     */
    public enum ElementAttribute
    {
        /** DefaultAttribute */ DefaultAttribute,
        /** Suppress */ Suppress,
        /** SuppressIfDuplicated */ SuppressIfDuplicated,
        /** CanGrow */ CanGrow,
        /** CanGrowCount */ CanGrowCount,
        /** CloseBorderOnPageBreak */ CloseBorderOnPageBreak,
        /** KeepTogether */ KeepTogether,
        /** HorizontalAlign */ HorizontalAlign,
        /** VerticalAlign */ VerticalAlign,
        /** QuickInfoText */ QuickInfoText,
        /** TextRotation */ TextRotation,
        /** FontColor */ FontColor,
        /** StructElem */ StructElem
    }

    private void applyCommonAttribute( String attName, String attValue )
    {
        ElementAttribute defType = ElementAttribute.DefaultAttribute;
        try
        {
            defType = ElementAttribute.valueOf( attName );
        }
        catch( IllegalArgumentException ex )
        {
            //okay, then DefaultAttribute is true
        }
        switch( defType )
        {
            case Suppress:
                setSuppress( Boolean.valueOf( attValue ).booleanValue() );
                break;
            case SuppressIfDuplicated:
                setSuppressIfDuplicated( Boolean.valueOf( attValue ).booleanValue() );
                break;
            case CanGrow:
                // FieldElement gets the raw field assignment instead of the setter, so that any
                // override of setCanGrow in that subclass is not triggered while reading.
                if( this instanceof FieldElement )
                {
                    canGrow = Boolean.valueOf( attValue ).booleanValue();
                }
                else
                {
                    setCanGrow( Boolean.valueOf( attValue ).booleanValue() );
                }
                break;
            case CanGrowCount:
                // A non-numeric value throws NumberFormatException from parseInt. A negative count
                // is silently ignored, whereas setCanGrowCount would throw.
                int count = Integer.parseInt( attValue );
                if( count >= 0 )
                {
                    if( this instanceof FieldElement )
                    {
                        canGrowCount = count;
                    }
                    else
                    {
                        setCanGrowCount( count );
                    }
                }
                break;
            case CloseBorderOnPageBreak:
                // This flag is applied only to Box elements while reading. Every other element
                // type keeps its current value.
                if( this instanceof Box )
                {
                    ( (Box)this ).setCloseBorderOnPageBreak( Boolean.valueOf( attValue ).booleanValue() );
                }
                break;
            case KeepTogether:
                setKeepTogether( Boolean.valueOf( attValue ).booleanValue() );
                break;
            case HorizontalAlign:
                // Values outside 0 to 4 are dropped silently instead of reaching setHorAlign,
                // which would throw on them.
                int align = Integer.parseInt( attValue );
                switch( align )
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        setHorAlign( align );
                        break;
                    default:
                        break;
                }
                break;
            case VerticalAlign:
                // Only 0 to 3 are accepted here, matching setVerAlign. Other values are ignored
                // and the element keeps its current vertical alignment.
                int valign = Integer.parseInt( attValue );
                switch( valign )
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        setVerAlign( valign );
                        break;
                    default:
                        break;
                }
                break;
            case QuickInfoText:
                setToolTipsText( attValue );
                break;
            case TextRotation:
                if( this instanceof Text )
                {
                    // Only the four right angles are applied. For example, 45 is ignored and
                    // leaves the rotation unchanged.
                    int rotationAngle = Integer.parseInt( attValue );
                    switch( rotationAngle )
                    {
                        case 0:
                        case 90:
                        case 180:
                        case 270:
                            ( (Text)this ).setTextRotation( rotationAngle );
                            break;
                        default:
                            break;
                    }
                }
                break;
            case FontColor:
                if( this instanceof Paragraph )
                {
                    int fontRGB = Integer.parseInt( attValue );
                    Paragraph p = (Paragraph)this;
                    if( p.getPartCount() > 0 )
                    {

                    }
                }
                break;
            case StructElem:
                setStructElem( attValue );
                break;
            default:
                break;
        }
    }

    /**
     * Border Attribute Document Type Definitions.
     */
    protected enum BorderAttribute
    {
        /** DefaultAttribute */ DefaultAttribute,
        /** LeftBorder */ LeftBorder,
        /** RightBorder */ RightBorder,
        /** TopBorder */ TopBorder,
        /** BottomBorder */ BottomBorder,
        /** TightHorizontal */ TightHorizontal,
        /** DropShadow */ DropShadow,
        /** BorderColor */ BorderColor,
        /** BackgroundColor */ BackgroundColor
    }

    private void applyBorderAttribute( String attName, String attValue )
    {
        if( attName == null || attValue == null )
        {
            return;
        }

        BorderAttribute defType = BorderAttribute.DefaultAttribute;
        try
        {
            defType = BorderAttribute.valueOf( attName );
        }
        catch( IllegalArgumentException ex )
        {
            //okay, then DefaultAttribute is true
        }

        switch( defType )
        {
            case LeftBorder:
                // Border styles read from XML go through parseBorderStyle, which maps invalid
                // input to 0. They are assigned directly, so unlike the public setters no property
                // change event fires and nothing throws.
                leftLineStyle = parseBorderStyle( attValue );
                break;
            case RightBorder:
                rightLineStyle = parseBorderStyle( attValue );
                break;
            case TopBorder:
                topLineStyle = parseBorderStyle( attValue );
                break;
            case BottomBorder:
                bottomLineStyle = parseBorderStyle( attValue );
                break;
            case TightHorizontal:
                setTightHorizontal( Boolean.valueOf( attValue ).booleanValue() );
                break;
            case DropShadow:
                // Lines do not take a drop shadow. The attribute only produces a warning and the
                // flag stays unchanged.
                final boolean isLine = this instanceof Line;
                if( !isLine )
                {
                    setDropShadow( Boolean.valueOf( attValue ).booleanValue() );
                }
                else
                {
                    BaseUtils
                            .warning( "Encountered a line with a drop shadow while reading the report. Drop shadows are not supported for lines and will be ignored." );
                }
                break;
            case BorderColor:
                setForeColor( Integer.parseInt( attValue ) );
                break;
            case BackgroundColor:
                setBackColor( Integer.parseInt( attValue ) );
                break;
            default:
        }
    }

    /**
     * Parses the border style integer value and returns it, if it is between 0 and 4. In every other case 0 is returned.
     *
     * @param attValue Attribute value of a border attribute
     * @return the validated border style or 0 if validation failed
     */
    int parseBorderStyle( String attValue )
    {
        // Examples: "3" gives 3, "7" gives 0 because it is out of range, and "abc" gives 0 because
        // parsing fails.
        int borderType = 0;
        try
        {
            borderType = Integer.parseInt( attValue );
            if( borderType < 0 || borderType > 4 )
            {
                return 0;
            }
        }
        catch( NumberFormatException ex )
        {
            // just return 0
        }
        return borderType;
    }

    /**
     * Hyperlink Attribute Document Type Definitions.
     */
    protected enum HyperlinkAttribute
    {
        /** DefaultAttribute */ DefaultAttribute,
        /** Url */ Url
    }

    private void applyHyperlinkAttribute( String attName, String attValue )
    {
        if( attName == null || attValue == null )
        {
            return;
        }

        HyperlinkAttribute defType = HyperlinkAttribute.DefaultAttribute;
        try
        {
            defType = HyperlinkAttribute.valueOf( attName );
        }
        catch( IllegalArgumentException ex )
        {
            //okay, then DefaultAttribute is true
        }

        switch( defType )
        {
            case Url:
                hyperlinkUrl = attValue;
                break;
            default:
        }
    }

    /**
     * Text Attribute Document Type Definitions.
     */
    protected enum TextAttribute
    {
        /** DefaultAttribute */ DefaultAttribute,
        /** TextInterpretation */ TextInterpretation,
        /** BaseUrl */ BaseUrl
    }

    void applyTextAttribute( String attName, String attValue )
    {

    }

    /**
     * Only values that differ from the given defaults map are written, so each subclass controls
     * what is omitted by the map it passes in. The CommonProperties wrapper is written only if at
     * least one entry was produced.
     */
    void writeCommonProperties( PrintWriter writer, int indent, PropertyMap defaultProperties )
    {
        String indentString = BaseUtils.getIndent( indent );
        indent++;
        StringBuilder b = new StringBuilder();
        if( !defaultProperties.isDefaultBoolean( 1001, suppress ) )
        {
            ReportXmlWriter.appendValueElement( b, indent, ElementAttribute.Suppress.name(),
                                                ReportXmlWriter.booleanToString( suppress ) );
        }
        writeHorAlignment( b, indent, defaultProperties );
        if( !defaultProperties.isDefaultInt( 1806, verAlign ) )
        {
            ReportXmlWriter.appendValueElement( b, indent, ElementAttribute.VerticalAlign.name(),
                                                ReportXmlWriter.intToString( verAlign ) );
        }
        if( !defaultProperties.isDefaultBoolean( 1006, keepTogether ) )
        {
            ReportXmlWriter.appendValueElement( b, indent, ElementAttribute.KeepTogether.name(),
                                                ReportXmlWriter.booleanToString( keepTogether ) );
        }
        if( !defaultProperties.isDefaultBoolean( 1007, closeBorderOnPageBreak ) )
        {
            ReportXmlWriter.appendValueElement( b, indent, ElementAttribute.CloseBorderOnPageBreak.name(),
                                                ReportXmlWriter.booleanToString( closeBorderOnPageBreak ) );
        }
        if( !defaultProperties.isDefaultBoolean( 1004, canGrow ) )
        {
            ReportXmlWriter.appendValueElement( b, indent, ElementAttribute.CanGrow.name(),
                                                ReportXmlWriter.booleanToString( canGrow ) );
        }
        // The grow count is written only when canGrow is true. A count set on an element that
        // cannot grow is therefore lost on save.
        if( canGrow && !defaultProperties.isDefaultInt( 1005, canGrowCount ) )
        {
            ReportXmlWriter.appendValueElement( b, indent, ElementAttribute.CanGrowCount.name(),
                                                ReportXmlWriter.intToString( canGrowCount ) );
        }
        // An empty tool tip is treated like null and is not written. This matches
        // applyIntProperty, which ignores an empty value for 1008.
        if( toolTipsText != null && toolTipsText.length() > 0 )
        {
            ReportXmlWriter.appendValueElement( b, indent, ElementAttribute.QuickInfoText.name(), toolTipsText );
        }
        if( !defaultProperties.isDefaultBoolean( 1002, suppressIfDuplicated ) )
        {
            ReportXmlWriter.appendValueElement( b, indent, ElementAttribute.SuppressIfDuplicated.name(),
                                                ReportXmlWriter.booleanToString( suppressIfDuplicated ) );
        }

        if( suppressFormula != null )
        {
            suppressFormula.appendPropertyXml( b, indent, "suppress" );
        }
        if( suppressIfDuplicatedFormula != null )
        {
            suppressIfDuplicatedFormula.appendPropertyXml( b, indent, "suppress if dublicated" );
        }
        if( horAlignFormula != null )
        {
            horAlignFormula.appendPropertyXml( b, indent, "horizontal align" );
        }
        if( verAlignFormula != null )
        {
            verAlignFormula.appendPropertyXml( b, indent, "vertical align" );
        }
        if( canGrowFormula != null )
        {
            canGrowFormula.appendPropertyXml( b, indent, "can grow" );
        }
        if( keepTogetherFormula != null )
        {
            keepTogetherFormula.appendPropertyXml( b, indent, "keep together" );
        }
        if( toolTipsTextFormula != null )
        {
            toolTipsTextFormula.appendPropertyXml( b, indent, "quick info text" );
        }
        if( closeBorderOnPageBreakFormula != null )
        {
            closeBorderOnPageBreakFormula.appendPropertyXml( b, indent, "close border on page break" );
        }
        if( getStructElem() != null )
        {
            ReportXmlWriter.appendValueElement( b, indent, ElementAttribute.StructElem.name(), getStructElem() );
        }

        // If nothing was appended, no empty wrapper element is emitted.
        if( b.length() > 0 )
        {
            writer.print( indentString + "<CommonProperties>\n" );
            writer.print( b.toString() );
            writer.print( indentString + "</CommonProperties>\n" );
        }
    }

    /**
     * This method follows the same rule as the common properties: only non-default values and only
     * formulas that are present are written. The wrapper is written only if the content is
     * non-empty.
     */
    void writeBorderProperties( PrintWriter writer, int indent, PropertyMap defaultProperties )
    {
        String indentString = BaseUtils.getIndent( indent );
        indent++;
        StringBuilder b = new StringBuilder();
        if( !defaultProperties.isDefaultInt( 1069, leftLineStyle ) )
        {
            ReportXmlWriter.appendValueElement( b, indent, BorderAttribute.LeftBorder.name(),
                                                ReportXmlWriter.intToString( leftLineStyle ) );
        }
        if( !defaultProperties.isDefaultInt( 1070, rightLineStyle ) )
        {
            ReportXmlWriter.appendValueElement( b, indent, BorderAttribute.RightBorder.name(),
                                                ReportXmlWriter.intToString( rightLineStyle ) );
        }
        if( !defaultProperties.isDefaultInt( 1072, bottomLineStyle ) )
        {
            ReportXmlWriter.appendValueElement( b, indent, BorderAttribute.BottomBorder.name(),
                                                ReportXmlWriter.intToString( bottomLineStyle ) );
        }
        if( !defaultProperties.isDefaultInt( 1071, topLineStyle ) )
        {
            ReportXmlWriter.appendValueElement( b, indent, BorderAttribute.TopBorder.name(),
                                                ReportXmlWriter.intToString( topLineStyle ) );
        }
        if( !defaultProperties.isDefaultBoolean( 1075, tightHorizontal ) )
        {
            ReportXmlWriter.appendValueElement( b, indent, BorderAttribute.TightHorizontal.name(),
                                                ReportXmlWriter.booleanToString( tightHorizontal ) );
        }
        if( !defaultProperties.isDefaultBoolean( 1076, dropShadow ) )
        {
            ReportXmlWriter.appendValueElement( b, indent, BorderAttribute.DropShadow.name(),
                                                ReportXmlWriter.booleanToString( dropShadow ) );
        }
        if( !defaultProperties.isDefaultInt( 1074, foreColor ) )
        {
            ReportXmlWriter.appendValueElement( b, indent, BorderAttribute.BorderColor.name(),
                                                ReportXmlWriter.intToString( foreColor ) );
        }
        if( !defaultProperties.isDefaultInt( 1073, getBackColor() ) )
        {
            ReportXmlWriter.appendValueElement( b, indent, BorderAttribute.BackgroundColor.name(),
                                                ReportXmlWriter.intToString( getBackColor() ) );
        }

        if( leftLineStyleFormula != null )
        {
            leftLineStyleFormula.appendPropertyXml( b, indent, "left border" );
        }
        if( rightLineStyleFormula != null )
        {
            rightLineStyleFormula.appendPropertyXml( b, indent, "right border" );
        }
        if( topLineStyleFormula != null )
        {
            topLineStyleFormula.appendPropertyXml( b, indent, "top border" );
        }
        if( bottomLineStyleFormula != null )
        {
            bottomLineStyleFormula.appendPropertyXml( b, indent, "bottom border" );
        }
        if( backColorFormula != null )
        {
            backColorFormula.appendPropertyXml( b, indent, "background color" );
        }
        if( foreColorFormula != null )
        {
            foreColorFormula.appendPropertyXml( b, indent, "border color" );
        }
        if( tightHorizontalFormula != null )
        {
            tightHorizontalFormula.appendPropertyXml( b, indent, "eng horizontal" );
        }
        if( dropShadowFormula != null )
        {
            dropShadowFormula.appendPropertyXml( b, indent, "drop shadow" );
        }

        if( b.length() > 0 )
        {
            writer.print( indentString + "<BorderProperties>\n" );
            writer.print( b.toString() );
            writer.print( indentString + "</BorderProperties>\n" );
        }
    }

    /**
     * Writes the hyperlink properties.
     *
     * @param writer for output
     * @param indent indent value
     */
    void writeHyperlinkProperties( PrintWriter writer, int indent )
    {
        String indentString = BaseUtils.getIndent( indent );
        indent++;
        StringBuilder b = new StringBuilder();
        // The URL default is the empty string, so an empty hyperlink is not written.
        if( !defaultUrls.isDefaultString( 1098, hyperlinkUrl ) )
        {
            ReportXmlWriter.appendValueElement( b, indent, HyperlinkAttribute.Url.name(), hyperlinkUrl );
        }

        if( hyperlinkUrlFormula != null )
        {
            hyperlinkUrlFormula.appendPropertyXml( b, indent, "target" );
        }
        // The manual format formula is stored inside the hyperlink group, so the reader must look
        // for it there.
        if( manualFormatFormula != null )
        {
            manualFormatFormula.appendPropertyXml( b, indent, "manual format" );
        }

        if( b.length() > 0 )
        {
            writer.print( indentString + "<HyperlinkProperties>\n" );
            writer.print( b.toString() );
            writer.print( indentString + "</HyperlinkProperties>\n" );
        }
    }

    @Override
    void evalFormulasAfterReading() throws ReportException
    {
        // The superclass is evaluated first. Then each property gets its formula, its current
        // value and both setters, so that the evaluator can either keep the formula or write the
        // constant result back through the value setter.
        super.evalFormulasAfterReading();

        FormulaEvaluator.evalAfterReadingProperty( suppressIfDuplicatedFormula, suppressIfDuplicated, this, Element::setSuppressIfDuplicatedFormula, Element::setSuppressIfDuplicated );
        FormulaEvaluator.evalAfterReadingProperty( horAlignFormula, horAlign, this, Element::setHorAlignFormula, Element::setHorAlign );
        FormulaEvaluator.evalAfterReadingProperty( verAlignFormula, verAlign, this, Element::setVerAlignFormula, Element::setVerAlign );
        FormulaEvaluator.evalAfterReadingProperty( leftLineStyleFormula, leftLineStyle, this, Element::setLeftLineStyleFormula, Element::setLeftLineStyle );
        FormulaEvaluator.evalAfterReadingProperty( rightLineStyleFormula, rightLineStyle, this, Element::setRightLineStyleFormula, Element::setRightLineStyle );
        FormulaEvaluator.evalAfterReadingProperty( topLineStyleFormula, topLineStyle, this, Element::setTopLineStyleFormula, Element::setTopLineStyle );
        FormulaEvaluator.evalAfterReadingProperty( bottomLineStyleFormula, bottomLineStyle, this, Element::setBottomLineStyleFormula, Element::setBottomLineStyle );
        FormulaEvaluator.evalAfterReadingProperty( foreColorFormula, foreColor, this, Element::setForeColorFormula, Element::setForeColor );
        FormulaEvaluator.evalAfterReadingProperty( dropShadowFormula, dropShadow, this, Element::setDropShadowFormula, Element::setDropShadow );
        FormulaEvaluator.evalAfterReadingProperty( tightHorizontalFormula, tightHorizontal, this, Element::setTightHorizontalFormula, Element::setTightHorizontal );
        FormulaEvaluator.evalAfterReadingProperty( canGrowFormula, isCanGrow(), this, Element::setCanGrowFormula, Element::setCanGrow);
        FormulaEvaluator.evalAfterReadingProperty( closeBorderOnPageBreakFormula, getCloseBorderOnPageBreak(), this, Element::setCloseBorderOnPageBreakFormula, Element::setCloseBorderOnPageBreak );
        FormulaEvaluator.evalAfterReadingProperty( toolTipsTextFormula, toolTipsText, this, Element::setToolTipsTextFormula, Element::setToolTipsText );
        FormulaEvaluator.evalAfterReadingProperty( hyperlinkUrlFormula, hyperlinkUrl, this, Element::setHyperlinkUrlFormula, Element::setHyperlinkUrl );
    }
}

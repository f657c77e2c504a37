package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * The base of all parts of a report design: areas, sections and elements. A component has a type, a position and a
 * size, the properties suppress, keep together and background color, each of which can be computed by a property
 * formula, and it reads itself from the report file.
 */
@PublicApi
public abstract class ReportComponent implements NodeParser, ReferenceHolder, Serializable {

    /**
     * Changing this number makes component objects serialized with the current value unreadable by
     * Java serialization.
     */
    private static final long serialVersionUID = 1L;

    /** the type of this component, for elements one of the constants of {@link Element}, for regions the area type */
    final int type;

    /** the type of this component, the same value as {@link #type} */
    final int componentType;

    /** the type of this component, the same value as {@link #type} */
    final int regionType;

    /** the type of this component, the same value as {@link #type} */
    final int elementType;

    /** the renderer of the report that holds this component */
    final transient ReportRenderer report;

    /** the renderer of the report that holds this component, the same object as {@link #report} */
    final transient ReportRenderer engine;

    /** the renderer of the report that holds this component, the same object as {@link #report} */
    final transient ReportRenderer renderer;

    /** the renderer of the report that holds this component, the same object as {@link #report} */
    final transient ReportRenderer reportRenderer;

    /** x position in twips */
    int x;

    /** y position in twips */
    int y;

    /** width in twips */
    int width;

    /** height in twips */
    int height;

    /** x position on the current page while rendering */
    transient int renderX;

    /** y position on the current page while rendering */
    transient int renderY;

    /** offset of the component inside a layout while rendering */
    transient int yOffset;

    /** suppress property */
    boolean suppress;

    /** formula of the suppress property */
    FormulaField suppressFormula;

    /** keep together property */
    boolean keepTogether;

    /** formula of the keep together property */
    FormulaField keepTogetherFormula;

    /** background color, -1 for transparent */
    int backColor = -1;

    /** formula of the background color */
    FormulaField backColorFormula;

    /** the structure element type for tagged output */
    String structElem;

    /** the container that holds the component if it is not held by a section, for example the description of a cross tab */
    transient SimpleElementContainer container;

    /** data that an output format attaches to the component */
    transient Object customData;

    /** listeners for changes of the properties */
    transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport( this );

    /** the objects, such as fields, that this component refers to */
    private final ReferenceObjectList referencedObjects = new ReferenceObjectList( this );

    /** listeners that can reject changes of the bounds */
    private transient VetoableChangeSupport vetoableChangeSupport;

    /**
     * Creates a component.
     * @param type the type of the component
     * @param renderer the renderer of the report that holds the component
     */
    ReportComponent( int type, RendererBase renderer ) {
        // The four type fields always hold the same value; being final, they cannot drift apart
        // after construction.
        this.type = type;
        this.componentType = type;
        this.regionType = type;
        this.elementType = type;
        // The renderer must be a ReportRenderer or the cast throws ClassCastException; a null
        // renderer passes and leaves all four renderer fields null.
        this.report = (ReportRenderer)renderer;
        // The renderer fields are final and transient, so after deserialization they are null and
        // readObject cannot set them again.
        this.engine = this.report;
        this.renderer = this.report;
        this.reportRenderer = this.report;
    }

    /**
     * Returns the type of this component.
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the index of this component inside its parent.
     * @return the index
     * @throws ReportException if the component has no parent
     */
    public abstract int indexOf() throws ReportException;

    /**
     * Returns the components that this component holds.
     * @return the list of sub components, can be null if the component holds none
     */
    public abstract List<? extends ReportComponent> getSubComponents();

    /**
     * Returns a String describing this component.
     * @return the description
     */
    public String paramString() {
        // For example, a component of type 3 at x 0, y 120 with size 1440 by 240 gives "<simple
        // class name> type 3 @(0,120):1440x240".
        return getClass().getSimpleName() + " type " + type + " @(" + x + "," + y + "):" + width + "x" + height;
    }

    /**
     * Returns the x position.
     * @return the x position in twips
     */
    public int getX() {
        return x;
    }

    /**
     * Sets the x position.
     * @param x the x position in twips
     */
    public void setX( int x ) {
        // A vetoed change leaves the old value in place without an exception, and no property
        // change event is fired for the bounds.
        if( allowBoundsChange( "x", this.x, x ) ) {
            this.x = x;
        }
    }

    /**
     * Returns the y position.
     * @return the y position in twips
     */
    public int getY() {
        return y;
    }

    /**
     * Sets the y position.
     * @param y the y position in twips
     */
    public void setY( int y ) {
        if( allowBoundsChange( "y", this.y, y ) ) {
            this.y = y;
        }
    }

    /**
     * Returns the width.
     * @return the width in twips
     */
    public int getWidth() {
        return width;
    }

    /**
     * Sets the width.
     * @param width the width in twips
     */
    public void setWidth( int width ) {
        if( allowBoundsChange( "width", this.width, width ) ) {
            this.width = width;
        }
    }

    /**
     * Returns the height.
     * @return the height in twips
     */
    public int getHeight() {
        return height;
    }

    /**
     * Sets the height.
     * @param height the height in twips
     */
    public void setHeight( int height ) {
        if( allowBoundsChange( "height", this.height, height ) ) {
            this.height = height;
        }
    }

    /**
     * Asks the vetoable change listeners whether a bound may change.
     * @param name the name of the bound
     * @param oldValue the current value
     * @param newValue the new value
     * @return false if a listener rejects the change
     */
    private boolean allowBoundsChange( String name, int oldValue, int newValue ) {
        // Equal values skip the listeners. Until the first vetoable listener is added the support
        // object does not exist, and every change is allowed.
        if( vetoableChangeSupport != null && oldValue != newValue ) {
            try {
                // When a listener vetoes, VetoableChangeSupport notifies the listeners it has
                // already asked with old and new swapped, and then rethrows the veto.
                vetoableChangeSupport.fireVetoableChange( name, oldValue, newValue );
            } catch( PropertyVetoException e ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether this component is suppressed.
     * @return the suppress property
     */
    public boolean isSuppress() {
        return suppress;
    }

    /**
     * Sets whether this component is suppressed.
     * @param suppress the suppress property
     */
    public void setSuppress( boolean suppress ) {
        // Unlike setBackColor, this setter fires no property change event.
        this.suppress = suppress;
    }

    /**
     * Returns the formula of the suppress property.
     * @return the formula or null
     */
    public FormulaField getSuppressFormula() {
        // The plain value is handed to PropertyConstants.setPropertyDefault together with the
        // formula field, which may be null.
        return PropertyConstants.setPropertyDefault( suppressFormula, Boolean.valueOf( suppress ) );
    }

    /**
     * Sets the formula of the suppress property.
     * @param formula the formula or null
     */
    public void setSuppressFormula( FormulaField formula ) {
        // The token 1001 must match the case in setFormulaField so that a formula read from the
        // file lands in the same field.
        suppressFormula = initPropertyFormula( formula, 1001, "suppress" );
    }

    /**
     * Returns whether this component is kept together on one page.
     * @return the keep together property
     */
    public boolean isKeepTogether() {
        return keepTogether;
    }

    /**
     * Sets whether this component is kept together on one page.
     * @param keepTogether the keep together property
     */
    public void setKeepTogether( boolean keepTogether ) {
        // Fires no property change event, the same as setSuppress.
        this.keepTogether = keepTogether;
    }

    /**
     * Returns the formula of the keep together property.
     * @return the formula or null
     */
    public FormulaField getKeepTogetherFormula() {
        return PropertyConstants.setPropertyDefault( keepTogetherFormula, Boolean.valueOf( keepTogether ) );
    }

    /**
     * Sets the formula of the keep together property.
     * @param formula the formula or null
     */
    public void setKeepTogetherFormula( FormulaField formula ) {
        // The token 1006 must match the keep together case in setFormulaField.
        keepTogetherFormula = initPropertyFormula( formula, 1006, "keep together" );
    }

    /**
     * Evaluates the keep together property for the current record.
     * @param renderer the renderer
     * @return true if the component should be kept together on one page
     */
    boolean isKeepTogether( ReportRenderer<?> renderer ) {
        return FormulaEvaluator.evalBooleanProperty( keepTogetherFormula, keepTogether, null );
    }

    /**
     * Returns the background color.
     * @return the color as RGB value, -1 for transparent
     */
    public int getBackColor() {
        return backColor;
    }

    /**
     * Sets the background color.
     * @param backColor the color as RGB value, -1 for transparent
     */
    public void setBackColor( int backColor ) {
        int old = this.backColor;
        this.backColor = backColor;
        // PropertyChangeSupport fires nothing when the old and new color are equal, so setting the
        // same color twice notifies once.
        propertyChangeSupport.firePropertyChange( "background color", old, backColor );
    }

    /**
     * Returns the formula of the background color.
     * @return the formula or null
     */
    public FormulaField getBackColorFormula() {
        return PropertyConstants.setPropertyDefault( backColorFormula, Integer.valueOf( backColor ) );
    }

    /**
     * Sets the formula of the background color.
     * @param formula the formula or null
     */
    public void setBackColorFormula( FormulaField formula ) {
        // The token 1073 must match the background color case in setFormulaField.
        backColorFormula = initPropertyFormula( formula, 1073, "background color" );
    }

    /**
     * Returns the structure element type for tagged output.
     * @return the type name or null
     */
    public String getStructElem() {
        return structElem;
    }

    /**
     * Sets the structure element type for tagged output.
     * @param structElem the type name or null
     */
    public void setStructElem( String structElem ) {
        this.structElem = structElem;
    }

    /**
     * Returns the data that an output format has attached to this component.
     * @return the data or null
     */
    public Object getCustomData() {
        return customData;
    }

    /**
     * Attaches data of an output format to this component.
     * @param customData the data
     */
    public void setCustomData( Object customData ) {
        this.customData = customData;
    }

    /**
     * Adds a listener for property changes.
     * @param listener the listener
     */
    public void addPropertyChangeListener( PropertyChangeListener listener ) {
        propertyChangeSupport.addPropertyChangeListener( listener );
    }

    /**
     * Removes a listener for property changes.
     * @param listener the listener
     */
    public void removePropertyChangeListener( PropertyChangeListener listener ) {
        propertyChangeSupport.removePropertyChangeListener( listener );
    }

    /**
     * Adds a listener that can reject changes of the position and size.
     * @param listener the listener
     */
    public void addVetoableChangeListener( VetoableChangeListener listener ) {
        // The support is created lazily on the first listener. It is transient and not rebuilt in
        // readObject, so after deserialization it stays null until a listener is added again.
        if( vetoableChangeSupport == null ) {
            vetoableChangeSupport = new VetoableChangeSupport( this );
        }
        vetoableChangeSupport.addVetoableChangeListener( listener );
    }

    /**
     * Reads the component and creates the listener support that is not stored.
     * @param in the stream
     * @throws IOException if reading fails
     * @throws ClassNotFoundException if a class of the stream is missing
     */
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // propertyChangeSupport is transient, so defaultReadObject leaves it null, and
        // setBackColor would then throw a NullPointerException. Listeners registered before
        // serialization are not restored.
        propertyChangeSupport = new PropertyChangeSupport( this );
    }

    /**
     * Binds a formula to a property of this component.
     * @param formula the formula or null
     * @param token the number of the property
     * @param name the name of the property
     * @return the formula, null if the formula is null
     */
    FormulaField initPropertyFormula( @Nullable FormulaField formula, int token, String name ) {
        // Binds the formula with this component as owner; a null formula returns null, so the
        // setters can remove a formula.
        return preparePropertyFormula( formula, token, name, this );
    }

    /**
     * Makes a formula to the formula of a property.
     * @param formula the formula or null
     * @param token the number of the property
     * @param name the name of the property
     * @param owner the component that holds the property, can be null
     * @return the formula, null if the formula is null
     */
    static FormulaField preparePropertyFormula( @Nullable FormulaField formula, int token, String name,
                                                @Nullable ReportComponent owner ) {
        // A null formula returns null before any field is touched, so clearing a property formula
        // never needs a formula object.
        if( formula == null ) {
            return null;
        }
        formula.setFormulaType( FormulaField.FORMULA_PROPERTY );
        formula.propertyToken = token;
        formula.name = name;
        // With a null owner, propertyElement becomes null and setOwner is skipped, so the formula
        // keeps whatever owner it already had.
        formula.propertyElement = owner;
        if( owner != null ) {
            formula.setOwner( owner );
        }
        return formula;
    }

    /**
     * Adds a property formula that was read from the report file.
     * @param formula the formula with its property token
     */
    void addPropertyFormula( FormulaField formula ) {
        // propertyElement is set before the dispatch because setFormulaField only looks at the
        // token and stores the object as it is.
        formula.propertyElement = this;
        setFormulaField( formula );
    }

    /**
     * Sets a formula for its property.
     * @param formula the formula with its property token
     */
    void setFormulaField( FormulaField formula ) {
        // Only tokens 1001, 1006 and 1073 are stored here; any other token is logged and the
        // formula is not kept by this component.
        switch( formula.propertyToken ) {
            case 1001:
                suppressFormula = formula;
                break;
            case 1006:
                keepTogetherFormula = formula;
                break;
            case 1073:
                backColorFormula = formula;
                break;
            default:
                BaseUtils.warning( "Property formula " + formula.getName() + " is not supported by " + paramString() );
        }
    }

    /**
     * Returns the property formulas of this component, including null entries for properties without formula.
     * @return a new, modifiable list
     */
    public List<FormulaField> getPropertyFormulas() {
        // The order is fixed at suppress, keep together, background color, and the list always has
        // three entries, some of which may be null. Callers therefore skip null entries.
        List<FormulaField> list = new ArrayList<>();
        list.add( getSuppressFormula() );
        list.add( getKeepTogetherFormula() );
        list.add( getBackColorFormula() );
        return list;
    }

    /**
     * Evaluates the keep together property.
     * @param rep the renderer
     * @return true if the component should be kept together
     */
    boolean evaluateVisibility( ReportRenderer rep ) {
        return FormulaEvaluator.evalBooleanProperty( keepTogetherFormula, keepTogether, null );
    }

    /**
     * Registers the references of the property formulas.
     */
    @Override
    public void setReferences() {
        // Null entries stand for properties without a formula and are skipped.
        for( FormulaField formula : getPropertyFormulas() ) {
            if( formula != null ) {
                formula.setReferences();
            }
        }
    }

    /**
     * Removes the references of the property formulas and of this component.
     */
    @Override
    public void resetReferences() {
        for( FormulaField formula : getPropertyFormulas() ) {
            if( formula != null ) {
                formula.resetReferences();
            }
        }
        // The component's own references are cleared after those of its property formulas.
        referencedObjects.resetReferences();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addReferencedObject( ReferencedObject reference ) {
        referencedObjects.addReferencedObject( reference );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeReferencedObject( ReferencedObject reference ) {
        referencedObjects.removeReferencedObject( reference );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReferencedObject[] getReferencedObjects() {
        return referencedObjects.getReferencedObjects();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getReferencedObjectCount() {
        return referencedObjects.getReferencedObjectCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRealReferencedObjectCount() {
        return referencedObjects.getRealReferencedObjectCount();
    }

    /**
     * Changes a table alias in the property formulas.
     * @param oldAlias the old alias
     * @param newAlias the new alias
     * @param dc the datasource of the table
     * @throws ReportException if the alias can not be changed
     */
    void changeAllAliases( String oldAlias, String newAlias, Datasource dc ) throws ReportException {
        for( FormulaField formula : getPropertyFormulas() ) {
            if( formula != null ) {
                formula.changeAllAliases( oldAlias, newAlias, dc );
            }
        }
    }

    /**
     * Replaces property formulas, that give the same value on every record, with their value after reading.
     * @throws ReportException if a formula fails
     */
    void evalFormulasAfterReading() throws ReportException {
        // Each call gets the formula, the plain value, and the formula setter and value setter of
        // the same property; the four arguments must stay paired property by property.
        FormulaEvaluator.evalAfterReadingProperty( suppressFormula, suppress, this, ReportComponent::setSuppressFormula, ReportComponent::setSuppress );
        FormulaEvaluator.evalAfterReadingProperty( keepTogetherFormula, keepTogether, this, ReportComponent::setKeepTogetherFormula, ReportComponent::setKeepTogether );
        FormulaEvaluator.evalAfterReadingProperty( backColorFormula, backColor, this, ReportComponent::setBackColorFormula, ReportComponent::setBackColor );
    }

    /**
     * Reads a property formula of this component.
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( XMLTag tag, String qName, Attributes atts, Map<String, Object> options ) throws FatalParserException {
        // Only PropertyFormula children are handled. Any other child tag returns null, so this
        // component gets no parser for its content.
        if( XMLTag.getValueOf( qName ) == XMLTag.PropertyFormula ) {
            FormulaField formula = new FormulaField( report );
            formula.setFormulaType( FormulaField.FORMULA_PROPERTY );
            // The same attribute value becomes the token through PropertyConstants.toToken and
            // also the name of the formula.
            String propertyType = atts.getValue( "propertyType" );
            preparePropertyFormula( formula, PropertyConstants.toToken( propertyType ), propertyType, this );
            // The formula is returned as the parser for the nested content; this method does not
            // assign it to one of the three formula fields.
            return formula;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement( XMLTag tag, String qName, Map<String, Object> options ) throws FatalParserException {
        // nothing to finish: the property formulas complete themselves at their own end tag
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText( String text, Map<String, Object> options ) {
        // a component has no text content, the text of its properties goes to their parsers
        if( text != null && text.trim().length() > 0 ) {
            // Text that is only whitespace, such as indentation between tags, is dropped without a
            // warning.
            BaseUtils.warning( "Unexpected text in " + paramString() + ": " + text.trim() );
        }
    }

    /**
     * Components are read with SAX events.
     * @return false
     */
    @Override
    public boolean isDOMParser() {
        return false;
    }

    /**
     * Not called, because {@link #isDOMParser()} returns false.
     * {@inheritDoc}
     */
    @Override
    public void parseDOM( Node ele, Map<String, Object> options ) throws FatalParserException {
        // The parser framework only uses parseDOM when isDOMParser returns true, so reaching this
        // line means the framework broke that contract.
        throw new IllegalStateException( "A report component is not read as DOM: " + ele.getNodeName() );
    }
}

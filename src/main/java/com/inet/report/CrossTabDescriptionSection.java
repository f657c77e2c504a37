package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.beans.ErrorJavaBean;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.util.ReportSourceUtils;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.annotation.Nonnull;

import org.xml.sax.Attributes;

/**
 * The CrossTabDescriptionSection is used as the container to hold Elements that are
 * related to the CrossTab. Changes of the position or dimension of its elements that
 * would place them partially or entirely outside the bounds of this object are vetoed.
 *
 * @see com.inet.report.CrossTab
 */
@PublicApi
public class CrossTabDescriptionSection extends ReportComponent implements SimpleElementContainer {

  private SimpleElementContainer elementContainer;
  private Section section;
  /** The underlying CrossTab. */
  private CrossTab crossTab;
  /** For vetoing bounds changes. */
  private transient BoundsVetoListener boundsListener = new BoundsVetoListener();

  /**
   * Creates the description section of the given CrossTab.
   *
   * @param ct the CrossTab that hosts this object.
   */
  CrossTabDescriptionSection( CrossTab ct ) {
    // The component type is passed as the bare number 69; the engine is shared with the hosting
    // CrossTab.
    super( 69, ct.engine );
    // Elements are created in the CrossTab's own section, not in a separate section of this
    // object.
    section = ct.section;
    crossTab = ct;
    // The anonymous subclass makes every element added through the SimpleElementContainer methods
    // get the bounds veto listener, matching attachElement.
    elementContainer = new SectionElementContainer( engine, section, this ) {

      /**
       * Adds the given element and attaches the bounds veto listener to it.
       *
       * @param element Element to be added.
       */
      @Override
      void addElement( Element element ) {
        super.addElement( element );
        // The listener is attached after the element is added, so bounds already set before adding
        // are not checked.
        element.addVetoableChangeListener( boundsListener );
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull Box addBox( int x, int y, int w, int h ) {
    return getContainer().addBox( x, y, w, h );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull FieldElement addFieldElement( Field field, int x, int y, int w, int h ) throws ReportException {
    return getContainer().addFieldElement( field, x, y, w, h );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull JavaBean addJavaBean( String className, int x, int y, int w, int h )
      throws ReportException {
    return getContainer().addJavaBean( className, x, y, w, h );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Picture addPicture( int x, int y, int w, int h, String path ) throws ReportException {
    return getContainer().addPicture( x, y, w, h, path );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Picture addPicture( int x, int y, int w, int h, File file ) throws ReportException {
    return getContainer().addPicture( x, y, w, h, file );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Picture addPicture( int x, int y, int w, int h, int[] imageData ) throws ReportException {
    return getContainer().addPicture( x, y, w, h, imageData );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull Picture addPicture( int x, int y, int w, int h, byte[] imageData )
      throws ReportException {
    return getContainer().addPicture( x, y, w, h, imageData );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Picture addPicture( int x, int y, int w, int h, BufferedImage im ) throws ReportException {
    return getContainer().addPicture( x, y, w, h, im );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DatabasePicture addDatabasePicture( Field field, int x, int y, int w, int h ) {
    return getContainer().addDatabasePicture( field, x, y, w, h );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull Text addText( int x, int y, int w, int h ) {
    return getContainer().addText( x, y, w, h );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull Line addHorizontalLine( int x, int y, int w ) {
    return getContainer().addHorizontalLine( x, y, w );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull Line addVerticalLine( int x, int y, int h ) {
    return getContainer().addVerticalLine( x, y, h );
  }

  /**
   * Adds the given element to this container, attaches the bounds veto listener and
   * notifies the use of its field.
   *
   * @param element the element to add.
   */
  void attachElement( Element element ) {
    // The parent element is the CrossTab, not this section, because this section is not an element
    // itself.
    element.parentElement = crossTab;
    element.addVetoableChangeListener( boundsListener );
    // Add element at the bottom of this description section.
    getElementList().add( element );
    if( element.getField() != null ) {
      // The value 2 is passed as it stands to the field refresh notification; only elements that
      // carry a field trigger it.
      Fields.notifyFieldRefresh( engine, element.getField(), 2 );
    }
  }

  /**
   * Change the index of an element to reorder the elements.
   *
   * @param el the element whoose index in the elements vector should be changed.
   * @param newIndex the new index for the element.
   */
  void reorderElement( Element el, int newIndex ) {

    // the element must be a existing one.
    if( getElementList().contains( el ) ) {
      // Remove before insert, so newIndex counts positions in the list without this element.
      // Moving the last of three elements to index 0 yields it first and the others shifted by
      // one. An index above the reduced size throws IndexOutOfBoundsException after the element is
      // already removed.
      getElementList().remove( el );
      getElementList().add( newIndex, el );
    } else {
      // Unknown elements are rejected instead of being inserted, so reordering never adds
      // elements.
      throw new IllegalStateException( "CrossTabDescriptionSection does not contain this element." );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void remove( Element elem ) {
    getContainer().remove( elem );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Vector<Element> getElementsV() {
    // A new Vector is returned each time, so changes to it do not change the section's element
    // list.
    List<Element> list = getElementList();
    Vector<Element> result = new Vector<Element>( list.size() );
    for( Element e : list ) {
      result.add( e );
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Element[] getElements() {
    List<Element> list = getElementList();
    return list.toArray( new Element[list.size()] );
  }

  /**
   * Does this description section contain the given element.
   *
   * @param el the element to test.
   * @return did we find it.
   */
  public boolean contains( Element el ) {

    return getElementList().contains( el );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setX( int i ) {
    // same value as crosstab
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setY( int i ) {
    // same value as crosstab
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getX() {
    // Position always follows the CrossTab; the setters above ignore their argument for this
    // reason.
    return crossTab.getX();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getY() {
    return crossTab.getY();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setWidth( int i ) {
    // same value as crosstab
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setHeight( int i ) {
    // same value as crosstab
  }

  /**
   * This is necessary because setting the position with standard methods is vetoed.
   *
   * @param vals an array of four int values, x,y,w,h
   */
  void setBounds( int... vals ) {

    // Writes the fields directly, bypassing the ignored setters. Exactly four values are expected;
    // fewer throw ArrayIndexOutOfBoundsException and extra ones are ignored.
    x = vals[0];
    y = vals[1];
    width = vals[2];
    height = vals[3];
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setReferences() {
    super.setReferences();

    // getElements() builds a new array on every call, so this loop copies the list twice per
    // element.
    for( int i = 0; i < getElements().length; i++ ) {
      getElements()[i].setReferences();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void resetReferences() {
    super.resetReferences();

    for( int i = 0; i < getElements().length; i++ ) {
      getElements()[i].resetReferences();
    }
  }

  /**
   * To make sure the veto listeners are attached, when this object is serialized.
   * 
   * @param in stream
   * @throws java.io.IOException stream
   * @throws java.lang.ClassNotFoundException stream
   */
  private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // The listener field is transient, so after deserialization it must be recreated and
    // re-attached to each element, or bounds changes would no longer be checked.
    refreshVetoListeners();
  }

  /**
   * re-set the veto listeners.
   */
  private void refreshVetoListeners() {

    // A fresh listener instance is used; any listener an element still holds from serialization
    // stays attached alongside it.
    boundsListener = new BoundsVetoListener();

    for( int i = 0; i < getElementList().size(); i++ ) {
      getElementList().get( i ).addVetoableChangeListener( boundsListener );
    }
  }

  /**
   * Writes this section and its elements as XML.
   *
   * @param pw the writer
   * @param indent XML indentation
   */
  void writeXml( PrintWriter pw, int indent ) {
    String wi = BaseUtils.getIndent( indent );

    // Width comes from getWidth() while height reads the field directly.
    pw.print( wi + "<CrosstabSection" + ReportXmlWriter.attribute( "width", ReportXmlWriter.intToString( getWidth() ) )
        + ReportXmlWriter.attribute( "height", ReportXmlWriter.intToString( height ) ) + ">\n" );

    for( int i = 0; i < getElementList().size(); i++ ) {
      Element el = getElementList().get( i );
      // The inCrossTab flag is cleared on each element as a side effect of writing.
      el.inCrossTab = false;
      // Element types are matched by their numeric type codes; elements with any other code are
      // silently left out of the XML.
      switch( el.type ) {
        case 38:
          ( (Box)el ).writeContent( pw, indent + 1 );
          break;
        case 35:
          ( (Text)el ).writeContent( pw, indent + 1 );
          break;
        case 37:
          ( (Line)el ).setEndSection( null ); // line objects in crosstabs must be free floating
          ( (Line)el ).writeContent( pw, indent + 1 );
          break;
        case 36:
          ( (FieldElement)el ).writeContent( pw, indent + 1 );
          break;
        case 46:
          ( (Picture)el ).writeContent( pw, indent + 1 );
          break;
        case 68:
          ( (JavaBean)el ).writeContent( pw, indent + 1 );
          break;
        case 48:
          ( (DatabasePicture)el ).writeContent( pw, indent + 1 );
          break;
        default:
          break;
      }
    }
    pw.print( wi + "</CrosstabSection>\n" );
  }

  /**
   * A veto listener to prevent movements outside the area.
   */
  private class BoundsVetoListener implements VetoableChangeListener, Serializable {

    /**
     * {@inheritDoc}
     */
    @Override
    public void vetoableChange( PropertyChangeEvent pce ) throws PropertyVetoException {
      // The listener is only attached to elements, so the source is always an Element.
      Element e = (Element)pce.getSource();

      if( pce.getPropertyName().equals( "x_position" ) ) {
        final int newPos = ( (Integer)pce.getNewValue() ).intValue();
        // An element must lie fully inside this section: left edge not before getX() and right
        // edge not after getX() + getWidth(). With section x 100, width 500 and element width 50,
        // x positions 100 to 550 are allowed.
        if( newPos < getX() || ( newPos + e.getWidth() ) > ( getX() + getWidth() ) ) {
          throw new PropertyVetoException( "move outside forbidden", pce );
        }
      } else if( pce.getPropertyName().equals( "width" ) ) {
        final int newW = ( (Integer)pce.getNewValue() ).intValue();
        // A width change is checked against the element's current x, so an element already outside
        // the section cannot be resized at all.
        if( e.getX() < getX() || ( e.getX() + newW ) > ( getX() + getWidth() ) ) {
          throw new PropertyVetoException( "move outside forbidden", pce );
        }
      } else if( pce.getPropertyName().equals( "y_position" ) ) {
        final int newPos = ( (Integer)pce.getNewValue() ).intValue();
        // Same rule vertically: with section y 0, height 300 and element height 40, y positions 0
        // to 260 are allowed.
        if( newPos < getY() || ( newPos + e.getHeight() ) > ( getY() + getHeight() ) ) {
          throw new PropertyVetoException( "move outside forbidden", pce );
        }
      } else if( pce.getPropertyName().equals( "height" ) ) {
        final int newH = ( (Integer)pce.getNewValue() ).intValue();
        if( e.getY() < getY() || ( e.getY() + newH ) > ( getY() + getHeight() ) ) {
          throw new PropertyVetoException( "move outside forbidden", pce );
        }
      }
    } // vetoableChange
  } // class BoundsVetoListener

  /**
   * The default order is zero.
   *
   * @see com.inet.report.ReportComponent#indexOf()
   */
  @Override
  public int indexOf() throws ReportException {
    // This section has no position among sibling components and always reports index 0.
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public NodeParser parseElement( XMLTag parent, String qName, Attributes attributes,
                                  Map<String, Object> attr ) throws FatalParserException {
    NodeParser res = null;
    XMLTag tag = XMLTag.getValueOf( qName );
    Element newElement = null;

    switch( tag ) {
      case Element:
        String type = attributes.getValue( "type" );
        if( type != null ) {
          Element.ElementType elemType = Element.ElementType.defaultElementType;
          try {
            // Unknown type names keep the default element type, which creates no element below, so
            // the tag is skipped.
            elemType = Element.ElementType.valueOf( type );
          } catch( IllegalArgumentException exc ) {
            // No problem
          }

          switch( elemType ) {
            case Line:
              newElement = new Line( engine, section );
              break;
            case Box:
              newElement = new Box( engine, section );
              break;
            case Text:
              newElement = new Text( engine, section );
              ( (Text)newElement ).paragraphs = new Paragraph[0];
              break;
            case FieldElement:
              newElement = new FieldElement( engine, section );
              ( (FieldElement)newElement ).initForParsing();
              break;
            case JavaBean:
              JavaBean javabean = new JavaBean( engine, section );
              newElement = javabean;
              String className = attributes.getValue( "classname" );
              try {
                javabean.setBeanClassName( className );
                String paintToImage = attributes.getValue( "paintToImage" );
                if( paintToImage != null ) {
                  javabean.setPaintToImage( Boolean.valueOf( paintToImage ) );
                }
              } catch( ReportException e ) {
                // A bean class that cannot be set is reported and replaced by the error bean,
                // which keeps the original class name in its properties so it is not lost on save.
                engine.handleParserException( e );
                try {
                  javabean.setBeanClassName( ErrorJavaBean.CLASS_NAME );
                  Properties prop = new Properties();
                  prop.put( "ErrorJavaBean.originalClassName", className );
                  javabean.setBeanProperty( "properties", prop );
                } catch( ReportException e1 ) {
                  BaseUtils.error( e1 );
                }
              }
              break;
            case Picture:
              newElement = new Picture( engine, section );
              break;
            case BlobField:
              newElement = new DatabasePicture( engine, section );
              break;
            default:
              break;
          }
          if( newElement != null ) {
            ReportSourceUtils.applyPositions( newElement, attributes );
            // Field elements are not flagged as in the cross tab, unlike every other parsed
            // element type.
            if( !( newElement instanceof FieldElement ) ) {
              newElement.inCrossTab = true;
            }
            // Positions are applied before attaching so that the veto listener does not check the
            // parsed bounds.
            attachElement( newElement );
            res = newElement;
          }
        }
      // The Element case falls through to default, which only breaks; tags other than Element
      // return null.
      default:
        break;
    }
    return res;
  }

  /**
   * Returns all the Elements of this ElementContainer.
   *
   * @return the element list
   */
  List<Element> getElementList() {
    // The cast holds because the constructor always stores a SectionElementContainer.
    return ( (SectionElementContainer)elementContainer ).getElementList();
  }

  /**
   * Returns the element container of this CrossTabDescriptionSection which stores the
   * elements of this section.
   * 
   * @return the element container.
   */
  private SimpleElementContainer getContainer() {
    return elementContainer;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Element getReportElement( int index ) {
    return getContainer().getReportElement( index );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getReportElementsCount() {
    return getContainer().getReportElementsCount();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Element> getSubComponents() {
    // Arrays.asList wraps a new array, so the list is fixed-size and changes do not affect this
    // section.
    return Arrays.asList( getContainer().getElements() );
  }
}

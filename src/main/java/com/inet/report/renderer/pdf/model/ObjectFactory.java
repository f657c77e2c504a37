package com.inet.report.renderer.pdf.model;

import com.inet.font.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.pdf.interactive.Action;
import com.inet.report.renderer.pdf.interactive.Annotation;
import com.inet.report.renderer.pdf.interactive.ButtonField;
import com.inet.report.renderer.pdf.interactive.CheckboxField;
import com.inet.report.renderer.pdf.interactive.CheckboxWidget;
import com.inet.report.renderer.pdf.interactive.ComboBoxField;
import com.inet.report.renderer.pdf.interactive.FieldType;
import com.inet.report.renderer.pdf.interactive.FormField;
import com.inet.report.renderer.pdf.interactive.ListBoxField;
import com.inet.report.renderer.pdf.interactive.RadioButtonGroup;
import com.inet.report.renderer.pdf.interactive.SubmitFormAction;
import com.inet.report.renderer.pdf.interactive.TextFieldWidget;
import com.inet.report.renderer.pdf.interactive.WidgetContext;
import com.inet.report.renderer.pdf.PdfWriter.PageLayout;
import com.inet.report.renderer.pdf.model.structure.NumTree;
import com.inet.report.renderer.pdf.model.structure.StructType;
import com.inet.report.renderer.pdf.model.structure.StructElement;
import com.inet.report.renderer.pdf.model.structure.StructTreeRoot;
import com.inet.report.renderer.pdf.model.structure.TaggedElement;
import com.inet.report.renderer.pdf.sec.PdfEncryption;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class to create pdf objects.
 */
public class ObjectFactory
{

  private PdfContext document;

  /**
   * Starts at 0 and is read with incrementAndGet, so the first object number handed out is 1.
   */
  private AtomicInteger objectCounter = new AtomicInteger();

  private List<ObjectType> indirectObjects;

  private List<ObjectType> footObjects; // indirect object with write to foot

  /**
   * Created lazily by newFormField. reset does not clear it, so names stay taken across resets.
   */
  private List<@Nonnull String> usedFieldNames;

  /**
   * New instance
   *
   * @param document PdfContext
   */
  public ObjectFactory( PdfContext document )
  {
    this.document = document;
    // reset creates the two lists. It must run before any object registers itself through this
    // factory.
    reset();
  }

  /**
   * New ResourceDictionary
   *
   * @param direct store as direct object
   * @return ResourceDictionary
   */
  public ResourceDictionary newDictionary( boolean direct )
  {
    return new ResourceDictionary( document, direct ? ObjectType.StorageType.DIRECT : ObjectType.StorageType.INDIRECT );
  }

  /**
   * Create new content stream with option to write at the foot of the document or as indirect object
   *
   * @param foot store as indirect object at the foot of the document
   * @return StrokeEnums
   */
  public StrokeEnums newContentStream( boolean foot )
  {
    return new StrokeEnums( document, foot ? ObjectType.StorageType.INDIRECT_FOOT : ObjectType.StorageType.INDIRECT );
  }

  private void assignObjectNumber( ObjectType object )
  {
    // Numbers rise in call order: with the counter at 0, the first call assigns 1 and the second
    // assigns 2.
    object.setObjectNumber( objectCounter.incrementAndGet() );
  }

  /**
   * Create new instance
   *
   * @param pageTree PageTree
   * @return PdfPage
   */
  public PdfPage newPage( PageTree pageTree )
  {
    return new PdfPage( document, pageTree );
  }

  /**
   * Create new document info dictionary
   *
   * @param data MetaData
   * @return DocumentInfo
   */
  public DocumentInfo createDocumentInfo( DocumentMetaData data )
  {
    DocumentInfo metadata = new DocumentInfo( document, data );
    // The number is assigned here directly. This method does not add the object to the indirect or
    // foot list.
    assignObjectNumber( metadata );
    return metadata;
  }

  /**
   * Create new encryption handler
   *
   * @param encryption the encryption
   * @return encryption object
   */
  public EncryptionObject createEncryption( PdfEncryption encryption )
  {
    EncryptionObject encryptionObject = new EncryptionObject( document, encryption );
    assignObjectNumber( encryptionObject );
    return encryptionObject;
  }

  /**
   * Create new document catalog
   *
   * @return DocumentCatalog
   */
  public DocumentCatalog createCatalog()
  {
    return new DocumentCatalog( document );
  }

  /**
   * Create new page tree object
   *
   * @param pageLayout PageLayout
   * @return PageTree
   */
  public PageTree createPageTree( PageLayout pageLayout )
  {
    return new PageTree( document, pageLayout );
  }

  /**
   * Assign object number and add to indirectObjects list.
   *
   * @param object ObjectType
   */
  public void registerIndirect( ObjectType object )
  {
    // ObjectType's constructor calls this method, so indirect objects are numbered in construction
    // order.
    assignObjectNumber( object );
    indirectObjects.add( object );
  }

  /**
   * Assign object number and add to footObjects list.
   *
   * @param object ObjectType
   */
  public void registerFoot( ObjectType object )
  {
    // Foot objects share the same counter as indirect objects, so numbers never repeat across the
    // two lists.
    assignObjectNumber( object );
    footObjects.add( object );
  }

  /**
   * Returns object number counter.
   *
   * @return AtomicInteger
   */
  public AtomicInteger getObjectCounter()
  {
    return objectCounter;
  }

  /**
   * Return the list with indirect objects.
   *
   * @return List
   */
  public List<ObjectType> getPendingObjects()
  {
    return indirectObjects;
  }

  /**
   * Return the list with foot objects.
   *
   * @return List
   */
  public List<ObjectType> getFinalObjects()
  {
    return footObjects;
  }

  /**
   * Reset the factory
   */
  public void reset()
  {
    // Numbering restarts at 1 and the lists are replaced. Objects created earlier keep their old
    // numbers.
    objectCounter.set( 0 );

    indirectObjects = new ArrayList<>( 20 );
    footObjects = new ArrayList<>( 20 );
  }

  /**
   * Create new Action
   *
   * @param flags field function
   * @param script script or url
   * @return Action
   */
  public Action newFieldAnnotation( int flags, String script )
  {
    return new SubmitFormAction( document, flags, script );
  }

  /**
   * Create new AcroForm object
   *
   * @return AcroForm
   */
  public AcroForm createAcroForm()
  {
    return new AcroForm( document );
  }

  /**
   * Create form field, by default add annotation, but don't add to acroform.
   *
   * @param x x position
   * @param y y position
   * @param width width
   * @param height height
   * @param adornment vector data
   * @param type field type
   * @param options options for ListBox and ComboBox
   * @param fontContext font context
   * @param page page for annotation
   * @param parent parent group
   * @param name field name
   * @return form field
   */
  public FieldType newFormField( double x, double y, double width, double height, Adornment adornment, int type, @Nullable String[] options,
                                 FontContext fontContext, PdfPage page, WidgetContext parent, @Nullable String name )
  {
    FormField field = null;
    FieldType fieldType = null;
    if( usedFieldNames == null )
    {
      usedFieldNames = new ArrayList<>();
    }
    if( name != null )
    {
      // The first field to use a name keeps it. Later fields asking for the same name are created
      // with a null name. Null names are never recorded.
      if( usedFieldNames.contains( name ) )
      {
        name = null;
      }
      else
      {
        usedFieldNames.add( name );
      }
    }
    // Type codes run from 0 to 5. Any other value throws.
    switch( type )
    {
      case 0:
        fieldType = field = new TextFieldWidget( document, options, parent, name );
        fieldType.layout( x, y, width, height, adornment, fontContext );
        break;
      case 1:
        fieldType = field = new ButtonField( document, options, parent, name );
        fieldType.layout( x, y, width, height, adornment, fontContext );
        break;
      case 2:
        fieldType = field = new CheckboxField( document, options, parent, name );
        fieldType.layout( x, y, width, height, adornment, fontContext );
        break;
      case 3:
        // The radio group itself is not added to the page as an annotation. Only its subfields
        // are.
        RadioButtonGroup group = new RadioButtonGroup( document, options, parent, name );
        // With null or empty options, the group is returned without children, without layout and
        // without being attached to the parent. Its name stays recorded as used.
        if( options != null && options.length != 0 )
        {
          for( int i = 0; i < options.length; i++ )
          {
            // Each option becomes one subfield named by the option text. Each subfield is
            // registered as an annotation on the page.
            FormField subField = new FormField( document, null, FieldType.Kind.SUBFIELD, options[i], 0, group );
            group.addChild( subField );
            page.addAnnotation( subField );
          }
          group.layout( x, y, width, height, adornment, fontContext );
          if( parent != null )
          {
            parent.addChild( group );
          }
        }
        return group;
      case 4:
        fieldType = field = new ListBoxField( document, options, parent, name );
        fieldType.layout( x, y, width, height, adornment, fontContext );
        break;
      case 5:
        fieldType = field = new ComboBoxField( document, options, parent, name );
        fieldType.layout( x, y, width, height, adornment, fontContext );
        break;
      default:
        throw new IllegalArgumentException( "Unknown type of field" + type );
    }
    // For the non-radio types, the field joins the parent group if there is one. It is always
    // added to the page, so page must be non-null.
    if( fieldType != null && parent != null )
    {
      parent.addChild( fieldType );
    }
    if( field != null )
    {
      page.addAnnotation( field );
    }
    return fieldType;
  }

  /**
   * Create new Annotation
   *
   * @param type annotation subtype
   * @param flags flags
   * @param data data
   * @return Annotation
   */
  public Annotation newAction( String type, int flags, String data )
  {
    return new Annotation( document, type, data );
  }

  /**
   * Create new widget annotation
   *
   * @param x x position
   * @param y y position
   * @param length line length
   * @param thickness line thickness
   * @param adornment vector data
   * @param font font context
   * @return widget annotation
   */
  @SuppressWarnings("unused")
  public PdfAnnotation newShapeAnnotation( double x, double y, double length, double thickness, Adornment adornment, FontContext font )
  {
    return new CheckboxWidget( document, x, y, x + length, y + thickness, adornment, font, 4 );
  }

  /**
   * Create new transparency group for text widget annotation
   *
   * @param type annotation sub type
   * @param x x position
   * @param y y position
   * @param adornment vector data
   * @param fontContext font context
   * @return transparency group
   */
  public @Nonnull
  TransparencyGroup newTextAnnotation( String type, double x, double y, Adornment adornment, FontContext fontContext )
  {
    return new TransparencyGroup( document, type, x, y, adornment, fontContext );
  }

  /**
   * Create a new structure element.
   *
   * @param parent parent structure element
   * @param type structure type
   * @param namespace namespace
   * @param page related page
   * @param extraAttributes additional attributes (optional)
   * @return new section
   */
  public StructElement createElement( StructElement parent, @Nonnull StructType type, Namespace namespace, PdfPage page,
                                      @Nullable String extraAttributes )
  {
    return new TaggedElement( document, parent, type, namespace, page, extraAttributes );
  }

  /**
   * Create the viewer preferences dictionary
   *
   * @param preferences the preferences by name
   * @return the viewer preferences
   */
  public ViewerPreferences createViewerPreferences( Map<String, String> preferences )
  {
    return new ViewerPreferences( document, preferences );
  }

  public StructTreeRoot createTreeRoot()
  {
    return new StructTreeRoot( document );
  }

  public NumTree createNumTree()
  {
    return new NumTree( document );
  }

}

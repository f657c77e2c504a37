package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nullable;

import org.xml.sax.Attributes;

/**
 * An element that draws a Java bean, a {@link Component}, in its bounds. The properties of the bean are set by
 * name with the setters of the bean.
 */
@PublicApi
public class JavaBean extends Element implements BorderProperties, HyperlinkProperties {

    private static final long serialVersionUID = 1L;

    /** the class name of the bean */
    private String beanClassName;

    /** the properties of the bean that were set, by name */
    private final LinkedHashMap<String, Object> beanProperties = new LinkedHashMap<>();

    /** the bean is painted into an image first */
    private boolean paintToImage;

    /** the instance of the bean */
    private transient Component bean;

    /**
     * Creates a Java bean element.
     * @param renderer the renderer of the report
     * @param section the section of the element
     */
    JavaBean( RendererBase renderer, Section section ) {
        super( JAVABEAN, renderer, section );
    }

    /**
     * Recreates the bean instance and its properties after deserialization.
     * @param in the stream
     * @throws IOException if reading fails or the bean can not be created
     * @throws ClassNotFoundException if a class is not found
     */
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        if( beanClassName != null ) {
            Map<String, Object> props = new LinkedHashMap<>( beanProperties );
            try {
                setBeanClassName( beanClassName );
            } catch( ReportException e ) {
                throw new IOException( e.toString(), e );
            }
            for( Map.Entry<String, Object> entry : props.entrySet() ) {
                try {
                    setBeanProperty( entry.getKey(), entry.getValue() );
                } catch( ReportException e ) {
                    beanProperties.put( entry.getKey(), entry.getValue() );
                }
            }
        }
    }

    /**
     * Returns the class name of the bean.
     * @return the class name
     */
    public String getBeanClassName() {
        return beanClassName;
    }

    /**
     * Sets the class of the bean and creates an instance.
     * @param className the class name of a {@link Component} with a public constructor without parameters
     * @throws ReportException if the bean can not be created
     */
    public void setBeanClassName( String className ) throws ReportException {
        try {
            Class<?> beanClass = Class.forName( className, false, JavaBean.class.getClassLoader() );
            if( !Component.class.isAssignableFrom( beanClass ) ) {
                throw new ReportException( "The bean " + className + " is not a java.awt.Component.", 0 );
            }
            Object instance = beanClass.getDeclaredConstructor().newInstance();
            if( !( instance instanceof Component ) ) {
                throw new ReportException( "The bean " + className + " is not a java.awt.Component.", 0 );
            }
            bean = (Component)instance;
            beanClassName = className;
            beanProperties.clear();
        } catch( ReflectiveOperationException | LinkageError e ) {
            ReportException ex = new ReportException( "The bean " + className + " can not be created: " + e, 0 );
            ex.initCause( e );
            throw ex;
        }
    }

    /**
     * Returns whether the bean is painted into an image first.
     * @return true, if painted into an image
     */
    public boolean isPaintToImage() {
        return paintToImage;
    }

    /**
     * Sets whether the bean is painted into an image first.
     * @param paintToImage true, to paint into an image
     */
    public void setPaintToImage( boolean paintToImage ) {
        this.paintToImage = paintToImage;
    }

    /**
     * Sets whether the bean is painted into an image first.
     * @param paintToImage true, to paint into an image, null for false
     */
    public void setPaintToImage( Boolean paintToImage ) {
        this.paintToImage = paintToImage != null && paintToImage.booleanValue();
    }

    /**
     * Sets a property of the bean.
     * @param name the name of the property
     * @param value the value
     * @throws ReportException if the bean has no such property or the value is not accepted
     */
    public void setBeanProperty( String name, Object value ) throws ReportException {
        PropertyDescriptor descriptor = getDescriptor( name );
        Method setter = descriptor == null ? null : descriptor.getWriteMethod();
        if( setter == null ) {
            throw new ReportException( "The bean " + beanClassName + " has no writable property " + name, 0 );
        }
        try {
            setter.invoke( bean, value );
            beanProperties.put( name, value );
        } catch( ReflectiveOperationException | IllegalArgumentException e ) {
            ReportException ex = new ReportException( "The property " + name + " of the bean " + beanClassName + " can not be set: " + e, 0 );
            ex.initCause( e );
            throw ex;
        }
    }

    /**
     * Sets a property of the bean.
     * @param name the name of the property
     * @param value the value
     * @throws ReportException if the bean has no such property or the value is not accepted
     */
    public void setBeanProperty( String name, Properties value ) throws ReportException {
        setBeanProperty( name, (Object)value );
    }

    /**
     * Returns the value of a property of the bean.
     * @param name the name of the property
     * @return the value or null if the bean has no such property
     * @throws ReportException if the value can not be read
     */
    @Nullable
    public Object getBeanPropertyValue( String name ) throws ReportException {
        PropertyDescriptor descriptor = getDescriptor( name );
        Method getter = descriptor == null ? null : descriptor.getReadMethod();
        if( getter == null ) {
            return beanProperties.get( name );
        }
        try {
            return getter.invoke( bean );
        } catch( ReflectiveOperationException e ) {
            ReportException ex = new ReportException( "The property " + name + " of the bean " + beanClassName + " can not be read: " + e, 0 );
            ex.initCause( e );
            throw ex;
        }
    }

    /**
     * Returns the descriptor of a property of the bean.
     * @param name the name of the property
     * @return the descriptor or null
     * @throws ReportException if the bean can not be introspected
     */
    @Nullable
    private PropertyDescriptor getDescriptor( String name ) throws ReportException {
        if( bean == null ) {
            throw new ReportException( "No bean class is set.", 0 );
        }
        try {
            BeanInfo info = Introspector.getBeanInfo( bean.getClass() );
            for( PropertyDescriptor descriptor : info.getPropertyDescriptors() ) {
                if( descriptor.getName().equals( name ) ) {
                    return descriptor;
                }
            }
            return null;
        } catch( IntrospectionException e ) {
            ReportException ex = new ReportException( "The bean " + beanClassName + " can not be introspected: " + e, 0 );
            ex.initCause( e );
            throw ex;
        }
    }

    /**
     * Paints the bean into the bounds of this element. The graphics is in twips.
     * @param g the graphics, translated to the position of the element
     */
    public void paint( Graphics2D g ) {
        if( bean == null ) {
            return;
        }
        Graphics2D g2 = (Graphics2D)g.create();
        try {
            g2.scale( 15, 15 );
            paintContent( g2 );
        } finally {
            g2.dispose();
        }
    }

    /**
     * Paints the content of the bean with the size of this element in pixels (1 pixel = 15 twips). The graphics
     * is in pixels and translated to the position of the element. If the bean is painted to an image, the image
     * is drawn instead.
     * @param g the graphics in pixels
     */
    public void paintContent( Graphics2D g ) {
        if( bean == null ) {
            return;
        }
        int w = Math.max( 1, getWidth() / 15 );
        int h = Math.max( 1, getHeight() / 15 );
        bean.setSize( w, h );
        if( paintToImage ) {
            BufferedImage image = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
            Graphics2D ig = image.createGraphics();
            try {
                bean.paint( ig );
            } finally {
                ig.dispose();
            }
            g.drawImage( image, 0, 0, null );
        } else {
            bean.paint( g );
        }
    }

    /**
     * A Java bean has no sub components.
     * @return null
     */
    @Override
    public List<? extends ReportComponent> getSubComponents() {
        return null;
    }

    @Override
    void writeContent( PrintWriter writer, int indent ) {
        String tab = BaseUtils.getIndent( indent );
        int level = indent + 1;
        writer.print( tab + "<" + XMLTag.Element.name() + ReportXmlWriter.attribute( "type", getTypeAsString() )
                      + ReportXmlWriter.attribute( "classname", beanClassName )
                      + ReportXmlWriter.attribute( "paintToImage", ReportXmlWriter.booleanToString( paintToImage ) ) + getPositionAndSizeXml() + ">\n" );
        writeCommonProperties( writer, level, Element.defaultProperties );
        writeBorderProperties( writer, level, Element.defaultProperties );
        writeHyperlinkProperties( writer, level );
        StringBuilder b = new StringBuilder();
        for( Map.Entry<String, Object> entry : beanProperties.entrySet() ) {
            if( entry.getValue() instanceof Properties ) {
                for( Map.Entry<Object, Object> prop : ( (Properties)entry.getValue() ).entrySet() ) {
                    b.append( BaseUtils.getIndent( level + 1 ) ).append( "<BeanProperty" ).append( ReportXmlWriter.attribute( "name", entry.getKey() ) )
                     .append( ReportXmlWriter.attribute( "key", String.valueOf( prop.getKey() ) ) )
                     .append( ReportXmlWriter.attribute( "value", String.valueOf( prop.getValue() ) ) ).append( "/>\n" );
                }
            } else if( entry.getValue() != null ) {
                // a color is stored as its ARGB value, which parseElement reads back
                Object value = entry.getValue() instanceof Color ? Integer.valueOf( ( (Color)entry.getValue() ).getRGB() ) : entry.getValue();
                b.append( BaseUtils.getIndent( level + 1 ) ).append( "<BeanProperty" ).append( ReportXmlWriter.attribute( "name", entry.getKey() ) )
                 .append( ReportXmlWriter.attribute( "value", String.valueOf( value ) ) ).append( "/>\n" );
            }
        }
        if( b.length() > 0 ) {
            writer.print( BaseUtils.getIndent( level ) + "<JavaBeanProperties>\n" );
            writer.print( b );
            writer.print( BaseUtils.getIndent( level ) + "</JavaBeanProperties>\n" );
        }
        writer.print( tab + "</" + XMLTag.Element.name() + ">\n" );
    }

    /**
     * Creates the bean from the attributes of its element in the report file.
     * @param atts the attributes of the Element tag
     */
    void readBean( Attributes atts ) {
        String className = atts.getValue( "classname" );
        if( className == null ) {
            return;
        }
        try {
            setBeanClassName( className );
        } catch( ReportException e ) {
            report.addError( e );
            return;
        }
        String paint = atts.getValue( "paintToImage" );
        if( paint != null ) {
            paintToImage = Boolean.parseBoolean( paint );
        }
    }

    @Override
    public NodeParser parseElement( XMLTag group, String tag, Attributes atts, Map<String, Object> parserMap ) throws FatalParserException {
        if( "BeanProperty".equals( tag ) ) {
            String name = atts.getValue( "name" );
            String key = atts.getValue( "key" );
            String value = atts.getValue( "value" );
            try {
                if( key != null ) {
                    Object current = beanProperties.get( name );
                    Properties props = current instanceof Properties ? (Properties)current : new Properties();
                    props.setProperty( key, value );
                    setBeanProperty( name, props );
                } else {
                    // the text is converted to the type of the property, as written by writeContent
                    PropertyDescriptor descriptor = getDescriptor( name );
                    Class<?> type = descriptor == null ? null : descriptor.getPropertyType();
                    PropertyEditor editor = type == null ? null : PropertyEditorManager.findEditor( type );
                    if( type == Color.class ) {
                        setBeanProperty( name, new Color( Integer.parseInt( value ), true ) );
                    } else if( editor != null ) {
                        editor.setAsText( value );
                        setBeanProperty( name, editor.getValue() );
                    } else {
                        setBeanProperty( name, (Object)value );
                    }
                }
            } catch( ReportException | IllegalArgumentException e ) {
                report.addError( e );
            }
            return null;
        }
        return super.parseElement( group, tag, atts, parserMap );
    }
}

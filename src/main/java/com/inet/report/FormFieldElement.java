package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.xml.sax.Attributes;

/**
 * A field of a form in a PDF export, for example a text field, a check box or a list that the reader of the
 * document can fill in.
 */
@PublicApi
public class FormFieldElement extends AbstractFontElement implements BorderProperties {

    private static final long serialVersionUID = 1L;

    /** a text field */
    public static final int TYPE_TEXT = 0;

    /** a check box */
    public static final int TYPE_CHECKBOX = 1;

    /** a combo box with the item labels */
    public static final int TYPE_COMBOBOX = 2;

    /** a list with the item labels */
    public static final int TYPE_LIST = 3;

    /** the type of the field */
    private int formFieldType = TYPE_TEXT;

    /** the name of the field in the form */
    private String name = "";

    /** the labels of the items of a list or combo box */
    private final ArrayList<String> itemLabels = new ArrayList<>();

    /** the formula of the item labels */
    private FormulaField itemLabelsFormula;

    /**
     * Creates a form field.
     * @param renderer the renderer of the report
     * @param section the section of the element
     */
    FormFieldElement( RendererBase renderer, Section section ) {
        super( FORMFIELD, renderer, section );
    }

    /**
     * Returns the type of the field.
     * @return the type, for example {@link #TYPE_TEXT}
     */
    public int getFormFieldType() {
        return formFieldType;
    }

    /**
     * Sets the type of the field.
     * @param formFieldType the type, for example {@link #TYPE_TEXT}
     */
    public void setFormFieldType( int formFieldType ) {
        // Any int is stored. There is no check against the TYPE constants.
        this.formFieldType = formFieldType;
    }

    /**
     * Returns the name of the field in the form.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the field in the form.
     * @param name the name
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * Returns the labels of the items of a list or combo box.
     * @return the labels, can be empty
     */
    public List<String> getItemLabels() {
        // Returns the list itself, so a caller that changes it changes the element.
        return itemLabels;
    }

    /**
     * Returns the formula of the item labels.
     * @return the formula or null
     */
    @Nullable
    public FormulaField getItemLabelsFormula() {
        return itemLabelsFormula;
    }

    /**
     * Sets the formula of the item labels.
     * @param formula the formula or null
     */
    public void setItemLabelsFormula( @Nullable FormulaField formula ) {
        // The same token is checked in setFormulaField. Both places must change together, or a
        // loaded formula lands in the wrong property.
        itemLabelsFormula = initPropertyFormula( formula, 1086, "item labels" );
    }

    @Override
    void setFormulaField( FormulaField formula ) {
        // Only the item labels formula is kept here. Every other property formula goes to the
        // superclass.
        if( formula.propertyToken == 1086 ) {
            itemLabelsFormula = formula;
        } else {
            super.setFormulaField( formula );
        }
    }

    @Override
    public List<FormulaField> getPropertyFormulas() {
        List<FormulaField> list = super.getPropertyFormulas();
        // The entry is added even when there is no formula, so the list can hold null.
        list.add( itemLabelsFormula );
        return list;
    }

    /**
     * A form field has no sub components.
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
        // Type and name are written as attributes, where readAttributes reads them back.
        writer.print( tab + "<" + XMLTag.Element.name() + ReportXmlWriter.attribute( "type", ElementType.FormFieldElement.name() )
                      + ReportXmlWriter.attribute( "formFieldType", ReportXmlWriter.intToString( formFieldType ) )
                      + ReportXmlWriter.attribute( "name", name ) + getPositionAndSizeXml() + ">\n" );
        writeCommonProperties( writer, level, Element.defaultProperties );
        writeBorderProperties( writer, level, Element.defaultProperties );
        writeXml( writer, level );
        // Labels and formula are collected first, so that FormFieldProperties is written only when
        // it has content.
        StringBuilder b = new StringBuilder();
        for( String label : itemLabels ) {
            ReportXmlWriter.appendValueElement( b, level + 1, "ItemLabel", label );
        }
        if( itemLabelsFormula != null ) {
            itemLabelsFormula.appendPropertyXml( b, level + 1, "item labels" );
        }
        if( b.length() > 0 ) {
            writer.print( BaseUtils.getIndent( level ) + "<FormFieldProperties>\n" );
            writer.print( b );
            writer.print( BaseUtils.getIndent( level ) + "</FormFieldProperties>\n" );
        }
        writer.print( tab + "</" + XMLTag.Element.name() + ">\n" );
    }

    /**
     * Reads the type and the name from the attributes of the element.
     * @param atts the attributes of the Element tag
     */
    void readAttributes( Attributes atts ) {
        String value = atts.getValue( "formFieldType" );
        if( value != null ) {
            // A non-numeric value throws NumberFormatException.
            formFieldType = Integer.parseInt( value );
        }
        value = atts.getValue( "name" );
        // A missing attribute keeps the current value, by default TYPE_TEXT and "".
        if( value != null ) {
            name = value;
        }
    }

    @Override
    public NodeParser parseElement( XMLTag group, String tag, Attributes atts, Map<String, Object> parserMap ) throws FatalParserException {
        if( "ItemLabel".equals( tag ) ) {
            // An ItemLabel without a value is skipped. Labels are appended in read order, so
            // reading into an element that already has labels adds to them.
            String value = atts.getValue( "value" );
            if( value != null ) {
                itemLabels.add( value );
            }
            return null;
        }
        return super.parseElement( group, tag, atts, parserMap );
    }
}

package com.inet.report;

import java.io.PrintWriter;

/**
 * A field that holds a fixed value. It stands in for the current field while a formula is evaluated for a value that
 * no row holds, e.g. the label of a chart item or a cell of a cross tab.
 */
public class PromptValue extends Field
{
    private Object value;

    /**
     * Creates the field without a value.
     */
    public PromptValue()
    {
        // The field counts as a parameter field until setFieldType gives it the type of the field
        // it stands in for.
        type = Field.PARAMETER_FIELD;
    }

    /**
     * Sets the value.
     *
     * @param value the value
     */
    public void setValue( Object value )
    {
        this.value = value;
    }

    /**
     * Sets the type of field that this value stands in for, e.g. 12 for a group name.
     *
     * @param fieldType the field type
     */
    public void setFieldType( int fieldType )
    {
        type = fieldType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object getValue()
    {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setName( String newName )
    {
        name = newName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Field[] getSubFields( int level )
    {
        // Returns an array of the requested length with every entry null; a negative level throws
        // NegativeArraySizeException.
        return new PromptValue[level];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeBody( PrintWriter pw, int indent )
    {
        // String.valueOf writes a null value as the text "null".
        pw.print( BaseUtils.getIndent( indent ) + ReportXmlWriter.toXmlText( String.valueOf( value ) ) + "\n" );
    }
}

package com.inet.report;

/**
 * Helpers to write the report file, under the short name that some elements use. The work is done by
 * {@link ReportXmlWriter}.
 */
class k {

    /** the codes of the tag names of the report file */
    static final com.inet.lib.list.StringIntMap symbols = ReportXmlWriter.tagCodes;

    /**
     * Returns an XML attribute with a leading space.
     * @param name the name of the attribute
     * @param value the value
     * @return the attribute
     */
    static String l( String name, String value ) {
        return ReportXmlWriter.attribute( name, value );
    }

    /**
     * Returns the XML text of an int.
     * @param value the value
     * @return the text
     */
    static String z( int value ) {
        return ReportXmlWriter.intToString( value );
    }

    /**
     * Returns the XML text of a boolean.
     * @param value the value
     * @return the text
     */
    static String g( boolean value ) {
        return ReportXmlWriter.booleanToString( value );
    }

    /**
     * Returns a text as XML text.
     * @param text the text
     * @return the escaped text
     */
    static String h( String text ) {
        return ReportXmlWriter.toXmlText( text );
    }

    /**
     * Appends an element with a value attribute.
     * @param sb the output
     * @param depth the indent level
     * @param name the name of the element
     * @param value the value
     */
    static void a( StringBuilder sb, int depth, String name, String value ) {
        ReportXmlWriter.appendValueElement( sb, depth, name, value );
    }

    /**
     * Appends a reference to a field.
     * @param sb the output
     * @param depth the indent level
     * @param field the field
     * @param type the kind of the reference
     */
    static void a( StringBuilder sb, int depth, Field field, String type ) {
        ReportXmlWriter.appendFieldReference( sb, depth, field, type );
    }
}

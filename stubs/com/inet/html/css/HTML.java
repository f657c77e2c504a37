// Small working replacement for the HTML engine's HTML constants: the tags and attributes of the Swing HTML model,
// so that they compare equal with the names in the elements of the documents.
package com.inet.html.css;

/**
 * The HTML tags and attributes (HTML.Tag, HTML.Attribute) of javax.swing.text.html.
 */
public class HTML extends javax.swing.text.html.HTML {
}
